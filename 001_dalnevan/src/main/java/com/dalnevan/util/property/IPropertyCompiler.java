package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

/**
 * Compiles a property expression into an {@link IProperty}.
 */
public interface IPropertyCompiler {

	IProperty compile(String expression) throws UtilsException;

	/**
	 * @param noArgProcess true to keep the arguments as written, instead of parsing numbers and
	 *                     nested expressions
	 */
	IProperty compile(String expression, boolean noArgProcess) throws UtilsException;
}
