package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.accessor.AbstractReadAccessor;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

/**
 * This {@link IAddonsManager} register several variables as readers.
 */
public class DefaultVariablesManager implements IAddonsManager {

	/**
	 * Every variable keyword below is this prefix plus a name, e.g. "#" + "DATE" gives "#DATE";
	 * changing it renames all of them.
	 */
	public static final String GLOBAL_VAR_PREFIX = "#";

	/**
	 * Register the default variable readers, whose identifiers start with
	 * {@link #GLOBAL_VAR_PREFIX}.
	 */
	@Override
	public void registerAddons() throws MConfigurationException, MRuleInternalException {

		// Each instance is registered under its own keyword. Now extends DateTime but has its own
		// id, so "#DATETIME" and "#NOW" are both registered.
		MAddonsFinder.registerAddon(new Date());
		MAddonsFinder.registerAddon(new DateTime());
		MAddonsFinder.registerAddon(new Time());
		MAddonsFinder.registerAddon(new Now());
		MAddonsFinder.registerAddon(new RulesetName());
		MAddonsFinder.registerAddon(new Writebase());
		MAddonsFinder.registerAddon(new Readbase());
		MAddonsFinder.registerAddon(new RootWritebase());
		MAddonsFinder.registerAddon(new RootReadbase());
		MAddonsFinder.registerAddon(new NullValue());

	}

	/**
	 * Read-only accessor whose raw value comes from getVarValue and is fitted at read time to the
	 * type the parent asked for at compile time.
	 */
	public static abstract class AbstractVariableAccessor extends AbstractReadAccessor {

		private static final long serialVersionUID = 1L;

		/**
		 * Type required at compile time (by the parent).
		 */
		private transient Class<?> internalExpectedType;

		/**
		 * Generic type required at compile time (by the parent).
		 */
		private transient Class<?> internalExpectedGenericType;

		@Override
		public final void compileValue(final ICompilationContext ctxt, final Class<?> expectedType)
				throws MRuleValidationException {
			// A plain value is compiled as a collection with no generic type, so it is converted
			// but never wrapped.
			compileCollection(ctxt, (Class) expectedType, null);
		}

		@Override
		public final <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt,
				final Class<C> expectedType, final Class<G> expectedGenericType) {
			// With no type from the parent, the implementation default is used. That may still be
			// null (NullValue always, the base readers on a null context), and then no conversion
			// happens at read time.
			internalExpectedType = expectedType == null ? getDefaultType(ctxt) : expectedType;
			internalExpectedGenericType = expectedGenericType;
		}

		@Override
		public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
			// Fixed cost of 1 for every variable, whatever its value.
			return new CostInfo(1);
		}

		/**
		 * Get the variable value. If a collection generic type is expected, put
		 * the value in a newly created collection.
		 */
		@Override
		protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {

			Object value = getVarValue(ctxt);

			// With a generic type set, the raw value goes into a new collection of the expected
			// type and is returned without conversion. For example, #DATE read as a List of String
			// gives a one-element list holding a Date.
			if (internalExpectedGenericType != null) {
				// need to add value to a collection.
				try {
					Collection coll = MBeanUtils.newCollectionInstance(internalExpectedType);
					coll.add(value);
					return coll;

				} catch (UtilsException e) {
					// Utility failures are rethrown as MAccessorException, the only checked
					// exception this method declares.
					throw new MAccessorException(e);
				}
			}
			if (internalExpectedType != null) {
				// need to convert to the expected type.
				try {
					// Conversion runs on every read; the converted value is not stored here.
					value = ConvertUtils.getDefaultInstance().cast(internalExpectedType, value);
				} catch (UtilsException e) {
					throw new MAccessorException(e);
				}
			}

			return value;
		}

		/**
		 * Return the variable value at execution time.
		 */
		public abstract Object getVarValue(IExecutionContext ctxt) throws MAccessorException;

		/**
		 * Return true if the value is constant but the expected type or
		 * collection does not correspond to the implementation default type.
		 * 
		 * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isShouldBeWrappedToConstantValue()
		 */
		@Override
		public boolean isShouldBeWrappedToConstantValue() {

			// Wrap only a constant with a default type when the compiled type differs from that
			// default or a collection is expected. getDefaultType gets null here, so readers whose
			// default needs a context have none and are never wrapped by this rule.
			if (isConstantValue() && getDefaultType(null) != null
					&& (internalExpectedType != getDefaultType(null) || internalExpectedGenericType != null)) {
				// Implementation specific !!!
				// There is a default type,
				// value is a constant but type was explicity set.
				return true;

			} else {
				return false;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.dalnevan.mrules.util.out.Outable#toString(com.dalnevan.mrules.util.
		 * out.OuterWithLevel)
		 */
		@Override
		public void toString(final OuterWithLevel outer) throws IOException {
			// Printed as its keyword only, e.g. "#DATE"; the compiled types are not shown.
			outer.write(getImplementationId());
		}

		/**
		 * Return the type required.
		 * 
		 * @see com.dalnevan.mrules.accessor.IAccessor#getType(com.dalnevan.mrules.context.IContext)
		 */
		@Override
		public final Class<?> getType(final IContext ctxt) {
			// Null until compiled, and stays null when there is no default type either.
			return internalExpectedType;
		}

		/**
		 * Return the collection generic type required.
		 * 
		 * @see com.dalnevan.mrules.accessor.IAccessor#getGenericCollectionType(com.dalnevan.mrules.context.IContext)
		 */
		@Override
		public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException {
			return internalExpectedGenericType;
		}

		/**
		 * Return the default type of the implementation.
		 */
		public abstract Class<?> getDefaultType(IContext ctxt);

		/**
		 * Return false.
		 * 
		 * @see com.dalnevan.mrules.accessor.IAccessor#isShouldIterate()
		 */
		@Override
		public boolean isShouldIterate() {
			// The value is never iterated, even when it is a collection.
			return false;
		}

		/**
		 * True if same types.
		 */
		@Override
		public boolean equals(final Object o) {

			if (o == this) {
				return true;
			}
			// Exact class comparison, so a Now never equals a DateTime although it extends it.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			AbstractVariableAccessor accessor = (AbstractVariableAccessor) o;
			// Equality rests on class and compiled types only, so the same variable compiled for
			// two types gives unequal accessors.
			if (!MBeanUtils.eq(internalExpectedType, accessor.internalExpectedType)
					|| !MBeanUtils.eq(internalExpectedGenericType, accessor.internalExpectedGenericType)) {

				return false;
			}
			return true;
		}

		/**
		 * hashcode for class and types.
		 */
		@Override
		public int hashCode() {
			// Sums the same three parts equals compares, so equal accessors share a hash code.
			return getClass().hashCode() + MBeanUtils.computeHashCode(internalExpectedType)
					+ MBeanUtils.computeHashCode(internalExpectedGenericType);
		}
	}

	/**
	 * #DATE is a variable accessor <code>{@value #IMPLEMENTATION_ID}</code>
	 * with default type {@link java.util.Date}. It returns a Date containing
	 * only day, month, year.
	 */
	public static class Date extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "DATE";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			return java.util.Date.class;
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// DATE
			Calendar calender = Calendar.getInstance();
			// Clears the time fields in the default time zone, keeping day, month and year:
			// 14:35:20.123 becomes 00:00:00.000 on the same day.
			calender.set(Calendar.HOUR_OF_DAY, 0);
			calender.set(Calendar.MINUTE, 0);
			calender.set(Calendar.SECOND, 0);
			calender.set(Calendar.MILLISECOND, 0);
			java.util.Date date = calender.getTime();
			return date;
		}

		@Override
		public boolean isCacheUsed() {
			// Not cached, so each read takes the clock again.
			return false;
		}
	}

	/**
	 * #DATETIME accessor is a variable accessor
	 * <code>{@value #IMPLEMENTATION_ID}</code> with default type
	 * {@link java.util.Date}. It returns a {@link java.util.Date} representing
	 * the date at runtime.
	 */
	public static class DateTime extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "DATETIME";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			return java.util.Date.class;
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// DATETIME
			java.util.Date date = new java.util.Date();
			// A new Date on each read, so two reads in one run can differ.
			return date;
		}

		@Override
		public boolean isCacheUsed() {
			return false;
		}

	}

	/**
	 * #TIME accessor is a variable accessor
	 * <code>{@value #IMPLEMENTATION_ID}</code> with default type
	 * {@link java.util.Date}. It returns a {@link java.util.Date} with 1 jan
	 * 1970 date and the current time.
	 */
	public static class Time extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "TIME";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			return java.util.Date.class;
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// TIME
			Calendar calender = Calendar.getInstance();
			// Moves the date to 1 January 1970 (Calendar months start at 0), keeping time and
			// milliseconds: 14:35 on any day becomes 1970-01-01 14:35 in the default time zone.
			calender.set(Calendar.YEAR, 1970);
			calender.set(Calendar.MONTH, 0);
			calender.set(Calendar.DATE, 1);
			java.util.Date date = calender.getTime();
			return date;
		}

		@Override
		public boolean isCacheUsed() {
			return false;
		}
	}

	/**
	 * Alias to the #DATETIME variable.
	 */
	public static class Now extends DateTime {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "NOW";

		/**
		 * Only the keyword differs; value, type and caching come from DateTime.
		 */
		@Override
		public String getImplementationId() {
			// change id.
			return IMPLEMENTATION_ID;
		}
	}

	public static class RulesetName extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "RULESETNAME";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			return String.class;
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// NAME OF EXECUTIONSET
			return ctxt.getExecutionSet().getName();
		}

		@Override
		public boolean isCacheUsed() {
			// The value comes from the execution set only, so it can be cached.
			return true;
		}

		/**
		 * Although constant, it is not wrapped; a type other than String is converted on each read
		 * instead.
		 */
		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed as it is constant.
			return false;
		}

		/**
		 * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isConstantValue()
		 * @see AbstractVariableAccessor#isShouldBeWrappedToConstantValue()
		 */
		@Override
		public boolean isConstantValue() {
			return true;
		}
	}

	public static class RootWritebase extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "ROOTWRITEBASE";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			// A null context gives no default type, which keeps the base wrapping rule from
			// applying.
			if (ctxt == null) {
				return null;
			}
			// Uses the root context, whereas Writebase uses the current one.
			return ctxt.getRootContext().getWriteBaseType();
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// root writebase
			return ctxt.getRootContext().getWriteBase();
		}

		@Override
		public boolean isCacheUsed() {
			return true;
		}

		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed.
			return false;
		}
	}

	public static class RootReadbase extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "ROOTREADBASE";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			if (ctxt == null) {
				return null;
			}
			// Uses the root context, whereas Readbase uses the current one.
			return ctxt.getRootContext().getReadBaseType();
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// root readbase
			return ctxt.getRootContext().getReadBase();
		}

		@Override
		public boolean isCacheUsed() {
			return true;
		}

		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed.
			return false;
		}
	}

	public static class Writebase extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "WRITEBASE";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			if (ctxt == null) {
				return null;
			}
			// Uses the current context, which may differ from the root one used by RootWritebase.
			return ctxt.getWriteBaseType();
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// writebase
			return ctxt.getWriteBase();
		}

		@Override
		public boolean isCacheUsed() {
			return true;
		}

		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed.
			return false;
		}
	}

	public static class Readbase extends AbstractVariableAccessor {
		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "READBASE";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			if (ctxt == null) {
				return null;
			}
			// Uses the current context, which may differ from the root one used by RootReadbase.
			return ctxt.getReadBaseType();
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			// readbase
			return ctxt.getReadBase();
		}

		@Override
		public boolean isCacheUsed() {
			return true;
		}

		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed.
			return false;
		}
	}

	/**
	 * Variable which alway return null.
	 */
	public static class NullValue extends AbstractVariableAccessor {

		private static final long serialVersionUID = 1L;
		public static final String IMPLEMENTATION_ID = GLOBAL_VAR_PREFIX + "NULL";

		@Override
		public String getImplementationId() {
			return IMPLEMENTATION_ID;
		}

		@Override
		public Class<?> getDefaultType(final IContext ctxt) {
			// No default type: unless the parent asks for one, the null value is returned
			// unconverted.
			return null;
		}

		@Override
		public Object getVarValue(final IExecutionContext ctxt) throws MAccessorException {
			return null;
		}

		@Override
		public boolean isCacheUsed() {
			// This is a constant value - return true.
			return true;
		}

		@Override
		public boolean isConstantValue() {
			// This is a constant value - return true.
			// isShouldBeWrappedToConstantValue should return false.
			return true;
		}

		@Override
		public boolean isShouldBeWrappedToConstantValue() {
			// Not needed as it is constant.
			return false;
		}

	}
}
