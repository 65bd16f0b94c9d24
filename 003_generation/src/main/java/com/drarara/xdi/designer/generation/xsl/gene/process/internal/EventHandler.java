package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import com.zenriza.a.PasswordManagerI;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Action;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.AltId;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.CodeEvent;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Context;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.GenerationMode;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.MdLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.ModelInfo;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.NodeLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Step;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.XslVariable;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProceParser.Event;
import com.drarara.xdi.engine.common.DeliveryChecksumCertifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

/**
 * Consumes parser events in document order and builds the node tree, the link map and the
 * execution contexts, then turns them into a Graph.
 */
public class EventHandler {
	//execution contexts with their variables, parameters and mdLinks
	Stack<Context> contexts = new Stack<Context>();
	HashMap<String, Node> nodes = new HashMap<>();
	List<Node> disabledNodes = new ArrayList<>();
	//linked node ids from the key one
	HashMap<Node, Collection<String>> links = new HashMap<>();
	//stack of the currently open nodes
	Stack<Node> nodeStack = new Stack<>();
	//nodes with a parallelized repetition
	Collection<Node> parallelizedRepetitionSteps = new HashSet<>();
	//outgoing "source+link+target" couples of the parallelized nodes
	HashMap<Node, Set<String>> candidates4JoinDummyNodes = new HashMap<>();
	
	//root node
	Node root = null;
	//global xsl variables (variable, ...)
	Set<String> xslGlobalVariables = new HashSet<>();
	
	
	public EventHandler() {
	}
	
	public void handleEvent(Object event) {
		if(event instanceof OneProceParser.EndEvent) {
			// A node that got no context of its own takes the innermost open one, before a PROCESS
			// or ACTION end pops it.
			if(nodeStack.peek().getContext() == null) nodeStack.peek().setContext(contexts.peek());
			switch(((OneProceParser.EndEvent)event).type) {
			case PROCESS:
			case ACTION:
				// Falls through on purpose: only PROCESS and ACTION pushed a context, while every
				// kind pushed a node.
				contexts.pop();
			case LINK:
			}
			
			nodeStack.pop();
		} 
		
		//action code chunk
		else if(event instanceof CodeEvent) {
			((Action)nodes.get(contexts.peek().stepId)).setActionCode(((CodeEvent)event).code);
			
			Parameter p = contexts.peek().getParameter("CERTIFICATION_CHECKSUM"); //TODO variabilize the constant
			if(p != null) {
				//remove the CRLF
				String currentCode = ((CodeEvent)event).code.replace("\r", "").replace("\n", "");
				try {
					boolean isValid = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b).validateCertifiedCheckSum(p.value, currentCode);
					
					if(!isValid) {
						throw new RuntimeException(((Action)nodes.get(contexts.peek().stepId)).getDiagnosticPath()+Messages.EventHandler_0); //TODO wording
					}
				} catch (Exception e) {
					throw new RuntimeException(((Action)nodes.get(contexts.peek().stepId)).getDiagnosticPath()+Messages.EventHandler_1, e); //TODO wording
					
				}
			}
		}
			
		//context variables, parameters and metadata links
		else if(event instanceof XslVariable) {
			// A variable visible in the parent goes to the parent context; at top level it stays
			// in the current one.
			if(((XslVariable)event).visibleInParent &&  contexts.peek().parent != null) contexts.peek().parent.variables.add(((XslVariable)event));
			else contexts.peek().variables.add(((XslVariable)event));
			//register variables
			xslGlobalVariables.add(((XslVariable)event).name);
		}  else if(event instanceof Parameter) {
			contexts.peek().parameter.add(((Parameter)event));
		}  else if(event instanceof MdLink) {
			if(((MdLink)event).visibleInParent) {
				if(contexts.peek().parent != null) contexts.peek().parent.mdLink.add(((MdLink)event));
				else contexts.peek().mdLink.add(((MdLink)event));
			} else {
				contexts.peek().mdLink.add(((MdLink)event));
			}
			xslGlobalVariables.add(((MdLink)event).name);
		}
		
		//building the element graph
		else if(event instanceof Event) {
			switch(((Event)event).type) {
			case PROCESS:
			case ACTION:
				createNode((Event)event);
				//push the execution context stack
				contexts.push(new Context(((Event)event).objectId, contexts.isEmpty() ? null : contexts.peek()));
				break;
			case LINK:
				// Read the enclosing node before createNode pushes the link, so the edges are
				// enclosing node to link, then link to target.
				Node n = nodeStack.peek ();
				createNode ((Event)event);
				createLink (nodes.get (n.getBaseId()), ((Event)event).objectId);
				createLink (nodes.get (((Event)event).objectId), ((Event)event).linkTrgId);
				if(parallelizedRepetitionSteps.contains(n) & n.getType() != Type.LINK) {
					// Format is "source+link+target"; createGraph splits on '+', so ids must not
					// contain '+'.
					String couples = n.getBaseId()+"+"+((Event)event).objectId+"+"+((Event)event).linkTrgId;
					Set<String> l = candidates4JoinDummyNodes.computeIfAbsent(n, key->new HashSet<String>());
					l.add(couples);
				}
				break;
			}
			// The root is the first node opened with nothing around it, and it is set once.
			if( root == null && nodeStack.size() == 1 && nodeStack.peek().getParent() == null ) {
				root = nodeStack.peek();
			}
		//add AltId
		} else if( event instanceof AltId ) {
			Node n = nodeStack.peek ();
			n.addAltId(((AltId)event));
		}
	}
	
	private void createLink(Node node, String trgId) {
			Collection<String> c = links.computeIfAbsent(node, key -> new HashSet<String>());
			c.add(trgId);
	}
	
	private void createNode(Event event) {
		Node parent = nodeStack.isEmpty() ? null : nodeStack.peek();
		
		Node n = null;
		switch(event.type) {
		case PROCESS:
			n = new Step(event.objectId, event.objectName, event.geneCondition, event.repetitionQuery, event.repetitionQueryVar, event.repetitionType, event.isBeginAction, event.modelInfo, event.generationOrder);
			break;
		case ACTION:
			n = new Action(event.objectId, event.objectName, event.geneCondition, event.repetitionQuery, event.repetitionQueryVar, event.repetitionType, event.isBeginAction, event.modelInfo, event.generationOrder, event.moduleName);
			break;
		case LINK:
			n = new NodeLink(event.objectId, event.geneCondition, event.linkType, event.isBind, event.modelInfo);
			
			if(parent == null ) throw new RuntimeException("Unexpected error");
			// A link opened directly inside a step or action is attached to that node's parent,
			// beside the node it leaves from.
			if( parent.getType() != Type.LINK ) parent = parent.getParent();
			break;
		}
		
		if(n == null ) throw new RuntimeException("Unexpected");	
		
		// Disabled nodes are still built and linked; createGraph removes them afterwards.
		if(! event.enabled) disabledNodes.add(n);
		
		
		nodes.put(event.objectId, n);
		nodeStack.push(n);
		// Every node starts with an empty entry; removeNode treats a missing entry as already
		// removed.
		links.put(n, new HashSet<String>());
		
		if(parent != null) { 
			parent.getChildren().add(n);
			n.setParent(parent);
		}
		
		if(n.getRepetitionQueryVar() != null) xslGlobalVariables.add(n.getRepetitionQueryVar());
		
		if( n.getRepetitionQuery() != null ) {
			//parallelize, we need to deal with a preliminary activationnode
			if("Parallelize".equals(n.getRepetitionType())) {
				parallelizedRepetitionSteps.add(n);
			}
		}
	}
	
	public Graph createGraph() {
		GraphBuilder b = new GraphBuilder();
		return b.createGraph();
	}
	
	class GraphBuilder {
		
		Graph g = new Graph();
		HashMap<String, Integer> dummyNodeIds = new HashMap<>();
		
		public Graph createGraph() {
			
			g.setGlobalVariables(xslGlobalVariables);

			//deal with disabled nodes
			for(Node n : disabledNodes) {
				try {
					// Removal merges the links around the node, so it must run before the nodes
					// are added to the graph.
					removeNode(n);
				} catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.EventHandler_2, n.getBaseId()), ex);
				}
			}
			
			List<NodeLink> toLinearize = new ArrayList<>();
			for(Node n : nodes.values()) {
				g.addNode(n);
				if(n.getType() == Type.LINK && ! n.getChildren().isEmpty()) {
					toLinearize.add((NodeLink) n);
				}
			}
			
			//deal now with the parallelized processes that have transitions.
			//we need to create a dummy activationnode to be used as a source of the transition
			List<Node> list = new ArrayList<>();
			list.addAll(parallelizedRepetitionSteps);
			// Orders siblings by source id and otherwise compares their parents; a null parent
			// sorts first. This fixes the order in which duplicate dummy ids get their suffixes.
			Comparator<Node> comparator = new Comparator<Graph.Node>() {
				@Override
				public int compare(Node o1, Node o2) {
					if( o1 != null && o2 != null ) {
						if( o1.getParent() == o2.getParent() ) return o1.getSrcId().compareTo(o2.getSrcId());
						else return compare(o1.getParent(), o2.getParent());
					} else if( o1 != null ) return 1;
					else if( o2 != null ) return -1;
					else return 0;
				}};
			
			Collections.sort(list, comparator);
			
			for(Node src :list ) {
				Set<String> l = candidates4JoinDummyNodes.get(src);
				if( l != null) {
					for(String s : l) {
						String[] p = s.split("\\+");
						Node trg = nodes.get(p[2]);
						if( trg != null && trg.getType() != Type.LINK && parallelizedRepetitionSteps.contains (trg)) {
							//there is a need to create join node to be used by a link inside the repetition or after the repetition
							String id = Graph.MD5 (src.getSrcId ()+"->"+trg.getSrcId ());
							// The first dummy for a source and target pair gets the bare hash;
							// later ones get "_1", "_2" and so on.
							if(dummyNodeIds.get(id) == null) dummyNodeIds.put(id, 0);
							else {
								dummyNodeIds.put(id, dummyNodeIds.get(id)+1);
								id = id+"_"+String.valueOf(dummyNodeIds.get(id));
							}
							Action dummy = new Action(id, id, null, null, null, null, false, 
									src.getModelInfo().cloneAsEmpty(), 
									src.getGenerationOrder(), null);
							dummy.setParent(src.getParent());;
							dummy.setContext(new Context(id, src.getParent().getContext()));
							nodes.put(dummy.getBaseId(), dummy);
							g.addNode(dummy);
							links.put(dummy, new HashSet<String>());
							src.getParent().getChildren().add(dummy);
							
							//add a link between the dummy activity and the underlying link
							NodeLink dummyLink = new NodeLink(UUID.randomUUID().toString(), null, GenerationMode.OK_KO, false, new ModelInfo());
							dummyLink.setParent(src.getParent());
							dummyLink.setContext(new Context(dummyLink.getBaseId(), src.getParent().getContext()));
							nodes.put(dummyLink.getBaseId(), dummyLink);
							links.put(dummyLink, new HashSet<String>());
							g.addNode(dummyLink);
							src.getParent().getChildren().add(dummyLink);
							
							//the original link is now connected to the dummy activity, and finally to the link (dummy link)
							//previous one is p[1] in p array
							Node lk = nodes.get(p[1]);
							links.get(lk).remove (trg.getBaseId());
							links.get(lk).add(dummy.getBaseId());
							links.get(dummy).add(dummyLink.getBaseId());
							//finally the link is connected to its (unique) target node
							links.get(dummyLink).add(trg.getBaseId());
						}		
					}
				}
			}
			
			//linearize all connectors
			for(NodeLink n : toLinearize) {
				// Moves each link's children up to the link's parent and adds an edge from the
				// link to each of them, recursively.
				simplify(n);
			}
			
			// Edges are added only now, after removals and dummy insertions have finished changing
			// the link map.
			for(Node n : links.keySet()) {
				for(String s : links.get(n)) {
					g.addEdge(n, nodes.get(s));
				}
			}
			
			g.setRoot(root);
			
			return g;
		}
		
		/***
		 * Create a new link based on the 2 other ones (used in order to remove a node for example)
		 * The latter, node2, is used as a reference in order to fill the new link instance ModelInfo
		 * @param node
		 * @param node2
		 * @return the merged link
		 */
		public NodeLink createMergeLink(NodeLink node, NodeLink node2) {
			// Example: conditions "a" and "b" give "(a) and (b)"; if only one side has a condition
			// it is kept as is; with neither, the result is null.
			String condition = null;
			if(node.hasCondition()) {
				if(node2.hasCondition()) condition = "("+node.getCondition()+") and ("+node2.getCondition()+")";
				else condition = node.getCondition();
			} else {
				if(node2.hasCondition()) condition = node2.getCondition();
				else condition = null;
			}
			
			String uuid = null;
			// Draws new ids until one is not already used as a node id.
			do {
				uuid = UUID.randomUUID().toString();
			} while (nodes.get(uuid) != null);
			
			// Mode, context and parent come from the first link; bind flag and ModelInfo come from
			// the second.
			NodeLink link = new NodeLink(uuid, condition, node.getMode(), node2.isBind(), node2.getModelInfo());
			link.setContext(node.getContext());
			link.setParent(node.getParent());
			node.getParent().getChildren().add(link);
			
			return link;
		}

		
		/**
		 * 
		 * To remove a node:
		 * - we have to identify all the links that point to this step (incoming list)
		 * - we have to identify all the links that are emanating from this step (outgoing list)
		 * Each incoming link is merged with each outgoing one, then the step, its content
		 * and all the links related to it are removed.
		 * 
		 * @param n
		 */
		private void removeNode(Node n) {
			//already removed along with its parent content
			if(links.get(n) == null) return;
			List<NodeLink> outgoing = new ArrayList<>();
			// Each target of the node is cast to NodeLink, so a removed node must lead only to
			// links.
			for(String s : links.get(n)) {
				Node o = nodes.get(s);
				if(o != null) outgoing.add((NodeLink) o);
			}
			
			List<NodeLink> incoming = new ArrayList<>();
			// Each link pointing at the node counts once, even if it holds the id more than once.
			for(Node k : links.keySet()) {
				for(String id : links.get(k)) { 
					if(id.equals(n.getBaseId())) {
						incoming.add((NodeLink) k);
						break;
					}
				}
			}
			
			// Every incoming link is paired with every outgoing one; for example, 2 in and 3 out
			// give 6 merged links.
			List<NodeLink[]> pair = new ArrayList<>(incoming.size() * outgoing.size());
			for(NodeLink i : incoming) {
				for(NodeLink o : outgoing) {
					pair.add(new NodeLink[] {i, o});
				}
			}
			
			Set<String> toDelete = new HashSet<>();
			for(NodeLink[] p : pair) {
				NodeLink lk = createMergeLink(p[0], p[1]);
				nodes.put(lk.getBaseId(), lk);
				toDelete.add(p[0].getBaseId());
				toDelete.add(p[1].getBaseId());
				links.put(lk, new HashSet<String>());
				for(Node k : links.keySet()) {
					for(String id : links.get(k)) {
						if(id.equals(p[0].getBaseId()))  {
							// connect k to lk ; dont use links.get(k).add
							createLink(k, lk.getBaseId());
							break;
						}
					}
				}
				
				// A merged link takes only the first target of the outgoing link.
				Collection<String> c = links.get(p[1]);
				if(c != null && ! c.isEmpty()) {
					createLink(lk, c.iterator().next());
				}
			}

			toDelete.add(n.getBaseId());
			// The node's whole content goes with it.
			for(Node k : n.getAllContent()) {
				toDelete.add(k.getBaseId());
			}
			
			for(String s : toDelete) {
				Node d = nodes.remove(s);
				if(d != null) {
					links.remove(d);
					if(d.getParent() != null) {
						d.getParent().getChildren().remove(d);
						d.setParent(null);
					}
				}
				// Removes the deleted id from every target set, so no edge is left pointing at it.
				for(Collection<String> c : links.values()) {
					c.remove(s);
				}
			}
			
		}
		
		private void simplify(Node n) {
			List<Node> l = new ArrayList<>(n.getChildren());
			for(Node k : l) {
				// Each child is moved to the link's parent and also stays reachable through an
				// edge from the link.
				k.setParent(n.getParent());
				k.getParent().getChildren().add(k);
				g.addEdge(n, k);
			}
			n.getChildren().clear();
			
			for(Node c : l) {
				simplify(c);
			}
		}
	}
}
