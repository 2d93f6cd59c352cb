package com.dalnevan.mrules.addon;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.jmx.MRulesJmxNoopRegistrationStrategy;
import com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy;
import com.dalnevan.mrules.optimizer.IMOptimizer;
import com.dalnevan.mrules.optimizer.IMOptimizerChain;
import com.dalnevan.mrules.optimizer.MOptimizerChain;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.PositionalXMLReader;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.XMLUtilsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * This class discovers and registers addon implementations.
 * Configuration discovery loads the "mrules-addons" configuration files, registers all their addons and other configuration information.
 */
public class MAddonsFinder extends ConfigDiscovery {
	/**
	 * Every public accessor below reads state that the static initializer has already set, so
	 * simply referencing this class runs discovery once.
	 */
	private static final Log LOG = LogFactory.getLog(MAddonsFinder.class);

	/** Configuration XML node name for jmx registration strategy. */
	private static final String NODE_JMX_REGISTRATION_STRATEGY = "jmx-registration-strategy";
	/** Configuration XML node name for default cache activation. */
	private static final String NODE_DEFAULT_CACHE_ACTIVATION = "default-cache-activation";
	/** Configuration XML node name for default cache activation of specific features. */
	private static final String NODE_DEFAULT_CACHE_ACTIVATION_FOR = "default-cache-activation-for";
	/** Configuration XML node name for addon manager. */
	private static final String NODE_ADDONS_MANAGER = "addons";
	/** Configuration XML node name for addon. */
	private static final String NODE_ADDON = "addon";
	/** Configuration XML node name for optimizer chain. */
	private static final String NODE_OPTIMIZER_CHAIN = "optimizer-chain";
	/** Configuration XML node name for optimizer. */
	private static final String NODE_OPTIMIZER = "optimizer";
	/** Configuration XML attribute name for implementation class. */
	private static final String ATTR_CLASS = "class";
	/** Configuration XML attribute name for value of attribute. */
	private static final String ATTR_VALUE = "value";
	/** Configuration XML attribute name for feature key. */
	private static final String ATTR_FEATURE = "feature";
	/** Configuration XML attribute name for jmx auto registration value. */
	private static final String ATTR_AUTO_REGISTER = "auto-register";

	/** Addons table. */
	private static final HashMap<String, Class<? extends IAddon>> ADDONS = new HashMap<String, Class<? extends IAddon>>();

	/** Cache activation resolver. */
	private static GlobalCacheActivationResolver cacheActivationResolver;

	/** Implementation of optimizer. */
	private static IMOptimizerChain optimizerChain;
	/** Implementation of jmx registration strategy. */
	private static MRulesJmxRegistrationStrategy jmxRegistrationStrategy;
	/** Auto jmx registration. */
	private static boolean jmxAutoRegistration;

	/** Ignored attributes for optimizer node. */
	private static final Set<String> IGNORED_OPT_ATTR = new HashSet<String>(Arrays.asList(ATTR_CLASS));

	/** Initializer. */
	static {
		// Discovery runs at class initialization. A failure here leaves the class unusable for the
		// rest of the JVM's life, and later uses get NoClassDefFoundError.
		try {
			discover();
		}
		catch (UtilsException e) {
			LOG.fatal("Error in configuration discovery.", e);
			throw new ExceptionInInitializerError(e);
		}
		catch (RuntimeException e) {
			// The JVM wraps this rethrown exception in ExceptionInInitializerError. Logging it
			// first keeps the cause visible.
			LOG.fatal("Error in configuration discovery.", e);
			throw e;
		}
	}

	/** Protected default constructor. */
	protected MAddonsFinder() {
		super();
	}

	/** Loads addons. */
	public static void load() {
		// Do nothing, will load the class if not already loaded.
	}

	/** Reloads all addons. */
	public synchronized static void reload() {
		// Clearing first also drops addons that were registered programmatically through
		// registerAddon. Only addons found in configuration come back. The static lock is shared
		// with registerAddon and unregisterAddon, so those cannot interleave with a reload.
		ADDONS.clear();
		try {
			discover();
		}
		catch (UtilsException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Getter for jmx registration strategy.
	 * 
	 * @return current implementation of {@link MRulesJmxRegistrationStrategy}.
	 */
	public static MRulesJmxRegistrationStrategy getJmxRegistrationStrategy() {
		return jmxRegistrationStrategy;
	}

	/**
	 * @return <code>true</code> if auto registration is activated, <code>false</code> otherwise.
	 */
	public static boolean isJmxAutoRegistrationActivated() {
		return jmxAutoRegistration;
	}

	/**
	 * Setter for jmx registration strategy and automatic registration activation.
	 * 
	 * @param newStrategy the new implementation of {@link MRulesJmxRegistrationStrategy}.
	 * @param autoRegistration automatic registration.
	 * @throws NullPointerException if <code>newStrategy</code> is <code>null</code>.
	 */
	public static void setJmxRegistrationStrategy(final MRulesJmxRegistrationStrategy newStrategy, final boolean autoRegistration) throws NullPointerException {
		if (newStrategy == null) {
			// Rejected before any field changes, so a failed call leaves the previous strategy and
			// flag in place.
			throw new NullPointerException("New strategy can't be null.");
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Setting jmx registration strategy to " + newStrategy.getClass().getName());
			LOG.info("Setting jmx auto registration to " + autoRegistration);
		}
		jmxRegistrationStrategy = newStrategy;
		jmxAutoRegistration = autoRegistration;
	}

	/**
	 * Getter for cache activation resolver.
	 * 
	 * @return current implementation of {@link ICacheActivationResolver}.
	 */
	public static ICacheActivationResolver getCacheActivationResolver() {
		return cacheActivationResolver;
	}

	/**
	 * Getter for implementation of {@link IMOptimizerChain}.
	 * 
	 * @return current implementation of {@link IMOptimizerChain}.
	 */
	public static IMOptimizerChain getOptimizerChain() {
		return optimizerChain;
	}

	/**
	 * Getter for registered addons.
	 * 
	 * @param implementationId the addon implementation id.
	 * @return the addon implementation.
	 */
	public static synchronized Class<? extends IAddon> getAddon(final String implementationId) {
		// Returns null for an unknown id.
		return ADDONS.get(implementationId);
	}

	/**
	 * Returns addons' names.
	 * 
	 * @return addons' names.
	 */
	public static synchronized Collection<String> getAddonNames() {
		// This is a snapshot. Later registrations do not change it, and changing it does not touch
		// the registry.
		return new HashSet<String>(ADDONS.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getFileName() {
		return "mrules-addons";
	}

	/**
	 * Discovers addons in configuration files.
	 * 
	 * @throws UtilsException if a configuration file can't be found or if the content is invalid.
	 */
	private static void discover()
			throws UtilsException {
		// Defaults are set before parsing. With no configuration node, the cache stays enabled and
		// the optimizer chain stays the default. handleCacheActivation and
		// handleCacheActivationFor also rely on this resolver already being non-null.
		cacheActivationResolver = new GlobalCacheActivationResolver(true);
		registerOptimizerChain(null);
		final MAddonsFinder finder = new MAddonsFinder();
		finder.discoverConfig(MRulesMessages.MRE_ADDONS_INITIALIZATION_ERROR);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerDiscoveredNodes(final Map<String, ArrayList<Node>> discoNodes)
			throws UtilsException {
		super.registerDiscoveredNodes(discoNodes);
		ArrayList<Node> nodes;

		// Jmx registration strategy.
		handleJmxRegistrationStrategy(discoNodes.remove(NODE_JMX_REGISTRATION_STRATEGY));

		// default cache activation.
		handleCacheActivation(discoNodes.remove(NODE_DEFAULT_CACHE_ACTIVATION));

		handleCacheActivationFor(discoNodes.remove(NODE_DEFAULT_CACHE_ACTIVATION_FOR));

		// optimizer chain.
		IMOptimizerChain optimizer = null;
		if ((nodes = discoNodes.remove(NODE_OPTIMIZER_CHAIN)) != null && !nodes.isEmpty()) {
			// Several configuration files may each declare a chain. Only the last discovered node
			// is used.
			optimizer = handleOptimizerChain(nodes.get(nodes.size() - 1));
		}
		if (optimizer != null) {
			registerOptimizerChain(optimizer);
		}

		// addons.
		if ((nodes = discoNodes.remove(NODE_ADDON)) != null) {
			// Every addon node from every file is registered. Two files declaring the same
			// implementation id make discovery fail with a conflict.
			for (final Node node : nodes) {
				handleAddon(node);
			}
		}

		// addons managers.
		if ((nodes = discoNodes.remove(NODE_ADDONS_MANAGER)) != null) {
			for (final Node node : nodes) {
				handleAddonManager(node);
			}
		}
	}

	/**
	 * Registers the optimizer chain to a specific implementation. If the argument is <code>null</code> the default chain will be used.
	 * 
	 * @param chain the new optimizer chain to use.
	 */
	public static void registerOptimizerChain(final IMOptimizerChain chain) {
		IMOptimizerChain optCh;
		if (chain == null) {
			optCh = new MOptimizerChain();
		}
		else {
			optCh = chain;
		}
		if (LOG.isInfoEnabled()) {
			if (chain == null) {
				LOG.info("Setting default Optimizer chain: " + optCh);
			}
			else {
				LOG.info("Overriding Optimizer chain: " + optCh);
			}
		}

		// A null argument creates a fresh default chain on each call.
		optimizerChain = optCh;
	}

	/**
	 * Handles jmx registration strategy node.
	 * 
	 * @param nodes the nodes.
	 * @throws UtilsException if an error occurs.
	 */
	private static void handleJmxRegistrationStrategy(final ArrayList<Node> nodes)
			throws UtilsException {
		if (nodes == null || nodes.isEmpty()) {
			// If no strategy node is present, JMX registration falls back to the no-op strategy
			// with auto registration off.
			setJmxRegistrationStrategy(MRulesJmxNoopRegistrationStrategy.INSTANCE, false);
		}
		else {
			// The last node wins. Boolean.parseBoolean yields false for any value other than
			// "true", ignoring case.
			setJmxRegistrationStrategy(MBeanUtils.newInstance(PositionalXMLReader.getAttrData(nodes.get(nodes.size() - 1), ATTR_CLASS, true),
					MRulesJmxRegistrationStrategy.class),
					Boolean.parseBoolean(PositionalXMLReader.getAttrData(nodes.get(nodes.size() - 1), ATTR_AUTO_REGISTER, true)));
		}
	}

	/**
	 * Handles default cache activation.
	 * 
	 * @param nodes the nodes.
	 * @throws XMLUtilsException if an error occurs.
	 */
	private static void handleCacheActivation(final ArrayList<Node> nodes)
			throws XMLUtilsException {
		if (nodes != null && !nodes.isEmpty()) {
			// The last node wins. When no node is present, the resolver set in discover stays in
			// place, which is enabled by default.
			cacheActivationResolver = new GlobalCacheActivationResolver(Boolean.parseBoolean(PositionalXMLReader.getAttrData(nodes.get(nodes.size() - 1), ATTR_VALUE, true)));
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Setting default cache activation to " + cacheActivationResolver.isCacheGlobalyEnabled());
		}
	}

	/**
	 * Handles default cache activation for features.
	 * 
	 * @param nodes the nodes.
	 * @throws XMLUtilsException if an error occurs.
	 */
	private static void handleCacheActivationFor(final ArrayList<Node> nodes)
			throws XMLUtilsException {
		if (nodes != null && !nodes.isEmpty()) {
			// The set is rebuilt from empty on every discovery. A true value only cancels an
			// earlier false for the same feature in this list. For example, A=false then A=true
			// leaves A out of the set, while A=true then A=false puts A in it.
			final Set<String> featuresWithoutCache = new HashSet<String>();
			String feature;
			boolean cacheEnabled;
			for (final Node node : nodes) {
				feature = PositionalXMLReader.getAttrData(node, ATTR_FEATURE, true);

				// Depending on global behavior, some features may use cache and other won't.
				if (cacheEnabled = Boolean.parseBoolean(PositionalXMLReader.getAttrData(node, ATTR_VALUE, true))) {
					featuresWithoutCache.remove(feature);
				}
				else {
					featuresWithoutCache.add(feature);
				}

				if (LOG.isInfoEnabled()) {
					LOG.info("Setting default cache activation for " + feature + " to " + cacheEnabled);
				}
			}
			// The global flag is carried over from the resolver built by handleCacheActivation,
			// and the per-feature exceptions are layered on top of it.
			cacheActivationResolver = new SpecificCacheActivationResolver(cacheActivationResolver.isCacheGlobalyEnabled(), featuresWithoutCache);
		}
	}

	/**
	 * Handles optimizer chain.
	 * 
	 * @param node the node.
	 * @return the optimizer chain implementation.
	 * @throws UtilsException if an error occurs.
	 */
	private static IMOptimizerChain handleOptimizerChain(final Node node)
			throws UtilsException {
		// Instantiates optimizer chain implementation.
		final IMOptimizerChain optChain = MBeanUtils.newInstance(PositionalXMLReader.getAttrData(node, ATTR_CLASS, true).trim(), IMOptimizerChain.class);

		// Instantiate the optimizers.
		final List<IMOptimizer> chain = new ArrayList<IMOptimizer>();
		Node aNode;
		for (aNode = PositionalXMLReader.nextElement(node.getFirstChild(), false); aNode != null; aNode = PositionalXMLReader.nextElement(aNode, true)) {
			// Only "optimizer" elements are allowed as children. Any other element name fails the
			// whole chain.
			if (!NODE_OPTIMIZER.equals(aNode.getNodeName())) {
				throw new XMLUtilsException(new MessageInfo(Messages.XML_UNKNOWN_NODE_NAME, NODE_OPTIMIZER_CHAIN, aNode.getNodeName()));
			}

			final IMOptimizer optimizer = MBeanUtils.newInstance(PositionalXMLReader.getAttrData(aNode, ATTR_CLASS, true).trim(), IMOptimizer.class);

			// Attributes and children become bean properties of the optimizer. "class" is skipped
			// because it names the implementation, not a property.
			PositionalXMLReader.autoSetFromChildren(aNode, optimizer, IGNORED_OPT_ATTR);
			// Optimizers run in document order.
			chain.add(optimizer);
		}

		// Initialize the chain with its optimizers.
		optChain.setChain(chain);

		return optChain;
	}

	/**
	 * Handles addon.
	 * 
	 * @param node the node.
	 * @throws UtilsException if an error occurs.
	 */
	private static void handleAddon(final Node node)
			throws UtilsException {
		try {
			final String className = PositionalXMLReader.getAttrData(node, ATTR_CLASS, true);

			registerAddon(className);
		}
		catch (final MRuleInternalException e) {
			// The message info is kept so discovery reports addon errors the same way as XML
			// errors.
			throw new UtilsException(e.getInfoBlock().getMessageInfo(), e);
		}
	}

	/**
	 * Handles addon manager.
	 * 
	 * @param node the node.
	 * @throws UtilsException if an error occurs.
	 */
	private static void handleAddonManager(final Node node)
			throws UtilsException {
		final String className = PositionalXMLReader.getAttrData(node, ATTR_CLASS, true);

		try {
			final IAddonsManager manager = MBeanUtils.newInstance(className, IAddonsManager.class);
			manager.registerAddons();
		}
		catch (final MRuleInternalException e) {
			throw new UtilsException(e.getInfoBlock().getMessageInfo(), e);
		}
		catch (final MConfigurationException e) {
			throw new UtilsException(e.getInfoBlock().getMessageInfo(), e);
		}
	}

	/**
	 * Registers a new addon by specifying its class name.
	 * 
	 * @param addonClassName Class name of the addon to register.
	 * @throws MRuleInternalException wrapper of {@link UtilsException}.
	 */
	public static void registerAddon(final String addonClassName)
			throws MRuleInternalException {
		try {
			// The addon is instantiated only to read its implementation id. The registry keeps the
			// class, not this instance.
			registerAddon((IAddon) MBeanUtils.newInstance(addonClassName, IAddon.class));
		}
		catch (final UtilsException e) {
			throw new MRuleInternalException(e);
		}
	}

	/**
	 * Registers addon.
	 * 
	 * @param addon an addon.
	 * @throws MRuleInternalException if an addon with the same implementation id is already registered.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void registerAddon(final IAddon addon)
			throws MRuleInternalException {
		final Class<? extends IAddon> clazz = (Class<? extends IAddon>) addon.getClass();
		// A duplicate implementation id is rejected and the first registration is kept. The error
		// names both classes.
		if (ADDONS.containsKey(addon.getImplementationId())) {
			throw new MRuleInternalException(new MessageInfo(MRulesMessages.MRE_ADDONS_CONFLICT, addon.getImplementationId(), clazz, ADDONS.get(addon.getImplementationId())));
		}
		ADDONS.put(addon.getImplementationId(), clazz);
	}

	/**
	 * Unregisters addon.
	 * 
	 * @param implementationID implementation ID of the addon to unregister.
	 * @return <code>true</code> if the addon was found and unregistered.
	 */
	public static synchronized boolean unregisterAddon(final String implementationID) {
		return ADDONS.remove(implementationID) != null;
	}
}
