/*
 * Common contract for rule objects: a name, a description and debug info, all serializable and
 * cloneable, with name and description marked as persistent properties by the annotation.
 */
package com.dalnevan.mrules.base;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;

import java.io.Serializable;

@PersistantProperties(properties = {
        @PersistantProperty(property = "name"),
        @PersistantProperty(property = "description") })
public interface IMRulesObject extends Serializable, Cloneable {

    public String getName();

    public void setName(String name);
    
    public String getDescription();

    public void setDescription(String description);

    public String getDebugInfo();

    public void setDebugInfo(String info);

    // Narrows Object.clone to a public method returning IMRulesObject, so callers can copy without
    // casting.
    public IMRulesObject clone();
}
