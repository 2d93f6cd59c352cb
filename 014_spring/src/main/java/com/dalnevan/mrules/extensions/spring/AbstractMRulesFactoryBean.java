package com.dalnevan.mrules.extensions.spring;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.beans.factory.FactoryBean;

/**
 * Base for the Spring factory beans. An object is either looked up in JNDI by jndiName or built
 * from the parameters below. The two sources are mutually exclusive.
 */
public abstract class AbstractMRulesFactoryBean<O> implements FactoryBean<O> {

    private static final Log LOG = LogFactory.getLog(AbstractMRulesFactoryBean.class);

    private String jndiName;

    private String uri;
    private String configHolderImpl;
    private String factoryImpl;
    private CompilationLevel compilationLevel;
    private boolean optimizationEnabled = true;
    private String cacheEnabled;
    private boolean checkHash = true;
    private boolean cloneRuleSet = false;
    private String xmlFile;

    private List<AdditionalProperty> properties;

    public AbstractMRulesFactoryBean() {
        super();
    }

    /**
     * Spring calls getObject on every request for this bean, so each injection gets a fresh lookup
     * or build.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public boolean isSingleton() {
        return false;
    }

    /**
     * Check rule params and throws exception on configuration problem
     *
     * @throws MConfigurationException
     */
    protected void checkParams() throws MConfigurationException {
        // Only the settings that name a configuration source conflict with JNDI. The compilation
        // level, cache, optimization, hash and clone settings are not checked and are ignored when
        // a JNDI name is set.
        if (!StringUtils.isEmpty(jndiName)
                && (!StringUtils.isEmpty(uri) || !StringUtils.isEmpty(configHolderImpl)
                        || !StringUtils.isEmpty(factoryImpl) || !StringUtils.isEmpty(xmlFile))) {
            throw new MConfigurationException(new MessageInfo(
                    MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS));
        }
    }

    /**
     * look for a rule component in the JNDI tree
     *
     * @return the looked up object
     * @throws MConfigurationException
     */
    protected Object getJndi() throws MConfigurationException {
        Object ret;
        InitialContext ic = null;
        try {
            // The additional properties also serve as the JNDI environment. Hashtable rejects null
            // keys and values, so an AdditionalProperty with either one null throws
            // NullPointerException here.
            ic = new InitialContext(getAdditionalProperties(new Hashtable<String, String>()));
            ret = ic.lookup(jndiName);
        } catch (NamingException e) {
            throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_CDI_JNDI_NOT_FOUND, jndiName));
        } finally {
            if (ic != null) {
                try {
                    ic.close();
                } catch (NamingException e) {
                    LOG.trace("Unable to close the naming context: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * get the parameter map to be used as creation parameters
     *
     * @return the parameter map
     */
    protected Map<String, String> getParams() {
        // A new map is built on every call, so callers may add entries without affecting later
        // calls.
        Map<String, String> parameters = new HashMap<String, String>();
        if (!StringUtils.isEmpty(uri)) {
            parameters.put(CustomProperties.ruleengine_uri.getLabel(), uri);
        }
        if (!StringUtils.isEmpty(configHolderImpl)) {
            parameters.put(CustomProperties.configholder_impl.getLabel(), configHolderImpl);
        }
        if (!StringUtils.isEmpty(factoryImpl)) {
            parameters.put(CustomProperties.configholder_factoryimpl.getLabel(), factoryImpl);
        }
        // A null compilation level is sent as STANDARD, so this key is always present.
        parameters.put(CustomProperties.configholder_compilation_level.getLabel(),
                compilationLevel == null ? CompilationLevel.STANDARD.name()
                        : compilationLevel.name());
        // Optimization, check hash and clone are always written, with defaults true, true and
        // false. cacheEnabled is a String so that leaving it empty omits its key.
        parameters.put(CustomProperties.configholder_optimization_enabled.getLabel(),
                Boolean.toString(optimizationEnabled));
        if (!StringUtils.isEmpty(cacheEnabled)) {
            parameters.put(CustomProperties.configholder_cache_enabled.getLabel(), cacheEnabled);
        }
        parameters.put(CustomProperties.ruleenginebuilder_checkhash.getLabel(), Boolean
                .toString(checkHash));
        parameters.put(CustomProperties.ruleenginebuilder_clone.getLabel(), Boolean
                .toString(cloneRuleSet));
        if (!StringUtils.isEmpty(xmlFile)) {
            parameters.put(CustomProperties.xmlconfigholder_xmlfile.getLabel(), xmlFile);
        }
        // Additional properties are applied last. For example, an entry keyed with the compilation
        // level label replaces STANDARD.
        return getAdditionalProperties(parameters);
    }

    /**
     * get the map to be used as creation parameters
     *
     * @param props
     *            an optional map to extend
     * @return the extended map
     */
    protected <C extends Map<String, String>> C getAdditionalProperties(C props) {
        // A null list adds nothing. Entries are applied in list order, so a later duplicate key
        // wins.
        for (int i = 0; properties != null && i < properties.size(); i++) {
            props.put(properties.get(i).getProperty(), properties.get(i).getValue());
        }
        return props;
    }

    /**
     * @return the jndiName
     */
    public String getJndiName() {
        return jndiName;
    }

    /**
     * @param jndiName
     *            the jndiName to set
     */
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri
     *            the uri to set
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return the configHolderImpl
     */
    public String getConfigHolderImpl() {
        return configHolderImpl;
    }

    /**
     * @param configHolderImpl
     *            the configHolderImpl to set
     */
    public void setConfigHolderImpl(String configHolderImpl) {
        this.configHolderImpl = configHolderImpl;
    }

    /**
     * @return the factoryImpl
     */
    public String getFactoryImpl() {
        return factoryImpl;
    }

    /**
     * @param factoryImpl
     *            the factoryImpl to set
     */
    public void setFactoryImpl(String factoryImpl) {
        this.factoryImpl = factoryImpl;
    }

    /**
     * @return the cacheEnabled
     */
    public String getCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * @param cacheEnabled
     *            the cacheEnabled to set
     */
    public void setCacheEnabled(String cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * @return the xmlFile
     */
    public String getXmlFile() {
        return xmlFile;
    }

    /**
     * @param xmlFile
     *            the xmlFile to set
     */
    public void setXmlFile(String xmlFile) {
        this.xmlFile = xmlFile;
    }

    /**
     * @return the properties
     */
    public List<AdditionalProperty> getProperties() {
        return properties;
    }

    /**
     * @param properties
     *            the properties to set
     */
    public void setProperties(List<AdditionalProperty> properties) {
        this.properties = properties;
    }

    /**
     * Add an additionnal property for native MRules properties.
     *
     * @param property
     *            the property to set
     */
    public void addProperty(AdditionalProperty property) {
        // The list is created on first add. A later setProperties call replaces the list,
        // including entries added here.
        if (properties==null) {
            properties = new ArrayList<AdditionalProperty>();
        }
        properties.add(property);

    }

    /**
     * @return the compilation level
     */
    public CompilationLevel getCompilationLevel() {
        return compilationLevel;
    }

    /**
     * @return whether optimization is enabled
     */
    public boolean isOptimizationEnabled() {
        return optimizationEnabled;
    }

    /**
     * @return the checkHash
     */
    public boolean isCheckHash() {
        return checkHash;
    }

    /**
     * @param compilationLevel
     */
    public void setCompilationLevel(CompilationLevel compilationLevel) {
        this.compilationLevel = compilationLevel;
    }

    /**
     * @param optimizationEnabled
     */
    public void setOptimizationEnabled(boolean optimizationEnabled) {
        this.optimizationEnabled = optimizationEnabled;
    }

    /**
     * @param checkHash
     *            the checkHash to set
     */
    public void setCheckHash(boolean checkHash) {
        this.checkHash = checkHash;
    }

    /**
     * @param cloneRuleSet
     *            the cloneRuleSet to set
     */
    public void setCloneRuleSet(boolean cloneRuleSet) {
        this.cloneRuleSet = cloneRuleSet;
    }

    /**
     * @return the cloneRuleSet
     */
    public boolean isCloneRuleSet() {
        return cloneRuleSet;
    }


    /**
     * Output is produced only at trace level, although callers invoke this under a debug check.
     */
    protected void logParameters() {
        if (LOG.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder("Factory called with parameters : [\n");
            // Subclass parameters are written before the common ones.
            logExtraParameters(sb);
            sb.append("jndiName: ").append(jndiName).append('\n').append("uri: ").append(uri).append('\n')
                    .append("configHolderImpl: ").append(configHolderImpl).append('\n')
                    .append("factoryImpl: ").append(factoryImpl).append('\n')
                    .append("compilationLevel: ").append(compilationLevel).append('\n')
                    .append("optimizationEnabled: ").append(optimizationEnabled).append('\n')
                    .append("cacheEnabled: ").append(cacheEnabled).append('\n')
                    .append("checkHash: ").append(checkHash).append('\n').append("xmlFile: ")
                    .append(xmlFile).append('\n').append("properties: ").append(properties)
                    .append('\n').append(']');
            LOG.trace(sb.toString());
        }
    }

    /**
     * hook method for extra parameter logging
     */
    protected void logExtraParameters(StringBuilder sb) {
        // Do nothing by default
    }

    /**
     * A key and value pair passed through as a native engine property. It has a no-arg constructor
     * and setters for bean-style configuration, so either field may be null.
     */
    public static class AdditionalProperty {

        private String property;
        private String value;

        public AdditionalProperty(){

        }

        public AdditionalProperty(String property, String value){
            this.property = property;
            this.value=value;
        }

        /**
         * @return the property
         */
        public String getProperty() {
            return property;
        }

        /**
         * @param property
         *            the property to set
         */
        public void setProperty(String property) {
            this.property = property;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @param value
         *            the value to set
         */
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "AdditionalProperty [" + property + " : " + value + ']';
        }

    }
}
