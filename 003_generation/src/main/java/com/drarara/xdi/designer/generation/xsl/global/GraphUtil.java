/*
 * Computes for each node of a static dependency graph its depth: the length of the longest chain
 * of parents above it, with parentless nodes at 0. addRelation registers nodes by id in the shared
 * graphNodes map, links child to parent and marks every result stale. The first proof or
 * getOrder(String) call after a change runs computeProof, which walks every node depth-first once
 * and caches the values until the next change. Edges leading back into a node still being computed
 * are ignored, so cycles end the recursion.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// class d'essai pour graphe
public class GraphUtil {
    
	public static void main(String args[]) { // test du graph
	    addRelation("A.1", "B.1");
	    addRelation("A.2", "B.1");
	    addRelation("A.3", "B.1");
	    addRelation("B.1", "C.1");
	    addRelation("B.1", "C.2");
	    addRelation("B.1", "C.3");
	    addRelation("B.1", "C.6");
	    addRelation("B.1", "C.5");
	    addRelation("C.3", "D.3");
	    addRelation("B.1", "C.4");
	    addRelation("C.1", "D.1");
	    addRelation("B.1", "C.7");
	    addRelation("C.7", "D.7");
	    addRelation("C.2", "D.2");
	    addRelation("C.4", "D.4");
	    addRelation("C.5", "D.5");
	    addRelation("C.6", "D.6");
	    addRelation("F.1", "G.1");
	    addRelation("E.1", "F.1");
	    addRelation("F.5", "G.1");
	    addRelation("D.1", "E.1");
	    addRelation("F.3", "G.1");
	    addRelation("F.2", "G.1");
	    addRelation("F.4", "G.1");
	    addRelation("F.7", "G.1");
	    addRelation("F.6", "G.1");
	    addRelation("G.1", "I.1");
	    
	    // The longest chain here is A.1, B.1, C.1, D.1, E.1, F.1, G.1, I.1, so A.1 prints 0 and
	    // I.1 prints 7; print order follows the HashMap.
	    for (Node n : graphNodes.values())
	    	System.out.println(n.id +" : "+n.proof());
	    resetGraph();
	    
	    // the real usecase
	    addRelation("U_DEFAULT_NUMBER","Empty");
	    addRelation("U_DEFAULT_SHORT_CHAR","Empty");
	    addRelation("Empty","L1-VENTES_HORS_JDE-Load");
	    addRelation("Empty","S13-DS_CUSTOMER_CAT5_L-Staging");
	    addRelation("Empty","S1-DS_SPE_SHIP_TO_CUST_SID_L-Staging");
	    addRelation("Empty","S15-DS_MTRL_SID_L-Staging");
	    addRelation("Empty","S14-DS_SALES_ORG_SID_L-Staging");
	    addRelation("Empty","S3-DS_SPE_RESEAU_DISTRIBUTION_SID-Staging");
	    addRelation("Empty","S2-DS_SHIPPING_PNT_SID_L-Staging");
	    addRelation("U_SEPARATOR_CHAR","");
	    
	       
	    addRelation("L1-VENTES_HORS_JDE-Load","S10-VENTES_HORS_JDE-Staging");
	    addRelation("S1-DS_SPE_SHIP_TO_CUST_SID_L-Staging","S5-CUSTOMER_LIV_CD-Staging");
	    addRelation("S2-DS_SHIPPING_PNT_SID_L-Staging","S8-SHIPPING_POINT_CD-Staging");
	    addRelation("S3-DS_SPE_RESEAU_DISTRIBUTION_SID-Staging","S9-SPE_RESEAU_DISTRIBUTION_CD-Staging");
	    addRelation("S13-DS_CUSTOMER_CAT5_L-Staging","S4-CUSTOMER_CAT5_CD-Staging");
	    addRelation("S4-CUSTOMER_CAT5_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S5-CUSTOMER_LIV_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S15-DS_MTRL_SID_L-Staging","S6-MATERIAL_DIM_ID-Staging");
	    addRelation("S6-MATERIAL_DIM_ID-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S14-DS_SALES_ORG_SID_L-Staging","S7-ORGANIZATION_DIM_ID-Staging");
	    addRelation("S7-ORGANIZATION_DIM_ID-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S8-SHIPPING_POINT_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S9-SPE_RESEAU_DISTRIBUTION_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    addRelation("S10-VENTES_HORS_JDE-Staging","S11-DATASTREAM-Staging");
	    addRelation("S11-DATASTREAM-Staging","S12-TRANSFORMATION_MODEL-Staging");
	    addRelation("S12-TRANSFORMATION_MODEL-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
	    // I1 gets 6 through U_DEFAULT_NUMBER (0), Empty, the Load node, S10, S11 and S12 (5),
	    // beating its S13 and S4 route worth 4, so the Cleanup node gets 7.
	    addRelation("I1-TRG_VENTES_HORS_JDE_WT-Integration","L1-VENTES_HORS_JDE-Cleanup");
	    
	    for (Node n : graphNodes.values()) {
	    	if (n.id.equals("_864800de-ea9c-4ebe-b8aa-eaf71a348f8b"))
	    		System.out.println();
	    	System.out.println(n.id+"\t"+n.proof());
	    }
	}
	/**
	 * Graph vertex that stores only its incoming edges, as parents, plus its cached depth in
	 * proof.
	 */
	static class Node {
		List<Node> parents = new ArrayList<>();
		String id;
		
		@Override
		public String toString() {
			return "Node [ id=" + id + "parents=" + parents + "]";
		}
		void clear() {
			parents.clear();
		}
		
		@Deprecated
		int getOrder() {
			int order = getOrder(new ArrayList<Node>());
			return order;
		}
		@Deprecated
		int getOrder(List<Node> already) {
			int max = 0;
			already.add(this);
			for (Node parent : parents) {
				if (already.contains(parent)) {
					if (max == 0)
						max = -1;
				}
				else {
					int tmp = parent.getOrder(already);
					if (tmp == -1)
						continue;
					++tmp;
					if (tmp > max)
						max = tmp;
				}
			}
			return max;
		}
		// calcul preuve mathématique
		int proof() { // non static
			computeProof();
			return proof;
		}
		/**
		 * Returns true only when reached again while its own computation is under way, marking a
		 * cycle edge the caller ignores; a finished node returns false, so its stored depth is
		 * reused.
		 */
		boolean compute() { // algo simplifié, ne vérifie pas que la récurance est qui a déjà vu
			if (proof == -2) {
				proof = -1; // valeur comme quoi le job à déjà été effectué, si il se rappel, c'est une récurance je prend 0 comme ordre
				int max = 0;
				for (Node parent : parents) {
					if (parent.compute() == false) {
						int p = parent.proof;
						if (++p > max)
							max = p; 
					}
				}
				// Depth is one more than the deepest usable parent, or 0 with none; a child of
				// parents at 0 and 2 gets 3.
				proof = max;
				return false;
			}
			else if (proof == -1)
				return true; // je sais que il y'a une boucle circulaire
			return false;
		}
		int proof = -2; // -2 valeur de "pas calculé", -1 = valeur de "calcul en court"
	}
	// déjà calculé
	static boolean computed = false;
	static Map<String, Node> graphNodes = new HashMap<>();
	
	/**
	 * Clears all nodes and relations of the graph.
	 */
	static public void resetGraph() {
		for (Node node : graphNodes.values()) {
			node.clear();
		}
		graphNodes.clear();
		computed = false;
	}
	
	public static void computeProof() {
		if (computed == false) {
			for (Node n : graphNodes.values())
				n.compute();
			computed = true;
		}
	}
	// adds the child as depending on the parent, creating missing nodes
	public static void addRelation(String parent, String child) {
		Node parentNode = graphNodes.get(parent);
		if (parentNode == null) {
			parentNode = new Node();
			parentNode.id = parent;
			graphNodes.put(parent, parentNode);
		}
		/* need to add self graph too*/
		Node childNode = graphNodes.get(child);
		if (childNode == null) {
			childNode = new Node();
			childNode.id = child;
			graphNodes.put(child, childNode);
		} 
		
		// add relation
		childNode.parents.add(parentNode);
		computed = false;
		// Every cached depth must go back to -2, because compute only recomputes nodes still
		// marked -2.
		for (Node node : graphNodes.values())
			node.proof = -2;
	}
	/**
	 * An unknown id returns 0, the same value as a node with no parents.
	 */
	public static int getOrder(String id) {
		Node n = graphNodes.get(id);
		if (n != null)
			return n.proof();
		return 0;
	}
}
