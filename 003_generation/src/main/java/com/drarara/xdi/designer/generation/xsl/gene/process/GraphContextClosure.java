package com.drarara.xdi.designer.generation.xsl.gene.process;

import java.util.Comparator;
import java.util.List;

class GraphContextClosure implements Comparator<Graph.XslVariable>{
	
	final Graph.Context context;
	private final List initialOrder;

	GraphContextClosure(Graph.Context context, List initialOrder){
		this.context=context;
		this.initialOrder=initialOrder;
	}
	
	/**
	 * Sorts variables by their order.
	 * With same order, variables coming from parameters are at the end,
	 * then the initial order applies.
	 */
	@Override
	public int compare(Graph.XslVariable v1, Graph.XslVariable v2) {
	
		// With equal order, a parameter variable sorts after a non-parameter one. Otherwise
		// position in initialOrder decides.
		final int r = Integer.valueOf(v1.order).compareTo(v2.order);
		if(r==0){
			if(v1.fromParameter){
				if(!v2.fromParameter){ //put param last
					return 1;
				}
			}else if(v2.fromParameter && !v1.fromParameter){
				return -1;
			}
			// Variables not in initialOrder get index -1 and sort first. Each comparison scans the
			// list.
			return Integer.valueOf( initialOrder.indexOf(v1)).compareTo(initialOrder.indexOf(v2));
		}
		return r;
	}


}
