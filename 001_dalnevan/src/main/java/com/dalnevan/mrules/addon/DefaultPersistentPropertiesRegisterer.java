/*
 * Links each built-in addon keyword to the name of one of its properties by calling
 * AddonConverter.registerAddonDefaultPersistantProperty once per keyword. The class is an
 * IAddonsManager with no fields, and registerAddons makes every call in a fixed order. Whatever
 * these registrations store is kept by AddonConverter, not by this class.
 */
package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.util.convert.AddonConverter;

/**
 * This {@link IAddonsManager} associate default persistant properties to the
 * built-in addons.
 */
public class DefaultPersistentPropertiesRegisterer implements IAddonsManager {

	/**
	 * Makes 36 registrations, each for a different keyword. If any call throws, registerAddons
	 * stops there and the later keywords are left unregistered.
	 */
	@Override
	public void registerAddons() throws MConfigurationException, MRuleInternalException {
		// Keywords and property names are plain strings, so the compiler does not catch a
		// misspelling. Most keywords here are paired with source, property or value.
		AddonConverter.registerAddonDefaultPersistantProperty("AVAILABLE", "property");
		AddonConverter.registerAddonDefaultPersistantProperty("DEFINED", "property");
		AddonConverter.registerAddonDefaultPersistantProperty("COALESCE", "sources");
		AddonConverter.registerAddonDefaultPersistantProperty("COUNT", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("PROPERTY", "property");
		AddonConverter.registerAddonDefaultPersistantProperty("VPROPERTY", "property");
		AddonConverter.registerAddonDefaultPersistantProperty("VALUE", "value");
		AddonConverter.registerAddonDefaultPersistantProperty("SIZE", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("NEW", "className");
		AddonConverter.registerAddonDefaultPersistantProperty("ITERATE", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("NULLIFEMPTY", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("ROUND", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("ABS", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("SPLIT", "source");

		// The aggregation and map keywords in this group all use source, except DIVIDED_BY, which
		// is given decimals.
		AddonConverter.registerAddonDefaultPersistantProperty("MAX", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("MIN", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("MAPENTRIES", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("MAPKEYS", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("MAPVALUES", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("AVERAGE", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("SUM", "source");
		AddonConverter.registerAddonDefaultPersistantProperty("DIVIDED_BY", "decimals");

		// NOT is given its condition, while BETWEEN and VALBETWEEN are given only min.
		AddonConverter.registerAddonDefaultPersistantProperty("NOT", "condition");
		AddonConverter.registerAddonDefaultPersistantProperty("BETWEEN", "min");
		AddonConverter.registerAddonDefaultPersistantProperty("VALBETWEEN", "min");

		// Among the action keywords, CLEAR and SORT take target, and PRINT uses the plural
		// sources, as COALESCE does.
		AddonConverter.registerAddonDefaultPersistantProperty("CLEAR", "target");
		AddonConverter.registerAddonDefaultPersistantProperty("SORT", "target");
		AddonConverter.registerAddonDefaultPersistantProperty("EXEC", "command");
		AddonConverter.registerAddonDefaultPersistantProperty("PRINT", "sources");
		AddonConverter.registerAddonDefaultPersistantProperty("PRINTF", "message");
		AddonConverter.registerAddonDefaultPersistantProperty("UNDEF", "var");

		// CONTEXT and INOUTCONTEXT share classIn, while LISTCONTEXT uses classProperty.
		AddonConverter.registerAddonDefaultPersistantProperty("CONTEXT", "classIn");
		AddonConverter.registerAddonDefaultPersistantProperty("INOUTCONTEXT", "classIn");
		AddonConverter.registerAddonDefaultPersistantProperty("LISTCONTEXT", "classProperty");

		// RETURN reuses value, as VALUE does, and CALL is given callable.
		AddonConverter.registerAddonDefaultPersistantProperty("RETURN", "value");
		AddonConverter.registerAddonDefaultPersistantProperty("CALL", "callable");
	}
}
