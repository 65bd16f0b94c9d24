package com.drarara.xdi.designer.generation.xsl.global;

import com.zenriza.libraries.build.parser.xsl.XslParser;
import com.zenriza.libraries.build.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class Strings {
	// call private section class because static 
	private Strings() {
		
	}
	
	/**
	 * delimitedCharacter is a regular expression, so "." or "|" must be escaped. Trailing empty
	 * strings are dropped.
	 */
	public static String[] split(String        str, String delimitedCharacter)
	{
		return str.split(delimitedCharacter);
	}
	
	/**
	 * Replaces every literal occurrence, because pattern is not treated as a regular expression.
	 */
	public static String replace(String str, String pattern,String replacement)
	{
		return str.replace(pattern,replacement);
	}
	
	public static String replaceAll(String str, String pattern,String replacement)
	{
		return StringUtils.replaceAll(str,pattern,replacement);
	}
	
	/**
	 * Packs the three regex and replacement pairs into arrays for the array form.
	 */
	public static String replaceAll3(String src , String regexp1,String replacement1,String regexp2,String replacement2,String regexp3,String replacement3)
	{
		String[] regexp= {regexp1,regexp2,regexp3};
		String[] replacement= {replacement1,replacement2,replacement3};
		return replaceAll(src,regexp,replacement);
	}
	public static String replaceAll(String src , String[] regexp,String replacement[])
	{
		return StringUtils.replaceAll(src,regexp,replacement);

	}

	
	/**
	 * Replace a regex string inside an other regex expression.<br>
	 * Example : replaceAll2("Domain_01","_[0-9]+","[0-9]+","A");<br>
	 *           result         Domain_A
	 * @param src
	 * @param regex1
	 * @param regex2
	 * @param replacement
	 * @return replaced string
	 */
	public static String replaceAll2(String src,String regex1, String regex2,String replacement)
	{
		String retour="";
		// extraction du groupe <DEB>
		Pattern pDeb = Pattern.compile(regex1);
		Matcher mDeb = pDeb.matcher(src);
		int iDeb;
		int iFin;
		int lastFin=0;
		// Text between matches of regex1 is copied unchanged, and only each matched span is
		// rewritten with regex2. When nothing matches, src comes back as it was.
		while (mDeb.find()) {
			iDeb=mDeb.start();
			iFin=mDeb.end();
			retour+=src.substring(lastFin,iDeb);
			String temp=src.substring(iDeb,iFin);
			temp=temp.replaceAll(regex2,replacement);
			retour+=temp;
			lastFin=iFin;
		}
		// Appends the tail after the last match.
		retour+=src.substring(lastFin,src.length());		
		return retour;
	}
    /**
     * Encode a string as hexadecimal unicode.
     * @param sourceText The string to encode.
     * @param allUnicode passed to StringUtils as the special character replacement flag.
     * @return the encoded string with hexadecimal unicode.
     */
	public static String encodeHexString(String sourceText ,boolean allUnicode) {
		return StringUtils.encodeHexString(sourceText,allUnicode);
	}
	
	/**
	 * Decode a string that is protected by encodeHexString.
	 * @param hexa le code hexa.
	 * @return
	 */
	public static String decodeHexString(String hexa) {
		return  StringUtils.decodeHexString(hexa, true);
	}
	
	public static String encodeHexString(String sourceText) {
		return  StringUtils.encodeHexString(sourceText, true);
	}

	public static String escape(String textToEscape, String format) throws UnsupportedEscapingFormatException {
		
		String escapedText = "";
		
		// Format is case-insensitive. A null format throws NullPointerException here.
		format = format.toUpperCase();
		
		switch(format) {
			case "CSV" : {
				escapedText = StringEscapeUtils.escapeCsv(textToEscape);
				break;
			}
			case "ECMASCRIPT" : {
				escapedText = StringEscapeUtils.escapeEcmaScript(textToEscape);
				break;
			}
			case "HTML3" : {
				escapedText = StringEscapeUtils.escapeHtml3(textToEscape);
				break;
			}
			case "HTML4" : {
				escapedText = StringEscapeUtils.escapeHtml4(textToEscape);
				break;
			}
			case "JAVA" : {
				escapedText = StringEscapeUtils.escapeJava(textToEscape);
				break;
			}
			case "JSON" : {
				escapedText = StringEscapeUtils.escapeJson(textToEscape);
				break;
			}
			case "XML10" : {
				escapedText = StringEscapeUtils.escapeXml10(textToEscape);
				break;
			}
			case "XML11" : {
				escapedText = StringEscapeUtils.escapeXml11(textToEscape);
				break;
			}
			case "XSI" : {
				escapedText = StringEscapeUtils.escapeXSI(textToEscape);
				break;
			}
			default : {
				// The message shows the upper-cased format.
				throw new UnsupportedEscapingFormatException(String.format(Messages.Strings_0, format));
			}
		}
		return escapedText;
	}
	
	public static String decodeSpecialChar(String string) {
		if (string == null) {
			return null;
		}
		// Each pattern matches a literal backslash followed by the letter, so the two characters
		// \n become one newline. Null input returns null.
		return string
				.replaceAll("\\\\n", "\n")
				.replaceAll("\\\\t", "\t")
				.replaceAll("\\\\r", "\r")
				.replaceAll("\\\\f", "\f");
	}

	public static String prepareToParse1(String str) throws XslParser.XSLParseException{
		return StringUtils.prepareToParse1(str);
	}
	
	/**
	 * Build the generated string so as to validate an XSL document.
	 * @param str
	 * @return
	 */
	public static String prepareToParse2(String str){
		// Markers are restored before wrapping, so the parser sees real markup.
		String _code = Strings.restoreSpecialCharacter(str);
		// The temporary root declares the prefixes used by generated code, so a fragment with
		// several top-level elements parses as one document.
		String start = "<tmp xmlns:indyParse=\"http://www.vendor.example/indyParse\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
				+ " xmlns:xslo=\"http://www.example.org/xslo\" xmlns:saxono=\"http://www.example.org/saxono\">";
		String end = "</tmp>";
		_code = start + _code + end;
		return _code;
	}
	/**
	 * Restore clipped characters.
	 * @param str
	 * @return
	 */
	public static  String restoreSpecialCharacter(String str){
		// The markers hold no regex metacharacters, so replaceAll matches them literally.
		String retour = str .replaceAll("¤¤£¤¤", "<")
				.replaceAll("§§¤§§", "&")
				.replaceAll("££¤££", "<>")
				;
		return retour;
	}
}
