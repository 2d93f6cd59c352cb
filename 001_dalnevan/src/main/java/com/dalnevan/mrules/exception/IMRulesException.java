package com.dalnevan.mrules.exception;

/**
 * Common view over rule exceptions whose base classes differ; each one carries a
 * MRulesExceptionInfoBlock.
 */
public interface IMRulesException {

	public MRulesExceptionInfoBlock getInfoBlock();
	public String getMessage();
	public Throwable getCause();
	
	public static final class Utils {
		private Utils() {}
		
		/**
		 * Unwraps src when it is exactly of the caller's class, otherwise src itself becomes the cause.
		 */
		public static Throwable getCause(final IMRulesException src, final Class<? extends IMRulesException> caller) {
			// This is an exact class match, not instanceof, so a subclass instance is kept whole
			// as the cause.
			if (src.getClass().equals(caller))
				return src.getCause();
			else
				return (Throwable)src;
		}
	};
}
