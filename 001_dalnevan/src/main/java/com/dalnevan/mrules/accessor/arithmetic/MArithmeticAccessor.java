/*
 * Abstract base for read accessors that fold a sequence of numeric inputs into one BigDecimal.
 * compileValue checks that a source or values are present, fixes the result type, and compiles the
 * inputs; property and condition are compiled in a light sub-context. At read time internalGet
 * chains the iterated source and the values into one MultipleIterator and wraps it in an
 * InternalIterator, which reads property from each element and tests condition. It hands that
 * iterator to the subclass's evaluate, rounds the result with decimals, and casts it to the type
 * fixed at compile time. compileValue is the only shown writer of internalExpectedType, so
 * compiling must come before reading for that cast to happen.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.AbstractReadAccessor;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.mrules.util.iterate.AccessorGetIterator;
import com.dalnevan.mrules.util.iterate.AccessorValuesIterator;
import com.dalnevan.mrules.util.iterate.MultipleIterator;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

@PersistantProperties(properties = {
        @PersistantProperty(property = "source"),
        @PersistantProperty(property = "values", alias = "value"),
        @PersistantProperty(property = "property"),
        @PersistantProperty(property = "condition"),
        @PersistantProperty(property = "decimals")
})
public abstract class MArithmeticAccessor extends AbstractReadAccessor {

    private static final long serialVersionUID = 5108768719129317709L;

    private IReadAccessor source;

    private List<IReadAccessor> values;

    private IReadAccessor property;

    private ICondition condition;

    private Rounder decimals;

    // Fixed by compileValue, which falls back to BigDecimal when the caller gives no type. It is
    // transient, so after deserialization it is null: getType then returns null and internalGet
    // returns the uncast result until the accessor is compiled again.
    private transient Class<?> internalExpectedType;

    public MArithmeticAccessor() {
        super();
    }

    public MArithmeticAccessor(final IReadAccessor __source) {
        source = __source;
    }

    // Keeps the caller's list itself, so later changes made through that list are seen by this
    // accessor.
    public MArithmeticAccessor(final List<IReadAccessor> __sources) {
        values = __sources;
    }

    // A null array leaves values null. Otherwise the elements are copied into a new ArrayList, so
    // changing the array afterwards has no effect here.
    public MArithmeticAccessor(final IReadAccessor... __sources) {
        if (__sources != null) {
            values = new ArrayList<IReadAccessor>(__sources.length);
            for (final IReadAccessor accessor : __sources) {
                values.add(accessor);
            }
        }
    }

    public MArithmeticAccessor(final Rounder roundDecimals) {
        decimals = roundDecimals;
    }

    // Delegates to the matching single-input constructor first and only then sets the rounder.
    public MArithmeticAccessor(final Rounder roundDecimals, final IReadAccessor __source) {
        this(__source);
        decimals = roundDecimals;
    }

    public MArithmeticAccessor(final Rounder roundDecimals, final List<IReadAccessor> __sources) {
        this(__sources);
        decimals = roundDecimals;
    }

    public MArithmeticAccessor(final Rounder roundDecimals, final IReadAccessor... __sources) {
        this(__sources);
        decimals = roundDecimals;
    }

    @Override
    public void compileValue(final ICompilationContext ctxt, final Class<?> expectedType) throws MRuleValidationException {
        // At least one input is required. A present but empty values list counts as missing when
        // source is null.
        if (source == null && (values == null || values.isEmpty())) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source / values"), this);
        }

        internalExpectedType = (expectedType == null ? BigDecimal.class : expectedType);

        // An iterating source is compiled through the two-argument form. Any other source goes
        // through the three-argument form with a null first type. In both cases its value is later
        // turned into an iterator by internalGet.
        if (source != null) {
            if (source.isShouldIterate()) {
                source.compileRead(ctxt, getInternalExpectedType());
            } else {
                source.compileRead(ctxt, null, getInternalExpectedType());
            }
        }

        if (values != null) {
            for (final IReadAccessor accessor : values) {
                // Every entry of values is compiled against getInternalExpectedType(). That is
                // BigDecimal without a property and null with one, because then the elements are
                // arbitrary objects and property extracts the number.
                accessor.compileRead(ctxt, getInternalExpectedType());
            }
        }

        if (property != null || condition != null) {
            // Property and condition run once per element rather than once per read, so they get a
            // light sub-context. Property must yield a BigDecimal.
            final ICompilationContext subCtxt = CompilationContextWrapper.getSubContext(ctxt, CompilationLevel.LIGHT, null);

            if (property != null) {
                property.compileRead(subCtxt, BigDecimal.class);
            }
            if (condition != null) {
                condition.compile(subCtxt);
            }
        }
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt, final Class<C> expectedType, final Class<G> expectedGenericType)
            throws MRuleValidationException {
        // The result is always a single number, so asking for a collection always fails
        // validation.
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_VALUE_ONLY_ACCESSOR), this);
    }

    @Override
    public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
        // il faut récupérer de toute façon 1 fois l'objet d'entrée de
        // l'accesseur !
        final CostInfo cost = new CostInfo(1);
        // addCost approximates how many values are produced. Its final amount is added once at the
        // end, with a minimum of 1.
        int addCost = 1;

        if (source != null) {
            final CostInfo subCost = source.getEstimatedReadCost(ctxt);

            cost.addEstimatedCost(subCost.getEstimatedCost());
            // This overwrites the default of 1 rather than adding to it. Example: a source costing
            // 4 that yields 5 values gives 1 + 4 = 5, addCost = 4, and a total of 9.
            addCost = subCost.getEstimatedValueCount() - 1;
        }

        if (values != null && !values.isEmpty()) {
            // Example with no source and three values each costing 2: 1 + 2 = 3, then three times
            // 2 gives 9, addCost = 1 + 2 = 3, and the final total is 12.
            cost.addEstimatedCost(values.size() - 1);
            addCost += values.size() - 1;

            for (final IReadAccessor accessor : values) {
                cost.addEstimatedCost(accessor.getEstimatedReadCost(ctxt).getEstimatedCost());
            }
        }

        // property et sa condition sont itérés !
        if (property != null) {
            // Property and condition costs are added once each, not multiplied by the number of
            // values.
            cost.addEstimatedCost(property.getEstimatedReadCost(ctxt).getEstimatedCost());
        }
        if (condition != null) {
            cost.addEstimatedCost(condition.getEstimatedCost(ctxt).getEstimatedCost());
        }

        // affecte le nombre de valeurs produites !
        cost.addEstimatedCost(addCost <= 0 ? 1 : addCost);

        return cost;
    }

    @Override
    protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {
        // The source's elements are yielded first, followed by the values read one by one and
        // converted to the internal expected type.
        final MultipleIterator it = new MultipleIterator();

        if (source != null) {
            it.addIterator(MRulesUtils.getIterator(source.get(ctxt), true));
        }
        if (values != null) {
            it.addIterator(new AccessorValuesIterator<>(ctxt, values.iterator(), getInternalExpectedType()));
        }

        // evaluate is called once in either branch. format is applied only when
        // shouldFormatResult() is true.
        Object out = shouldFormatResult() ? format(evaluate(ctxt, new InternalIterator(ctxt, it))) : evaluate(ctxt, new InternalIterator(ctxt, it));

        // The cast to the compile-time type runs only after compileValue. A conversion failure is
        // rethrown as an accessor exception that names this accessor.
        if (internalExpectedType != null) {
            try {
                out = ConvertUtils.getDefaultInstance().cast(internalExpectedType, out);
            } catch (final UtilsException e) {
                throw new MAccessorException(e, this);
            }
        }

        return out;
    }

    // Subclasses combine the inputs here. They read numbers from the InternalIterator and use
    // isValidValue() to skip elements that fail the condition.
    protected abstract BigDecimal evaluate(final IExecutionContext ctxt, InternalIterator it) throws MAccessorException;

    // Subclasses can return false to keep the unrounded result from evaluate.
    protected boolean shouldFormatResult() {
        return true;
    }

    // With no rounder the value passes through unchanged.
    protected final BigDecimal format(final BigDecimal ret) {
        if (decimals == null) {
            return ret;
        }

        return decimals.round(ret);
    }

    public Class<?> getInternalExpectedType() {
        if (property == null) {
            return BigDecimal.class;
        }

        return null;
    }

    // Returns null until compileValue has run.
    @Override
    public Class<?> getType(final IContext ctxt) throws MAccessorException {
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException {
        // jamais !
        return null;
    }

    @Override
    public boolean isShouldIterate() {
        // jamais !
        return false;
    }

    // Inputs, property, condition and rounder are cloned, so the copy can be changed or recompiled
    // without affecting this instance.
    @Override
    public MArithmeticAccessor clone() {
        final MArithmeticAccessor copy = (MArithmeticAccessor) super.clone();

        copy.values = MAddonsUtils.cloneAddons(values);
        copy.source = MAddonsUtils.cloneAddon(source);
        copy.property = MAddonsUtils.cloneAddon(property);
        copy.condition = MAddonsUtils.cloneAddon(condition);
        copy.decimals = (decimals == null ? null : decimals.clone());

        return copy;
    }

    // The compile-time type is part of equality, so two accessors with the same definition that
    // were compiled for different types are not equal. hashCode sums the same fields, which keeps
    // the two methods consistent.
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MArithmeticAccessor accessor = (MArithmeticAccessor) o;
        return (MBeanUtils.eq(source, accessor.source) && MBeanUtils.eq(values, accessor.values) && MBeanUtils.eq(property, accessor.property)
                && MBeanUtils.eq(condition, accessor.condition) && MBeanUtils.eq(internalExpectedType, accessor.internalExpectedType)
                && MBeanUtils.eq(decimals, accessor.decimals));
    }

    @Override
    public int hashCode() {
        return (MBeanUtils.computeHashCode(source) + MBeanUtils.computeHashCode(values) + MBeanUtils.computeHashCode(property)
                + MBeanUtils.computeHashCode(condition) + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(decimals));
    }

    // Writes the implementation id and the inputs only. Property, condition and rounding do not
    // appear in the output.
    @Override
    public void toString(final OuterWithLevel __out) throws IOException {
        __out.write(getImplementationId()).write('(');
        if (source != null && values != null) {
            __out.write(source);
            __out.write(", ");
            __out.write(values);
        } else {
            __out.write(source == null ? (Object) values : (Object) source);
        }
        __out.write(')');
    }

    // True only when every present child uses the cache. A null source, property or condition does
    // not block caching.
    @Override
    public boolean isCacheUsed() {
        if (source != null && !source.isCacheUsed()) {
            return false;
        }
        if (!MAddonsUtils.isCacheUsed(values)) {
            return false;
        }
        if (property != null && !property.isCacheUsed()) {
            return false;
        }
        if (condition != null && !condition.isCacheUsed()) {
            return false;
        }
        return true;
    }

    public IReadAccessor getSource() {
        return source;
    }

    public void setSource(final IReadAccessor __source) {
        source = __source;
    }

    public List<IReadAccessor> getValues() {
        return values;
    }

    public void setValues(final List<IReadAccessor> __sources) {
        values = __sources;
    }

    public IReadAccessor getProperty() {
        return property;
    }

    public void setProperty(final IReadAccessor propertyAccessor) {
        property = propertyAccessor;
    }

    public ICondition getCondition() {
        return condition;
    }

    public void setCondition(final ICondition __condition) {
        condition = __condition;
    }

    public Rounder getDecimals() {
        return decimals;
    }

    // Returns -1 when there is no rounder or the rounder sets no decimal count.
    public int getMaxDecimals() {
        if (decimals == null || decimals.getDecimals() == null) {
            return -1;
        }

        return decimals.getDecimals().intValue();
    }

    public void setDecimals(final Rounder roundDecimals) {
        decimals = roundDecimals;
    }

    // Chained elements pass through the base iterator with the outer property accessor and
    // BigDecimal as the target type. The outer condition is evaluated against the current
    // element's context wrapper. With no condition, every element is valid.
    protected class InternalIterator extends AccessorGetIterator<BigDecimal> {

        public InternalIterator(final IExecutionContext ctxt, final Iterator<? extends Object> it) {
            super(ctxt, MArithmeticAccessor.this.property, it, BigDecimal.class);
        }

        public boolean isValidValue() throws MAccessorException {
            try {
                return (MArithmeticAccessor.this.condition == null ? true : MArithmeticAccessor.this.condition.evaluate(getCurrentContextWrapper()));
            } catch (final MConditionEvaluationException e) {
                // Condition failures are reported against the outer accessor, not the iterator.
                throw new MAccessorException(e, MArithmeticAccessor.this);
            }
        }

    }

    // -----------------------------------------------------------------------
    //
    // LICENCE
    //
    // -----------------------------------------------------------------------

    private static final String __MODULE_NAME = "BRE";

    private static final String __LICENCE_VERSION = "2";

    // Expiry time in epoch milliseconds. Zero means the licence never expires.
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs once when the class loads. LicenceHelper.LC2 is decrypted with the embedded RSA
        // public key and must equal the SHA-256 of LicenceHelper.LC1 in UTF-8. LC1 is then split
        // on '|' and its version, module and expiry fields are checked. Any failure throws an
        // unchecked LicenceException out of the initializer, which makes the class unusable.
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));

            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                // licence invalide !
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Infos : 1 version ; 2 module ; 4 expiration
            final String[] infos = LicenceHelper.LC1.split("\\|");

            // Field 4 holds the expiry. A blank field keeps the value 0, meaning no expiry.
            if (!infos[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(infos[4]);
            }

            if (!__LICENCE_VERSION.equals(infos[1])) {
                // licence invalide !
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            }

            // Field 2 passes when the module name appears anywhere in it, for example inside a
            // semicolon-separated list.
            if (!infos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(infos);
        } catch (final LicenceException e) {
            throw e;
        } catch (final Exception e) {
            // Any other error, such as a crypto failure, a short field array or a bad number, is
            // reported as an invalid licence, with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        // Expired only when an expiry was set and the current time is past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
