package com.dalnevan.mrules.context;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MListCompilationContext;
import com.dalnevan.mrules.context.execute.MListExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.UtilsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A context factory for {@link MListCompilationContext}.
 *
 * @see MListCompilationContext
 * @see MListExecutionContext
 */
@PersistantProperties(properties={
	@PersistantProperty(property="classProperties", alias="classProperty"),
})
public class MListContextFactory extends AbstractContextFactory {

	/**
	 * 
	 */
	private static final long serialVersionUID = -6325336328835886878L;
	
	/**
	 * The list context factory identifier ("LISTCONTEXT").
	 */
	public static final String LISTCONTEXT_ID="LISTCONTEXT";
	
	/**
	 * The different class property.
	 */
	private List<MListContextClassProperty> classProperties;

	/**
	 * Empty constructor.
	 */
	public MListContextFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getCompilationContext(com.dalnevan.mrules.context.compile.CompilationLevel)
	 */
	@Override
	public MListCompilationContext getCompilationContext(CompilationLevel level) throws MConfigurationException {
		// Required at every compilation level. An empty list passes this check and yields an empty
		// map.
		if(classProperties == null) {
			throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
					"classProperties", getClass().getName()));
		}
		MListCompilationContext context = new MListCompilationContext(getExecutionSet(), level);
		context.setClassProperty(getPropzMap());
		return context;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getExecutionContext()
	 */
	@Override
	public MListExecutionContext getExecutionContext() throws MConfigurationException {
		// The same requirement applies to execution contexts.
		if(classProperties == null) {
			throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
					"classProperties", getClass().getName()));
		}
		MListExecutionContext context = new MListExecutionContext(getExecutionSet());
		context.setClassProperty(getPropzMap());
		return context;
	}
	
	/**
	 * Generates the map of {@link MListContextClassProperty}, indexed by class name.
	 * 
	 * @return
	 * 		the map of {@link MListContextClassProperty}.
	 */
	private Map<String, MListContextClassProperty> getPropzMap() {
		// Each call builds a new map, but the property objects in it are shared with this factory.
		// When two entries have the same class name, the later one wins.
		Map<String, MListContextClassProperty> propzMap = new HashMap<String, MListContextClassProperty>();
		for(MListContextClassProperty property : classProperties) {
			propzMap.put(property.getClassName(), property);
		}
		return propzMap;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#clone()
	 */
	@Override
	public MListContextFactory clone() {
		MListContextFactory cloned = (MListContextFactory) super.clone();
		// Each entry is cloned, so edits to the clone's properties do not reach the original. A
		// null list stays null.
		if (classProperties != null) {
			cloned.classProperties = new ArrayList<MListContextClassProperty>(
					classProperties.size());
			for (MListContextClassProperty property : classProperties) {
				cloned.classProperties.add(property.clone());
			}
		}
		return cloned;
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.addon.IAddon#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return LISTCONTEXT_ID;
	}

	/**
	 * @return
	 * 		the classProperty.
	 */
	public List<MListContextClassProperty> getClassProperties() {
		return classProperties;
	}

	/**
	 * Sets the classProperty.
	 * @param classProperty
     * 			The classProperty.
	 */
	public void setClassProperties(List<MListContextClassProperty> classProperty) {
		this.classProperties = classProperty;
	}
	
	/**
	 * Generates the base for the approximative type system.
	 * 
	 * @param ctxt
	 * 		The compilation context.
	 * @return
	 * 		the base for the approximative type system.
	 * @throws MConfigurationException
	 * 		if an error occurs during the base generation.
	 */
	public static TypedMap generateBase(MListCompilationContext ctxt) throws MConfigurationException {
		TypedMap base = new TypedMap();
		try {
			for(MListContextClassProperty propz : ctxt.getClassProperty().values()) {
				// A multiple property is typed as a List with the element class as its generic
				// type. A single property is typed as the class itself.
				if(propz.isMultiple()) {
					base.putType(propz.getName(), List.class);
					base.putGenericType(propz.getName(), MBeanUtils.forName(propz.getClassName(), false, ctxt.getImports()));
				} else {
					base.putType(propz.getName(), MBeanUtils.forName(propz.getClassName(), false, ctxt.getImports()));
				}
			}
			return base;
		} catch (UtilsException e) {
			throw new MConfigurationException(e);
		}
	}
	
	/**
	 * Generates the base for the approximative type system.
	 * 
	 * @param ctxt
	 * 		The execution context.
	 * @return
	 * 		the base for the approximative type system.
	 * @throws MConfigurationException
	 * 		if an error occurs during the base generation.
	 */
	@SuppressWarnings("unchecked")
	public static TypedMap generateBase(MListExecutionContext ctxt) throws MConfigurationException {
		TypedMap base = new TypedMap();
		try {
			// The input must be a List; any other type throws ClassCastException. Null elements
			// are skipped.
			List<Object> list = (List<Object>) ctxt.getInput();
			for(Object input : list) {
				if(input != null) {
					MListContextClassProperty propz;
					// Every non-null element must map to a class property. Otherwise a
					// configuration error names the element's class.
					if((propz = getClassProperty(ctxt, input)) == null) {
						throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_UNKNOWN_SOURCE_TYPE, input.getClass()));
					}
					if(propz.isMultiple()) {
						List<Object> targetList;
						@SuppressWarnings("rawtypes")
						List rawList = (List) base.get(propz.getName());
						// The first matching element creates the list, and later ones are
						// appended. For example, three inputs mapping to multiple property "items"
						// give one list of three.
						if(rawList == null) {
							targetList = new ArrayList<Object>();
							base.put(propz.getName(), targetList, List.class, MBeanUtils.forName(propz.getClassName(), true, ctxt.getImports()));
						} else {
							targetList = (List<Object>) rawList;
						}
						targetList.add(input);
					} else {
						// A single property accepts only one element. A second element with the
						// same property name fails with MRE_TOO_MUCH_SOURCES.
						if(base.containsKey(propz.getName())) {
							throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_TOO_MUCH_SOURCES, propz.getName()));
						}
						base.put(propz.getName(),
								input,
								MBeanUtils.forName(propz.getClassName(), true, ctxt.getImports()));
					}
				}
			}
			return base;
		} catch (UtilsException e) {
			throw new MConfigurationException(e);
		}
	}
	
	/**
	 * Returns the {@link MListContextClassProperty class property} object for a given object.
	 * 
	 * @param ctxt
	 * 		the execution context.
	 * @param o
	 * 		the object.
	 * @return
	 * 		the {@link MListContextClassProperty class property} object.
	 * @throws MConfigurationException
	 * 		if an error occurs during the process.
	 */
	public static MListContextClassProperty getClassProperty(MListExecutionContext ctxt, Object o) throws MConfigurationException {
		// A null object has no class property, and null is returned.
		if(o == null) {
			return null;
		}
		Map<String, MListContextClassProperty> propzMap = ctxt.getClassProperty();
		MListContextClassProperty propz = propzMap.get(o.getClass().getName());
		// The exact class name wins first. Otherwise the first entry whose class is assignable
		// from the object is taken, in the map's iteration order. For the HashMap built by this
		// factory that order follows no declaration order.
		if(propz == null) { // No exact match: look for the first assignable type
			try {
				for(MListContextClassProperty tmpPropz : propzMap.values()) {
					if(MBeanUtils.forName(tmpPropz.getClassName(), true, ctxt.getImports())
							.isAssignableFrom(o.getClass())) {
						propz = tmpPropz;
						break;
					}
				}
			} catch (UtilsException e) {
				// A class name that cannot be resolved is rethrown as a configuration error.
				throw new MConfigurationException(e);
			}
		}
		return propz;
	}
}
