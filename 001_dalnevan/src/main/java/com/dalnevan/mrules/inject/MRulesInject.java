package com.dalnevan.mrules.inject;

import com.dalnevan.mrules.context.compile.CompilationLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.inject.Qualifier;

/**
 * Annotation used to inject a rule execution set or a rule session.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
public @interface MRulesInject {

	/**
	 * RuleRuntime session type. Only used for RuleSession injection;
	 * StatefulRuleSession and StatelessRuleSession usage don't require this
	 * parameter.
	 */
	@Nonbinding
	int sessionType() default -1;

	/**
	 * JNDI name. When specified, the object is looked up from JNDI; it must not
	 * be combined with uri, configHolderImpl, factoryImpl, xmlFile or
	 * sessionType.
	 */
	@Nonbinding
	String jndiName() default "";

	/**
	 * The uri of the ruleset.
	 */
	@Nonbinding
	String uri() default "";

	/**
	 * The value of the configholder implementation.
	 */
	@Nonbinding
	String configHolderImpl() default "";

	/**
	 * The value of the factory implementation.
	 */
	@Nonbinding
	String factoryImpl() default "";

	/**
	 * The compilation level of the ruleset.
	 */
	@Nonbinding
	CompilationLevel compilationLevel() default CompilationLevel.STANDARD;

	/**
	 * Whether optimization is enabled.
	 */
	@Nonbinding
	boolean optimizationEnabled() default true;

	/**
	 * Whether the cache is enabled. Left unset when empty.
	 */
	@Nonbinding
	String cacheEnabled() default "";

	/**
	 * Whether the builder checks the ruleset hash.
	 */
	@Nonbinding
	boolean checkHash() default true;

	/**
	 * Whether the builder returns a clone of the ruleset.
	 */
	@Nonbinding
	boolean cloneRuleSet() default false;

	/**
	 * The name of the xml file holding the ruleset.
	 */
	@Nonbinding
	String xmlFile() default "";

	/**
	 * Additional <em>property</em>/<em>value</em> pairs passed to the
	 * configuration or to the JNDI context.
	 */
	@Nonbinding
	InjectProperty[] properties() default {};
}
