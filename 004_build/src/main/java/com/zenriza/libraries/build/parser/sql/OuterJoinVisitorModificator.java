/*
 * Marks outer-join operands in the WHERE clause of a parsed select by editing its columns and
 * functions in place, so the caller sees the change only when it prints the statement afterwards.
 * visit(PlainSelect) enters only the where. visitBinaryExpression runs add on each comparison and
 * then descends into both operands. add splits each alias entry into an inner and an outer table
 * name and finds the matching columns on each side with findColumn. It then applies
 * outerExpression according to side. Each marker helper checks before it adds anything, so a
 * second pass does not mark an operand twice.
 */
package com.zenriza.libraries.build.parser.sql;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * Permet d'ajouter le mot clé (+) ainsi que l'étoile (*) sur les conditions du where d'une requête.
 */
public class OuterJoinVisitorModificator extends StandardVisitor {

	/**
	 * Value of side chosen by the caller. RIGHT_OUTER_SIDE appends the marker after outer-table
	 * columns. OPERATOR_INNER_SIDE places it on the inner operand, next to the operator.
	 */
	public final static int RIGHT_OUTER_SIDE = 1;
	public final static int OPERATOR_INNER_SIDE = 2;

	public final static int JOIN_MODE = 1;
	public final static int FILTER_MODE = 2;
	public final static int JOIN_MODE_BAK = 3;

	/**
	 * Le mot clé (+) dans oracle ou le mot clé * dans sqlserver
	 */
	protected String outerExpression;

	/**
	 * Le sens du mot clé
	 */
	protected int side;

	/**
	 * Les alias à comparer : nom table (natif en majuscule),alias utilisateur
	 */
	protected List<String> alias;

	/**
	 * Le constructeur
	 * @param outerExpression
	 * @param alias
	 * @param side
	 */
	public OuterJoinVisitorModificator(final String outerExpression,final List<String> alias,final int side) {
		super();
		this.outerExpression=outerExpression;
		this.alias=alias;
		this.side=side;
	}



	/**
	 * On each operand, a match on the inner name takes priority over a match on the outer name.
	 * innerSide keeps the last operand that matched the inner name, so it is "right" when both
	 * operands match. A null operand matches nothing.
	 */
	private void add(final Expression left,final Expression right) {
		Column leftCol=null;
		Column rightCol=null;

		if(alias!=null) {
		for(final String tmp:alias) {
			final List<Column> innerCol=new ArrayList<>();
			final List<Column> outerCol=new ArrayList<>();
			String innerSide="";
			String innerAlias=null;
			String outerAlias=null;

			// Si l'alias est par exemple M1,M2_ID : alors le premier argument est M1
			if(tmp.contains(",")) {
				// The outer name is everything after the first comma. With no comma, both names
				// are the same, and every match then counts as inner.
				innerAlias=tmp.substring(0, tmp.indexOf(","));
				outerAlias=tmp.substring(tmp.indexOf(",")+1);
			} else {
				innerAlias=tmp;
				outerAlias=tmp;
			}

			if(innerAlias!=null && outerAlias!=null) {
				// Recherche dans le left
				if(left instanceof Column) {
					leftCol=(Column)left;
					if(leftCol.getTable()!=null && innerAlias.equals(leftCol.getTable().getName())) {
						innerCol.add(leftCol);
						innerSide="left";
					} else if(leftCol.getTable()!=null && outerAlias.equals(leftCol.getTable().getName())){
						outerCol.add(leftCol);
					}
				} else {
					final List<Column> tmp2=findColumn(left, innerAlias);
					final List<Column> tmp3=findColumn(left, outerAlias);
					if(!tmp2.isEmpty()) {
						innerCol.addAll(tmp2);
						innerSide="left";
					} else if(!tmp3.isEmpty()) {
						outerCol.addAll(tmp3);
					}
				}

				// Recherche dans le right
				if(right instanceof Column) {
					rightCol=(Column)right;
					if(rightCol.getTable()!=null && innerAlias.equals(rightCol.getTable().getName())) {
						innerCol.add(rightCol);
						innerSide="right";
					} else if(rightCol.getTable()!=null && outerAlias.equals(rightCol.getTable().getName())) {
						outerCol.add(rightCol);
					}
				} else {
					final List<Column> tmp2=findColumn(right, innerAlias);
					final List<Column> tmp3=findColumn(right, outerAlias);
					if(!tmp2.isEmpty()) {
						innerCol.addAll(tmp2);
						innerSide="right";
					} else if(!tmp3.isEmpty()) {
						outerCol.addAll(tmp3);
					}
				}

				// Example with entry "M1,M2_ID" and M1.ID = M2_ID.ID: RIGHT_OUTER_SIDE gives
				// M2_ID.ID(+), and OPERATOR_INNER_SIDE with "*" turns the inner column name into
				// ID*, which prints as M1.ID* = M2_ID.ID.
				if(!innerCol.isEmpty() && !outerCol.isEmpty()) {
					switch(side) {
					case RIGHT_OUTER_SIDE :
						for(final Column c:outerCol) {
							putOuterWordOnTheRight(c,outerExpression);
						}

						break;
					case OPERATOR_INNER_SIDE :
						// Avec des colonnes un peu partout on ne devrait avoir qu'un élément
						if(innerSide.equals("left")) {
							// A function call on the inner side is marked as a whole. On the left,
							// the marker is added as a final string argument. On the right, it is
							// prefixed to the function name.
							if(left instanceof Function) {
								putOuterWordOnTheRight((Function)left, outerExpression);
							} else {
								putOuterWordOnTheRight(innerCol.get(0),outerExpression);
							}
						} else if(right instanceof Function) {
							putOuterWordOnTheLeft((Function)right, outerExpression);
						} else {
							// The marker goes in front of the table name, so M2_ID.ID = M1.ID
							// prints as M2_ID.ID = *M1.ID.
							putOuterWordOnTheLeft(innerCol.get(0),outerExpression);
						}
					break;
					}
				} else if(
									side==RIGHT_OUTER_SIDE &&
									!outerCol.isEmpty() &&
									innerCol.isEmpty()
				) {
					// Reached when only the outer table appears, as with constants or IS NULL. For
					// example, M2_ID.X = 'a' becomes M2_ID.X(+) = 'a'.
					for(final Column c:outerCol) {
						putOuterWordOnTheRight(c,outerExpression);
					}
				}

			}
		}
		}// Fin du test d'alias null
	}



	@Override
	public void visitBinaryExpression(
		final BinaryExpression binaryExpression
	) {
		final Expression left = binaryExpression.getLeftExpression();
		final Expression right = binaryExpression.getRightExpression();

		// Seuls les opérateurs de comparaison sont traités ; les opérandes peuvent être des fonctions, des selects ...
		if(
			binaryExpression instanceof EqualsTo ||
			binaryExpression instanceof NotEqualsTo ||
			binaryExpression instanceof GreaterThan ||
			binaryExpression instanceof GreaterThanEquals ||
			binaryExpression instanceof MinorThan ||
			binaryExpression instanceof MinorThanEquals
		) {
			add(
				left,
				right
			);
		}

		// AND, OR and other binary nodes skip add but are still descended, which is how each
		// comparison inside a compound where gets visited.
		left.accept(this);
		right.accept(this);
	}

	/**
	 * Looks at direct parameters and recurses into nested functions only. Columns inside any other
	 * kind of argument are not collected.
	 */
	public static List<Column> findColumnIntoFunction(final Function f,final String alias) {
		final ArrayList<Column> retour=new ArrayList<>();
		Column column;
		for(final Expression exp:f.getParameters().getExpressions()) {
			if(exp instanceof Column) {
				column=(Column)exp;
				if(column.getTable()!=null && column.getTable().getName().equals(alias)) {
					retour.add(column);
				}
			}
			if(exp instanceof Function) {
				final Function function=(Function)exp;
				retour.addAll(
					findColumnIntoFunction(
						function,
						alias
					)
				);
			}
		}

		return retour;
	}

/**
 * Find all columns on an expression
 * @param expr
 * @param alias
 * @return
 */
public static List<Column> findColumn(final Expression expr,final String alias) {
	final ArrayList<Column> retour=new ArrayList<>();

	// A null expression, as passed for the missing right side of IS NULL, returns an empty list.
	if(expr!=null) {
		if(expr instanceof Column) {
			if(expr instanceof Column && ((Column)expr).getTable()!=null && ((Column)expr).getTable().getName().equals(alias)) {
				retour.add((Column)expr);
			}
		} else {
			// Relies on the traversal of StandardVisitor to reach Column nodes nested anywhere in
			// the expression. Each reached column is compared by its table name.
			expr.accept(new StandardVisitor() {
				@Override
				public void visit(final Column tableColumn) {
					if(tableColumn instanceof Column && tableColumn.getTable()!=null) {
						if(tableColumn.getTable().getName()!=null && tableColumn.getTable().getName().equals(alias)) {
							retour.add(tableColumn);
						}
					}
				}

			});
		}
	}

	return retour;
}

	/**
	 * Expects a column with a non-null table. add only passes columns whose table it has already
	 * checked.
	 */
	public static void putOuterWordOnTheLeft(final Column c,final String outer) {
		if(c.getTable().getName().indexOf(outer)==-1) {
			c.getTable().setName(
				outer+
				c.getTable().getName()
			);
		}
	}

	/**
	 * Appends the marker to the column name, so ID becomes ID(+). A name that already contains the
	 * marker is left unchanged.
	 */
	public static void putOuterWordOnTheRight(final Column c,final String outer) {
		if(c.getColumnName().indexOf(outer)==-1) {
			c.setColumnName(
				c.getColumnName()+
				outer
			);
		}
	}

	/**
	 * Ajoute l'outer en dernier paramètre si le dernier paramètre n'est pas déjà une chaîne.
	 * @param f
	 * @param outer
	 */
	public static void putOuterWordOnTheRight(final Function f,final String outer) {
		if(!f.getParameters().getExpressions().isEmpty()) {
			if(f.getParameters().getExpressions().get(f.getParameters().getExpressions().size()-1) instanceof StringValue) {
				return;
			}
		}

		// The marker is wrapped in spaces and added to the function's existing parameter list,
		// which is changed in place.
		f.getParameters().getExpressions().add(
			new StringValue(
				" "+outer+" "
			)
		);
	}

	/**
	 * Ajoute l'outer devant le nom de la fonction si il n'y est pas.
	 * @param f
	 * @param outer
	 */
	public static void putOuterWordOnTheLeft(final Function f,final String outer) {
		if(f.getName().indexOf(outer)==-1) {
			f.setName(
				outer+
				f.getName()
			);
		}
	}

	/**
	 * On ne visite que le where.
	 */
	@Override
	public void visit(final PlainSelect plainSelect) {
		// The select list and the FROM part are never visited. A select without a where is left
		// unchanged.
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(this);
		}
	}

	@Override
	public void visit(
		final IsNullExpression isNullExpression
	) {
		final Expression left=isNullExpression.getLeftExpression();
		// Because the right side is null, only the branch in add where just the outer table
		// matched can mark an IS NULL test.
		add(left,null);
		left.accept(this);
	}

}
