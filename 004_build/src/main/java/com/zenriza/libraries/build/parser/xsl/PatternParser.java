/*
 * Splits an expression into plain-text and bracketed tokens, using braces when mode is 1 and
 * square brackets otherwise. parse walks the text once with one current token: an opening bracket
 * in plain text starts a Block, and a closing bracket starts a new Other unless a single quote has
 * toggled skipMode inside the Block. parse2 splits with a numeric state machine instead, cutting
 * tokens from a running buffer by the previous state.
 */
package com.zenriza.libraries.build.parser.xsl;

import java.util.ArrayList;
import java.util.List;

public class PatternParser {
	enum STATUS {
		BLOCK, STRING_IN_BLOCK, OTHER
	}

	public static class Other extends Token {
		boolean isBloc;

	}

	/**
	 * toString wraps str in the two bracket characters given at construction.
	 */
	public static class Block extends Token {
		public Block(char s, char e) {
			this.s = s;
			this.e = e;
		}

		private char s;
		private char e;
		@Override
		public String toString() {
			return s + super.toString() + e;
		}
	}

	static abstract class Token {
		String str = "";
		public String getStr() {
			return str;
		}
		/**
		 * Set only on a Block by parse, where it is true after an odd number of single quotes, so
		 * a closing bracket there is kept as text.
		 */
		boolean skipMode = false;

		@Override
		public String toString() {
			return str;
		}
	}

	public static void main(String args[]) {
		String test = "d{ddds";
		List<Object> l = parse2(test, 1);
		System.out.println(l.size());
		for (Object o : l) {
			System.out.println(o);
		}
	}

	public static List<Object> parse2(String expression, int mode) {
		List<Object> result = new ArrayList<Object>();

		// Mode 1 selects braces; any other value selects square brackets.
		char s = mode == 1 ? '{' : '[';
		char e = mode == 1 ? '}' : ']';

		boolean quote = false;

		// scanner state, and the previous state that decides where tokens are cut
		int st = 0;
		int lastSt = -1;

		String buffer = "";
		int indexQuoteOpen = -1;
		int indexQuoteClose = -1;

		for (int k = 0; k < expression.length(); k++) {
			char c = expression.charAt(k);

			switch (st) {

			case 0:
				if (c == s) {
					st = 2;
					break;
				}
				// fall through
			case 2:
				if (c == s) {
					st = 0;
				} else {
					st = 3;
					indexQuoteOpen = k;
				}
				break;
			case 4:
				if (c == e) {
					st = 3;
				} else {
					st = 5;
					indexQuoteClose = k;
				}
				break;
			default:
				break;
			}

			if (st == 2 && c == s) {
				st = 0;
			} else if (st == 4 && c == e) {
				st = 3;
			} else if (st == 6 && c == '\'') {
				st = 1;
			}

			if (st == 0 && c == s) {
				st = 2;
			} else if (st == 3 && c == e) {
				st = 4;
			} else if (st == 2) {
				st = 3;
			} else if (st == 4) {
				st = 5;
			}

			if (c == s) {
				if (st == 2) {
					st = 0;
				} else if (st == 0) {
					st = 2;
				}
			} else if (c == '\'') {
				if (st == 2 || st == 3) {
					st = 1;
				} else if (st == 1) {
					st = 3;
				} else if (st == 4) {
					st = 0;
				} else if (st == 0) {
					st = 0;
				}
			} else if (c == e) {
				if (st == 4) {
					st = 3;
				} else if (st == 3) {
					st = 4;
				}

			} else if (st == 0) {
				st = 0;
			} else if (st == 1) {
				st = 1;
			} else if (st == 2 || st == 3) {
				st = 3;
			} else if (st == 4) {
				st = 5;
			}

			// A previous state of 3 cuts an Other from the buffer minus its last character and
			// restarts the buffer with the opening bracket; a previous state of 5 cuts a Block
			// from the buffer minus its first character.
			if (lastSt == 3) {
				Other o = new Other();
				result.add(o);
				o.str = buffer.substring(0, buffer.length() - 1);
				buffer = "" + s;
			} else if (lastSt == 5) {
				Block b = new Block(s, e);
				result.add(b);
				b.str = buffer.substring(1);
				buffer = "";
			}

			// Right after a Block is cut, the current character is not buffered.
			if (lastSt != 5) {
				buffer += c;
			}
			lastSt = st;
		}
		
		
		// Leftover text becomes a final Other only when the scan ends in state 0.
		if (lastSt == 0 && buffer.length()>0) {
			Other o = new Other();
			result.add(o);
			o.str = buffer;
		}


		return result;
	}

	public static List<Object> parse(String expression, int mode) {

		List<Object> result = new ArrayList<Object>();

		char s = mode == 1 ? '{' : '[';
		char e = mode == 1 ? '}' : ']';

		// The list always starts with an Other, so "{x}" in mode 1 gives an empty Other, Block "x"
		// and an empty Other.
		Token t = new Other();
		result.add(t);
		for (int k = 0; k < expression.length(); k++) {
			char c = expression.charAt(k);
			// No nesting: an opening bracket inside a Block is kept as text.
			if (c == s) {
				if (t instanceof Other) {
					t = new Block(s, e);
					result.add(t);
				} else {
					t.str += c;
				}
			} else if (c == '\'') {
				// Quotes toggle skipMode only inside a Block and are always kept in the text.
				if (t instanceof Block) {
					t.skipMode = !t.skipMode;
				}
				t.str += c;
				
			} else if (c == e) {
				if (t instanceof Block) {
					if (!t.skipMode) {
						t = new Other();
						result.add(t);
					} else {
						t.str += c;
					}
				} else {
					t.str += c;
				}

			} else {
				t.str += c;

			}
		}

		return result;
	}

}
