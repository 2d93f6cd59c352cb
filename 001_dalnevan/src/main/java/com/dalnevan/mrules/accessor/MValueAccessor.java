/*
 * Holds one constant value for the rule engine and returns it unchanged at execution time, after
 * reshaping it once at compile time. compileValue and compileCollection record the expected type
 * and convert the stored value towards it, using a forced type, a guess at the type of a string,
 * or castToExpected. They also clear the cached hash. internalGet, getType and
 * getGenericCollectionType then read what compilation left behind. equals and hashCode compare the
 * value by its converted string form and by the compiled types, so their results can change after
 * compilation. Loading the class runs a licence check that throws LicenceException when it fails.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.crypto.Cipher;

@PersistantProperties(properties = {@PersistantProperty(property = "type"), @PersistantProperty(property = "value")})
public class MValueAccessor extends AbstractReadAccessor {

    // ------------------------------------------------------------------------
    // Constants.

    public static final String VALUE_ID = "VALUE";

    // ------------------------------------------------------------------------
    // Fields.

    private static final long serialVersionUID = 6848123709603881204L;

    // The constant itself. Compilation may replace it with a converted object, so after
    // compileValue its class can differ from what was set, for example the string "42" becoming
    // Integer 42.
    private Object value;

    /**
     * Maybe we'll need to force a type when we store a collection in value
     */
    private Class<?> type;

    // ------------------------------------------------------------------------
    // Internal use.

    private transient Class<?> internalExpectedType;

    // Element type recorded by compileCollection. compileValue resets it to null, so after that
    // getGenericCollectionType only reports array component types.
    private transient Class<?> internalExpectedGenericType;

    // Lazy cache for hashCode, where null means not yet computed. Every change to value or to the
    // two expected types sets it back to null.
    private transient Integer hashCode;

    // ------------------------------------------------------------------------
    // Constructors.

    public MValueAccessor() {
        super();
    }

    public MValueAccessor( Object value ) {
        super();
        this.value = value;
    }

    public MValueAccessor( Object value, Class<?> type ) {
        super();
        this.value = value;
        this.type = type;
    }

    // ------------------------------------------------------------------------
    // Implementation.

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#compileValue(com.dalnevan.mrules.context.compile.ICompilationContext, java.lang.Class)
     */
    @Override
    public void compileValue( ICompilationContext ctxt, Class<?> expectedType ) throws MRuleValidationException {
        // The expected type is recorded before any conversion because getType falls back to it
        // when value is null, and equals and hashCode include it.
        internalExpectedType = expectedType;
        internalExpectedGenericType = null;
        hashCode = null;
        if (value != null) {
            // The original is kept so that a type guess that does not fit the expected type can be
            // undone.
            Object saved = value;
            if (type != null) {
                // A forced type is applied only when an expected type is known and accepts it.
                // With a null expected type the value stays as it was set.
                if (internalExpectedType != null && internalExpectedType.isAssignableFrom(type)) {
                    castToForcedType();
                }
            }
            else {
                // Try to detect the type
                detectType();
                // Undo a guess that conflicts with the expected type. With expected String, "42"
                // was turned into Integer 42, which String does not accept, so the string is
                // restored. With expected Long, the restored "42" is then converted by the step
                // below.
                if (internalExpectedType != null && !internalExpectedType.isAssignableFrom(value.getClass())) {
                    value = saved;
                    hashCode = null;
                }
            }

            // Last resort for any value that is still not assignable. A conversion failure
            // surfaces as a validation error that names the value.
            if (internalExpectedType != null && !internalExpectedType.isAssignableFrom(value.getClass())) {
                try {
                    // Cast to expected type
                    value = castToExpected(value, expectedType, null);
                    hashCode = null;
                }
                catch (MAccessorException e) {
                    throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, value), this, e);
                }
            }
        }
    }

    // Converts value to the forced type. Collections and arrays go through
    // MBeanUtils.convertToCollection, where an array is given ArrayList as the target collection
    // class and other collections keep their own class. Single values go through the default
    // ConvertUtils. A failure becomes an unchecked internal error, not a validation exception.
    private void castToForcedType() {
        if (type != null && value != null) {
            try {
                if (MBeanUtils.isCollectionInstance(value, true)) {
                    value = MBeanUtils.convertToCollection(value.getClass().isArray() ? ArrayList.class : value.getClass(), type, value);
                }
                else {
                    value = ConvertUtils.getDefaultInstance().cast(type, value);
                }
                hashCode = null;
            }
            catch (UtilsException e) {
                throw new MRuleInternalRuntimeException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, type), this, e);
            }
        }
    }

    // Guesses a typed value for a string by trying, in order, Integer, Long, BigDecimal, the exact
    // words true and false, and then a Date via ConvertUtils; the first success returns. For
    // example "7" gives Integer, "3000000000" overflows int and gives Long, "1.5" gives
    // BigDecimal, and "TRUE" is not taken as a boolean. Non-strings and strings that match nothing
    // stay unchanged.
    private void detectType() {
        if (value instanceof String) {
            String s = (String) value;
            try {
                value = Integer.valueOf(s);
                hashCode = null;
                return;
            }
            catch (Exception exc) {
                ; // not an Integer
            }
            try {
                value = Long.valueOf(s);
                hashCode = null;
                return;
            }
            catch (Exception exc) {
                ; // not an Long
            }
            try {
                value = new BigDecimal(s);
                hashCode = null;
                return;
            }
            catch (Exception exc) {
                ; // not a BigDecimal
            }
            if ("true".equals(s)) {
                value = Boolean.TRUE;
                hashCode = null;
                return;
            }
            if ("false".equals(s)) {
                value = Boolean.FALSE;
                hashCode = null;
                return;
            }
            try {
                value = ConvertUtils.getDefaultInstance().cast(Date.class, s);
                hashCode = null;
                return;
            }
            catch (Exception exc) {
                ; // not a Date
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#compileCollection(com.dalnevan.mrules.context.compile.ICompilationContext, java.lang.Class, java.lang.Class)
     */
    @Override
    public <G, C extends Collection<G>> void compileCollection( ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType ) throws MRuleValidationException {
        // Without an expected collection type, Collection is recorded so that getType has a
        // non-null fallback when value is null.
        internalExpectedType = expectedType == null ? Collection.class : expectedType;
        internalExpectedGenericType = expectedGenericType;
        hashCode = null;

        if (value != null) {
            try {
                // castToExpected receives the caller's expectedType, which may be null, rather
                // than the Collection default.
                value = castToExpected(value, expectedType, expectedGenericType);
                hashCode = null;
            }
            catch (MAccessorException e) {
                throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, value), this, e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getEstimatedReadCost(com.dalnevan.mrules.context.compile.ICompilationContext)
     */
    @Override
    public CostInfo getEstimatedReadCost( ICompilationContext ctxt ) {
        // A scalar costs 1, while arrays and collections cost their element count, so an empty one
        // costs 0. The first CostInfo figure is always 0 here.
        int cost = 1;
        if (value != null) {
            if (value.getClass().isArray()) {
                cost = Array.getLength(value);
            }
            if (value instanceof Collection) {
                cost = ((Collection<?>) value).size();
            }
        }
        return new CostInfo(0, cost);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isConstantValue()
     */
    @Override
    public boolean isConstantValue() {
        // The stored value never depends on the execution context, so this is always constant.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isShouldBeWrappedToConstantValue()
     */
    @Override
    public boolean isShouldBeWrappedToConstantValue() {
        // The accessor already is a constant, so there is no need to wrap it in another constant
        // accessor.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#internalGet(com.dalnevan.mrules.context.execute.IExecutionContext)
     */
    @Override
    protected Object internalGet( IExecutionContext ctxt ) throws MAccessorException {
        // Returns the same object prepared at compile time, so every caller gets that one
        // reference.
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getType( IContext ctxt ) throws MAccessorException {
        // With a null value, the compile-time expected type is the only type information, and it
        // is null before compilation.
        return value == null ? internalExpectedType : value.getClass();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getGenericCollectionType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getGenericCollectionType( IContext ctxt ) throws MAccessorException {
        // An array reports its component type, for example String[] gives String. Anything else,
        // including a collection, reports the element type recorded by compileCollection.
        return value == null || !value.getClass().isArray() ? internalExpectedGenericType : value.getClass().getComponentType();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isShouldIterate()
     */
    @Override
    public boolean isShouldIterate() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.addon.IAddOn#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        return VALUE_ID;
    }

    @Override
    public boolean isCacheUsed() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#clone()
     */
    @Override
    public MValueAccessor clone() {
        // Relies entirely on the superclass clone; no field is replaced here.
        return (MValueAccessor) super.clone();
    }

    // ------------------------------------------------------------------------
    // Override Object

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if (obj == this) return true;
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MValueAccessor accessor = (MValueAccessor) obj;
        // Values match when they are equal outright or, when both are non-null, when ConvertUtils
        // renders them as the same string, so a converted value and its source text can compare
        // equal. The compiled expected types must also match, so the same value compiled for
        // different types is unequal.
        return (MBeanUtils.eq(value, accessor.value) || (value != null && accessor.value != null && MBeanUtils.eq(ConvertUtils.getDefaultInstance().toString(value),
            ConvertUtils.getDefaultInstance().toString(accessor.value)))) && MBeanUtils.eq(internalExpectedType, accessor.internalExpectedType)
                && MBeanUtils.eq(internalExpectedGenericType, accessor.internalExpectedGenericType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if (hashCode != null) return hashCode;
        // Non-array values are hashed by their string form so that the hash stays consistent with
        // the string comparison in equals. Arrays and null are hashed directly.
        hashCode = MBeanUtils.computeHashCode(value == null || value.getClass().isArray() ? value : ConvertUtils.getDefaultInstance().toString(value)) + MBeanUtils.computeHashCode(internalExpectedType)
            + MBeanUtils.computeHashCode(internalExpectedGenericType);
        // The field is set by now, so this call returns the cached number at once.
        return hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#toString(com.dalnevan.mrules.util.out.OuterWithLevel)
     */
    @Override
    public void toString( OuterWithLevel sb ) throws IOException {
        if (value == null) {
            sb.write("<null>");
        }
        else {
            // Writes the value between double quotes with no escaping, so abc prints as "abc".
            sb.write('"').write(value).write('"');
        }
    }

    // ------------------------------------------------------------------------
    // Getters & Setters

    public Object getValue() {
        return value;
    }

    public void setValue( Object value ) {
        this.value = value;
        // The cached hash depends on value, so it has to be dropped here.
        hashCode = null;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType( Class<?> type ) {
        // No hash reset is needed here because the forced type only matters at the next
        // compileValue and is not part of hashCode.
        this.type = type;
    }

    // ------------------------------------------------------------------------
    // Licence

    private static final String __MODULE_NAME = "BRE";

    // Must equal the second |-separated field of the licence text.
    private static final String __LICENCE_VERSION = "2";

    // Expiry instant in epoch milliseconds, read from the fifth licence field. 0 means no expiry.
    private static long __LICENCE_ENDS = 0L;

    static {
        // Runs once when the class is loaded. Any failure aborts class initialisation with a
        // LicenceException, so the class cannot be used.
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray())));
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            // Decrypts LicenceHelper.LC2 with the embedded public key and compares the result with
            // the SHA-256 digest of the UTF-8 bytes of LC1. Any mismatch is rejected as invalid.
            byte[] um = rsa.doFinal(LicenceHelper.LC2);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(um, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is split on | into fields: index 1 holds the version, index 2 the module list
            // and index 4 the optional expiry.
            String[] lice = LicenceHelper.LC1.split("\\|");
            if (!lice[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lice[4]);
            }
            if (!__LICENCE_VERSION.equals(lice[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lice[1]));
            }
            // The module name must appear somewhere in the module field, optionally between
            // semicolons.
            if (!lice[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lice);
        }
        catch (LicenceException le) {
            throw le;
        }
        catch (Exception exc) {
            // Any other problem, such as a missing field or an expiry that does not parse as a
            // long, is reported as an invalid licence.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), exc);
        }
    }

    private static void checkLicence() {
        // Only an expiry above zero is enforced. It is compared with the clock once, when the
        // class loads.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
