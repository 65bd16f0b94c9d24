/*
 * Exposes a certified flag that implementers let callers read and set.
 */
package com.zenriza.engine.resolver.manager.secure;

public interface ICertifiable {
	public boolean isCertified();
	public void setCertified(boolean certified);	
}
