package com.zenriza.libraries.build.parser.sql;

import com.zenriza.libraries.build.utils.XSLException;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

/**
 * Permet d'ajouter les mots clés (+) ou * a une requête
 */
public class OuterModificator {

	/**
	 * La requête à parser
	 */
	String where;

	/**
	 * Le mot clé à ajouter
	 */
	String outerExpression;

	/**
	 * Le moyen employé
	 */
	int mode;

	/**
	 * L'entête placé devant le where pour obtenir une requête complète
	 */
	private final static String HEADER="select * from table_qui_nexiste_pas where (1=1) and ";

	/**
	 * Permet de traiter les expressions de type ${}
	 */
	private RemoveAndRestoreVarTags rarsc;

	private Statement parsedStm;

	/**
	 * Le constructeur
	 * @param outerExpression
	 * @param where
	 */
	public OuterModificator(final String outerExpression,final String where) {
		this.outerExpression=outerExpression;
		this.where=where;
	}

	/**
	 * Remplace les variable et charge le parser
	 * @return
	 * @throws JSQLParserException
	 */
	private boolean prepareVisit() throws JSQLParserException {
		if(where!=null && !where.trim().isEmpty()) {
			// The fragment is appended after "and", so it must be a bare condition without the
			// WHERE keyword.
			String statement=HEADER;
			statement+=where;

			// On remplace les variables par des colonnes afin que jsql utilise ses fonctions.
			rarsc=new RemoveAndRestoreVarTags(
				statement
			);

			// Variables become TABLE_POUR_LES_VARIABLES.VARn columns so the fragment parses.
			// afterVisit restores them with this same instance.
			statement=
						rarsc.remove();


			try {

				parsedStm=CCJSqlParserUtil.parse(new StringReader(statement));
				if(parsedStm instanceof Select) {
					return true;
				}
			} catch (JSQLParserException e) {
				// A parse error gives false, and callers then return the fragment unchanged.
				return false;
			}
		}

		return false;
	}

	/**
	 * La visite
	 * @param sv
	 * @return
	 */
	private String visit(final StandardVisitor sv) {
		((Select)parsedStm).getSelectBody().accept(sv);
		// The visitor has modified the parsed statement in place. This is only valid after
		// prepareVisit returned true.
		return parsedStm.toString();
	}

	/**
	 * Replace tab and col
	 * @param sql
	 * @return
	 */
	private String afterVisit(final String sql) {
		// The printed header reads "... WHERE (1 = 1) AND ". The parser puts spaces around =,
		// which makes it two characters longer than HEADER.
		String retour=sql.substring(
				HEADER.length()+2
		);

		retour= rarsc.restore(retour);

		return retour;
	}

	/**
	 * Ajout les mots clés (+) ou * sur le where de la requête fournis.
	 * @param where
	 * @param outerExpression
	 * @param innerAlias
	 * @param outerAlias
	 * @return
	 * @throws XSLException 
	 */
	public static String addJoinOuterWord(final String where,final String outerExpression,final String innerAlias,final String outerAlias) throws XSLException {
		// A single "inner,outer" entry, split back apart by OuterJoinVisitorModificator.add.
		final List<String> alias=Collections.singletonList(innerAlias+","+outerAlias);

		// Any keyword other than (+) or * leaves side at 0. The join visitor then marks nothing,
		// but the text is still reprinted by the parser.
		int side=0;
		if(outerExpression.equals("(+)")) {
			side=OuterJoinVisitorModificator.RIGHT_OUTER_SIDE;
		} else if(outerExpression.equals("*")) {
			side=OuterJoinVisitorModificator.OPERATOR_INNER_SIDE;
		}

		try {
			final OuterModificator om=new OuterModificator(outerExpression, where);
			if(!om.prepareVisit()) {
				return where;
			}

			String result=null;
			if(side==OuterJoinVisitorModificator.RIGHT_OUTER_SIDE) {
				result=om.visit(new OuterFilterVisitorModificator(outerExpression, alias, side));
			} else {
				result=om.visit(new OuterJoinVisitorModificator(outerExpression, alias, side));
			}
			return	om.afterVisit(result);
		} catch (final JSQLParserException e) {
			final String message=String.format(Messages.OuterModificator_0, outerExpression,where);
			throw new XSLException(message,e);
		}
	}

	/**
	 * Ajout les mots clés (+) ou * sur le where de la requête fournis.
	 * @param where
	 * @param outerExpression
	 * @param alias - La liste des colonnes justes
	 * @return
	 * @throws JSQLParserException
	 */
	public static String addFilterOuterWord(final String where,final String outerExpression,final List<String> alias) throws JSQLParserException {
		if(outerExpression.equals("(+)")) {
			final OuterModificator om=new OuterModificator(outerExpression, where);
			if(!om.prepareVisit()) {
				return where;
			}

			final String result=om.visit(new OuterFilterVisitorModificator(outerExpression, alias, OuterJoinVisitorModificator.RIGHT_OUTER_SIDE));

			return	om.afterVisit(result);
		}

		// Any keyword other than (+) returns null, not the input.
		return null;
	}

}
