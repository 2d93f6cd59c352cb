package com.dalnevan.mrules.context;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;

import java.io.Serializable;

/**
 * className and name have no default. "multiple" defaults to false, matching the field's initial
 * value.
 */
@PersistantProperties(properties = { @PersistantProperty(property = "className"),
	@PersistantProperty(property = "name"),
	@PersistantProperty(property = "multiple", defaultValue = "false") })
public class MListContextClassProperty implements Serializable, Cloneable
{
	private static final long serialVersionUID = 7432530912667271273L;

	private String className;
	private String name;
	private boolean multiple = false;

	@Override
	public MListContextClassProperty clone()
	{
		try
		{
			// A shallow copy suffices, since the fields are immutable Strings and a boolean.
			return (MListContextClassProperty)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot occur, because this class implements Cloneable.
			return null;
		}
	}

	/**
	 * @return the className
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the multiple
	 */
	public boolean isMultiple()
	{
		return multiple;
	}

	/**
	 * @param multiple the multiple to set
	 */
	public void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}
}
