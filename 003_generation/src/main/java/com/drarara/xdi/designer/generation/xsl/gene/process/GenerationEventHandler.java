/*
 * Turns a stream of generation events into a tree of NodeInfo records, one per visit of a Graph
 * node, and then rebuilds the edges between sibling records for a process. START creates a record
 * under the record on top of stackNode, and GENERATE, NO_GENERATE and ITERATION then fill in the
 * record made by the latest START. BUILD_CONTENT on a process record copies edges from the Graph,
 * expands repeated nodes into parallel or chained instances, and prunes records using generation
 * state and link modes. It then collapses chains of link records into direct step outputs and
 * marks the begin records. All records are shared through the infos map (keyed by random UUID) and
 * the infosByNodeId map (keyed by graph node id).
 */
package com.drarara.xdi.designer.generation.xsl.gene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.GenerationMode;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.ModelInfo;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.NodeLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;

public class GenerationEventHandler {
	
	
	/**
	 * Graph whose nodes and edges are mirrored; NodeInfo.getNode resolves node ids against it.
	 */
	private Graph oneProcGraph;
	/**
	 * Records entered by PUSH; the top is the parent of the next START and the target of
	 * BUILD_CONTENT.
	 */
	private Stack<NodeInfo> stackNode = new Stack<>();
	/**
	 * Every NodeInfo by its UUID, filled by the NodeInfo constructor; PUSH and the public lookups
	 * use these ids.
	 */
	private HashMap<String, NodeInfo> infos = new HashMap<String, GenerationEventHandler.NodeInfo>();
	/**
	 * All NodeInfo instances of one graph node, in creation order; repeated nodes have several.
	 */
	private HashMap<String, List<NodeInfo>> infosByNodeId = new HashMap<String, List<NodeInfo>>();
	/**
	 * Target of GENERATE, NO_GENERATE and ITERATION; set by START and cleared by END.
	 */
	private NodeInfo currentNode;
	/**
	 * Every record created after the root is added here.
	 */
	private List<NodeInfo> orphans = new ArrayList<NodeInfo>();
	private NodeInfo root;

	/**
	 * The position of a graph node id in this list is its iteration group number.
	 */
	List<String> iterationGroupIdNodeId = new ArrayList<>();
	
	public GenerationEventHandler(Graph graph) {
		this.oneProcGraph = graph;
	}
	
	
	/**
	 * Returns the record id for ITERATION and BUILD_CONTENT, and null for the other events;
	 * SET_PARENT has no case and does nothing.
	 */
	public String handleEvent(GenerationEvent event) {
		switch (event.type) {
		case GENERATE:
			// Relies on a preceding START; after END, currentNode is null.
			this.currentNode.generated = true;
			this.currentNode.name = getName(event.nodeId);
			break;
		case NO_GENERATE:
			this.currentNode.generated = false;
			this.currentNode.name = getName(event.nodeId);
			break;
		case ITERATION:
			this.currentNode.generated = true;
			// For example, a step named "Load" with additional "3" becomes "Load - 3".
			this.currentNode.name = getName(event.nodeId)+ " - "+event.additional;
			this.currentNode.isIteration = true;
			this.currentNode.iterationGroup = generateIterationGroupId(event.nodeId);
			return this.currentNode.id;
		case START:
			// The parent is the record on top of the stack; the NodeInfo constructor adds the new
			// record to that parent's children.
			this.currentNode = new NodeInfo(event.nodeId,this.stackNode.isEmpty() ? null : this.stackNode.peek().getId());
			List<NodeInfo> c = this.infosByNodeId.get(event.nodeId);
			if (c==null) {
				this.infosByNodeId.put(event.nodeId, c = new ArrayList<GenerationEventHandler.NodeInfo>());
			}
			c.add(this.currentNode);
			// The first START becomes the root and is pushed, so that later STARTs without a PUSH
			// still get it as their parent.
			if (this.root == null) {
				this.root = this.currentNode;
			    this.stackNode.push(this.root);
			}
			else {
				this.orphans.add(this.currentNode);
			}
			break;
		case END:
			this.currentNode = null;
			break;
		case BUILD_CONTENT:
			// Peek throws on an empty stack, so the null check below only catches a null pushed by
			// PUSH with an unknown id.
			NodeInfo inf = this.stackNode.peek();
			if (inf!=null && inf.getNode().getType() == Type.PROCESS) {
				this.buildGraph(inf);
			}
			if (inf == null) {
				throw new RuntimeException("Unexpected");
			}
			return inf.id;
			
		case PUSH:
			// The event's nodeId here is a NodeInfo UUID, because infos is keyed by those ids.
			this.stackNode.push(this.infos.get(event.nodeId));
			break;
		case POP:
			this.stackNode.pop();
			break;
		}
		return null;
	}

	/**
	 * Numbers groups by first use: the first node gets "iter_0-group" and the second
	 * "iter_1-group", and a repeated first node gets "iter_0-group" again.
	 */
	private String generateIterationGroupId(String nodeId) {
		int i = iterationGroupIdNodeId.indexOf(nodeId);
		if (i==-1) {
			i = iterationGroupIdNodeId.size();
			iterationGroupIdNodeId.add(nodeId);
		}
		return "iter_"+i+"-group"; 
	}


	/**
	 * Returns null for node types other than Step and Action.
	 */
	private String getName(String nodeId) {
		Graph.Node n = this.oneProcGraph.getNodeById(nodeId);
		if (n instanceof Graph.Step) {
			return ((Graph.Step)n).getName();
		}
		else if (n instanceof Graph.Action) {
			return ((Graph.Action)n).getName();
		}
		return null;
	}

	/**
	 * Rebuilds the edges between the children of one process record in four phases: graph edges
	 * with repeated nodes expanded, pruning by LinkTypeVisitor2, collapsing links into
	 * outputSteps, and marking begin records.
	 */
	private void buildGraph(NodeInfo info) {
		HashSet<Node> withRepetition = new HashSet<>();
		List<NodeInfo> nodesInfosWithoutRepetition = new ArrayList<GenerationEventHandler.NodeInfo>();
		HashMap<Node, List<NodeInfo>> iterationSequentialst = new HashMap<Graph.Node, List<NodeInfo>>();
		for (NodeInfo i: info.children) {
			Node n = i.getNode();
			// Skipped or non-repeated children are wired in the plain pass below.
			if (!i.generated || n.getRepetitionQuery()==null) {
				nodesInfosWithoutRepetition.add(i);
				continue;
			}
			
			// Only the first child met for a repeated graph node wires all of its instances; later
			// instances skip this block.
			if (withRepetition.add(n)) {
				
				
				// Holds every instance of n under this process, in creation order.
				List<NodeInfo> l = this.getNodesInfos4(n,info.children);
				if (l==null) {
					continue;
				}
				
				List<Node> inputsNode = this.oneProcGraph.getInput(n);
				List<Node> outputsNode = this.oneProcGraph.getOutput(n);
				
				
				// Parallel: every instance gets edges from all instances of each graph input and
				// to all instances of each graph output.
				if ("Parallelize".equals(n.getRepetitionType())) {
					
					for (NodeInfo k: l) {
						
						for (Node nI : inputsNode) {
							for (NodeInfo in: this.getNodesInfos4(nI, info.children)) {
								in.outputs.add(k);
								k.inputs.add(in);
							}
						}
						
						
						for (Node nI : outputsNode) {
							for (NodeInfo out: this.getNodesInfos4(nI, info.children)) {
								k.outputs.add(out);
								out.inputs.add(k);
							}
						}
					}
					
					
					
				}
				else {	
					// Sequential: the instances are chained starting from i. For instances A1, A2,
					// A3 this gives A1→A2→A3, and the k!=last test skips the self-edge on A1.
					NodeInfo last = i;
					
					// Remembers the chain head for each graph node, so begin marking can find the
					// first occurrence.
					List<NodeInfo> ll = iterationSequentialst.get(n);
					if (ll==null) {
						iterationSequentialst.put(n, ll = new ArrayList<GenerationEventHandler.NodeInfo>());
					}
					ll.add(i);
					
					
					for (NodeInfo k: l) {
						if (k!=last) {
							last.outputs.add(k);
							k.inputs.add(last);
						}
						last = k;
					}
					
					// Upstream instances connect only to the head of the chain.
					for (Node nI : inputsNode) {
						for (NodeInfo in: this.getNodesInfos4(nI, info.children)) {
							in.outputs.add(i);
							i.inputs.add(in);
						}
					}
					
					
					// Downstream edges belong to the tail. Any edge already drawn from the head,
					// for example by an earlier parallel node, is moved to last.
					for (Node nI : outputsNode) {
						for (NodeInfo out: this.getNodesInfos4(nI, info.children)) {
							i.outputs.remove(out);
							out.inputs.remove(i);
							last.outputs.add(out);
							out.inputs.add(last);
						}
					}
					
					
				}
				
			}
			
			
		}
		
		// Copies graph edges for plain children. Neighbours that are repeated were already wired
		// above, so they are skipped here to avoid adding edges to every instance.
		for (NodeInfo i: nodesInfosWithoutRepetition) {
			for (Node _src: this.oneProcGraph.getInput(i.getNode())) {
				if (!withRepetition.contains(_src)) {
					for (NodeInfo src:this.getNodesInfos4(_src, info.children)) {
						NodeInfo trg = i;
						src.outputs.add(trg);
						trg.inputs.add(src);
					}
				}
			}
			for (Node _trg: this.oneProcGraph.getOutput(i.getNode())) {
				if (!withRepetition.contains(_trg)) {
					NodeInfo src = i;
					for (NodeInfo trg:this.getNodesInfos4(_trg, info.children)) {
						src.outputs.add(trg);
						trg.inputs.add(src);
					}
					
				}
			}
		}
		
		// Prunes the children: it removes records that are not generated or that sit behind
		// inactive links.
		LinkTypeVisitor2 vis = new LinkTypeVisitor2();
		vis.accept(info);
		
		// A record stays a begin candidate only if no real output of another step reaches it.
		Set<NodeInfo> beginCandidates = new HashSet<>(info.children);
		
		
		for (NodeInfo i: info.children) {
			Node n = i.getNode();
			if (n.getType() == Type.LINK) {
				beginCandidates.remove(i);
				continue;
			}
			// Each target maps to the links that lead to it; a null entry means a direct
			// step-to-step edge.
			HashMap<NodeInfo, Collection<NodeLink>> realOutputMap = this.getRealOutput(i);
			for (NodeInfo o: realOutputMap.keySet()) {
				
				for (NodeLink lk: realOutputMap.get(o)) {
					
					// A direct edge has no model info and is never bound.
					i.addOutput(o,lk==null ? null : lk.getModelInfo(), lk==null ? false : lk.isBind(),lk);
				}
				beginCandidates.remove(o);
			}
		}
		
		
		for (NodeInfo i: info.children) {
			Node n = i.getNode();
			if (n.getType() == Type.LINK) {
				continue;
			}
			
			// A record is a begin if nothing reaches it or if its graph node is starting. For a
			// starting repeated node, all parallel instances begin, but only the head of a
			// sequential chain does.
			if (beginCandidates.contains(i)) {
				i.isBegin = true;
			}
			else  if (n.isStarting()) {
				
				if (!i.isIteration) {
					i.isBegin = true;
				}
				else if ("Parallelize".equals(n.getRepetitionType())) {
					i.isBegin = true;
				}
				
				
				else {
					// in a sequential iteration only the first occurrence starts
					List<NodeInfo> l = iterationSequentialst.get(n);
					if (l!=null && !l.isEmpty() && l.get(0)==i) {
						i.isBegin = true;
					}
				}
			}
			
			
			
		}
		
		
	}


	/**
	 * Prints the child edges as Graphviz DOT lines and colours generated records blue, using a box
	 * shape when the node needs generation.
	 */
	private void dumpForWebgraphiz(NodeInfo info) {
	
		for (NodeInfo i: info.children) {
			
			for (NodeInfo o: i.outputs) {
				System.out.println("\""+i.name+ "("+i.id+")"+"\" -> \""+o.name+"("+o.id+")"+"\";");
			}
			
		}
		
		
		for (NodeInfo i: info.children) {
			if (i.generated) {
				System.out.println("\""+i.name+"("+i.id+")"+"\" [color=blue"+ (i.getNode().needGeneration() ? ", shape=box" : "")+"];");
			}
		}
		
		
		
	}


	private HashMap<NodeInfo, Collection<NodeLink>> getRealOutput(NodeInfo i) {
		// A new walker is used for each step, because the walker keeps visited and path state.
		OutputWalker w = new OutputWalker();
		HashMap<NodeInfo, Collection<NodeLink>> res = w.getRealOutputs(i);
		
		return res;
	}




	// node infos created for the given graph node, restricted to the given children
	private List<NodeInfo> getNodesInfos4(Node t, Collection<NodeInfo> children) {
		
		// Instances are looked up by base id and then limited to the given children. retainAll
		// keeps creation order, so the head of a sequential chain stays first.
		Collection<NodeInfo> cur = this.infosByNodeId.get(t.getBaseId());
		if (cur==null) {
			return new ArrayList<>();
		}
		List<NodeInfo> c = new ArrayList<GenerationEventHandler.NodeInfo>(cur);
		
		
		c.retainAll(children);
		
		return c;
		
		
	}

	public NodeInfo getDeliveryGraph() throws Exception {
		// Expects exactly one record for the graph root and throws when the count differs.
		List<NodeInfo> c = new ArrayList<GenerationEventHandler.NodeInfo>(this.infosByNodeId.get(this.oneProcGraph.getRoot().getBaseId()));
		if (c.size()!=1)
			throw new Exception(Messages.GenerationEventHandler_0);
		
		return c.get(0);
	}
	public boolean isEvaluated(String nodeInfoId) {
		return this.infos.get(nodeInfoId).generated;
	}

	/**
	 * Returns an empty list for an unknown id.
	 */
	public List<String> getChildrenSteps(String nodeInfoId) {
		NodeInfo i = this.infos.get(nodeInfoId);
		List<String> res = new ArrayList<String>();
		if (i!=null) {
			for (NodeInfo c: i.children) {
				res.add(c.id);
			}
			return res;
		}
		return res;
	}
	public boolean needGeneration(String nodeInfoId) {
		NodeInfo i = this.infos.get(nodeInfoId);
		Node n = i.getNode();
		return n.needGeneration();
	}

	

	public NodeInfo getNodeInfo(String nodeInfoId) {
		return this.infos.get(nodeInfoId);
	}

	public String getCurrentPath() {
		StringBuilder b = new StringBuilder();
		// A Stack iterates from bottom to top, so the root comes first, for example
		// "/node[@id='p']/node[@id='s']".
		for (GenerationEventHandler.NodeInfo i: this.stackNode) {
			
			b.append("/node[@id='");
			b.append(i.getNode().getBaseId());
			b.append("']");
			
		}
		return b.toString();
	}

	public NodeInfo getCurrentNodeInfo() {
		return this.stackNode.peek();
	}

	/**
	 * Walks up the parents, starting with the record itself, and returns the nearest record whose
	 * node has a repetition query, or null.
	 */
	public String getFirstNodeInfoIdWithRepetition(String fromNodeInfoId) {
		NodeInfo curInfo = this.infos.get(fromNodeInfoId);
		while (curInfo!=null && curInfo.getNode().getRepetitionQuery() == null) {
			curInfo = curInfo.parent;
		}
		return curInfo==null?null:curInfo.id;
	}
	/**
	 * Depth-first walk from one step through consecutive link records. Each non-link record
	 * reached stores a copy of the current link chain as one path.
	 */
	class OutputWalker {
		
		
		private HashMap<NodeInfo, List<List<NodeInfo>>> paths = new HashMap<NodeInfo, List<List<NodeInfo>>>();
		
		private Stack<NodeInfo> currentPath = new Stack<NodeInfo>();
		/**
		 * Only link records are marked, so a link shared by two branches is walked once and a
		 * cycle of links ends.
		 */
		private Set<NodeInfo> visited = new HashSet<NodeInfo>();
		
		
		
		
		public HashMap<NodeInfo, Collection<NodeLink>> getRealOutputs(NodeInfo startingNode) {
			assert(startingNode.getNode().getType()!=Type.LINK);
			
			// Assumes the start record is a step, as the assert checks.
			for (NodeInfo output: startingNode.outputs) {
				visit(output);
			}
			
			HashMap<NodeInfo, Collection<NodeLink>> res = new HashMap<NodeInfo, Collection<NodeLink>>();
			for (NodeInfo trg: this.paths.keySet()) {
				
				res.put(trg, new HashSet<>());
				
				for (List<NodeInfo> path: this.paths.get(trg)) {
					// A chain containing a bound link is reported by its first link, otherwise by
					// its last. For S→L1→L2→T with no binding, L2 is reported; if L2 is bound, L1
					// is reported.
					boolean hasBind = false;
					for (NodeInfo i: path) {
						if (((NodeLink)i.getNode()).isBind()){
							hasBind = true;
							break;
						}
					}
					if (!path.isEmpty()) {
						if (hasBind) {
							 res.get(trg).add((NodeLink) path.get(0).getNode());
						}
						else {
							res.get(trg).add((NodeLink) path.get(path.size()-1).getNode());
						}
					}
					else {
						// An empty path means the step feeds the target directly.
						res.get(trg).add(null);
					}
				}
			
			}
			return res;
		}
		
		private void createPath(NodeInfo terminalNodeInfo) {
			this.paths.computeIfAbsent(terminalNodeInfo, k -> new ArrayList<>());
			
			// The path is copied because currentPath keeps changing as the walk goes on.
			List<NodeInfo> path = new ArrayList<>(this.currentPath);
			this.paths.get(terminalNodeInfo).add(path);
			
			
		}

		

		private void visit(NodeInfo node) {
			if (node.getNode().getType()!=Type.LINK) {
				this.createPath(node);
				return;
			}
			if (!this.visited.add(node)) {
				return;
			}
			
			this.currentPath.push(node);
			
			for (NodeInfo output: node.outputs) {
				visit(output);
			}
			this.currentPath.pop();
		}
	}	
	
	// Keeps, bypasses or removes the children of a process according to generation state and link modes
	private class LinkTypeVisitor2 {
		
		
		Collection<NodeInfo> visited = new HashSet<>();
		Set<NodeInfo> toKeep = new HashSet<>(); 

		Set<NodeInfo> toByPass = new HashSet<>();

		Set<NodeInfo> toDelete = new HashSet<>();
		NodeInfo root;
		
		public LinkTypeVisitor2() {}
		
		/**
		 * Walks from children that have no input or whose graph node is starting. It then bypasses
		 * skipped steps, and finally removes the records that were never kept.
		 */
		public void accept(NodeInfo rootInfo) {
			
			
			List<NodeInfo> curChild = new ArrayList<>(rootInfo.children);
			this.root = rootInfo;
			for (NodeInfo n: curChild) {
				
				
				if (!n.inputs.isEmpty() && !oneProcGraph.isStarting(n.getNode())) {
					continue;
				}
				visit1(n);
				
				
				
				
			}
			// Non-generated steps are removed but their neighbours stay connected.
			for (NodeInfo i: this.toByPass) {
				if (!this.toKeep.contains(i)) {
					byPassChild(i);
				}
			}
			
			

			// Every child that was not kept is a deletion candidate.
			this.toDelete.addAll(this.root.getChildren());
			this.toDelete.removeAll(this.toKeep);
			for (NodeInfo i: this.toDelete) {
				// A candidate is detached only if it has a single input, or if all its inputs are
				// also candidates and none of them is kept.
				if (i.inputs.size()==1 || ( this.toDelete.containsAll(i.inputs) && Collections.disjoint(i.inputs,this.toKeep))) {
					for (NodeInfo ii: i.outputs) {
						ii.inputs.remove(i);
					}
					i.parent.children.remove(i);
					for (NodeInfo ii: i.inputs) {
						ii.outputs.remove(i);
					}
				}
			}
			
			
			
		}
		
		
		/**
		 * Joins each input of c directly to each output of c and then drops c. For example, A→c→B
		 * becomes A→B.
		 */
		void byPassChild(NodeInfo c) {
			
			
			
			List<NodeInfo> inputs = new ArrayList<>(c.inputs);
			List<NodeInfo> outputs = new ArrayList<>(c.outputs);
			
			
			
			for (NodeInfo o: outputs) {
				for (NodeInfo i: inputs) {
					
					o.inputs.add(i);
					i.outputs.add(o);
				}
				
				o.inputs.remove(c);
				c.outputs.remove(o);
				
			}
			for (NodeInfo i: inputs) {
				i.outputs.remove(c);
				for (NodeInfo o: outputs) {
					i.outputs.add(o);
					o.inputs.add(i);
				}
				c.inputs.remove(i);
			}
			
			
			c.parent.children.remove(c);
			
		}
		
		/**
		 * Steps are kept when generated and bypassed otherwise, and the walk continues through
		 * them. Links decide from their mode and their first input whether to stay active.
		 */
		private void visit1(NodeInfo n) {
		
			if (!this.visited.add(n)) {
				return;
			}
			// Copied because deletion and bypassing can change the outputs while they are
			// iterated.
			List<NodeInfo> l = new ArrayList<>(n.outputs);
		
			
			if (n.getNode().getType()!=Type.LINK) {
				if (!n.generated) {
					this.toByPass.add(n);
				
				}
				else {
					this.toKeep.add(n);
				}
				
				for (NodeInfo o:l) {
					
					visit1(o);
					
				}
				return;
				
				
			}
			
			NodeLink lk = (NodeLink) n.getNode();
			GenerationMode m = lk.getMode();
			
			// Only one input of a link is looked at; which one is picked from the set is not
			// defined when there are several.
			NodeInfo linkInput = n.getInputs().isEmpty() ? null : n.getInputs().iterator().next();
			
			
			
			// generated link node
			if (n.generated) {
				
				
				// The link stays when it is bound with no mode, or its mode is OK_KO, or it is OK
				// and its input ran or was kept, or it is KO and its input did not run or was
				// deleted without being kept.
				if ((m==null && lk.isBind()) 
						|| m==GenerationMode.OK_KO 
						|| ( m==GenerationMode.OK && linkInput!=null && (linkInput.generated || this.toKeep.contains(linkInput))) || 
						( m==GenerationMode.KO && linkInput!=null && (!linkInput.generated || !this.toKeep.contains(linkInput) && this.toDelete.contains(linkInput)))		) {
					
					
					
					this.toKeep.add(n);
					
					for (NodeInfo o:l) {
						
						if (o.getNode().getType()!=Type.LINK) {
							visit1(o);
						}
						else {
							
							// Behind an active link, KO branches are deleted without cascading
							// past further KO links.
							if (((NodeLink)o.getNode()).getMode()==GenerationMode.KO) {
								
								toDelete(o,false);
							}
							else {
								visit1(o);
								
								
							}
						}
					}
					
					return;
					
					
				}
				else {
					for (NodeInfo o:l) {
						
						if (o.getNode().getType()!=Type.LINK) {
							// An inactive link deletes its downstream steps and KO links. The
							// deletion cascades without limit when the link's input ran or is
							// missing.
							toDelete(o,linkInput==null || linkInput.generated);
						}
						else {
							
							if (((NodeLink)o.getNode()).getMode()==GenerationMode.KO) {
								toDelete(o,linkInput==null || linkInput.generated);
							}
							else {
								
								visit1(o);
								
							}
						}
						
					}
					
					
					
					return;
				}
				
				
				
			}
			else {
				for (NodeInfo o:l) {
					if (o.getNode().getType()!=Type.LINK) {
						
						toDelete(o,linkInput==null ? true : linkInput.generated);
						
					}
					else {
						if (((NodeLink)o.getNode()).getMode()==GenerationMode.KO) {
							toDelete(o,linkInput==null ? true : linkInput.generated);
						}
						else {
							visit1(o);
						}
					}
				}
				
				
				
			}
			
		}
		
		/**
		 * Marks o and its descendants for deletion. If interuptAll is false, the cascade stops at
		 * KO links; the add check ends cycles.
		 */
		private void toDelete(NodeInfo o, boolean interuptAll) {
			if (this.toDelete.add(o)) {
				for (NodeInfo k: o.outputs) {
					if (interuptAll) {
						toDelete(k,interuptAll);
					}
					else {
						if (k.getNode().getType()==Type.LINK) {
							if (((NodeLink)k.getNode()).getMode()!=GenerationMode.KO) {
								toDelete(k,interuptAll);
								
							}
						}
						else {
							toDelete(k,interuptAll);
						}
					}
				}
			}
		}
		
		
		
	}
	
	/**
	 * additional is used only by ITERATION, as a suffix for the name; the two-argument constructor
	 * leaves it null.
	 */
	public  static class GenerationEvent {
		
		String nodeId;
		GenerationEventType type;
		String additional;
		
		
		
		public GenerationEvent(String nodeId, GenerationEventType type, String additional) {
			super();
			this.nodeId = nodeId;
			this.type = type;
			this.additional = additional;
		}
		public GenerationEvent(String nodeId, GenerationEventType type) {
			super();
			this.nodeId = nodeId;
			this.type = type;
		}
		
		
	}
	public enum GenerationEventType {
		GENERATE,
		NO_GENERATE, 
		ITERATION,
		START,
		END,
		BUILD_CONTENT,
		SET_PARENT,
		PUSH, POP
	}
	
	
	
	/**
	 * One visit of a graph node. It holds tree links (parent, children), raw edges (inputs,
	 * outputs) and, after link collapse, the real step outputs with their model infos and
	 * bindings.
	 */
	public class NodeInfo {
		NodeInfo parent;
		List<NodeInfo> children = new ArrayList<NodeInfo>();
		String nodeId;
		boolean generated;
		Set<NodeInfo> outputs = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<NodeInfo> inputs = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<NodeInfo> outputSteps = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<String> bindedOutputIds = new HashSet<String>();
		HashMap<NodeInfo, Set<ModelInfo>> outputInfos = new HashMap<GenerationEventHandler.NodeInfo, Set<ModelInfo>>();
		Map<String, HashMap<String, String>> linkIdByRealOutputId = new HashMap<>();
		String id;
		String normalizedId;
		
		String path;
		
		String name;
		boolean isIteration = false;
		boolean isBegin = false;
		String iterationGroup;
		

		/**
		 * Records a real output step with the model info of its link. When a link was short-cut,
		 * it also stores, for that target and the model's srcId, the id of the matching link
		 * record among the target's upstream links.
		 */
		void addOutput(NodeInfo info, ModelInfo m, boolean isBind, NodeLink shortCuttedNodeLink) {
				this.outputSteps.add(info);
				
				Set<ModelInfo> s = this.outputInfos.get(info);
				if (s==null) {
					this.outputInfos.put(info, s = new HashSet<ModelInfo>());
				}
				
				s.add(m);
				if (isBind) {
					this.bindedOutputIds.add(info.id);
				}
				if (shortCuttedNodeLink!=null) {
					for (NodeInfo in: info.getInput4NodeLinks()) {
						Node n = in.getNode();
						if (n == shortCuttedNodeLink) {
							HashMap<String, String> c = this.linkIdByRealOutputId.get(info.getId());
							if (c==null) {
								c = new HashMap<String, String>();
								this.linkIdByRealOutputId.put(info.getId(), c);
							}
							c.put(m.srcId, in.id);
							break;
							
						}
					}
					
				}
			
		}

		/**
		 * Collects the link records upstream of this record, depth-first, following only links.
		 */
		private List<NodeInfo> getInput4NodeLinks() {
			List<NodeInfo> l = new ArrayList<GenerationEventHandler.NodeInfo>();
			for (NodeInfo i: this.inputs) {
				if (i.getNode().getType()==Type.LINK) {
					l.add(i);
					l.addAll(i.getInput4NodeLinks());
				}
			}
			return l;
		}

		/**
		 * Cached slash-joined chain of names from the root, for example "/Proc/Load - 3".
		 */
		private String getPath() {
			if (this.path==null)
			{
				String t = "";
				if (this.parent!=null) {
					t = this.parent.getPath();
				}
				t += "/"+this.getName();
				this.path = t;
			}
			return this.path;
		}

		/**
		 * The root returns its random UUID; any other record uses the MD5 of its name path, which
		 * is the same for the same path across runs.
		 */
		public String getNormalizedId() {
			if (this.parent==null)
				return this.getId();
			if (this.normalizedId==null) {
				String p = this.getPath();
				this.normalizedId = Graph.MD5(p);
			}
			return this.normalizedId;
		}

		Node node;
		public Node getNode() {
			if (this.node == null) {
				this.node = oneProcGraph.getNodeById(this.nodeId);
			}
			return node;
		}

		/**
		 * The parent id must already be registered in infos, otherwise the record gets no parent.
		 */
		public NodeInfo(String nodeId, String parentId) {
			
			this.nodeId = nodeId;
			this.parent = parentId==null ? null : infos.get(parentId);
			this.id = UUID.randomUUID().toString();
			infos.put(this.id, this);
			if (this.parent!=null) {
				this.parent.children.add(this);
			}
			
		}

		public Collection<NodeInfo> getChildren() {
			return this.children;
		}

		public Collection<NodeInfo> getOutputSteps() {
			return this.outputSteps;
		}

		public Collection<NodeInfo> getInputs() {
			return this.inputs;
		}
		public Collection<ModelInfo> getOutputInfo(NodeInfo output) {
			return this.outputInfos.get(output);
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			
			return name;
		}
		
		/**
		 * Checks only the record itself and its direct parent.
		 */
		public boolean isInIteration() {
			if (this.isIteration) {
				return true;
			}
			if (this.parent!=null) {
				return this.parent.isIteration;
			}
			return false;
		}
		
		/**
		 * Returns the flag as the text "true" or "false".
		 */
		public String isBegin() {
			return ""+this.isBegin;
		}

		/**
		 * An output counts as bound if it was recorded as bound. With model info given, it does
		 * not count if the matching link record feeds another link.
		 */
		public boolean isOutputBind(NodeInfo o, ModelInfo i) {
			if (this.bindedOutputIds.contains(o.getId())) {
				if (i!=null) {
					String linkNodeId = this.getLinkNodeIdFromOutputId(o.getId(), i.srcId);
					NodeInfo linkNode = Graph.getNodeInfo(linkNodeId);
					for (NodeInfo n: linkNode.outputs) {
						if (n.getNode().getType()==Type.LINK) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}

		public String getLinkNodeIdFromOutputId(String realStepOutputId, String srcLinkObjectId) {
			// Returns null when no link for that source id was recorded for the output, and throws
			// when nothing was recorded for the output at all.
			HashMap<String, String> m = this.linkIdByRealOutputId.get(realStepOutputId);
			return m.get(srcLinkObjectId);
		}

		/**
		 * Like isInIteration, it looks only at this record and its direct parent.
		 */
		public String getIterationGroup() {
			if (this.isIteration) {
				return this.iterationGroup;
			}
			if (this.parent!=null && this.parent.isIteration) {
				return this.parent.iterationGroup;
			}
			return null;
		}

		

		
		
	}
	
}
