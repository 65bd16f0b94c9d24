/*
 * Replaces each ${name}$ in vCode with the value of the variable that the session context resolves
 * name to, relative to callingVariable. Unknown variables are kept as written, and text without ${
 * is returned unchanged.
 */
package com.zenriza.engine;

import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.common.objects2.IVariable;

/**
 * Resolves ${name}$ variable expressions in a string.
 */
public class VariableResolver {

	private VariableResolver() {
		
	}
	
	public static String resolveVariableExpressions(String callingVariable, ISessionContext ctx, String vCode) {

		if (vCode.indexOf("${") == -1) {
			return vCode;
		}

		StringBuilder result = new StringBuilder();

		char curChar;
		int currIndex = -1;

		StringBuilder varName;
		boolean variableSyntaxDetected;
		char c;
		String sResolvedVar;
		IVariable var;
		// Scanning from a ${ stops at the first }$, so 'a${x}$b' with x = 1 gives 'a1b'. Without a
		// closing }$, only the $ is copied and scanning resumes at {, so the rest is kept
		// verbatim.
		while ((currIndex + 1) < vCode.length()) {
			currIndex++;
			curChar = vCode.charAt(currIndex);

			if (curChar == '$' && currIndex + 1 < vCode.length() && vCode.charAt(currIndex + 1) == '{') {
				varName = new StringBuilder();
				variableSyntaxDetected = false;
				for (int k = currIndex + 2; k < vCode.length(); k++) {
					c = vCode.charAt(k);

					if (c == '}' && k + 1 < vCode.length() && vCode.charAt(k + 1) == '$') {
						variableSyntaxDetected = true;
						currIndex = k + 1;
						break;
					}

					varName.append(c);
				}

				if (variableSyntaxDetected) {
					sResolvedVar = ctx.resolveVariableName(varName.toString(), callingVariable);
					var = ctx.getVariable(sResolvedVar);
					if (var != null) {
						result.append(var.getValue());
					} else {
						result.append("${" + varName.toString() + "}$");
					}
				} else {
					result.append(curChar);
				}
			} else {
				result.append(curChar);
			}
		}

		return result.toString();
	}
}
