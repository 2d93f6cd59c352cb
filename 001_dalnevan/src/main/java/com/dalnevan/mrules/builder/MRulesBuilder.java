package com.dalnevan.mrules.builder;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleExecutionSetCreateException;
import com.dalnevan.mrules.factory.xml.IRuleExecutionSetXMLFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Pair;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSetCreateException;
import javax.rules.admin.RuleExecutionSetProvider;

import org.w3c.dom.Element;

/** 
 * Default built-in implementation of the interfaces <code>LocalRuleExecutionSetProvider</code>
 * and <code>RuleExecutionSetProvider</code>. It handles caching of the built rule engine instances.
 * <p>
 * To configure it, the following parameters are used:
 * <ul>
 * <li>{@link CustomProperties#ruleengine_uri}: the rule engine uri is used to cache the built instance.</li>
 * <li>{@link CustomProperties#configholder_impl}: implementation class of {@link IRuleEngineConfigHolder} 
 * to use for getting build source and output factory.</li>
 * <li>{@link CustomProperties#ruleenginebuilder_checkhash}: to force to build a rule engine instance 
 * only if configuration informations have been modified (compares the hash given by the config holder).</li>
 * <li>{@link CustomProperties#ruleenginebuilder_clone}: if true the instance is cloned each time
 * getRuleExecutionSetInstance method is called (set to false by default).</li>
 * </ul>
 * Depending on the {@link IRuleEngineConfigHolder} implementation, additionnal parameters may be used.
 */
public class MRulesBuilder implements LocalRuleExecutionSetProvider, RuleExecutionSetProvider {

    /** The Constant DEFAULT_HASH is the initial 'hash' used to retrieve a cached engine. */
    public static final String DEFAULT_HASH = 0 + "";

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(MRulesBuilder.class.getName());

    /** The Constant engines: a map used to collect and cache the rule engines. */
    private static final Map<String, Pair<String, IMRuleExecutionSet>> ENGINES = new ConcurrentHashMap<String, Pair<String, IMRuleExecutionSet>>();

    /** The default parameters: will be used if calling the methods without passing parameters. */
    private Map<String, String> defaultParameters;

    /**
     * Instantiates a new MRulesBuilder.
     */
    public MRulesBuilder() {
        super();
    }

    /**
     * Instantiates a new MRulesBuilder with default parameters.
     * 
     * @param parameters
     *            the parameters
     * @see MRulesBuilder#setDefaultParameters(Map)
     */
    public MRulesBuilder(Map<String, String> parameters) {
        super();
        setDefaultParameters(parameters);
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.LocalRuleExecutionSetProvider#createRuleExecutionSet(java.io.InputStream, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(InputStream ruleExecutionSetStream, @SuppressWarnings("rawtypes") Map parameters)
            throws MRuleExecutionSetCreateException, IOException {
        // The raw Map is cast unchecked; a non-String key or value fails only when it is read as a
        // String.
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = initParameters((Map<String, String>) parameters);
        try {
            // useGenericHolder is true, so a missing configholder_impl falls back to
            // GenericRuleEngineConfigHolder. Only its factory is used here and nothing is cached.
            IRuleEngineConfigHolder config = getConfig(p, true, false);
            return config.getFactory().read(ruleExecutionSetStream);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.LocalRuleExecutionSetProvider#createRuleExecutionSet(java.io.Reader, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(Reader ruleExecutionSetReader, @SuppressWarnings("rawtypes") Map parameters)
            throws RuleExecutionSetCreateException, IOException {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = initParameters((Map<String, String>) parameters);
        try {
            IRuleEngineConfigHolder config = getConfig(p, true, false);
            return config.getFactory().read(ruleExecutionSetReader);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.LocalRuleExecutionSetProvider#createRuleExecutionSet(java.lang.Object, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(Object ruleExecutionSetAst, @SuppressWarnings("rawtypes") Map parameters)
            throws RuleExecutionSetCreateException {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = initParameters((Map<String, String>) parameters);
        try {
            IRuleEngineConfigHolder config = getConfig(p, true, false);
            return config.getFactory().read(ruleExecutionSetAst);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.LocalRuleExecutionSetProvider#createRuleExecutionSet(org.w3c.dom.Element, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(Element ruleExecutionSetElement, @SuppressWarnings("rawtypes") Map parameters)
            throws RuleExecutionSetCreateException, RemoteException {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = initParameters((Map<String, String>) parameters);
        try {
            IRuleEngineConfigHolder config = getConfig(p, true, false);
            // The configured factory must implement IRuleExecutionSetXMLFactory, otherwise this
            // cast throws ClassCastException.
            return ((IRuleExecutionSetXMLFactory) config.getFactory()).read(ruleExecutionSetElement);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.LocalRuleExecutionSetProvider#createRuleExecutionSet(java.io.Serializable, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(Serializable ruleExecutionSetAst, @SuppressWarnings("rawtypes") Map parameters)
            throws RuleExecutionSetCreateException, RemoteException {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = initParameters((Map<String, String>) parameters);
        try {
            IRuleEngineConfigHolder config = getConfig(p, true, false);
            return config.getFactory().read(ruleExecutionSetAst);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.rules.admin.RuleExecutionSetProvider#createRuleExecutionSet(java.lang.String, java.util.Map)
     */
    @Override
    public IMRuleExecutionSet createRuleExecutionSet(String uri, @SuppressWarnings("rawtypes") Map parameters)
            throws MRuleExecutionSetCreateException {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, String> p = new HashMap<String, String>(initParameters((Map<String, String>) parameters));
        // The uri argument overrides any ruleengine_uri in the parameters and becomes the cache
        // key.
        p.put(CustomProperties.ruleengine_uri.getLabel(), uri);
        try {
            return getRuleExecutionSetInstance(p);
        } catch (MConfigurationException e) {
            throw new MRuleExecutionSetCreateException(e);
        }
    }

    /**
     * Retrieves the rule engine instance from cache using the default parameters.
     * 
     * @return the rule execution set instance instance
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    public IMRuleExecutionSet getRuleExecutionSetInstance() throws MConfigurationException {
        // With no default parameters this resolves to an empty map and fails on the missing
        // ruleengine_uri.
        return getRuleExecutionSetInstance(defaultParameters);
    }

    /**
     * Retrieves the rule engine instance from cache using the specified parameters.
     * If no cache entry is found, the rule engine is built and added to cache (however, the
     * parameters and config infos are not added to the cache key).
     * 
     * @param parameters
     *            the parameters
     * 
     * @return the rule execution set instance instance
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    public IMRuleExecutionSet getRuleExecutionSetInstance(Map<String, String> parameters) throws MConfigurationException {
        // retrieves parameters
        Map<String, String> p = initParameters(parameters);
        // resolves inputs
        String uri = p.get(CustomProperties.ruleengine_uri.getLabel()); // the cache key
        // The uri is the only cache key. Parameters and config are not part of it, so two calls
        // with the same uri share one entry.
        if (StringUtils.isEmpty(uri)) {
            throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
                    CustomProperties.ruleengine_uri.getLabel(), getClass().getName()));
        }
        // gets from cache
        Pair<String, IMRuleExecutionSet> result = getEngine(uri, null);
        IRuleEngineConfigHolder config;
        // There is no generic fallback here because that holder cannot build. nofail is true only
        // when something is cached. With an entry and no configholder_impl, the cached instance is
        // returned unchecked; with neither, getConfig throws.
        if ((config = getConfig(p, false, result != null)) != null) {
            // builds if not already in cache or if not same
            String configHash = DEFAULT_HASH;
            // parseBoolean yields false for a missing value, so by default every entry carries
            // DEFAULT_HASH and is never judged obsolete. The holder's hash is computed only when
            // checkhash is "true" in any case.
            if (Boolean.parseBoolean(p.get(CustomProperties.ruleenginebuilder_checkhash.getLabel()))) {
                configHash = config.getConfigHash();
            }
            // checks the hash to correctly configure the rule engine
            if (result != null && !MBeanUtils.eq(result.first, configHash)) {
                // An entry built with checkhash on holds the holder's hash, so a later call with
                // checkhash off compares it with DEFAULT_HASH and rebuilds once.
                LOG.debug("Cache entry found for URI " + uri + " but is obsolete.");
                // not the same config
                result = null;
            }
            // nocheck is false so buildEngine looks in the cache again under its lock before
            // building and overwriting the entry.
            if (result == null) {
                // builds and caches
                result = buildEngine(p, configHash, false, config);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Rule engine instance has been found in cache for URI " + uri);
                }
            }
        } else if (LOG.isDebugEnabled()) {
            if (result != null) {
                LOG.debug("Rule engine instance has been found in cache for URI " + uri);
            } else {
                LOG.debug("No rule engine instance has been found in cache for URI " + uri);
            }
        }
        // Clone is off unless the parameter is "true"; without it every caller receives the same
        // cached instance.
        boolean clone = Boolean.parseBoolean(p.get(CustomProperties.ruleenginebuilder_clone.getLabel()));
        if (result == null) {
            return null;
        } else if (clone) {
            return result.second.clone();
        } else {
            return result.second;
        }
    }

    /**
     * Builds the rule engine condidering the config hash and if necessary checks if the engine is already in cache (and obsolete).
     * 
     * @param p
     *            the p
     * @param configHash
     *            the config hash
     * @param nocheck
     *            no check in cache
     * @param config
     *            the config
     * 
     * @return the pair< string, i m mrule engine>
     * @throws MConfigurationException
     *             the m configuration exception
     */
    private static synchronized Pair<String, IMRuleExecutionSet> buildEngine(Map<String, String> p, String configHash, boolean nocheck,
            IRuleEngineConfigHolder config) throws MConfigurationException {
        String uri = p.get(CustomProperties.ruleengine_uri.getLabel());
        // With nocheck false, an entry whose hash differs from configHash counts as absent and is
        // rebuilt.
        Pair<String, IMRuleExecutionSet> result = nocheck ? null : getEngine(uri, configHash);
        if (result == null) {
            // build runs before anything is stored, so if it throws, the previous cache entry for
            // the uri stays in place.
            result = new Pair<String, IMRuleExecutionSet>(configHash, config.build());
            // The uri is set before the instance is published in ENGINES, so readers of the cache
            // never see it without one.
            updateMetaData(p, result.second);
            ENGINES.put(uri, result);
            if (LOG.isInfoEnabled()) {
                LOG.info("Rule engine instance has been built and put in cache for URI " + uri);
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Rule engine instance has been found in cache for URI " + uri);
        }
        return result;
    }

    /**
     * Update meta data of the rule engine:
     * <ul>
     * <li>Updates the uri from the {@link CustomProperties#ruleengine_uri}
     * parameter or use the rule engine name if no parameter is specified.</li>
     * </ul>
     * 
     * @param p
     *            the parameters
     * @param eng
     *            the eng
     */
    public static void updateMetaData(Map<String, String> p, IMRuleExecutionSet eng) {
        // A null map or a missing ruleengine_uri falls back to the engine's name as uri.
        String uri = p == null ? null : p.get(CustomProperties.ruleengine_uri.getLabel());
        eng.setUri(uri == null ? eng.getName() : uri);
    }

    /**
     * Retrieves the pair 'configuration holder hash' and 'rule engine' in the static engines cache,
     * with the specified uri. Checks the {@link Pair#first} using the hash to know if the retrieved
     * rule engine is obsolete. Logs in debug mode.
     * 
     * @param uri
     *            the uri
     * @param configHash
     *            the config hash
     * 
     * @return the pair< string, i m mrule engine>
     */
    private static Pair<String, IMRuleExecutionSet> getEngine(String uri, String configHash) {
        Pair<String, IMRuleExecutionSet> result;
        // ENGINES is a ConcurrentHashMap, which rejects null keys, so uri must not be null here.
        if ((result = ENGINES.get(uri)) != null) {
            // A null configHash accepts whatever entry is cached.
            if (configHash != null && !MBeanUtils.eq(result.first, configHash)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Cache entry found for URI " + uri + " but is obsolete.");
                }
                result = null;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Cache entry found for URI " + uri + " .");
                }
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No cache entry found for URI " + uri + ".");
            }
        }
        return result;
    }

    /**
     * Puts the pair 'hash' and 'rule engine' in the static engines cache, with the specified uri.
     * Logs in info mode.
     * 
     * @param uri
     *            the uri
     * @param engines
     *            the engines
     * 
     * @return true, if an entry was replaced
     */
    public static synchronized boolean putEngines(String uri, Pair<String, IMRuleExecutionSet> engines) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Rule engine instance has been built and put in cache for URI " + uri);
        }
        // This is synchronized like buildEngine and removeEngines, so writes to ENGINES are
        // serialized. Reads through getEngine take no lock.
        return ENGINES.put(uri, engines) != null;
    }

    /**
     * Removes the pair 'hash' and 'rule engine' from the static engines cache, with the specified uri.
     * Logs in info mode.
     * 
     * @param uri
     *            the uri
     * 
     * @return true, if an entry was removed
     */
    public static synchronized boolean removeEngines(String uri) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Rule engine instance has been removed from cache for URI " + uri);
        }
        return ENGINES.remove(uri) != null;
    }

    /**
     * Retrieves a list of the engine uris in cache.
     * 
     * @return the uris
     */
    public static List<String> getUris() {
        // This copies the keys at call time; later cache changes do not show in the returned list.
        return new ArrayList<String>(ENGINES.keySet());
    }

    /**
     * Gets the config holder.
     * 
     * @param parameters
     *            the parameters
     * @param useGenericHolder
     *            force using generic config holder in case of no config holder
     *            implementation set
     * @param nofail
     *            return null instead of failing when no implementation is set
     * 
     * @return the config
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    protected IRuleEngineConfigHolder getConfig(Map<String, String> parameters, boolean useGenericHolder,
            boolean nofail) throws MConfigurationException {
        try {
            Map<String, String> p = initParameters(parameters);
            String implName = p.get(CustomProperties.configholder_impl.getLabel());
            // Only null triggers the fallback. An empty configholder_impl with useGenericHolder
            // true is not replaced and ends in the error below unless nofail is set.
            if (implName == null && useGenericHolder) {
                // default implementation used for factory lookup or instance caching
                implName = GenericRuleEngineConfigHolder.class.getName();
            }
            if (!StringUtils.isEmpty(implName)) {
                // A fresh holder is created and initialised with the merged parameters on every
                // call.
                IRuleEngineConfigHolder result = MBeanUtils.newInstance(
                        implName, IRuleEngineConfigHolder.class);
                result.init(p);
                return result;
            } else if (nofail) {
                return null;
            } else {
                throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
                        CustomProperties.configholder_impl.getLabel(), getClass().getName()));
            }
        } catch (UtilsException e) {
            throw new MConfigurationException(e);
        }
    }

    /**
     * Gets the default parameters.
     * 
     * @return the default parameters
     */
    public Map<String, String> getDefaultParameters() {
        return defaultParameters;
    }

    /**
     * Sets the default parameters.
     * 
     * @param defaultParameters
     *            the new default parameters
     */
    public void setDefaultParameters(Map<String, String> defaultParameters) {
        this.defaultParameters = defaultParameters;
    }

    /**
     * Creates the parameters map from a default map and a specific map of parameters.
     * 
     * @param parameters
     *            the parameters
     * 
     * @return the map< string, string>
     */
    private Map<String, String> initParameters(Map<String, String> parameters) {
        // Identity check: passing defaultParameters itself returns it as is, with no copy.
        // Otherwise both null give a new empty map, null defaults return the caller's map, and a
        // null argument returns defaultParameters. When both exist, a copy of the defaults is
        // overlaid by the argument, e.g. defaults {a=1, b=2} with {b=3} give {a=1, b=3}.
        if (parameters == null || parameters != defaultParameters) {
            if (defaultParameters == null) {
                return parameters == null ? new HashMap<String, String>() :
                        parameters;
            } else if (parameters == null) {
                return defaultParameters;
            } else {
                Map<String, String> p = new HashMap<String, String>(defaultParameters);
                p.putAll(parameters);
                return p;
            }
        } else {
            return parameters;
        }
    }
}
