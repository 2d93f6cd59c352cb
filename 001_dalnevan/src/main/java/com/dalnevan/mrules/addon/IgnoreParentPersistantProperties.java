package com.dalnevan.mrules.addon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to a {@link IAddon} implementation to
 * ignore all its parent default persistant properties.
 * 
 * @see DefaultPersistentPropertiesRegisterer
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreParentPersistantProperties {
}
