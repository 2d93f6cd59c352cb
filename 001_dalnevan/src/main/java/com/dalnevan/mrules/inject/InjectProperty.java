/*
 * Runtime-kept property name and string value; the empty target lets it appear only inside another
 * annotation's members.
 */
package com.dalnevan.mrules.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A <em>property</em>/<em>value</em> pair of {@link MRulesInject#properties()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface InjectProperty {

	String property();

	String value();
}
