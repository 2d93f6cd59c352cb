package com.dalnevan.mrules.addon;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class used to store properties definitions
 * ({@link PersistantProperty}), indexed by name and by alias.
 */
public class PersistantPropertiesTable {
    
    /**
     * Both maps keep insertion order, so getProperties lists properties in the order they were
     * first added. Re-adding a name replaces its value but keeps its original position.
     */
    final LinkedHashMap<String, PersistantPropertyInfo> propertiesFromName  = new LinkedHashMap<>();
    final LinkedHashMap<String, PersistantPropertyInfo> propertiesFromAlias = new LinkedHashMap<>();
    final Map<String,String> rwAliases = new HashMap<>();
    /**
     * Read-only view over rwAliases: it shows later additions, but callers of getAliases cannot
     * modify it.
     */
    final Map<String,String> aliases = Collections.unmodifiableMap(rwAliases);
    
    /**
     * Add a property description
     * 
     * @param prop the property description to add
     */
    public void addProperty(final PersistantProperty prop) {
        this.addProperty(new PersistantPropertyInfo(prop));
    }

    /**
     * Add a property description
     * 
     * @param prop the property description to add
     */
    public void addProperty(final PersistantPropertyInfo prop) {
        // No duplicate check. A second property with the same name or alias silently replaces the
        // earlier entry in that map, and the other map may still point to the older one.
        this.propertiesFromName.put(prop.getProperty(), prop);
        this.propertiesFromAlias.put(prop.getAlias(), prop);
        // Maps alias to property name, which is the form exposed by getAliases.
        this.rwAliases.put(prop.getAlias(), prop.getProperty());
    }

    /**
     * Find a property from its name or alias
     * 
     * @param nameOrAlias the parameter's name or alias
     * @return the property definition or <code>null</code> of no match has been found
     */
    public PersistantPropertyInfo getPropertyFromAliasOrName(final String nameOrAlias) {
        PersistantPropertyInfo info;
        
        // The alias is tried first. If a string is an alias of one property and the name of
        // another, the alias wins.
        if ((info = this.getPropertyFromAlias(nameOrAlias)) == null) {
            info = this.getPropertyFromName(nameOrAlias);
        }

        return info;
    }

    /**
     * Finds a property definition
     * 
     * @param name the parameter's name
     * @return the {@link PersistantPropertyInfo} or {@code null} if not found
     */
    public PersistantPropertyInfo getPropertyFromName(final String name) {
        return this.propertiesFromName.get(name);
    }
    /**
     * Finds a property definition
     * 
     * @param alias the parameter's alias
     * @return the {@link PersistantPropertyInfo} or {@code null} if not found
     */
    public PersistantPropertyInfo getPropertyFromAlias(final String alias) {
        return this.propertiesFromAlias.get(alias);
    }
    
    /**
     * Lists all registered properties
     */
    public Collection<PersistantPropertyInfo> getProperties() {
        // Live view of the name map, not a copy; it reflects properties added later.
        return this.propertiesFromName.values();
    }

    /**
     * Indicates if a parameter name is known
     * 
     * @param propertyName the parameter name
     * @return {@code true} if the parameter is declared, {@code false} otherwise
     */
    public boolean hasPropertyName(final String propertyName) {
        return this.propertiesFromName.containsKey(propertyName);
    }
    
    /**
     * Indicates if a parameter alias is declared
     * 
     * @param propertyAlias the parameter alias
     * @return {@code true} if the parameter is declared, {@code false} otherwise
     */
    public boolean hasPropertyAlias(final String propertyAlias) {
        return this.propertiesFromAlias.containsKey(propertyAlias);
    }
    
    /**
     * Indicates if at least one property is declared
     * 
     * @return {@code true} if at least one property is declared,
     *         {@code false} otherwise
     */
    public boolean hasProperty() {
        if (this.propertiesFromName.isEmpty()) {
            return false;
        }
        
        return true;
    }

    /**
     * get the list of Aliases
     *  
     * @return the list of Aliases 
     */
    public Map<String,String> getAliases() {
        return this.aliases;
    }
}
