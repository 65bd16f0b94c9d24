package com.zenriza.libraries.build.parser.sql;

import com.zenriza.libraries.build.utils.ParsingUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Permet de remplacer les variables ${...}$ ou %{...}% des requêtes par des colonnes, puis de les restaurer.
 */
public class RemoveAndRestoreVarTags {
	/**
	 * La table utilisée pour remplacer une variable dans une requête
	 */
	public final static String VARIABLE_TAB_NAME="TABLE_POUR_LES_VARIABLES";
	/**
	 * Le préfixe de la colonne utilisée pour remplacer une variable dans une requête
	 */
	public final static String VARIABLE_COL_PREFIX="VAR";

	/**
	 * restore maps VARj back to list[j], so this list must hold the variables in the order remove
	 * numbers them.
	 */
	String[] list;
	private String expression;


	public RemoveAndRestoreVarTags(final String expression) {
		list=ParsingUtils.variableListAll(expression);
		this.expression=expression;
	}

	/**
	 * Remplace les variables par des colonnes numérotées et :: par _zZz_
	 * @return
	 */
	public String remove() {
		String tmp=expression;
			// e.g. "a = ${x}$ and b = %{y}%" becomes "a = TABLE_POUR_LES_VARIABLES.VAR0 and b =
			// TABLE_POUR_LES_VARIABLES.VAR1". Delimiters may be mixed, and braces cannot nest.
			tmp=replaceAll4(
				tmp,
				"(%|\\$)\\{[^}]*\\}(%|\\$)",
				VARIABLE_TAB_NAME+"."+VARIABLE_COL_PREFIX
			);

		tmp=tmp.replace("::", "_zZz_");

		return tmp;
	}

	/**
	 * Restore la chaine
	 * @param expression
	 * @return
	 */
	public String restore(final String expression) {
		String retour=expression;

		// Parcours à rebours pour remplacer VAR10 avant VAR1
		String var;
		for(int j = list.length-1;j>=0;j--) {
			var=list[j];
			retour=retour.replace(
				VARIABLE_TAB_NAME+"."+VARIABLE_COL_PREFIX+j,
				var
			);
		}

		// Any _zZz_ already present in the input also comes back as ::.
		retour=retour.replace("_zZz_", "::");

		return retour;
	}

	/**
	 * remplace tout par un préfix suivi d'un chiffre.
	 * @param vExpression
	 * @param regexp
	 * @param prefix
	 * @return
	 */
	static private String replaceAll4(final String vExpression,final String regexp,final String prefix) {
		final StringBuilder retour=new StringBuilder();

	    final Pattern pDeb = Pattern.compile(regexp);
	    final Matcher mDeb = pDeb.matcher(vExpression);

	    // On remplace tout :
	       	int iLastFin = 0;
	        int iDeb;
	        int iFin;
	        int count=0;
	        // Matches are numbered from 0 in text order. With no match the input is returned
	        // unchanged.
	        while (mDeb.find()) {
	            iDeb = mDeb.start();
	            iFin = mDeb.end();
	            retour.append(vExpression.substring(iLastFin, iDeb)+prefix+(count++));
	            iLastFin = iFin;
	        }
	        retour.append( vExpression.substring(iLastFin));
	           // Fin rechercher remplacer.

	    return retour.toString();
	}

}
