/*
 * Walks a parsed query: for each plain select it visits the expressions of the selected columns
 * and then the where clause, descends into each branch of a set operation and into the subquery of
 * a WITH item, and ignores VALUES statements. Subclasses override the expression visits they need.
 */
package com.zenriza.libraries.build.parser.sql;

import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.values.ValuesStatement;

/**
 * Visiteur de base d'une requête : parcourt les colonnes sélectionnées et le where,
 * les sous-classes surchargent les éléments qui les intéressent.
 */
public class StandardVisitor extends ExpressionVisitorAdapter implements SelectVisitor {

	public StandardVisitor() {
		// Registering itself as select visitor sends the subqueries met inside expressions back
		// through these same methods.
		setSelectVisitor(this);
	}

	@Override
	public void visit(final PlainSelect plainSelect) {
		for (final SelectItem selectItem : plainSelect.getSelectItems()) {
			// Only expression items are visited; star and table.star items have no expression to
			// walk.
			if (selectItem instanceof SelectExpressionItem) {
				((SelectExpressionItem) selectItem).getExpression().accept(this);
			}
		}
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(this);
		}
	}

	@Override
	public void visit(final SetOperationList setOpList) {
		// Each branch of a UNION, INTERSECT or similar list is walked in turn.
		for (final SelectBody select : setOpList.getSelects()) {
			select.accept(this);
		}
	}

	@Override
	public void visit(final WithItem withItem) {
		// A WITH item without a subquery is skipped.
		if (withItem.getSubSelect() != null) {
			withItem.getSubSelect().getSelectBody().accept(this);
		}
	}

	@Override
	public void visit(final ValuesStatement valuesStatement) {
	}
}
