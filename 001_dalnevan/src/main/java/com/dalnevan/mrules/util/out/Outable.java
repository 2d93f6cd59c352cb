/*
 * Lets an object write its own text form into an indenting OuterWithLevel, which it may re-indent
 * as it writes.
 */
package com.dalnevan.mrules.util.out;

import java.io.IOException;

public interface Outable
{
	public void toString(OuterWithLevel out) throws IOException;
}
