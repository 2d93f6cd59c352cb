/*
 * Wraps one PersistantProperty annotation and turns its empty-string defaults into usable values:
 * an empty default becomes null, and an empty alias falls back to the property name. Equality and
 * hashing both delegate to the wrapped annotation, so wrappers of equal annotations collapse into
 * one entry in hash-based collections.
 */
package com.dalnevan.mrules.addon;

/**
 * Container for persistant property followup info
 */
public class PersistantPropertyInfo {

    private final PersistantProperty property;


    /**
     * @param property
     */
    public PersistantPropertyInfo(PersistantProperty property) {
        this.property = property;
    }


    public String getProperty() {
        return this.property.property();
    }


    /**
     * @return
     */
    public String getDefaultValue() {
        // An empty defaultValue, which is the annotation's own default, means no default was set
        // and is reported as null.
        if ((property.defaultValue() == null) || (property.defaultValue()
                                                          .length() == 0)) {
            return null;
        }

        return property.defaultValue();
    }


    /**
     * @return
     */
    public String getAlias() {
        // Example: property "timeout" with no alias yields "timeout", while alias "t" yields "t".
        if ((property.alias() == null) || (property.alias()
                                                   .length() == 0)) {
            return property.property();
        }

        return property.alias();
    }


    /**
     * @return annotation instance
     */
    public PersistantProperty getPersistantProperty() {
        return property;
    }


    @Override
    public int hashCode() {
        return (getPersistantProperty().hashCode());
    }


    @Override
    public boolean equals(Object otherInfo) {
        if (otherInfo == this) {
            return true;
        }

        if ((otherInfo == null) || (getClass() != otherInfo.getClass())) {
            return false;
        }

        return (((PersistantPropertyInfo)otherInfo).getPersistantProperty()
                                                   .equals(getPersistantProperty()));
    }

}
