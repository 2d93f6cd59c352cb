/*
 * Returns -1 for a match whose injected builder builds an accessor wrapper condition, and
 * otherwise defers to the default validation.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.matcher.DefaultMatcherListener;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MAccessorWrapperCondition;

import java.util.HashMap;

/**
 * Rejects the match when the built condition is an accessor wrapper condition.
 *
 */
public class CondWrapperMatcherListener extends DefaultMatcherListener {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public Integer validateMatch(Matcher matcher) throws DslException {
		HashMap map = new HashMap();
		// The matcher puts its result into the map, and only the entry keyed "builder" is read. A
		// missing or non-ConditionBuilder entry falls through to the default.
		matcher.injectResult(map);
		
		Object builder = map.get("builder"); //$NON-NLS-1$
		
		if (builder instanceof ConditionBuilder){
			ConditionBuilder cb = (ConditionBuilder)builder;
			// The condition is built only to test its type and is then discarded.
			ICondition c = cb.build();
			
			if (c instanceof MAccessorWrapperCondition){
				return -1;
			}
		}
		
		return super.validateMatch(matcher);
	}

	
}
