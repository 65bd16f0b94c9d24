/*
 * Escapes regex metacharacters in a string and extracts placeholder names from text. Both
 * extraction methods use one private scanner: it joins start, middle and end into a pattern and
 * trims a fixed number of characters from each end of every match.
 */
package com.zenriza.libraries.build.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contient des utilitaires pour le parsing
 */
public class ParsingUtils {

	/**
	 * constructeur private pour empêcher l'instanciation
	 */
	private ParsingUtils() {
		//nothing to do
	}
	
	public static String replaceRegexpString(String source) {
		if (source != null) {
			StringBuilder result = new StringBuilder();
			char ca;
			for (int i = 0;i < source.length(); i++) {
				ca = source.charAt(i);
				String tmp = "";
				tmp = tmp + ca;
				// Each character is tested on its own as a one-character string; a null source
				// gives null.
				if (tmp.matches("\\[|\\]|\\}|\\{|\\(|\\)|\\+|\\*|\\.|\\^|\\$|\\?")) {
					result.append("\\");
				}
				result.append(ca);
			}
			return result.toString();
		}
		return null;
	}
	

	  public static String[] variableList$(String vExpression){
	    // For "x ${a}$ y" the match "${a}$" loses two characters at each end, giving "a".
	    return variableList(vExpression, "\\$\\{",2,"[^{^}]*","\\}\\$",2);
	  }

	  private static String[] variableList(String vExpression, String start, int startTrimLength, String middle, String end, int endTrimLength){
	    Pattern pDeb = Pattern.compile(start+middle+end);
	  	Matcher mDeb = pDeb.matcher(vExpression);
	  	ArrayList<String> vars = new ArrayList<String>();
	  	while(mDeb.find()){
	  		int iDeb = mDeb.start();
	  		int iFin = mDeb.end();
	  		// The middle class excludes '{', '^' and '}', so a match never spans a nested brace.
	  		vars.add(vExpression.substring(iDeb+startTrimLength, iFin-endTrimLength)); 		
	  	}
	  	String[] retour = new String[vars.size()];
	  	vars.toArray(retour);
	  	return retour;
	  }

	  public static String[] variableListAll(String vExpression){
	    // Trim lengths of zero keep the delimiters, so "%{a}%" is returned whole.
	    return variableList(vExpression, "(\\$|%|#)\\{",0,"[^{^}]*","\\}(\\$|%|#)",0);
	  }

	
	

}
