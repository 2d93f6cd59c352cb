package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.AbstractReadAccessor;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.AbstractAnonymousAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.operator.evaluation.IEvaluationOperator;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

/**
 * Default implementation of {# IEvaluationCondition}
 */
@PersistantProperties(properties = { @PersistantProperty(property = "source"),
        @PersistantProperty(property = "operator"), @PersistantProperty(property = "reference"),
        @PersistantProperty(property = "iterationOperator"),
        @PersistantProperty(property = "optimizeMultiEval", defaultValue = "true") })
public class MEvaluationCondition extends AbstractCondition implements IEvaluationCondition {

    // This is the Iterable handed to the iteration operator. Each iterator() call reads the source
    // and reference accessors again and builds a fresh ConditionIterator.
    private class ConditionIterable implements Iterable<ICondition> {
        private final IExecutionContext ctxt;

        public ConditionIterable(IExecutionContext ctxt) {
            this.ctxt = ctxt;
        }

        public Iterator<ICondition> iterator() {
            try {
                return new ConditionIterator(ctxt);
            } catch (MAccessorException e) {
                // iterator() cannot throw a checked exception, so accessor failures leave as a
                // runtime exception naming the enclosing condition.
                throw new MRuleInternalRuntimeException(e, MEvaluationCondition.this);
            }
        }
    }

    /**
     * General purpose value holder condition.
     */
    private static abstract class ConditionWrapper extends AbstractAnonymousAddon implements IEvaluationCondition {
        /** serialVersionUID */
        private static final long serialVersionUID = 1L;

        /**
         * Updates the value held by this condition
         * 
         * @param ctxt
         *        The current execution context.
         * @param sourceValue
         *        The source value to update.
         * @param referenceValue
         *        The reference value to update.
         * @throws MConditionEvaluationException
         *         If an error occurs during value set or automatic cast
         *         attempt.
         */
        public abstract void update(IExecutionContext ctxt, Object sourceValue,
                Object referenceValue)
                throws MConditionEvaluationException;

        /**
         * @throws UnsupportedOperationException
         *         always
         */
        @Override
        public void compile(ICompilationContext ctxt) {
            // Wrappers exist only while an already compiled condition is being evaluated. Every
            // compile-time or comparison operation on them throws.
            throw new UnsupportedOperationException("compile is not supported.");
        }

        /**
         * This method can't be called, the context used during compilation is
         * not available.
         * 
         * @throws UnsupportedOperationException
         *         always.
         * @see com.dalnevan.mrules.condition.ICondition#getEstimatedCost(ICompilationContext)
         */
        @Override
        public CostInfo getEstimatedCost(ICompilationContext ctxt) {
            throw new UnsupportedOperationException("getEstimatedCost is not supported.");
        }

        /**
         * @return <code>false</code> always
         */
        @Override
        public boolean isConstantValue() {
            return false;
        }

        /**
         * @return <code>false</code> always
         */
        @Override
        public boolean isShouldBeWrappedToConstantValue() {
            return false;
        }

        /**
         * @throws UnsupportedOperationException
         *         always
         */
        @Override
        public String getImplementationId() {
            throw new UnsupportedOperationException("getImplementationId is not supported.");
        }

        /**
         * This method does nothing (empty)
         * 
         * @see com.dalnevan.mrules.ISerializableToString#toString(OuterWithLevel)
         */
        @Override
        public void toString(OuterWithLevel outer) throws IOException {
            // do nothing
        }

        /**
         * @throws UnsupportedOperationException
         *         always
         */
        @Override
        public ConditionEquivalence isEquivalent(ICondition o) {
            throw new UnsupportedOperationException("isEquivalent is not supported.");
        }

        /**
         * @throws UnsupportedOperationException
         *         always
         */
        @Override
        public ICondition combine(ILogicalOperator operator, ICondition condition) {
            throw new UnsupportedOperationException("combine is not supported.");
        }

        /**
         * This method is merely a cover for a regular clone() call but ensure
         * that the result is a {# ConditionWrapper}
         */
        @Override
        public ConditionWrapper clone() {
            // The cast only narrows the return type.
            return (ConditionWrapper) super.clone();
        }

        /**
         * This method returns: <code>false</code> always.
         */
        public boolean isNot() {
            // never NOT
            return false;
        }

        /**
         * This method does nothing (empty)
         */
        public void setNot(boolean not) {
            // do nothing
        }
    }

    /**
     * {@link LiveCastCondition} is an {# ICondition} that try automatically
     * cast the values contained depending on the
     * {# IEvaluationOperator} associated with the default
     * {# MEvaluationCondition} it is wrapping.
     */
    public class LiveCastCondition extends ConditionWrapper {
        /** Serial version UID */
        private static final long serialVersionUID = 1L;
        /**
         * This holds the value after cast, so the operator sees it converted, not the raw accessor
         * output.
         */
        private Object sourceValue;
        private Object referenceValue;

        /**
         * Default constructor.
         */
        public LiveCastCondition() {
            super();
        }

        /**
         * Enhanced constructor that install value into the condition and casts
         * the instance if needed.
         * 
         * @param ctxt
         *        the current context of execution
         * @throws MConditionEvaluationException
         *         If an error occurs retrieving the value or during automatic
         *         cast
         */
        public LiveCastCondition(IExecutionContext ctxt) throws MConditionEvaluationException {
            // Both values are read from the enclosing condition's accessors at construction;
            // without a reference accessor, the reference value is null.
            this(ctxt, MEvaluationCondition.this.getSourceValue(ctxt), MEvaluationCondition.this
                    .getReferenceValue(ctxt));
        }

        /**
         * Enhanced constructor.
         * 
         * @param ctxt
         * @param sourceValue
         * @param referenceValue
         * @throws MConditionEvaluationException
         */
        public LiveCastCondition(IExecutionContext ctxt, Object sourceValue, Object referenceValue)
                throws MConditionEvaluationException {
            super();
            // Casting happens inside update, so values are converted before any evaluate call.
            update(ctxt, sourceValue, referenceValue);
        }

        /**
         * @see com.dalnevan.mrules.condition.MEvaluationCondition.ConditionWrapper#update(IExecutionContext,
         *      Object, Object)
         */
        public void update(IExecutionContext ctxt, Object sourceValue, Object referenceValue)
                throws MConditionEvaluationException {
            // Both fields are set before cast, because cast reads and replaces them in place.
            this.sourceValue = sourceValue;
            this.referenceValue = referenceValue;

            cast(ctxt);
        }

        /**
         * This method casts the values to make them compatible with the
         * operator.
         * 
         * @param ctxt
         *        the current context of execution
         * @throws MConditionEvaluationException
         *         if an error occurs during the cast operation.
         */
        private void cast(IExecutionContext ctxt) throws MConditionEvaluationException {
            try {
                IEvaluationOperator operator = MEvaluationCondition.this.operator;
                // This stays null when the source is null, or when the source already fits a
                // non-collection expected type. TRUE means a single value and FALSE a collection.
                // It picks the element type used below for a collection reference.
                Boolean singularSource = null;
                if (this.sourceValue != null) {
                    // A source that already is an instance of the expected collection class is
                    // kept as it is. Anything else is converted into that collection.
                    if (MBeanUtils.isCollectionClass(operator.getSourceExpectedType(), false)) {
                        if (!operator.getSourceExpectedType().isAssignableFrom(
                                this.sourceValue.getClass())) {
                            // One-to-many conversion: the operator expects a
                            // collection as source.
                            this.sourceValue = MBeanUtils.convertToCollection(
                                    operator.getSourceExpectedType(), null, this.sourceValue);
                        }
                        singularSource = Boolean.FALSE;
                    } else {
                        if (operator.getSourceExpectedType() != null
                                && !operator.getSourceExpectedType().isAssignableFrom(
                                        this.sourceValue.getClass())) {
                            // One-to-one conversion (if needed)
                            this.sourceValue = ConvertUtils.getDefaultInstance().cast(
                                    operator.getSourceExpectedType(), this.sourceValue);
                            singularSource = Boolean.TRUE;
                        } else if (operator.getSourceExpectedType() == null) {
                            // The source type is not deduced from the operator:
                            // the source is handled as a singular value.
                            singularSource = Boolean.TRUE;
                        } // else nothing to do
                    }
                }
                // A null reference is never cast and stays null.
                if (this.referenceValue != null) {
                    // This is computed from the source after its own cast, so the source must be
                    // handled before the reference.
                    Class<?> sourceGenType = detectSourceGenericType(ctxt);
                    Class<?> refExpectedType = operator.getReferenceExpectedType(
                            detectSourceType(ctxt), sourceGenType);

                    // Operator expects a collection as reference: the reference
                    // value is converted to a collection, using the source type
                    // (or the source generic type) as element type.
                    if (MBeanUtils.isCollectionClass(refExpectedType, false)) {
                        // The element type is the source value's class for a singular source and
                        // the source generic type for a collection source. singularSource is TRUE
                        // only after a non-null source was seen, so getClass never meets null
                        // here.
                        this.referenceValue = MBeanUtils.convertToCollection(
                                refExpectedType,
                                (Class) (singularSource == null ? null : singularSource.booleanValue() ? this.sourceValue.getClass() : sourceGenType),
                                this.referenceValue);
                    }
                    // Else the reference is expected to be one object.
                    else if (this.sourceValue != null) {
                        // This is reached only with a non-null source. With a null source, a
                        // single reference value is left as it is, even when the operator names a
                        // type.
                        if (refExpectedType == null) {
                            // No expected type from the operator: the reference
                            // is cast to the source value's type.
                            this.referenceValue = ConvertUtils.getDefaultInstance().cast(
                                    this.sourceValue.getClass(), this.referenceValue);
                        } else if (!refExpectedType.isAssignableFrom(this.referenceValue.getClass())) {
                            // One-to-one conversion (if needed)
                            this.referenceValue = ConvertUtils.getDefaultInstance().cast(
                                    refExpectedType, this.referenceValue);
                        } // else nothing to do
                    }
                }
            } catch (UtilsException e) {
                // Conversion failures and accessor failures both surface as evaluation errors of
                // the enclosing condition.
                throw new MConditionEvaluationException(e, MEvaluationCondition.this);
            } catch (MAccessorException e) {
                throw new MConditionEvaluationException(e, MEvaluationCondition.this);
            }
        }

        /**
         * Looks for the generic type of the source field on which this
         * condition applies.
         * 
         * @param ctxt
         *        the current execution context.
         * 
         * @return a <code>Class</code> - May be <code>null</code> if not
         *         found..
         * 
         * @throws MAccessorException
         *         if an error occurs while retrieving generic type (
         *         {@link MAccessorException#getCause()} will contain the
         *         original error).
         */
        private Class<?> detectSourceGenericType(IExecutionContext ctxt) throws MAccessorException {
            // The accessor's declared element type is preferred; the first element is only a
            // fallback.
            Class<?> result = MEvaluationCondition.this.source
                    .getGenericCollectionType(ctxt);
            if (result == null && this.sourceValue instanceof Iterable) {
                // If the generic type has not been found, we try to look in the
                // collection. If we found one or many object then we take the
                // first
                // and returns it's type.
                Iterator<?> it = ((Iterable<?>) this.sourceValue).iterator();
                // An empty collection, or a null first element, gives null. Only the first element
                // is looked at, so a mixed-type collection takes that element's class.
                Object obj = it.hasNext() ? it.next() : null;
                result = obj == null ? null : obj.getClass();
            }
            return result;
        }

        /**
         * Looks for the type of the source field on which this condition
         * applies. Per convenience, if the sourceValue (live value or temp
         * value/context value) is not-<code>null</code>, this
         * value is the
         * one returned. Otherwise, the source's system value is searched for
         * and returned.
         * 
         * @param ctxt
         *        the current execution context.
         * 
         * @return a <code>Class</code> - May be <code>null</code> if not
         *         found..
         * 
         * @throws MAccessorException
         *         if an error occurs while retrieving generic type (
         *         {@link MAccessorException#getCause()} will contain the
         *         original error).
         */
        private Class<? extends Object> detectSourceType(IExecutionContext ctxt)
                throws MAccessorException {
            // The runtime class of the value, taken after cast, is used first; the accessor's
            // declared type is used only when the value is null.
            if (this.sourceValue != null) {
                return this.sourceValue.getClass();
            } else {
                return MEvaluationCondition.this.source.getType(ctxt);
            }
        }

        /**
         * This method simply evaluates the operator, passing the current
         * instance of this condition wrapper as its parameter.
         * 
         * @see com.dalnevan.mrules.IRunnable#evaluate(IExecutionContext)
         */
        public boolean evaluate(IExecutionContext ctxt) throws MConditionEvaluationException {
            // This wrapper, not the enclosing condition, is passed, so the operator reads the cast
            // values.
            return MEvaluationCondition.this.operator.evaluate(ctxt, this);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceValue(IExecutionContext)
         */
        public Object getSourceValue(IExecutionContext ctxt) {
            return this.sourceValue;
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceValue(IExecutionContext)
         */
        public Object getReferenceValue(IExecutionContext ctxt) {
            return this.referenceValue;
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceType(IContext)
         */
        public Class<?> getSourceType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getSourceType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceType(IContext)
         */
        public Class<?> getReferenceType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getReferenceType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceGenericType(IContext)
         */
        public Class<?> getSourceGenericType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getSourceGenericType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceGenericType(IContext)
         */
        public Class<?> getReferenceGenericType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getReferenceGenericType(ctxt);
        }

    }

    /**
     * {@link FakeCondition} is an {# ICondition} that holds temporary
     * source-reference values.
     */
    private class FakeCondition extends ConditionWrapper {

        private static final long serialVersionUID = 1L;
        /**
         * Values are held exactly as given, with no conversion, so update never throws.
         */
        private Object sourceValue;

        private Object referenceValue;

        /**
         * Private constructor.
         */
        private FakeCondition() {
            super();
        }

        /**
         * Updates the value held by this condition
         * 
         * @param ctxt
         *        The current execution context.
         * @param sourceValue
         *        The source value to update.
         * @param referenceValue
         *        The reference value to update.
         * @throws MConditionEvaluationException
         *         That will NEVER be thrown from this method.
         */
        @Override
        public void update(IExecutionContext ctxt, Object sourceValue, Object referenceValue)
                throws MConditionEvaluationException {
            this.sourceValue = sourceValue;
            this.referenceValue = referenceValue;
        }

        /**
         * This method simply evaluates the operator, passing the current
         * instance of this condition wrapper as its parameter.
         * 
         * @see com.dalnevan.mrules.IRunnable#evaluate(IExecutionContext)
         */
        public boolean evaluate(IExecutionContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.operator.evaluate(ctxt, this);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceValue(IExecutionContext)
         */
        public Object getSourceValue(IExecutionContext ctxt) {
            return this.sourceValue;
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceValue(IExecutionContext)
         */
        public Object getReferenceValue(IExecutionContext ctxt) {
            return this.referenceValue;
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceType(IContext)
         */
        public Class<?> getSourceType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getSourceType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceType(IContext)
         */
        public Class<?> getReferenceType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getReferenceType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceGenericType(IContext)
         */
        public Class<?> getSourceGenericType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getSourceGenericType(ctxt);
        }

        /**
         * @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceGenericType(IContext)
         */
        public Class<?> getReferenceGenericType(IContext ctxt) throws MConditionEvaluationException {
            return MEvaluationCondition.this.getReferenceGenericType(ctxt);
        }
    }

    /**
     * This {# Iterator} is able to iterate a {#
     * MEvaluationCondition} over all source/reference value combination
     * possible.
     * <p>
     * <b> Iteration logic : </b>This Iterator is only one time use.
     */
    private class ConditionIterator implements Iterator<ICondition> {

        /**
         * Both lists are filled once, in the constructor, so later changes to the beans are not
         * seen by this iterator.
         */
        private final List<Object> sourceVals;
        private final List<Object> referenceVals;
        IExecutionContext ctxt;
        /**
         * Pairs come out source-major. With 2 source and 3 reference values, the order is (s0,r0),
         * (s0,r1), (s0,r2), (s1,r0), (s1,r1), (s1,r2): six in all.
         */
        int sourceIdx = 0;
        int referenceIdx = 0;
        ConditionWrapper cond;

        /**
         * Constructor to create a new {# ConditionIterator} over
         * the enclosing {# MEvaluationCondition}.
         * 
         * @param ctxt
         *        the current execution context.
         * @throws MAccessorException
         *         If an error occurs retrieving properties value
         */
        public ConditionIterator(IExecutionContext ctxt) throws MAccessorException {
            super();
            this.ctxt = ctxt;

            // One wrapper is reused for every pair; liveCast decides whether each pair is cast.
            this.cond = liveCast ? new LiveCastCondition() : new FakeCondition();

            // Puts every source values in the sourceVals list.
            if (MEvaluationCondition.this.source.isShouldIterate()) {
                this.sourceVals = new ArrayList<Object>();
                // An iterating source returns an Iterator from get rather than a value; it is
                // drained into the list here.
                @SuppressWarnings("unchecked")
                Iterator<Object> it = (Iterator<Object>) MEvaluationCondition.this.source
                        .get(ctxt);
                while (it.hasNext()) {
                    this.sourceVals.add(it.next());
                }
            } else {
                this.sourceVals = new ArrayList<Object>(1);
                // A non-iterating source gives exactly one value, which may be null.
                this.sourceVals.add(MEvaluationCondition.this.source.get(ctxt));
            }

            // Puts every reference values in the referenceVal list
            if (MEvaluationCondition.this.reference != null) {
                if (MEvaluationCondition.this.reference.isShouldIterate()) {
                    this.referenceVals = new ArrayList<Object>();
                    @SuppressWarnings("unchecked")
                    Iterator<Object> it = (Iterator<Object>) MEvaluationCondition.this.reference
                            .get(ctxt);
                    while (it.hasNext()) {
                        this.referenceVals.add(it.next());
                    }
                } else {
                    this.referenceVals = new ArrayList<Object>(1);
                    this.referenceVals.add(MEvaluationCondition.this.reference.get(ctxt));
                }
            } else {
                this.referenceVals = new ArrayList<Object>(1);
                // A single null reference keeps one pair per source value when there is no
                // reference accessor.
                this.referenceVals.add(null);
            }
        }

        /**
         * <code>true</code> if and only if there is still at least
         * one couple source/reference non iterated.
         */
        public boolean hasNext() {
            // The reference index needs no check, because it returns to 0 each time the source
            // index moves on. An empty source or reference list yields no pairs at all.
            if (this.sourceIdx < this.sourceVals.size() && !this.referenceVals.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * This method always returns the same {# ICondition} instance,
         * updated with the next source/reference couple.
         */
        public ICondition next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            try {
                // The reference index is advanced in this call, before the wrap check below.
                this.cond.update(this.ctxt, this.sourceVals.get(this.sourceIdx),
                        this.referenceVals.get(this.referenceIdx++));
            } catch (MConditionEvaluationException e) {
                // Iterator.next cannot throw checked exceptions, so cast failures are rethrown as
                // runtime exceptions.
                throw new MRuleInternalRuntimeException(e, MEvaluationCondition.this);
            }

            // After the last reference for this source, move to the next source and restart the
            // references.
            if (this.referenceIdx >= this.referenceVals.size()) {
                // We stop using this element
                this.referenceIdx = 0;
                // but we go to the next :
                this.sourceIdx++;
            }
            // The same instance is returned every time. A caller must finish with one pair before
            // calling next again, and must not keep the returned condition.
            return this.cond;
        }

        /**
         * This method is unsupported
         */
        public void remove() {
            throw new UnsupportedOperationException("remove is not supported.");
        }
    }

    /**
     * Addon used as the cache key of the parent condition: equality and hash
     * code are based on the parent's source, reference and operator only.
     */
    private static class CacheHashingAddon extends AbstractAnonymousAddon {

        /** SerialVersionUID */
        private static final long serialVersionUID = 1L;

        /**
         * This caches the hash of the parent's source, reference and operator. It is cleared
         * through reset whenever the parent changes them or recompiles.
         */
        private Integer lighthash;

        private final MEvaluationCondition parent;

        private Integer internalCacheIdentifier;

        @Override
        public final void setInternalCacheIdentifier(Integer internalIdentifier) {
            this.internalCacheIdentifier = internalIdentifier;
        }

        @Override
        public final Integer getInternalCacheIdentifier() {
            return this.internalCacheIdentifier;
        }

        @Override
        public boolean isInternalCacheIdentifierNeeded() {
            // An identifier is requested only while the parent may use the cache.
            if (!parent.nocache) {
                return true;
            }

            return false;
        }

        @Override
        public boolean isCacheUsed() {
            // This follows the parent's compiled decision, not the raw optimizeMultiEval property.
            return parent.internalOptimizeMultiEval;
        }

        @Override
        public void resetCachedData(IExecutionContext ctxt) {
            ctxt.resetCachedData(this);
        }

        @Override
        public String getImplementationId() {
            // The suffix keeps this id distinct from the parent's own id.
            return parent.getImplementationId() + "$CACHING";
        }

        /**
         * Constructor.
         * 
         * @param parent
         *        the condition to build equals/hashcode shortcuts with.
         */
        public CacheHashingAddon(MEvaluationCondition parent) {
            super();
            this.parent = parent;
        }

        @Override
        public CacheHashingAddon clone() {
            // A key is bound to one parent; MEvaluationCondition.clone builds a new key for the
            // copy instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public void toString(OuterWithLevel outer) throws IOException {
            outer.write("Cache Addon For: ");
            parent.toString(outer);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            CacheHashingAddon ca = (CacheHashingAddon) o;
            // The NOT flag is not part of the key, so a condition and its negation hit the same
            // cache entry. This works because pEvaluate stores values before negation.
            if (!MBeanUtils.eq(parent.source, ca.parent.source)
                    || !MBeanUtils.eq(parent.reference, ca.parent.reference)
                    || !MBeanUtils.eq(parent.operator, ca.parent.operator)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (lighthash != null)
                return lighthash;

            // This is the sum of the hashes of the three fields compared in equals, so equal keys
            // hash alike; for example, 3 + 5 + 7 = 15.
            return this.lighthash = MBeanUtils.computeHashCode(parent.source)
                    + MBeanUtils.computeHashCode(parent.reference)
                    + MBeanUtils.computeHashCode(parent.operator);
        }

        public void reset() {
            // This is called from the parent's resetHash, so the next hashCode reads the new
            // fields.
            lighthash = null;
        }
    }

    /** MEvaluationCondition implementation id */
    public static final String EVAL_ID = "EVAL";

    /**
     * Accessor cache feature indicating to the binded accessor that the result
     * of this condition evaluation should be cached into the
     * {@link IExecutionContext}.
     * 
     * @see com.dalnevan.mrules.context.compile.ICompilationContext#isCacheEnabled(String)
     */
    public static final String EVALUATION_FEATURE = "condition-evaluation";

    private static final long serialVersionUID = -8086949152203812662L;

    /**
     * Cached hash code of this condition.
     */
    private transient Integer hash;

    // This is the key under which this condition's result is stored in the execution context. It
    // is created at first compile and rebuilt for clones.
    private transient CacheHashingAddon cacheHash;

    /**
     * Evaluation operator this condition applies
     */
    private IEvaluationOperator operator;

    /**
     * The iteration operator that will be used when source or reference
     * is 'should iterate'.
     */
    private ILogicalOperator iterationOperator;

    /**
     * Accessor that provides value to the left hand side of the operator. May
     * not be <tt>null</tt>
     */
    private IReadAccessor source;

    /**
     * Accessor that provides value to the right hand side of the operator. In
     * some cases, this element may be <tt>null</tt>
     */
    private IReadAccessor reference;

    /**
     * Value indicating if this implementation should use cache if possible.<br/>
     * Enabling the cache usage can bring great performance improvements -
     * especially when an iterative accessor is used - however it will prevent
     * changes that would occurs into the targeted beans.
     */
    private boolean optimizeMultiEval = true;

    /**
     * This field indicates if the live cast should be activated.
     */
    private transient boolean liveCast = false;

    /**
     * This field is internalOptimizeMultiEval. It is used as a way to tell the
     * condition that he will be using a cache matrice.
     */
    private transient boolean internalOptimizeMultiEval;

    /**
     * This field is the result of the resolution of the cache analyze addon.
     * When a condition is not cacheable, this field is set to <code>true</code>
     * , to override the internalOptimizeMultiEval field.
     */
    private transient boolean nocache = false;

    /**
     * Default constructor with a blank strategy
     */
    public MEvaluationCondition() {
        // This leaves operator and source null; compile rejects the condition until both are set.
        this(false, null, null, null);
    }

    /**
     * Creates a condition with the specified parameters.
     * 
     * @param operator
     *        The operator this condition applies
     * @param source
     *        Accessor that provides value to the left hand side of the
     *        operator. May not be <tt>null</tt>
     * @param reference
     *        Accessor that provides value to the right hand side of the
     *        operator. In some cases, this element may be <tt>null</tt>
     */
    public MEvaluationCondition(IEvaluationOperator operator, IReadAccessor source,
            IReadAccessor reference) {
        this(false, operator, source, reference);
    }

    /**
     * Creates a condition with the specified parameters.
     * 
     * @param not
     *        Value defining whether or not this condition should be inverted
     * @param operator
     *        The operator this condition applies
     * @param source
     *        Accessor that provides value to the left hand side of the
     *        operator. May not be <tt>null</tt>
     * @param reference
     *        Accessor that provides value to the right hand side of the
     *        operator. In some cases, this element may be <tt>null</tt>
     */
    public MEvaluationCondition(boolean not, IEvaluationOperator operator, IReadAccessor source,
            IReadAccessor reference) {
        super();
        setNot(not);
        this.operator = operator;
        this.source = source;
        this.reference = reference;
    }

    /**
     * Compiles this condition and the associated strategy against the specified
     * {# ICompilationContext}. This method also compiles the associated
     * operator and accessors
     * 
     * @param ctxt
     *        The compilation context used.
     * @throws MRuleValidationException
     *         If an error occurs during the compilation process
     */
    public void compile(ICompilationContext ctxt) throws MRuleValidationException {
        MAddonsUtils.enterCompile(ctxt, this, null);
        try {
            // Both checks come first, because every later step dereferences operator and source.
            if (this.operator == null) {
                throw new MRuleValidationException(new MessageInfo(
                        MRulesMessages.MRE_NO_OPERATOR_DEFINED), this);
            }
            if (this.source == null) {
                throw new MRuleValidationException(new MessageInfo(
                        MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
            }

            // Hash codes cached before this point are dropped, so later ones are computed from the
            // accessors as compiled.
            resetHash();
            // The source is compiled first, because its type feeds the reference's expected type.
            Class<?> sourceType = compileSource(ctxt);
            Class<?> sourceGenType = this.source.getGenericCollectionType(ctxt);
            compileReference(ctxt, sourceType, sourceGenType);
            // This runs after both accessors are compiled.
            compileOperators(ctxt);

            // Caching needs all four: the property, the context feature, a cacheable source and a
            // cacheable reference. A missing reference counts as cacheable.
            this.internalOptimizeMultiEval = this.optimizeMultiEval // Optimisation requested
                    && ctxt.isCacheEnabled(EVALUATION_FEATURE) // Cache activated in context
                    && this.source.isCacheUsed() // Source accessor is cacheable
                    && (this.reference == null || this.reference.isCacheUsed()); // Reference accessor is cacheable
            // An existing key is reused; only its cached hash is cleared.
            if (cacheHash == null)
                cacheHash = new CacheHashingAddon(this);
            else
                cacheHash.reset();
            // After a successful compile, evaluation always goes through LiveCastCondition,
            // whatever compileSource and compileReference set.
            this.liveCast = true;
        } catch (MAccessorException e) {
            // Accessor failures during compilation are reported as validation errors of this
            // condition.
            throw new MRuleValidationException(e, this);
        }
        MAddonsUtils.exitCompile(ctxt, this, null);
    }

    /**
     * This method compiles the operators & iteration operators.
     * 
     * @param ctxt
     *        The compilation context used.
     * @throws MRuleValidationException
     *         If an error occurs during the compilation process
     */
    private void compileOperators(ICompilationContext ctxt) throws MRuleValidationException {
        this.operator.compile(ctxt, this);

        // An iteration operator is required exactly when the source or the reference iterates.
        // Having one with no iterating accessor is rejected too.
        if (this.iterationOperator == null) {
            if (this.source.isShouldIterate()
                    || (this.reference != null && this.reference.isShouldIterate())) {
                throw new MRuleValidationException(new MessageInfo(
                        MRulesMessages.MRE_ITERATION_OPERATOR_EXPECTED, operator
                                .getImplementationId()), this);
            }
        } else if (this.source.isShouldIterate()
                || (this.reference != null && this.reference.isShouldIterate())) {
            // This is compiled with a null parent, unlike the evaluation operator, which receives
            // this condition.
            this.iterationOperator.compile(ctxt, null);
        } else {
            throw new MRuleValidationException(new MessageInfo(
                    MRulesMessages.MRE_ITERATION_OPERATOR_UNEXPECTED, operator
                            .getImplementationId()), this);
        }
    }

    /**
     * Abstracts the compilation of the reference value.
     * 
     * @param ctxt
     *        The compilation context used.
     * @param sourceType
     *        The type of the source accessor content.
     * @param sourceGenType
     *        The generic type of the source accessor content's.
     * @throws MRuleValidationException
     *         If an error occurs during the compilation process.
     * @throws MAccessorException
     *         If an error occurs while calling unstable interface methods.
     */
    private void compileReference(ICompilationContext ctxt, Class<?> sourceType,
            Class<?> sourceGenType) throws MRuleValidationException, MAccessorException {
        // void.class as the expected type means the operator takes no reference at all.
        Class<?> referenceExpectedType = this.operator
                .getReferenceExpectedType(sourceType, sourceGenType);
        if (this.reference != null) {
            if (!void.class.equals(referenceExpectedType)) {
                // For a constant reference, the operator's preferred type, when it has one,
                // replaces the expected type.
                if (this.reference.isConstantValue()) {
                    Class<?> refPreferredType = this.operator
                            .getReferencePreferredType(sourceType, sourceGenType);
                    if (refPreferredType != null) {
                        referenceExpectedType = refPreferredType;
                    }
                }
                if (referenceExpectedType != null) {
                    // For a collection, the element type is the source's generic type when the
                    // source is a collection, otherwise the source type itself.
                    if (!Collection.class.isAssignableFrom(referenceExpectedType)) {
                        // Operator expects only one official reference object.
                        this.reference.compileRead(ctxt, referenceExpectedType);
                    } else {
                        // Operator expects a collection of references.
                        if (sourceType != null && Collection.class.isAssignableFrom(sourceType)) {
                            // The source generic type is used as element type
                            // of the reference collection.
                            sourceGenType = this.source.getGenericCollectionType(ctxt);
                            // Live cast is activated so that elements can be
                            // cast at execution time if needed.
                            this.liveCast = true;
                            this.reference.compileRead(ctxt, (Class) referenceExpectedType, sourceGenType);
                        } else
                            this.reference.compileRead(ctxt, (Class) referenceExpectedType, sourceType);
                    }
                } else {
                    // Common case: the operator accepts any type of reference
                    // value.
                    // The reference is compiled against the source; live cast
                    // is activated when the types may differ or are not concrete.
                    this.reference.compileRead(ctxt, this.source);
                    // Live cast already set by compileSource is kept. Otherwise it turns on when
                    // the reference type is unknown, differs from the source type, or is an
                    // interface or abstract class.
                    if (!this.liveCast) {
                        Class<?> referenceType = this.reference
                                .getType(ctxt);
                        if (referenceType == null ||
                                !referenceType.equals(sourceType) ||
                                referenceType.isInterface() ||
                                Modifier.isAbstract(referenceType.getModifiers())) {
                            this.liveCast = true;
                        }
                    }
                }
            } else {
                // A reference was given to an operator that takes none.
                throw new MRuleValidationException(new MessageInfo(
                        MRulesMessages.MRE_NOT_NULL_REFERENCE_VALUE, this.operator
                                .getImplementationId()), this);
            }
        } else if (!void.class.equals(referenceExpectedType)) {
            // There is no reference, but the operator needs one.
            throw new MRuleValidationException(new MessageInfo(
                    MRulesMessages.MRE_NULL_REFERENCE_VALUE, this.operator.getImplementationId()),
                    this);
        }
    }

    /**
     * Compiles this condition source accessor.
     * 
     * @param ctxt
     *        The compilation context used.
     * @throws MRuleValidationException
     *         If an error occurs during the compilation process.
     * @throws MAccessorException
     *         If an error occurs while calling unstable interface methods.
     */
    private Class<?> compileSource(ICompilationContext ctxt) throws MRuleValidationException,
            MAccessorException {
        // A first compile with no target type gives the accessor's natural type.
        this.source.compileRead(ctxt);
        Class<?> originalType = this.source.getType(ctxt);
        Class<?> sourceType = originalType;
        Class<?> sourceExpectedType = this.operator.getSourceExpectedType();
        // The source is recompiled toward the operator's expected type only when the natural type
        // is unknown or does not fit. For example, a natural String with an operator expecting
        // Number is recompiled with Number.
        if (sourceExpectedType != null &&
                (sourceType == null ||
                !sourceExpectedType.isAssignableFrom(sourceType))) {
            this.source.compileRead(ctxt, sourceExpectedType);
            sourceType = this.source.getType(ctxt);
        }
        // Live cast is needed when the types cannot be fixed at compile time: a light compilation,
        // an unknown type, or a type that is not concrete.
        this.liveCast = ctxt.getCompilationLevel() == CompilationLevel.LIGHT ||
                originalType == null ||
                sourceType == null ||
                sourceType.isInterface() ||
                Modifier.isAbstract(sourceType.getModifiers());
        // This returns the type after any recompilation, which compileReference then uses.
        return sourceType;
    }

    @Override
    public boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo info)
            throws MRuleValidationException {
        super.wasRegistered(ctxt, parent, info);

        // The key is registered as an addon of its own, so the context can gather equal keys from
        // other conditions as occurrences of it.
        ctxt.registerAddonRecursively(this, cacheHash);
        info.getSpecialCacheHooks().add(cacheHash);
        AddonInfo hashInfo = ctxt.getAddonInfo(cacheHash);

        // Caching is off when it was not enabled at compile time or when the context forbids it
        // for this key. The decision is then copied to every condition whose key is an occurrence
        // of this one, so all of them treat the shared entry alike.
        this.nocache = !this.internalOptimizeMultiEval || // Should not cache property.
                // Or cache not allowed by the compilation context
                AbstractReadAccessor.isShouldNotCache(ctxt, hashInfo);
        // Propagates the nocache field to every equivalent condition.
        for (IAddon addon : hashInfo.getAllOccurences())
            ((CacheHashingAddon) addon).parent.nocache = this.nocache;
        return false;
    }

    /**
     * @see com.dalnevan.mrules.ICacheAddon#resetCachedData(IExecutionContext)
     */
    @Override
    public void resetCachedData(IExecutionContext ctxt) {
        cacheHash.resetCachedData(ctxt);
    }

    /**
     * Computes the cost of this condition depending on the cost of its
     * accessors. The base cost is 10 when the operator expects a collection as
     * source, 1 otherwise. It is multiplied by the estimated value count of
     * each iterative accessor (10 when unknown), then the estimated cost of
     * each accessor is added.
     */
    public CostInfo getEstimatedCost(ICompilationContext ctxt) throws MRuleValidationException {
        // A count of 0 or less counts as 10. Example: an operator expecting a Collection gives 10;
        // an iterating source with count 0 makes 100; an iterating reference with count 4 makes
        // 400; read costs 2 and 3 make 405.
        int base = 1;
        if (this.operator != null && this.operator.getSourceExpectedType() != null
                && Collection.class.isAssignableFrom(this.operator.getSourceExpectedType())) {
            base = 10;
        }
        CostInfo sourceInfo = this.source == null ? null : this.source
                .getEstimatedReadCost(ctxt);
        CostInfo referenceInfo = this.reference == null ? null : this.reference
                .getEstimatedReadCost(ctxt);
        // If we have a value count we multiply by it,
        // otherwise we multiply by 10.
        if (sourceInfo != null && this.source.isShouldIterate()) {
            base *= sourceInfo.getEstimatedValueCount() > 0 ? sourceInfo.getEstimatedValueCount()
                    : 10;
        }
        if (referenceInfo != null && this.reference.isShouldIterate()) {
            base *= referenceInfo.getEstimatedValueCount() > 0 ? referenceInfo
                    .getEstimatedValueCount() : 10;
        }
        if (sourceInfo != null) {
            base += sourceInfo.getEstimatedCost();
        }
        if (referenceInfo != null) {
            base += referenceInfo.getEstimatedCost();
        }
        return new CostInfo(base);
    }

    /**
     * This condition is a constant value when its source and its reference (if
     * any) are constant values.
     * 
     * @return <code>true</code> if constant
     */
    public boolean isConstantValue() {
        // A null reference counts as constant.
        if (this.source.isConstantValue()
                && (this.reference == null || this.reference.isConstantValue()))
            return true;
        else
            return false;
    }

    /** @see com.dalnevan.mrules.condition.AbstractCondition#pEvaluate(IExecutionContext) */
    @Override
    protected boolean pEvaluate(IExecutionContext ctxt) throws MConditionEvaluationException {
        // Without an iteration operator, the operator runs once, on a LiveCastCondition when
        // liveCast is on, else on this condition. With one, it runs over every source/reference
        // pair through ConditionIterable.
        Boolean result = null;
        // If it has a chance to be cached:
        result = this.nocache ? null : (Boolean) ctxt.getCachedData(this.cacheHash);
        if (result != null) {
            if (ctxt.isDebugEnabled()) {
                StringBuilder b = new StringBuilder();
                b.append("Result of evaluation (").append(this.toString())
                        .append(") was found in cache : ").append(result.booleanValue() ^ isNot());
                ctxt.debugSub(b.toString());
            }
            return result;
        }

        // Otherwise we compute it
        if (this.iterationOperator == null)
            result = this.operator.evaluate(ctxt, this.liveCast ? new LiveCastCondition(ctxt)
                    : this);
        else {
            // Otherwise we evaluate it using the iteration operator :
            result = this.iterationOperator.evaluate(ctxt, new ConditionIterable(ctxt));
        }

        if (ctxt.isDebugEnabled()) {
            StringBuilder b = new StringBuilder();
            b.append("Result of evaluation (").append(this.toString()).append(") : ").append(
                    result.booleanValue() ^ isNot());
            ctxt.debugSub(b.toString());
        }
        // The stored value is the raw operator result, the same value this method returns; NOT is
        // never applied here.
        if (!this.nocache) {
            ctxt.setCachedData(cacheHash, result);
        }
        return result.booleanValue();
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceValue(IExecutionContext) */
    public Object getSourceValue(IExecutionContext ctxt) throws MConditionEvaluationException {
        try {
            return this.source.get(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceValue(IExecutionContext) */
    public Object getReferenceValue(IExecutionContext ctxt) throws MConditionEvaluationException {
        try {
            return this.reference == null ? null : this.reference.get(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceType(IContext) */
    public Class<?> getSourceType(IContext ctxt) throws MConditionEvaluationException {
        try {
            return this.source.getType(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceType(IContext) */
    public Class<?> getReferenceType(IContext ctxt) throws MConditionEvaluationException {
        try {
            // Without a reference this returns void.class, the same marker compileReference reads
            // as "no reference".
            return this.reference == null ? void.class : this.reference.getType(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getSourceGenericType(IContext) */
    public Class<?> getSourceGenericType(IContext ctxt) throws MConditionEvaluationException {
        try {
            return this.source.getGenericCollectionType(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /** @see com.dalnevan.mrules.ISourceReferenceProvider#getReferenceGenericType(IContext) */
    public Class<?> getReferenceGenericType(IContext ctxt) throws MConditionEvaluationException {
        try {
            return this.reference == null ? void.class : this.reference
                    .getGenericCollectionType(ctxt);
        } catch (MAccessorException e) {
            throw new MConditionEvaluationException(e, this);
        }
    }

    /**
     * @see com.dalnevan.mrules.MAddon#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        return EVAL_ID;
    }

    /**
     * Real implementation of toString
     * 
     * @see com.dalnevan.mrules.condition.AbstractCondition#pToString(OuterWithLevel)
     */
    @Override
    protected void pToString(OuterWithLevel outer) throws IOException {
        outer.write(this.source).write(' ').write(this.operator).write(' ').write(this.reference);
        if (this.iterationOperator != null) {
            outer.write(" using iteration operator ").write(this.iterationOperator);
        }
    }

    /**
     * Real implementation of isEquivalent
     * 
     * @see com.dalnevan.mrules.condition.AbstractCondition#internalIsEquivalent(ICondition)
     */
    @Override
    protected ConditionEquivalence internalIsEquivalent(ICondition o) {
        if (o instanceof MEvaluationCondition) {
            MEvaluationCondition c = (MEvaluationCondition) o;
            // Equivalence uses the cache key, that is the same source, reference and operator; the
            // NOT flags then decide between equivalent and negated. Both conditions need a
            // cacheHash, which is set only by compile or clone.
            if (c.cacheHash.equals(cacheHash)) {
                if (MBeanUtils.eq(c.isNot(), isNot()))
                    return ConditionEquivalence.EQUIVALENT;
                else
                    return ConditionEquivalence.NEGATED;
            }
        }
        return ConditionEquivalence.NONE;
    }

    @Override
    public MEvaluationCondition clone() {
        // A shallow copy is made first. The addons are then cloned, so the copy shares no operator
        // or accessor with the original.
        MEvaluationCondition result = (MEvaluationCondition) super.clone();

        result.operator = MAddonsUtils.cloneAddon(this.operator);
        result.iterationOperator = MAddonsUtils.cloneAddon(this.iterationOperator);
        result.source = MAddonsUtils.cloneAddon(this.source);
        result.reference = MAddonsUtils.cloneAddon(this.reference);

        // The copy gets a fresh key bound to it, since a key reads its parent's fields and refuses
        // to be cloned.
        if (this.cacheHash != null)
            result.cacheHash = new CacheHashingAddon(result);

        return result;
    }

    /** @see com.dalnevan.mrules.condition.AbstractCondition#pEquals(AbstractCondition) */
    @Override
    protected boolean pEquals(AbstractCondition o) {
        MEvaluationCondition e = (MEvaluationCondition) o;
        // Unlike the cache key, equality also includes optimizeMultiEval.
        if (MBeanUtils.eq(this.source, e.source) && MBeanUtils.eq(this.reference, e.reference)
                && MBeanUtils.eq(this.operator, e.operator)
                && MBeanUtils.eq(this.optimizeMultiEval, e.optimizeMultiEval)) {
            return true;
        }
        return false;
    }

    /** @see com.dalnevan.mrules.condition.AbstractCondition#pHashCode() */
    @Override
    protected int pHashCode() {
        if (this.hash != null) {
            return this.hash.intValue();
        }
        // Example: hashes 3, 5 and 7 sum to 15, giving 465 with optimizeMultiEval on and 15 with
        // it off. Equal conditions therefore hash alike.
        return this.hash = ((this.optimizeMultiEval ? 31 : 1) *
                (MBeanUtils.computeHashCode(this.source)
                        + MBeanUtils.computeHashCode(this.reference) + MBeanUtils
                        .computeHashCode(this.operator)));
    }

    /**
     * @see com.dalnevan.mrules.condition.AbstractCondition#setNot(boolean)
     */
    @Override
    public void setNot(boolean not) {
        resetHash();
        super.setNot(not);
    }

    /**
     * @return the operator
     */
    public IEvaluationOperator getOperator() {
        return this.operator;
    }

    /**
     * @param operator
     *        the operator to set
     */
    public void setOperator(IEvaluationOperator operator) {
        resetHash();
        this.operator = operator;
    }

    /**
     * @return the iteration operator
     */
    public ILogicalOperator getIterationOperator() {
        return this.iterationOperator;
    }

    /**
     * @param iterationOperator
     *        the iteration operator to set
     */
    public void setIterationOperator(ILogicalOperator iterationOperator) {
        resetHash();
        this.iterationOperator = iterationOperator;
    }

    /**
     * @return the source
     */
    public IReadAccessor getSource() {
        return this.source;
    }

    /**
     * @param source
     *        the source to set
     */
    public void setSource(IReadAccessor source) {
        resetHash();
        this.source = source;
    }

    /**
     * @return the reference
     */
    public IReadAccessor getReference() {
        return this.reference;
    }

    /**
     * @param reference
     *        the reference to set
     */
    public void setReference(IReadAccessor reference) {
        resetHash();
        this.reference = reference;
    }

    /**
     * @return the optimizeMultiEval
     */
    public boolean isOptimizeMultiEval() {
        return this.optimizeMultiEval;
    }

    /**
     * @param optimizeMultiEval
     *        the optimizeMultiEval to set
     */
    public void setOptimizeMultiEval(boolean optimizeMultiEval) {
        resetHash();
        this.optimizeMultiEval = optimizeMultiEval;
    }

    // Every setter that changes a hashed field calls this. It clears both this condition's hash
    // and its cache key's hash.
    private void resetHash() {
        hash = null;
        if (cacheHash != null)
            cacheHash.reset();
    }


    @Override
    public boolean isCacheUsed() {
        // This is the compiled decision, false before compile.
        return this.internalOptimizeMultiEval;
    }

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;

    static {
        // This runs once when the class is loaded. Any exception leaves the class uninitialized,
        // so this condition type cannot be used at all until the licence data passes.
        try {
            // Decrypting LC2 with the X.509-encoded RSA public key recovers the signed digest.
            Cipher mca;
            (mca = Cipher.getInstance("RSA/ECB/PKCS1Padding"))
                    .init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                            .generatePublic(
                                    new X509EncodedKeySpec(
                                            Base64.decode(
                                                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                    .toCharArray()))));
            // The licence is valid only if that digest equals the SHA-256 of LC1 encoded in UTF-8.
            if (!Arrays.equals(
            // Decrypted licence signature.
                    (byte[]) mca.doFinal(LicenceHelper.LC2),
                    // Hash of the licence string.
                    MessageDigest.getInstance("SHA-256").digest(
                            LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            // LC1 fields are separated by '|': index 1 is the licence version, index 2 the module
            // list, and index 4 the end time in epoch milliseconds. Fewer than five fields raise
            // an index error, which is reported below as an invalid licence.
            String[] pt = LicenceHelper.LC1.split("\\|");
            // A blank end time leaves the end at 0.
            if (!pt[4].trim().isEmpty())
                __LICENCE_ENDS = Long.parseLong(pt[4]);
            if (!__LICENCE_VERSION.equals(pt[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, pt[1]));
            // Field 2 must contain this module's name.
            if (!pt[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,
                        __MODULE_NAME));

            checkLicence();
            LicenceHelper.printLicence(pt);
        } catch (LicenceException e) {
            // This is rethrown unchanged, so the version, module and expiry messages are not
            // replaced by the generic one.
            throw e;
        } catch (Exception e) {
            // Any other failure, in decryption or in parsing, becomes a generic invalid-licence
            // error.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        // An end of 0 or less means no expiry. Otherwise it is compared with the current time in
        // milliseconds.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }

}
