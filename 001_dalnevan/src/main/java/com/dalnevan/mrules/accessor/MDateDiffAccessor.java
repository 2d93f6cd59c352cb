/*
 * Computes the difference between two dates read by two sub-accessors, in a unit given by a third
 * accessor that is read as a Character. DateUtils does the calculation, and the result is cast to
 * the compiled target type. compileValue or compileCollection must run first. Either way,
 * commonCompile checks that all three accessors are set, compiles them and records the target
 * types. internalGet, getType and getGenericCollectionType read those types later. A null on
 * either date gives a null result rather than an error. Loading the class runs the same licence
 * check as the other accessors, and a failure there stops the class from initializing.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.DateUtils;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Date Difference Accessor.
 *
 */
@PersistantProperties(properties = { @PersistantProperty(property = "date1"),
                                     @PersistantProperty(property = "date2"),
                                     @PersistantProperty(property = "field") })
public class MDateDiffAccessor extends AbstractReadAccessor {
    
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The identifier value for this implementation
     */
    public static final String DATEDIFF_ID = "DATEDIFF";
    
    /** First part of the input */
    private IReadAccessor date1;
    
    /** Second part of the input */
    private IReadAccessor date2;
    
    /** The unit of the difference between date1 and date2, read as a character */
    private IReadAccessor field;
    
    /** Internal expect type */
    protected transient Class<?> internalExpectedType;
    
    /** Internal generic class for collection case */
    protected transient Class<?> internalExpectedGenericType;
    
    /**
     * default Constructor.
     */
    public MDateDiffAccessor() {
        // The no-argument constructor leaves all three accessors null, so they must be set through
        // the setters before any compile call succeeds.
        super();
    }
    
    /**
     * Creates a new <code>MDateDiffAccessor</code> instance complete constructor.
     *
     * @param _date1
     *            the date accessor 1;
     * @param _date2
     *            the date accessor 2;
     * @param _field the field name;
     */
    public MDateDiffAccessor(IReadAccessor _date1, IReadAccessor _date2, IReadAccessor _field) {
        super();
        date1 = _date1;
        date2 = _date2;
        field = _field;
    }
    
    /**
     * {@inheritDoc} <br>
     * The expected type defaults to Long.
     *
     * @throws MRuleValidationException
     *             Exception generated if fail
     */
    public void compileValue(final ICompilationContext _ctxt, final Class<?> _expectedType) throws MRuleValidationException {
        // Value mode uses Long when no type is asked for and passes null as the generic type.
        // Example: compileValue(ctxt, null) stores Long as the type and null as the generic type.
        // The raw cast is needed because commonCompile types its argument as a collection class.
        commonCompile(_ctxt, (Class) ((_expectedType == null) ? Long.class : _expectedType), null);
    }
    
    /**
     * {@inheritDoc} <br>
     * The expected generic type defaults to Long.
     *
     * @throws MRuleValidationException
     *             Exception generated if fail
     */
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext _ctxt, final Class<C> _expectedType,
                                                               final Class<G> _expectedGenericType) throws MRuleValidationException {
        // Collection mode keeps the requested collection class as it is and defaults the element
        // type to Long.
        commonCompile(_ctxt, _expectedType, (Class) ((_expectedGenericType == null) ? Long.class : _expectedGenericType));
    }
    
    /**
     * Common compile.
     *
     * @param _ctxt
     *            the overall context.
     * @param _expectedType
     *            the expected type.
     * @param _expectedGenericType
     *            the expected generic type.
     * @throws MRuleValidationException
     *             in case of validation error.
     */
    private <C extends Collection<G>, G> void commonCompile(final ICompilationContext _ctxt, final Class<C> _expectedType,
                                                            final Class<G> _expectedGenericType) throws MRuleValidationException {
        // check attributes
        if (date1 == null) {
            // The attributes are checked in the order date1, date2, field, and only the first
            // missing one is named. Nothing is compiled or stored when any of them is missing.
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "date1"), this);
        }
        if (date2 == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "date2"), this);
        }
        if (field == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "field"), this);
        }
        // The dates are compiled with no type constraint because they are converted to Calendar at
        // read time, while field is compiled to Character.
        date1.compileRead(_ctxt);
        date2.compileRead(_ctxt);
        field.compileRead(_ctxt, Character.class);
        // The target types are stored only after all three sub-accessors have compiled; a failure
        // above leaves any earlier values in place.
        internalExpectedType = _expectedType;
        internalExpectedGenericType = _expectedGenericType;
    }
    
    public CostInfo getEstimatedReadCost(final ICompilationContext _ctxt) throws MRuleValidationException {
        // The cost is 1 plus the cost of each accessor that is set. Null accessors are skipped, so
        // this can run before validation. Example: sub-costs of 1, 1 and 2 give 5.
        CostInfo cost = new CostInfo(1);
        if (date1 != null) {
            cost.addEstimatedCost(date1.getEstimatedReadCost(_ctxt).getEstimatedCost());
        }
        if (date2 != null) {
            cost.addEstimatedCost(date2.getEstimatedReadCost(_ctxt).getEstimatedCost());
        }
        if (field != null) {
            cost.addEstimatedCost(field.getEstimatedReadCost(_ctxt).getEstimatedCost());
        }
        return cost;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object internalGet(final IExecutionContext _ctxt) throws MAccessorException {
        Object returnObject = null;
        // Both dates are always read, date1 first. The field accessor is read only when both dates
        // are non-null, so a null date skips it and returns null.
        Object objectD1 = date1.get(_ctxt);
        Object objectD2 = date2.get(_ctxt);
        if (objectD1 != null && objectD2 != null) {
            try {
                Object field1 = field.get(_ctxt);
                // The debug line is only built when debug output is enabled, which avoids the
                // StringBuilder work otherwise.
                if (_ctxt.isDebugEnabled()) {
                    _ctxt.debugSub(new StringBuilder("Parameters of accessor (").append(getImplementationId()) //$NON-NLS-1$
                                    .append("): [d1: ").append(objectD1).append(" ; d2:").append(objectD2) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    .append(" ; field: ").append(field1) //$NON-NLS-1$
                                    .append("]").toString()); //$NON-NLS-1$
                }
                // Both dates are converted to Calendar and the field to Character through the
                // default ConvertUtils. Any conversion or DateUtils failure arrives as
                // UtilsException and is rethrown as MAccessorException.
                Long value = DateUtils.getDefaultInstance().diff(ConvertUtils.getDefaultInstance().cast(Calendar.class, objectD1),
                                                                 ConvertUtils.getDefaultInstance().cast(Calendar.class, objectD2),
                                                                 ConvertUtils.getDefaultInstance().cast(Character.class, field1));
                // The Long difference goes to castToExpected with both compiled types; in value
                // mode the generic type passed is null.
                returnObject = castToExpected(value, internalExpectedType, internalExpectedGenericType);
            } catch (UtilsException e) {
                throw new MAccessorException(e);
            }
        }
        return returnObject;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isShouldIterate() {
        return false;
    }
    
    @Override
    public boolean isCacheUsed() {
        // Cache use is reported only when all three accessors report it, and all three must be
        // set, as they are after a successful compile.
        return (date1.isCacheUsed() && date2.isCacheUsed() && field.isCacheUsed());
    }
    
    // no setter for this in this case, we let compileValue construct this pattern.
    public Class<?> getType(final IContext _ctxt) throws MAccessorException {
        // This is null until a compile call has stored the target type.
        return this.internalExpectedType;
    }
    
    public Class<?> getGenericCollectionType(final IContext _ctxt) throws MAccessorException {
        // This is null in value mode and the element type, Long by default, in collection mode.
        return this.internalExpectedGenericType;
    }
    
    /**
     * {@inheritDoc}
     *
     * This method will always return {@link #DATEDIFF_ID}
     */
    public String getImplementationId() {
        return DATEDIFF_ID;
    }
    
    /** {@inheritDoc} */
    @Override
    public MDateDiffAccessor clone() {
        MDateDiffAccessor clone = (MDateDiffAccessor) super.clone();
        // Each sub-accessor of the copy is replaced by MAddonsUtils.cloneAddon's result for it
        // instead of the reference carried over by super.clone().
        clone.date1 = MAddonsUtils.cloneAddon(date1);
        clone.date2 = MAddonsUtils.cloneAddon(date2);
        clone.field = MAddonsUtils.cloneAddon(field);
        return clone;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object _obj) {
        if (_obj == this) {
            return true;
        }
        if (_obj == null || getClass() != _obj.getClass()) {
            return false;
        }
        MDateDiffAccessor other = (MDateDiffAccessor) _obj;
        // Equality needs all three accessors and both compiled types to match, so the same
        // expression compiled for different targets is not equal.
        if (!MBeanUtils.eq(date1, other.date1) || !MBeanUtils.eq(date2, other.date2) || !MBeanUtils.eq(field, other.field)
            || !MBeanUtils.eq(internalExpectedType, other.internalExpectedType)
            || !MBeanUtils.eq(internalExpectedGenericType, other.internalExpectedGenericType)) {
            return false;
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash sums the hashes of the same five fields that equals compares, so equal
        // instances get equal hashes.
        return MBeanUtils.computeHashCode(date1) + MBeanUtils.computeHashCode(date2) + MBeanUtils.computeHashCode(field)
               + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(internalExpectedGenericType);
    }
    
    @Override
    public void toString(final OuterWithLevel _outer) throws IOException {
        // The text form is DATEDIFF(date1, date2, field), with each sub-accessor written through
        // the outer writer.
        _outer.write(getImplementationId())
                        .write('(')
                        .write(date1)
                        .write(", ").write(date2)//$NON-NLS-1$
                        .write(", ").write(field)//$NON-NLS-1$
                        .write(')');
    }
    
    // ************************
    // **** SETTER / GETTER ***
    // ************************
    /**
     * @return the date1
     */
    public IReadAccessor getDate1() {
        return date1;
    }
    
    /**
     * @param _date1
     *            the date1 to set
     */
    public void setDate1(IReadAccessor _date1) {
        // The setters only assign; a replaced accessor is not compiled until commonCompile runs
        // again.
        date1 = _date1;
    }
    
    /**
     * @return the date2
     */
    public IReadAccessor getDate2() {
        return date2;
    }
    
    /**
     * @param _date2
     *            the date2 to set
     */
    public void setDate2(IReadAccessor _date2) {
        date2 = _date2;
    }
    
    /**
     * @return the field
     */
    public IReadAccessor getField() {
        return field;
    }
    
    /**
     * @param _field
     *            the field to set
     */
    public void setField(IReadAccessor _field) {
        field = _field;
    }
    
    // ***************************
    // **** END SETTER / GETTER **
    // ***************************
    
    /** Licensed module name */
    private static final String __MODULE_NAME = "BRE";
    
    /** Version of the licence */
    private static final String __LICENCE_VERSION = "2";
    
    /** Date of the end of the licence as long */
    private static long __LICENCE_ENDS = 0L;
    
    static {
        // licence check part
        try {
            // RSA with PKCS1 padding is set up to decrypt LicenceHelper.LC2 with the embedded
            // public key decoded from Base64.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(
                                                                    Base64.decode(
                                                                                  "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, pk);
            // The decrypted LC2 bytes must equal the SHA-256 digest of LC1 in UTF-8, or the
            // licence is rejected as invalid.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                               MessageDigest.getInstance("SHA-256").digest( //$NON-NLS-1$
                                                                           LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is split on '|'. Index 1 is compared with the expected version, index 2 must
            // name the module and index 4 may hold an end time. Fewer than five parts ends in the
            // generic invalid-licence error below.
            String[] lcs = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // A blank end field keeps the end time at 0, meaning no expiry; a non-numeric value
            // fails parsing and is reported as an invalid licence.
            if (!lcs[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcs[4]);
            }
            if (!__LICENCE_VERSION.equals(lcs[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcs[1]));
            }
            // The match succeeds when the module name appears anywhere in the module field, since
            // both ';' are optional and surrounded by '.*'.
            if (!lcs[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            
            // Expiry is checked after the signature, version and module checks, and the licence is
            // printed only once all of them pass.
            checkLicence();
            
            LicenceHelper.printLicence(lcs);
        } catch (LicenceException e) {
            // Licence errors pass through unchanged. Because they escape a static initializer,
            // class initialization fails and the accessor cannot be used.
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as crypto setup, decryption or number parsing errors, are
            // wrapped as an invalid licence with the original cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    private final static void checkLicence() {
        // A parsed end time above 0 is compared with System.currentTimeMillis(), and once that
        // time has passed the licence is reported as expired.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
