/*
 * Column visitor that, only when side is 1 and aliases were given, calls
 * OuterJoinVisitorModificator.putOuterWordOnTheRight for each column whose table name equals an
 * alias entry.
 */
package com.zenriza.libraries.build.parser.sql;

import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.saxon.value.TextFragmentValue;

public class OuterFilterVisitorModificator extends StandardVisitor {

	private String outerExpression;
	private List<String> alias;
	private int side;

	public OuterFilterVisitorModificator(String outerExpression, List<String> alias, int side) {
		this.outerExpression = outerExpression;
		this.alias = alias;
		this.side = side;
	}

	@Override
	public void visit(Column tableColumn) {
		if (side == 1 && alias != null && alias.size()>0) {
			if (tableColumn instanceof Column) {
				Column c = (Column)tableColumn;
				if (c.getTable()!=null && c.getTable().getName()!=null) {
					// Entries may be strings or Saxon text fragments; only text after the first
					// comma is compared, so entry x,t matches table t, and each matching entry
					// triggers another call.
					for (Object object : alias) {
						String tmp = null;
						if (object instanceof TextFragmentValue)
							tmp = ((TextFragmentValue)object).getStringValue();
						else
							tmp = (String) object;
						/* keep only the part after the comma */
						if (tmp != null && tmp.toString().contains(","))
							tmp = tmp.toString().substring(
									tmp.toString().indexOf(',') + 1);
						if (tmp!=null && c.getTable().getName().equals(tmp))
							OuterJoinVisitorModificator.putOuterWordOnTheRight(	c, outerExpression);		
					}
				}
			}
		}
	}

}
