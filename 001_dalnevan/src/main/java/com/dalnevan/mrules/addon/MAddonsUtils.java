package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.MConditionWrapperAccessor;
import com.dalnevan.mrules.accessor.MExecutableWrapperAccessor;
import com.dalnevan.mrules.action.IAction;
import com.dalnevan.mrules.action.MAccessorWrapper;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MAccessorWrapperCondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.operator.evaluation.IEvaluationOperator;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.ObjOut;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.PropertyUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MRules addons utility class.
 */
public final class MAddonsUtils {
	/** Persistant properties cache. */
	private static final ConcurrentHashMap<Class<?>, PersistantPropertiesTable> PERSISTANT_PROPERTIES_CACHE = new ConcurrentHashMap<Class<?>, PersistantPropertiesTable>();

	/** Private for utility class. */
	private MAddonsUtils() {
		super();
	}

	/**
	 * Clones a collection of addons.
	 * 
	 * @param <C> Type of the resulting collection.
	 * @param <G> Type of the addons.
	 * @param params collection of addons to clone.
	 * @return a clone of <code>parameters</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <C extends Collection<G>, G extends IAddon> C cloneAddons(final C params) {
		if (params == null) {
			return null;
		}

		try {
			// The result is a new instance of the runtime class of params, not of C's declared
			// type. It holds a clone of each element in iteration order.
			final C res = (C) MBeanUtils.newInstance(params.getClass());
			for (final IAddon addon : params) {
				res.add((G) addon.clone());
			}
			return res;
		}
		catch (final UtilsException e) {
			// This is rethrown unchecked, so callers need no throws clause.
			throw new MRuleInternalRuntimeException(e);
		}
	}

	/**
	 * Clones an addon.
	 * 
	 * @param <A> Type of the addon.
	 * @param param the addon to clone.
	 * @return a clone of the addon.
	 */
	@SuppressWarnings("unchecked")
	public static <A extends IAddon> A cloneAddon(final A param) {
		if (param == null) {
			return null;
		}

		return (A) param.clone();
	}

	/**
	 * Returns <code>true</code> if cache can be used for the whole rule.
	 * 
	 * @param addons the rule addons.
	 * @return <code>true</code> if cache can be used for the whole rule.
	 */
	public static boolean isCacheUsed(final Iterable<? extends IAddon> addons) {
		if (addons == null) {
			return true;
		}

		for (final IAddon addon : addons) {
			// && binds tighter than ||. A single condition or read accessor that refuses the cache
			// disables it for the whole rule. Other addon types never affect the result.
			if (addon instanceof ICondition && !((ICondition) addon).isCacheUsed()
					|| addon instanceof IReadAccessor && !((IReadAccessor) addon).isCacheUsed()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Computes persistant properties.
	 * 
	 * @param object the object.
	 * @param includeDefault <code>true</code> will include properties with default value.
	 * @return a new map of properties's name and value.
	 * @throws MRuleInternalException if an error occurs.
	 */
	public static Map<String, Object> getPersistantPropertiesValues(final Object object, final boolean includeDefault)
			throws MRuleInternalException {
		final PersistantPropertiesTable persistantProps = getPersistantProperties(object.getClass());
		final Map<String, Object> result = new HashMap<String, Object>();
		if (persistantProps.hasProperty()) {
			for (final PersistantPropertyInfo info : persistantProps.getProperties()) {
				try {
					final Object value = PropertyUtils.get(object, info.getProperty());
					// Null values are never returned, even when includeDefault is true.
					if (value == null) {
						continue;
					}

					// The comparison is made on the String conversion of the value. For example, a
					// value whose conversion equals the declared default "10" is left out unless
					// includeDefault is true.
					if (includeDefault
							|| info.getDefaultValue() == null
							|| !info.getDefaultValue().equals(ConvertUtils.getDefaultInstance().cast(String.class, value))) {
						result.put(info.getProperty(), value);
					}
				}
				catch (final UtilsException e) {
					throw new MRuleInternalException(e);
				}
			}
		}

		return result;
	}
	
	/**
	 * Getter for persistant properties.
	 * 
	 * @param object the object.
	 * @return the table of persistant properties.
	 */
	public static PersistantPropertiesTable getPersistantProperties(final Object object) {
		return getPersistantProperties(object.getClass());
	}
	
	/**
	 * Getter for persistant properties.
	 * 
	 * @param classz the class.
	 * @return the table of persistant properties.
	 */
	public static PersistantPropertiesTable getPersistantProperties(final Class<?> classz) {
		PersistantPropertiesTable properties;
		// The lock-free read serves the common case. syncGetPersistantProperties checks again
		// under the lock, so each class's table is built at most once. It is published only after
		// it is fully filled, so readers never see a partial table. Entries are never evicted.
		if ((properties = PERSISTANT_PROPERTIES_CACHE.get(classz)) == null) {
			properties = syncGetPersistantProperties(classz);
		}
		return properties;
	}
	
	/**
	 * Getter for persistant properties in a synchronized block.
	 * 
	 * @param classz the class.
	 * @return the table of persistant properties.
	 */
	private static synchronized PersistantPropertiesTable syncGetPersistantProperties(final Class<?> classz) {
		PersistantPropertiesTable properties;
		if ((properties = PERSISTANT_PROPERTIES_CACHE.get(classz)) == null) {
			properties = new PersistantPropertiesTable();
			Class<?> currentClass = classz;
			while (currentClass != null) {
				if (fillPersistantClassProperties(properties, currentClass)) {
					currentClass = currentClass.getSuperclass();
				}
				else {
					currentClass = null;
				}
			}
			PERSISTANT_PROPERTIES_CACHE.put(classz, properties);
		}
		return properties;
	}
	
	/**
	 * Fills class persist properties.
	 * 
	 * @param properties the persist properties.
	 * @param currentClass the current class.
	 * @return <code>true</code> to inherit from parents else <code>false</code>.
	 */
	private static boolean fillPersistantClassProperties(final PersistantPropertiesTable properties, final Class<?> currentClass) {
		// @IgnoreParentPersistantProperties stops both the interface scan and the superclass walk,
		// but the class's own declared properties are still added.
		final boolean inherit = currentClass.getAnnotation(IgnoreParentPersistantProperties.class) == null;
		
		if (inherit) {
			// Loop and compute interfaces properties.
			fillPersistantInterfaceProperties(properties, currentClass);
		}
		
		// Compute properties of the current class.
		final PersistantProperties persistantProps = currentClass.getAnnotation(PersistantProperties.class);
		if (persistantProps != null) {
			final PersistantProperty[] persistantProperty = persistantProps.properties();
			if (persistantProperty != null) {
				for (final PersistantProperty info : persistantProperty) {
					properties.addProperty(info);
				}
			}
		}
		return inherit;
	}
	
	/**
	 * Fills class interfaces persist properties.
	 * 
	 * @param properties the persist properties.
	 * @param currentClass the current class.
	 */
	private static void fillPersistantInterfaceProperties(final PersistantPropertiesTable properties, final Class<?> currentClass) {
		for (Class<?> newClass : currentClass.getInterfaces()) {
			// The same method recurses up super-interfaces. Its return value is ignored here
			// because an interface has no superclass to continue to.
			fillPersistantClassProperties(properties, newClass);
		}
	}
	
	/**
	 * Returns true when an object has persist properties.
	 * 
	 * @param object the object.
	 * @return true when an object has persist properties.
	 */
	public static boolean hasPersistantProperties(final Object object) {
		if (object == null) {
			return false;
		}
		else {
			return hasPersistantProperties(object.getClass());
		}
	}
	
	/**
	 * Returns true when an object has persist properties.
	 * 
	 * @param classz the class of the object.
	 * @return true when an object has persist properties.
	 */
	public static boolean hasPersistantProperties(final Class<?> classz) {
		if (classz == null) {
			return false;
		}
		else if (classz.isAnnotationPresent(PersistantProperties.class)) {
			return true;
		}
		else {
			return getPersistantProperties(classz).hasProperty();
		}
	}

	/**
	 * Wraps addons to the required type.
	 * 
	 * @param <T> the type of addon.
	 * @param clazz the required type.
	 * @param addon the addon to convert.
	 * @return the wrapped addon, or <code>addon</code> itself if one of the parameters is <code>null</code> or no wrapping is needed.
	 * @throws MRuleInternalRuntimeException if an error occurs.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IAddon> T wrap(final Class<T> clazz, final com.dalnevan.mrules.addon.IAddon addon) {
		// Returns the addon unchanged when it already has the target type. The later checks
		// compare clazz by equality, so only these exact interfaces can be produced by wrapping.
		if (clazz == null || addon == null || clazz.isAssignableFrom(addon.getClass())) {
			return (T) addon;
		}

		// Check order matters. An addon that is both an ICondition and a ValueReturning executable
		// gets the condition wrapper.
		if (addon instanceof ICondition && clazz.equals(IReadAccessor.class)) {
			return clazz.cast(new MConditionWrapperAccessor((ICondition) addon));
		}
		else if (addon instanceof IExecutable.ValueReturning && clazz.equals(IReadAccessor.class)) {
			return clazz.cast(new MExecutableWrapperAccessor((IExecutable.ValueReturning) addon));
		}
		else if (addon instanceof IReadAccessor && clazz.equals(ICondition.class)) {
			return clazz.cast(new MAccessorWrapperCondition((IReadAccessor) addon));
		}
		else if (addon instanceof IExecutable.ValueReturning && clazz.equals(ICondition.class)) {
			// Two wrappers are stacked here. unwrap peels both layers.
			return clazz.cast(new MAccessorWrapperCondition(new MExecutableWrapperAccessor((IExecutable.ValueReturning) addon)));
		}
		else if (addon instanceof IReadAccessor.Standalone
				&& (clazz.equals(IExecutable.class) || clazz.equals(IAction.class))) {
			return clazz.cast(new MAccessorWrapper((IReadAccessor.Standalone) addon));
		}
		else {
			// Any other combination is a programming error and is reported unchecked.
			throw new MRuleInternalRuntimeException("UNEXPECTED_ERROR",
					"Unexpected error : Addon of type " + addon.getClass() + " could not be wrapped to Addon of type " + clazz + ".");
		}
	}

	/**
	 * Unwraps only addons.
	 * 
	 * @param addonOrMisc Addon or something else.
	 * @return the unwrapped addon as super-parent if passed parameter is an addon, parameter if not.
	 */
	public static Object unwrap(final Object addonOrMisc) {
		// Null and non-addons are returned as they are.
		if (addonOrMisc instanceof com.dalnevan.mrules.addon.IAddon) {
			return unwrap((com.dalnevan.mrules.addon.IAddon) addonOrMisc);
		}
		return addonOrMisc;
	}

	/**
	 * Unwraps an addon until it reaches the super addon.
	 * 
	 * @param addon the addon to unwrap.
	 * @return the super-parent of <code>addon</code>.
	 */
	public static com.dalnevan.mrules.addon.IAddon unwrap(final com.dalnevan.mrules.addon.IAddon addon) {
		com.dalnevan.mrules.addon.IAddon addInst = addon;
		// The loop peels nested wrappers until it reaches a non-wrapper. For example,
		// MAccessorWrapperCondition(MExecutableWrapperAccessor(x)) yields x.
		while (true) {
			if (addInst instanceof MConditionWrapperAccessor) {
				addInst = ((MConditionWrapperAccessor) addInst).getCondition();
			}
			else if (addInst instanceof MExecutableWrapperAccessor) {
				addInst = ((MExecutableWrapperAccessor) addInst).getExecutable();
			}
			else if (addInst instanceof MAccessorWrapperCondition) {
				addInst = ((MAccessorWrapperCondition) addInst).getAccessor();
			}
			else if (addInst instanceof MAccessorWrapper) {
				addInst = ((MAccessorWrapper) addInst).getAccessor();
			}
			else {
				return addInst;
			}
		}
	}

	/**
	 * Getter for logical operator implementation.
	 * 
	 * @param operator the operator string representation.
	 * @return the operator implementation.
	 * @throws UtilsException if an error occurs.
	 */
	public static ILogicalOperator getLogicalOperator(final String operator)
			throws UtilsException {
		// The lookup goes through the MAddonsFinder registry, which triggers its discovery on
		// first use. Each call returns a new instance.
		final Class<?> operClass = MAddonsFinder.getAddon(operator);
		if (operClass != null && ILogicalOperator.class.isAssignableFrom(operClass)) {
			return (ILogicalOperator) MBeanUtils.newInstance(operClass);
		}
		else {
			// An unknown id and an id registered to a non-logical addon give the same error.
			throw new UtilsException(new MessageInfo(MRulesMessages.MRE_NO_OPERATOR_IMPL, operator));
		}
	}

	/**
	 * Getter for evaluation operator implementation.
	 * 
	 * @param operator the operator string representation.
	 * @return the operator implementation.
	 * @throws UtilsException if an error occurs.
	 */
	public static IEvaluationOperator getEvaluationOperator(final String operator)
			throws UtilsException {
		final Class<?> operClass = MAddonsFinder.getAddon(operator);
		// An id registered to another addon type is treated the same as an unknown one.
		if (operClass != null && IEvaluationOperator.class.isAssignableFrom(operClass)) {
			return (IEvaluationOperator) MBeanUtils.newInstance(operClass);
		}
		else {
			throw new UtilsException(new MessageInfo(MRulesMessages.MRE_NO_OPERATOR_IMPL, operator));
		}
	}

	/**
	 * Prints addon debug message at the end of compilation.
	 * 
	 * @param compilationContext the compilation context.
	 * @param addon the addon to debug message.
	 * @param specificCompileType optional, can be null.
	 */
	public static void exitCompile(final ICompilationContext compilationContext, final IAddon addon, final String specificCompileType) {
		if (compilationContext.getLog().isDebugEnabled()) {
			debugCompile(compilationContext, addon, "Ending", specificCompileType);

			if (compilationContext.getLog().isTraceEnabled()) {
				compilationContext.getLog().trace(addon.getClass().getSimpleName() + "'s properties are " + ObjOut.toString(addon, 1));
			}
		}
	}

	/**
	 * Debugs when entering execution.
	 * 
	 * @param executionContext the execution context.
	 * @param addon the addon.
	 */
	public static void debugEntering(final IExecutionContext executionContext, final IAddon addon) {
		if (executionContext.isDebugEnabled()) {
			if (executionContext.getLog().isTraceEnabled()) {
				// At trace level the full toString of the addon is logged. Otherwise only its id
				// and simple class name are logged.
				executionContext.debugEntering();
				executionContext.getLog().trace(executionContext.getLogSpaces() + "Entering (" + addon + ")");
			}
			else {
				executionContext.debugEntering("Entering (" + addon.getImplementationId() + " - " + addon.getClass().getSimpleName() + ").");
			}
		}
	}

	/**
	 * Debugs when exiting execution.
	 * 
	 * @param executionContext the execution context.
	 * @param addon the addon.
	 */
	public static void debugExiting(final IExecutionContext executionContext, final IAddon addon) {
		if (executionContext.isDebugEnabled()) {
			executionContext.debugExiting("Exiting (" + addon.getImplementationId() + " - " + addon.getClass().getSimpleName() + ").");
		}
	}

	/**
	 * Debugs when exiting execution with an error.
	 * 
	 * @param executionContext the execution context.
	 * @param addon the addon.
	 * @param error the error.
	 */
	public static void debugExitError(final IExecutionContext executionContext, final IAddon addon, final Throwable error) {
		if (executionContext.isDebugEnabled()) {
			executionContext.debugExiting("Exiting (" + addon.getImplementationId() + " - " + addon.getClass().getSimpleName() + ") with error: " + error.getMessage() + ".");
		}
	}

	/**
	 * Debugs an addon result.
	 * 
	 * @param ctxt the execution context.
	 * @param addon the addon who returned the result.
	 * @param result the result.
	 */
	public static void debugExiting(final IExecutionContext ctxt, final IAddon addon, final Object result) {
		if (ctxt.isDebugEnabled()) {
			ctxt.debugExiting("Exiting (" + addon.getImplementationId() + ") with result: (type=" + (result == null ? "N/A" : result.getClass()) + ") " + result);
		}
	}

	/**
	 * Prints addon debug message at the beginning of compilation.
	 * 
	 * @param compilationContext the compilation context.
	 * @param addon the addon to debug message.
	 * @param specificCompileType optional, can be null.
	 */
	public static void enterCompile(final ICompilationContext compilationContext, final IAddon addon, final String specificCompileType) {
		if (compilationContext.getLog().isDebugEnabled()) {
			debugCompile(compilationContext, addon, "Beginning", specificCompileType);

			if (compilationContext.getLog().isTraceEnabled()) {
				try {
					final StringBuilder builder = new StringBuilder("{");
					// Defaults are included here so the trace shows every persistent property.
					final Map<String, Object> pp = getPersistantPropertiesValues(addon, true);
					for (final Map.Entry<String, Object> entry : pp.entrySet()) {
						builder.append("\n\t").append(entry.getKey()).append(": ");
						if (entry.getValue() == null) {
							builder.append("null,");
						}
						else {
							builder.append(entry.getValue().getClass()).append(" - ").append(entry.getValue()).append(',');
						}
					}
					builder.append("\n}");
					
					compilationContext.getLog().trace(addon.getClass().getSimpleName() + "'s persistant properties are " + builder);
				}
				catch (final MRuleInternalException e) {
					// Nothing to do.
				}
			}
		}
	}

	/**
	 * Debugs addon compile step.
	 * 
	 * @param compilationContext the compilation context.
	 * @param addon the addon.
	 * @param beginning beginning or ending.
	 * @param specificCompileType optional, can be null.
	 */
	private static void debugCompile(final ICompilationContext compilationContext, final IAddon addon, final String beginning, final String specificCompileType) {
		// The message has the form "Beginning compilation (type) of Foo name - debug info: d."
		// Each bracketed, named or debug-info part appears only when it is non-null.
		final StringBuilder builder = new StringBuilder().append(beginning).append(" compilation ");
		if (specificCompileType != null) {
			builder.append('(').append(specificCompileType).append(')');
		}
		builder.append(" of ").append(addon.getClass().getSimpleName());
		if (addon.getName() != null) {
			builder.append(' ').append(addon.getName());
		}
		if (addon.getDebugInfo() != null) {
			builder.append(" - debug info: ").append(addon.getDebugInfo());
		}
		builder.append('.');

		compilationContext.getLog().debug(builder.toString());
	}
}
