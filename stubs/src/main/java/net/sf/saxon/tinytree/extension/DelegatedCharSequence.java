/*
 * Stand-in for net.sf.saxon.tinytree.TinyTree.DelegatedCharSequence, a member that the maker's patched Saxon-B 9.1
 * (a fork that can't be had) adds inside TinyTree. Stock TinyTree can't take a member, so it is a class of its own.
 */
package net.sf.saxon.tinytree.extension;

/**
 * An attribute value whose evaluation is delegated: it reads as the value it wraps until it is evaluated.
 */
public class DelegatedCharSequence implements CharSequence {

	private final CharSequence wrapped;

	public DelegatedCharSequence(CharSequence wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * @return the original value, which holds the expression
	 */
	public CharSequence getWrapped() {
		return wrapped;
	}

	@Override
	public int length() {
		return wrapped.length();
	}

	@Override
	public char charAt(int index) {
		return wrapped.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return wrapped.subSequence(start, end);
	}

	@Override
	public String toString() {
		return wrapped.toString();
	}
}
