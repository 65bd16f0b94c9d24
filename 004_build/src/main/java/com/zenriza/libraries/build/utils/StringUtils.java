package com.zenriza.libraries.build.utils;

import com.zenriza.libraries.build.parser.xsl.XslParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contient des utilitaires pour les Strings
 */
public class StringUtils {

	
	private StringUtils() {
	    //don't instantiate
	}
	
	/**
	 * Prepares the given string for parsing by running it through the XSL parser and wrapping it in an XML root with namespace definitions
	 * @param str the string to parse
	 * @return the parsed string wrapped in the XML root element
	 * @throws XslParser.XSLParseException 
	 */
	public static String prepareToParse1(String str) throws XslParser.XSLParseException {
		// Add XML root and namespace definitions
		String start = "<indyParse:root xmlns:indyParse=\"http://www.vendor.example/indyParse\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xslo=\"http://www.example.org/xslo\" xmlns:saxono=\"http://www.example.org/saxono\">";
		String end = "</indyParse:root>";
		
		String middle;
		
		// Parse non-empty content, keep null or empty content as is
		if(str != null && !str.isEmpty())
		{
			XslParser parser = new XslParser(str);
			parser.parse();
			middle = parser.printXml();
		} else {
			middle = str;
		}		

		return start + middle + end;
	}
	
	

	public static String encodeHexString(String sourceText, boolean replaceSpecialChar){
		String tmp = null;
		if(replaceSpecialChar){
			// Turns two-character escapes such as backslash-n into the real control character
			// before encoding. This reverses what decodeHexString does.
			tmp = sourceText.replaceAll("\\\\n", "\n");
			tmp = tmp.replaceAll("\\\\t", "\t");
			tmp = tmp.replaceAll("\\\\r","\r");
			tmp = tmp.replaceAll("\\\\f", "\f");
		}else{
			tmp = sourceText;
		}	
		byte[] rawData = tmp.getBytes(StandardCharsets.UTF_8);
		StringBuilder hexText = new StringBuilder();
		String initialHex = null;
		int initHexLength = 0;
		for(int i = 0; i < rawData.length; i++){
			// Masks the signed byte to 0..255, so 0xC3 (-61) becomes 195 and prints as "c3".
			int positiveValue = rawData[i] & 0x000000FF;       
			initialHex = Integer.toHexString(positiveValue);
			initHexLength = initialHex.length();
			// Pads single-digit values, so byte 10 gives "0A" and every byte takes exactly two
			// characters.
			while(initHexLength++ < 2){
				hexText.append("0");
			}	
			hexText.append(initialHex);
		}
		return (hexText.toString()).toUpperCase();
	}
	
	public static String decodeHexString(String hexa, boolean replaceSpecialChar){
		// Odd-length input cannot form whole bytes and yields an empty string.
		if(hexa.length()%2 == 0){
			String txtInHex = hexa;
			byte [] txtInByte = new byte [txtInHex.length() / 2];
			int j = 0;
			for(int i = 0; i < txtInHex.length(); i+=2){
				// Each pair is read in base 16, so "FF" gives 255, which the cast turns into byte
				// -1.
				txtInByte[j++] = (byte) Integer.parseInt(txtInHex.substring(i, i+2), 16);
			}
			String txt = new String(txtInByte, StandardCharsets.UTF_8);
			if(replaceSpecialChar){
				StringBuilder result = new StringBuilder();
				for(int i = 0; i < txt.length(); i++){
					if(txt.charAt(i) == '\n'){
						result.append("\\n");						
					}else if(txt.charAt(i) == '\t'){
						result.append("\\t");
					}else if(txt.charAt(i) == '\r'){
						result.append("\\r");
					}else if(txt.charAt(i) == '\f'){
						result.append("\\f");
					}else{
						result.append(txt.charAt(i));
					}
				}
				return result.toString();
			}else{
				return txt;
			}
		}else{
			return "";
		}
	}
	
	  public static String[] motifList(String vExpression, String pattern){
		  if(vExpression != null){
			Pattern pDeb = Pattern.compile(pattern);
			Matcher mDeb = pDeb.matcher(vExpression);
			ArrayList<String> vars = new ArrayList<String>();
			while(mDeb.find()){
				int iDeb = mDeb.start();
				int iFin = mDeb.end();
				// Drops the first and last character of each match, so the pattern must match at
				// least two characters.
				vars.add(vExpression.substring(iDeb+1, iFin-1)); 		
			}
			String[] retour = new String[vars.size()];
			vars.toArray(retour);
			return retour;
		}else{
			return new String[0];
		}
	  }
	 
	/**
	 * Replace the target characters by the replacement characters
	 * 
	 */
	public static String replaceAll (String str, String target, String replacement) {
		String[] regexp = { target };
	    String[] replace = {replacement};
		return replaceAll(str, regexp, replace);
	}
	
	
  
    /**
     * Replace the regexp characters (regexp[i]) by the replacement characters (replacement[i])
     * @param src the string to replace in
     * @param regexp the characters to replace
     * @param replacement the characters to put instead of
     */
	public static String replaceAll (String src, String[] regexp, String[] replacement) {
		// Arrays of different lengths leave the source unchanged.
		if(regexp.length == replacement.length){
			String retour = "";
			//Construction du pattern de l'expression
			String pattern = "";
			for (int i = 0; i < regexp.length; i++) {
				// Entries are concatenated, not alternated. With several entries, each becomes
				// named group p<i> and a match needs all of them in sequence. For example,
				// {"a","b"} with {"X", null} turns "cabd" into "cXbd".
				pattern = pattern + (regexp.length == 1 ? regexp[i] : "(?<p" + i + ">" + regexp[i] + ")");
			}
			Pattern pDeb = Pattern.compile(pattern);
			Matcher mDeb = pDeb.matcher(src);
			int lastFin = 0;
			while (mDeb.find()) {
				int iDeb = mDeb.start();
				int iFin = mDeb.end();
				retour = retour + src.substring(lastFin, iDeb);
				String str = src.substring(iDeb, iFin);
				String tmp = "";
				for (int i = 0; i < regexp.length; i++) {
					int gDeb = regexp.length == 1 ? 0 : mDeb.start("p" + i) - iDeb;
					int gFin = regexp.length == 1 ? str.length() : mDeb.end("p" + i) - iDeb;
					int size = gFin - gDeb;
					// Empty groups add nothing. A null or "md:nullValue" replacement keeps the
					// group's matched text.
					if (size > 0) {
						if (replacement[i] == null || replacement[i].equals("md:nullValue")) {
							tmp = tmp + str.substring(gDeb, gFin);
						} else {
							tmp = tmp + replacement[i];
						}
					}
				}
				retour = retour + tmp;
				lastFin = iFin;
			}
			retour = retour + src.substring(lastFin, src.length());
			return retour;
		}
    	return src;
	}
	  
}
