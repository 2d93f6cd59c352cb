package com.dalnevan.mrules;

/**
 * Keys of the properties file. The label turns every underscore into a dot, so
 * configholder_cache_enabled is read as configholder.cache.enabled.
 */
public enum CustomProperties {
    // @formatter:off
    ruleengine_uri, 
    ruleengine_session_type,

    ruleenginebuilder_checkhash, 
    ruleenginebuilder_clone,

    configholder_impl, 
    configholder_compilation_level,
    configholder_optimization_enabled,
    configholder_cache_enabled,
    configholder_factoryimpl,
    xmlconfigholder_xmlfile,
    xmlconfigholder_xmlcontent;
    // @formatter:on

    private String label = name().replace('_', '.');

    private CustomProperties() {
    }

    /**
     * @return la chaine que l'on doit rencontrer dans le properties. Par exemple configholder_factoryimpl correspond à la propriété configholder.factoryimpl;
     */
    public final String getLabel() {
        return label;
    }
}
