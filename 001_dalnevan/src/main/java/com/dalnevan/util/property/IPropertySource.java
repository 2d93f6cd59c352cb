package com.dalnevan.util.property;

/**
 * Source a property is evaluated on: a base source, a current source that moves as a property
 * path is walked, an optional current argument (the key of an indexed or mapped getter) and a
 * stack of saved states. It also provides the argument arrays of the reflective calls.
 */
public interface IPropertySource extends IArrayProvider {

	/**
	 * Sets both the base and the current source. A Class given as source is taken as the type,
	 * with no object.
	 */
	void reset(Object source, Class<?> type);

	Object getCurSource();

	/**
	 * Sets the current source; its type becomes the runtime class of the object.
	 */
	void setCurSource(Object source);

	Object getBaseSource();

	Class<?> getCurSourceType();

	/**
	 * Sets the current source type and discards the current object.
	 */
	void setCurSourceType(Class<?> type);

	Class<?> getBaseSourceType();

	void setCurArg(Object arg);

	Object getCurArg();

	void setCurArgType(Class<?> type);

	/**
	 * @return the type of the current argument, <code>Void.class</code> when there is none
	 */
	Class<?> getCurArgType();

	void pushArgState();

	void popArgState();

	void pushState();

	void popState();

	boolean hasSavedState();
}
