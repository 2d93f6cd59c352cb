/*
 * Supplies a single custom addon, a read accessor handed to MAddonsFinder when registerAddons is
 * called. Each read of the accessor gives a fresh string made of GENERATED_DISCOUNT and a counter
 * held in a static field, so values keep rising across all instances. It reports String as its
 * type, no iteration, no cache and a fixed cost of 1, and prints itself as its implementation id.
 */
package com.dalnevan.mrules.demos.eshop.custom;

import com.dalnevan.mrules.accessor.AbstractReadAccessor;
import com.dalnevan.mrules.addon.IAddonsManager;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;

import java.io.IOException;
import java.util.Collection;

public class EshopAddonsManager implements IAddonsManager {

	@Override
	public void registerAddons() throws MConfigurationException, MRuleInternalException {
		MAddonsFinder.registerAddon(new DiscountGenerator());

	}

	public static class DiscountGenerator extends AbstractReadAccessor {
		private static final long serialVersionUID = 1L;

		/**
		 * Shared by every instance and changed only by internalGet; starting at 0 makes the first
		 * value end in 1.
		 */
		private static int idx = 0;

		@Override
		public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
		}

		@Override
		public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) throws MRuleValidationException {
		}

		@Override
		protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
			// Pre-increment: the first call gives GENERATED_DISCOUNT1 and the second gives
			// GENERATED_DISCOUNT2.
			return "GENERATED_DISCOUNT" + (++idx);
		}

		@Override
		public String getImplementationId() {
			return "DISCOUNTGEN";
		}

		@Override
		public Class<?> getType(IContext ctxt) throws MAccessorException {
			return String.class;
		}

		@Override
		public boolean isCacheUsed() {
			return false;
		}

		@Override
		public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
			return new CostInfo(1);
		}

		@Override
		public boolean isShouldIterate() {
			return false;
		}

		@Override
		public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
			return null;
		}

		@Override
		public void toString(OuterWithLevel outer) throws IOException {
			outer.write(getImplementationId());

		}

		@Override
		public boolean equals(Object o) {
			// Any two instances of exactly this class are equal, which matches hashCode, since it
			// uses only the class.
			return (o != null) && (this.getClass() == o.getClass());
		}

		@Override
		public int hashCode() {
			return this.getClass().hashCode();
		}
	}

}
