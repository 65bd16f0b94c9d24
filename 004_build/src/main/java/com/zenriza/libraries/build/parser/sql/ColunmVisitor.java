/*
 * Wraps each table-qualified column of an SQL fragment in ${ and }$ markers. markColumn pads the
 * fragment into a full SELECT, hides variable tags with RemoveAndRestoreVarTags, parses it with
 * JSqlParser and walks it with this visitor. It then cuts the padding off the printed statement
 * and puts the tags back.
 */
package com.zenriza.libraries.build.parser.sql;

import java.io.StringReader;
import java.util.Iterator;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;

public class ColunmVisitor extends StandardVisitor implements SelectItemVisitor {

    /**
     * Split across the column: the table name gets the start tag and the column name gets the end
     * tag, so "t.a" prints as "${t.a}$".
     */
    private final static String START_TAG = "${";
    private final static String END_TAG = "}$";
    final public static int SELECT_PART = 0;
    final public static int WHERE_PART = 1;

    @Override
    public void visit(PlainSelect plainSelect) {
        Iterator<?> selectItemsIt = plainSelect.getSelectItems().iterator();
        while (selectItemsIt.hasNext()) {
            SelectItem selectItem = (SelectItem) selectItemsIt.next();
            selectItem.accept(this);
        }
        // The WHERE clause is walked too, so qualified columns in conditions are marked as well as
        // those in the select list.
        if (plainSelect.getWhere() != null) {
            plainSelect.getWhere().accept(this);
        }
    }

    /**
     * Mode chooses the padding. With SELECT_PART, "t.a, b" is parsed as "select t.a, b from ..."
     * and returns "${t.a}$, b".
     */
    public static String markColumn(String selectClausePart, int mode) throws JSQLParserException {
        String retour = selectClausePart;
        String query = selectClausePart;
        String header = " ";
        String footer = "";

        if (mode == ColunmVisitor.SELECT_PART) {
            header = "select ";
            footer = " from cette_table_ne_risque_pas_d_exister";
            query = header + selectClausePart + footer;
        } else if (mode == ColunmVisitor.WHERE_PART) {
            header = "select * from cette_table_ne_risque_pas_d_exister where ";
            query = header + selectClausePart;
        }

        // Variable tags are removed before parsing and restored on the output, in that order.
        RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(query);
        query = rarsc.remove();

        Statement parsedStm = CCJSqlParserUtil.parse(new StringReader(query));
        if (parsedStm instanceof Select) {
            Select select = (Select) parsedStm;
            ColunmVisitor cv = new ColunmVisitor();
            select.getSelectBody().accept(cv);
            // The header and footer lengths are cut from the printed statement, so it must keep
            // them at the same lengths.
            retour = parsedStm.toString().substring(header.length(),
                    parsedStm.toString().length() - footer.length());

            retour = rarsc.restore(retour);

            return retour;
        }
        // Any statement that is not a Select returns the input unchanged.
        return retour;
    }

    /**
     * Columns of TABLE_POUR_LES_VARIABLES and unqualified columns are left as they are.
     */
    @Override
    public void visit(Column tableColumn) {

        // entoure les colonnes qualifiees par une table avec les marqueurs ${ ... }$
        if ((tableColumn.getTable() != null) && (tableColumn.getTable().getName() != null)
                && !tableColumn.getTable().getName().equals("TABLE_POUR_LES_VARIABLES"))
        {
            tableColumn.getTable().setName(START_TAG + tableColumn.getTable().getName());
            tableColumn.setColumnName(tableColumn.getColumnName() + END_TAG);
        }
    }

    /**
     * Star items have no column to mark.
     */
    @Override
    public void visit(AllColumns allColumns) {
    }

    @Override
    public void visit(AllTableColumns allTableColumns) {
    }

    public void visit(SelectExpressionItem selectExpressionItem) {
        selectExpressionItem.getExpression().accept(this);
    }
}
