/*
 * Parses text with %name{ ... }name% markers into a tree of blocks and renders it back as markers
 * or as XML. parse walks the matches of xslRegexp in order: an opening marker pushes a new Bloc
 * onto the stack pile under the current top, a closing marker pops it after a name check, and the
 * text between markers becomes StringBloc children of the top. print, printXml and
 * DoubleTextQuoteVisitor then walk the tree from mainBloc, which exists only after parse has run.
 */
package com.zenriza.libraries.build.parser.xsl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to parse xsl
 */
public class XslParser {

	String textToParse;
	String textTaged;
	String fieldsRegexp;
	String stringRegexp;
	private Set<String> fields;
	private ArrayList<Bloc> blocs;

	/**
	 * Root of the tree, created by parse, so printXml and doubleQuoteResult need parse to have run
	 * first.
	 */
	MainBloc mainBloc;

	public XslParser(String textToParse) {
		this.textToParse = textToParse;
		
		// Copied at construction, so a later change to the static xslRegexp does not affect this
		// parser.
		this.startRegexp = xslRegexp;
	}

	private HashSet<String> unMatched;


	private String startRegexp;

	/**
	 * deb marks the end of the last consumed marker, so each stretch of text between markers
	 * reaches detectCharacterSequence once.
	 */
	public void parse() throws XSLParseException {
		mainBloc = new MainBloc();
		pile.add(mainBloc);

		Pattern pDeb = Pattern.compile(startRegexp);
		String textToParse = this.textToParse;
		Matcher mDeb = pDeb.matcher(textToParse);

		int deb = 0;

		blocs = new ArrayList<Bloc>();
		while (mDeb.find()) {
			int iDeb = mDeb.start();
			int iFin = mDeb.end();

			if (deb < iDeb) {
				detectCharacterSequence(textToParse.substring(deb, iDeb));

			}

			String full = mDeb.group(0);
			// Group 1 is everything between % and {, 2 the name, 4 the language in parentheses, 5
			// attributes starting with a space, 6 and 7 a closing name; for "%x(java) a=1{" they
			// are "x(java) a=1", "x", "java" and " a=1".
			String start = mDeb.group(1);
			String startName = mDeb.group(2);
			// A start marker without a name, such as "%{", gets the name var.
			startName = startName == null ? "var" : startName;
			String openDefineBrace = mDeb.group(3);
			String language = mDeb.group(4);
			String attributes = mDeb.group(5);
			String end = mDeb.group(6);
			String endName = mDeb.group(7);
			if (start != null) {
				blocStart(startName, attributes, language, start);
				deb = iFin;
			} else if (end != null) {
				blocEnd(endName, iDeb, end);
				deb = iFin;
			} else {
				detectCharacterSequence(textToParse.substring(iDeb, iFin));
			}

		}

		// Text after the last marker goes to the current top of the stack.
		if (textToParse.length() > deb) {
			detectCharacterSequence(textToParse.substring(deb));

		}

		fields = new HashSet<String>();

	
	}

	public String doubleQuoteResult() {
		DoubleTextQuoteVisitor v = new DoubleTextQuoteVisitor();
		v.accept();
		return v.buffer.toString();
	}

	/**
	 * Rebuilds marker text from the tree, doubling single quotes only in text directly under the
	 * root; "it's %x{a'b}%" gives "it''s %x{a'b}x%", since closing markers are rewritten as
	 * }name%.
	 */
	public class DoubleTextQuoteVisitor {
		StringBuffer buffer = new StringBuffer();

		public void accept() {
			for (BlocI c : mainBloc.children) {

				if (c instanceof Bloc) {
					visit((Bloc) c);
				} else if (c instanceof StringBloc) {
					visit((StringBloc) c);
				}
			}
		}

		void visit(StringBloc bloc) {
			if (bloc.parentIsMain) {
				this.buffer.append(bloc.text.replace("'", "''"));
			} else {
				this.buffer.append(bloc.text);
			}
		}

		void visit(Bloc bloc) {
			String start = "%" + bloc.name + (bloc.language != null ? " language=\"" + bloc.language + "\"" : "") + bloc.attributes + "{";

			this.buffer.append(start);

			for (BlocI c : bloc.children) {

				if (c instanceof Bloc) {
					visit((Bloc) c);
				} else if (c instanceof StringBloc) {
					visit((StringBloc) c);
				}
			}

			this.buffer.append(bloc.printEnd());

		}
	}

	public String printXml() {
		return mainBloc.printXml();

	}

	public class XSLParseException extends Exception {

		/**
		 * Stays -1 when the error has no offset in the text.
		 */
		int position = -1;

		public int getPosition() {
			return position;
		}

		public XSLParseException(String string) {
			super(string);
		}

		public XSLParseException(String string, int position) {
			super(string);
			this.position = position;
		}

	}

	/**
	 * Stack of open blocks: the root at the bottom, the innermost open Bloc on top.
	 */
	List<MainBloc> pile = new ArrayList<MainBloc>();

	/**
	 * Adds the new Bloc as a child of the stack's top and pushes it, so later text and markers
	 * nest inside it until blocEnd pops it.
	 */
	void blocStart(String group1, String group2, String group3, String fullGroup) throws XSLParseException {
		if (pile.size() > 0) {
			MainBloc b = pile.get(pile.size() - 1);
			Bloc b1 = new Bloc(group1, group2, group3, fullGroup, b);
			b.children.add(b1);
			pile.add(b1);
		} else {
			throw new XSLParseException(Messages.XslParser_0);
		}
	}

	void detectCharacterSequence(String string) {
		// Text is flagged parentIsMain only while the root alone is on the stack; with an empty
		// stack it is dropped.
		if (pile.size() == 1) {
			MainBloc b = pile.get(pile.size() - 1);
			b.children.add(new StringBloc(string, true, b));
		} else if (pile.size() > 1) {
			MainBloc b = pile.get(pile.size() - 1);
			pile.get(pile.size() - 1).children.add(new StringBloc(string, false, b));
		}
	}

	MainBloc getCurrentBloc() {
		if (pile.size() > 0) {
			return pile.get(pile.size() - 1);
		}
		return null;
	}

	void depile() {
		pile.remove(pile.size() - 1);
	}

	/**
	 * Pops the top Bloc when the closing name is empty, equals its name, or equals its whole start
	 * text; for "%x(java){" both "}x%" and "}x(java)%" close it. Any other name throws with the
	 * marker's offset, and a closing marker with only the root left throws without one.
	 */
	void blocEnd(String endName, int start, String fullGroup) throws XSLParseException {
		if (pile.size() > 1) {
			// A stack above one entry means the top was pushed by blocStart, so it is a Bloc.
			Bloc currentB = (Bloc) getCurrentBloc();
			// Recorded before the name check, so it is set even when the check throws.
			currentB.originalEnd = fullGroup;
			if(endName == null || endName.isEmpty()){
				depile();
				
			}else if (endName.equals(currentB.name)) {
				depile();
			} else if (endName.equals(currentB.originalStart)) {
				depile();
			} else {
				throw new XSLParseException(String.format(Messages.XslParser_1, start, currentB.originalStart, currentB.printEnd()), start);
			}

		} else {
			throw new XSLParseException(String.format(Messages.XslParser_2, fullGroup));
		}
		
	}

	class StringBloc implements BlocI {
		String text;
		boolean parentIsMain = false;
		MainBloc parent;

		public StringBloc(String string, boolean isParentMain, MainBloc parent2) {
			this.text = string;
			this.parentIsMain = isParentMain;
			this.parent =  parent2;	
		}

		@Override
		public String print() {
			String result = this.text;
			if(result!=null){
				if(parent.hasXslOrXpath()){
					// On remplace les &amp; de texte par des marqueurs
					result = result.replaceAll("&amp;", "§§¤§§");
					result = result.replaceAll("<(/)?xsl:", "<$1xslo:");
					result = result.replaceAll("<(/)?saxon:", "<$1saxono:");
				}else {
					result = result.replaceAll("<", "¤¤£¤¤");
					result = "<indyParse:text>"+result+"</indyParse:text>";
					result = result.replaceAll("&", "§§¤§§");
				}
			} 
			return result;
		}

		@Override
		public String printXml() {
			return print();
		}

	}

	class MainBloc implements BlocI {
		
	  /**
	   * The root returns false; a Bloc returns true if it or any ancestor is named x or xsl.
	   */
	  public boolean hasXslOrXpath(){
	    
	    if(!(this instanceof Bloc)){
	      return false;
	    }else if(((Bloc)this).name!=null && (((Bloc)this).name.equals("x") || ((Bloc)this).name.equals("xsl"))){
        return true;  
      }else if(((Bloc)this).parent!=null){
	      return ((Bloc)this).parent.hasXslOrXpath();
	    }
	    return false;
	  }
	  	List<BlocI> children = new ArrayList<BlocI>();

		@Override
		public String print() {
			String result = "";

			for (BlocI b : children) {
				result += b.print();
			}
			return result;
		}

		@Override
		public String printXml() {
			String result = "";
			for (BlocI b : children) {
				result += b.printXml();
			}
			return result;
		}

	}

	class Bloc extends MainBloc {
		private String originalStart;
		private String originalEnd;
		private String attributes;
		private String language;

		MainBloc parent;
		String code;
		String name;

		public Bloc(String group1, String group2, String group3, String fullGroup, MainBloc parent) {
			super();
			this.name = group1;
			this.attributes = group2 != null ? group2 : "";
			;
			this.language = group3;
			this.originalStart = fullGroup;
			this.parent = parent;
		}

		public Bloc() {
			super();
		}

		public String printOriginalStart() {
			return this.originalStart;
		}

		public String printOriginalEndt() {
			return this.originalEnd;
		}

		/**
		 * Always closes with the Bloc's own name, whatever closing marker the input used.
		 */
		public String printEnd() {
			return "}" + name + "%";
		}

		@Override
		public String print() {
			String result = "%" + this.name + (this.language != null ? " language=\"" + this.language + "\"" : "") + this.attributes + "{";
			for (BlocI b : children) {
				result += b.print();
			}
			result += printEnd();

			return result;
		}

		@Override
		public String printXml() {
			// Attributes are copied verbatim with their leading space, so "%x a=1{" opens as
			// <indyParse:x a=1>.
			String result = "<indyParse:" + this.name + (this.language != null ? " language=\"" + this.language + "\"" : "") + this.attributes + ">";

			for (BlocI b : children) {
				result += b.printXml();
			}
			result += "</indyParse:" + this.name + ">";

			return result;
		}

	}

	public interface BlocI {

		public String print();

		public String printXml();
	}

	public static String xslRegexp = "%((\\w+)?(\\((\\w+)\\))?( [^%^\\{]*)?)\\{|\\}(([\\w\\(\\)]*))%";

}
