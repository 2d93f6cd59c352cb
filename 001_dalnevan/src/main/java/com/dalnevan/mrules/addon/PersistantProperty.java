package com.dalnevan.mrules.addon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Persistant propertie annotation
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistantProperty {

    /**
     * Property name according to Java Beans standard
     *
     * @return
     */
    String property();


    /**
     * Property XML string representation default value
     *
     * @return
     */
    String defaultValue() default "";


    /**
     * Property XML string representation for Addon.
     * Defaults to property name.
     *
     * @return
     */
    String alias() default "";
}
