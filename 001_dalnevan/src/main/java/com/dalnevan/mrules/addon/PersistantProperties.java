/*
 * Annotation kept at runtime and placed on types; it groups several PersistantProperty entries so
 * that one type can declare more than one persistent property.
 */
package com.dalnevan.mrules.addon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Persistant properties annotation
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistantProperties {

    PersistantProperty[] properties();
}
