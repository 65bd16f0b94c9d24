package com.zenriza.engine.core.externalvalueresolver;

/**
 * Resolver of external values.
 */
public interface IExternalValueResolverPlugin {

	/** An external value can't be resolved. */
	public static class ExternalValueResolverException extends Exception {
		private static final long serialVersionUID = 1L;

		public ExternalValueResolverException(String message) {
			super(message);
		}
	}
}
