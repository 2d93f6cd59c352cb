package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.context.AbstractContext;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MCompilationContextConverter;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.ReHashMap;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertySource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Abstract minimal base implementation of {@link ICompilationContext}.
 *
 */
public abstract class AbstractCompilationContext extends AbstractContext implements ICompilationContext {

	/**
	 * Holds the current compilation level in use
	 */
	private CompilationLevel compilationLevel;

	/**
	 * Holds the current compilation phase in use
	 */
	private Phase currentPhase;
	
	/**
	 * The logger name to reuse for logging operation in use
	 */
	private String loggerName;

	/**
	 * Holds the cache activation resolver to use for this context.<br>
	 * By default, it will be resolved by using {@link MAddonsFinder#getCacheActivationResolver()}   
	 */
	private ICacheActivationResolver cacheActivationResolver = MAddonsFinder.getCacheActivationResolver();
	
	/**
	 * Holds the optimization "enabled" flag
	 */
	private boolean optimizationEnabled = true;
	
	/**
	 * Holds all registered addons by parent addon/MRule in use
	 */
	@SuppressWarnings("unchecked")
	private final IdentityHashMap<IAddon, List<IAddon>> allAddons = new IdentityHashMap();
	
	/**
	 * Holds all registered addons (no duplicates)
	 */
	@SuppressWarnings("unchecked")
	private final ReHashMap<IAddon, AddonInfo> allUniqueAddons = new ReHashMap();

	/**
	 * Holds technical properties store
	 */
	private final HashMap<Object, Object> properties = new HashMap<Object, Object>();
	
	/**
	 * Holds the already converted execution context, to reuse
	 */
	private MCompilationContextConverter cachedConverter = null;
	
	/**
	 * Default constructor using default compilation level (see {@link CompilationLevel#STANDARD}).
	 */
	public AbstractCompilationContext() {
		// STANDARD requires read and write base types when init() runs.
		this(CompilationLevel.STANDARD);
	}

	/**
	 * Constructor using default compilation if not specified in script
	 * 
	 * @param compilationLevel	the default compilation level
	 */
	public AbstractCompilationContext(CompilationLevel compilationLevel) {
		this((IMRuleExecutionSet) null, compilationLevel);
	}

	/**
	 * Fully initializes this context with an execution set, using default compilation if not specified in script
	 * 
	 * @param executionSet
	 */
	public AbstractCompilationContext(IMRuleExecutionSet executionSet) {
		this(executionSet, CompilationLevel.STANDARD);
	}

	/**
	 * Fully initializes this context with an execution set and default compilation if not specified in script
	 * 
	 * @param executionSet
	 * @param compilationLevel	the default compilation level
	 */
	public AbstractCompilationContext(IMRuleExecutionSet executionSet, CompilationLevel compilationLevel) {
		// super() calls the setLoggerName override before this class's field initializers run.
		// loggerName has no initializer, so its value survives. currentPhase is still null, so the
		// compile logger is chosen.
		super(executionSet);
		this.compilationLevel = compilationLevel;
	}
	
	/**
	 * Does a full compilation 
	 * 
	 * @throws MRuleValidationException
	 */
	public void compile() throws MRuleValidationException {
		// The phase is set before each step so that messages go to the phase's logger. OPTIMIZE is
		// entered even when optimization is disabled, so the info message below is logged under
		// the optimize logger. A non-null execution set is required.
		setPhase(Phase.COMPILE);
		getExecutionSet().compile(this);
		setPhase(Phase.OPTIMIZE);
		if (isOptimizationEnabled()) getExecutionSet().optimize(this);
		else getLog().info("Optimization process is disabled.");
	}
	
	/**
	 * Does the real compilation
	 * 
	 * @throws MRuleValidationException
	 */
	public void init() throws MRuleValidationException {
		// Resets all per-run state so a context can be reused. If the variables map is shared
		// through completeWrapping, the parent's variables are cleared too. The optimization flag,
		// level and cache resolver are kept.
		cachedConverter = null;
		getVariables().clear();
		allUniqueAddons.clear();
		allAddons.clear();
		properties.clear();
		setPhase(Phase.COMPILE);
		// Only STANDARD needs both base types. LIGHT accepts nulls.
		if (getCompilationLevel()==CompilationLevel.STANDARD && (getReadBaseType()==null || getWriteBaseType()==null)) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_COMPILE_CLASSES),getExecutionSet());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLoggerName(String name) {
		// The raw name is remembered so that a relative name can be reapplied when the phase
		// changes.
		loggerName = name;
		recomputeLoggerName();
	}
	
	/*
	 * We recompute the logger name each time the loggerName or currentPhase fields of this class changes
	 */
	private void recomputeLoggerName() {
		// For example, ".pricing" resolves under the COMPILE default and, after
		// setPhase(OPTIMIZE), under the OPTIMIZE default. Absolute names are unaffected by the
		// phase.
		super.setLoggerName(loggerName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultLoggerName(){
		// A null phase, before any setPhase, maps to the compile logger.
		if (currentPhase==Phase.OPTIMIZE) return DEFAULT_OPTIMIZE_LOGGER_NAME;
		else return DEFAULT_COMPILE_LOGGER_NAME;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompilationLevel getCompilationLevel() {
		return compilationLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCompilationLevel(CompilationLevel compilationLevel) {
		this.compilationLevel = compilationLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public Phase getPhase() {
		return currentPhase;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPhase(Phase phase) {
		this.currentPhase = phase;
		recomputeLoggerName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(Object key){
		return properties.get(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setProperty(Object key, Object value){
		properties.put(key,value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeProperty(Object key){
		properties.remove(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public <A extends IAddon> AddonInfo getAddonInfo(A addon) {
		return allUniqueAddons.get(addon);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean registerAddon(IAddon parent, IAddon addon) throws MRuleValidationException {
		if (addon!=null){
			// Keyed by addon identity, with one parent entry per registration. Equal but distinct
			// instances keep separate lists.
			List<IAddon> list = allAddons.get(addon);
			if (list==null){
				list = new ArrayList<IAddon>();
				allAddons.put(addon,list);
			}
			list.add(parent);
			AddonInfo info = allUniqueAddons.get(addon);
			// A new AddonInfo already counts 1, so the count equals the number of registrations
			// since the last clear. For example, two parents give a count of 2 and two parent
			// entries.
			if (info==null) {
				info = new AddonInfo(addon);
				allUniqueAddons.put(addon,info);
			}
			else info.incrementOccurenceCount();
			info.getParents().add(parent);
			info.getUniqueParents().add(parent);
			info.getAllOccurences().add(addon);
			// The unique map is rehashed whenever the callback returns true. A callback that
			// changes key-relevant addon state must therefore return true, or later lookups may
			// miss.
			if (addon.wasRegistered(this, parent, info)) allUniqueAddons.rehash();
			return true;
		}
		// A null addon is ignored.
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void registerAddonRecursively(IAddon parent, IAddon addon) throws MRuleValidationException {
		try {
			// With no parent, the addon is recorded as its own parent.
			registerAddon(parent==null?addon:parent, addon);
			// Every persistent property is followed, including nested collections. The addon
			// property graph must therefore contain no cycles.
			for (PersistantPropertyInfo ppinfo : MAddonsUtils.getPersistantProperties(addon.getClass()).getProperties()){
				Object o = ConfigDiscovery.getPropertyCompiler().compile(ppinfo.getProperty()).get(new PropertySource(addon));
				if (o instanceof IAddon) registerAddonRecursively(addon, (IAddon) o);
				if (o instanceof Collection<?>) registerCollectionRecursively(addon, (Collection<Object>) o);
			}
		} catch (UtilsException e) {
			// Property access failures become unchecked. Validation failures propagate unchanged.
			throw new MRuleInternalRuntimeException(e);
		}
	}

	/**
	 * Used to register all elements of a collection
	 * 
	 * @param parent	the parent element to reference for each element in collection
	 * @param col		the collection to iterate
	 * @throws MRuleValidationException		when registration fails for any reason
	 */
	@SuppressWarnings("unchecked")
	private void registerCollectionRecursively(IAddon parent, Collection<?> col) throws MRuleValidationException{
		for (Object o : col){
			// Elements of nested collections take the same parent, not the collection.
			if (o instanceof IAddon) registerAddonRecursively(parent, (IAddon) o);
			if (o instanceof Collection<?>) registerCollectionRecursively(parent, (Collection<Object>) o);
		} 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void clearRegisteredAddons() {
		allAddons.clear();
		allUniqueAddons.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<IAddon> getAllUniqueAddons() {
		// Copies, so callers may modify the result without affecting registration.
		return new HashSet<IAddon>(allUniqueAddons.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IAddon> getAllAddons() {
		return new ArrayList<IAddon>(allAddons.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCacheEnabled(String feature) {
		// Both the set-level flag and the resolver must allow the feature. A non-null execution
		// set is required.
		if (getExecutionSet().isCacheEnabled() && cacheActivationResolver.isCacheEnabled(feature)) return true;
		else return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOptimizationEnabled() {
		return optimizationEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOptimizationEnabled(boolean optimizationEnabled) {
		this.optimizationEnabled = optimizationEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICacheActivationResolver getCacheActivationResolver() {
		return cacheActivationResolver;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCacheActivationResolver(ICacheActivationResolver cacheActivationResolver) {
		this.cacheActivationResolver = cacheActivationResolver;
	}

	/**
	 * {@inheritDoc}
	 */
	public IExecutionContext convertToExecutionContext() {
		// Built once and reused until init() drops it.
		if (cachedConverter==null) cachedConverter = new MCompilationContextConverter(this);
		return cachedConverter;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICompilationContext getRootContext() {
		// Assumes the root is a compilation context. It is this instance unless completeWrapping
		// set another.
		return (ICompilationContext) super.getRootContext();
	}

}
