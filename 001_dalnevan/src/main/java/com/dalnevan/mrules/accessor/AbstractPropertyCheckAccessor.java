/*
 * Provides the base for accessors that evaluate a Boolean check on one property path and can hand
 * the result back as another type. compileValue validates the path and the expected type, compiles
 * the path with PropertyCompiler2 and passes the compiled form to the subclass hook
 * internalCompileValue. At execution, internalGet runs the subclass's two-argument internalGet on
 * that compiled form and casts the result when a non-Boolean type was requested. compileValue must
 * run before get, because the compiled property and the effective type are transient and are set
 * only there. A static block verifies a signed licence when the class loads, and any failure stops
 * class initialization.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.mrules.util.property.IProperty2;
import com.dalnevan.mrules.util.property.PropertyCompiler2;
import com.dalnevan.util.Base64;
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
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Only property is persisted; internalExpectedType and compiledProperty are transient and are
 * rebuilt by compileValue.
 */
@PersistantProperties(properties = @PersistantProperty(property = "property"))
public abstract class AbstractPropertyCheckAccessor extends AbstractReadAccessor {
    private static final long serialVersionUID = 8086262415940150983L;

    /**
     * The path of the property to load.
     */
    private String            property;
    /**
     * Internally expected type
     */
    private transient Class<?> internalExpectedType;
    /**
     * The compiled PropertyCompiler instruction.
     */
    private transient IProperty2 compiledProperty;

    /**
     * Default constructor. Property is {@code null}.
     */
    public AbstractPropertyCheckAccessor() {

    }

    /**
     * Constructor witch use {@code property} as the accessor's property.
     *
     * @param property
     *            the property to set
     */
    public AbstractPropertyCheckAccessor(String property) {
        // setProperty is final, so no subclass override can run here before the subclass's own
        // fields are initialized.
        setProperty(property);
    }

    /**
     * Create the PropertyCompiler instruction, and delegate the compilation to
     * {@link #internalCompileValue(com.dalnevan.mrules.context.compile.ICompilationContext, IProperty2)}.<br/>
     * Valid expected types are null or types convertible from Boolean.
     *
     * @param ctxt
     *            the compilation context
     * @param expectedType
     *            the accessor's expected type ; maybe {@code null}
     * @throws MRuleValidationException
     *             if the compilation failed
     */
    @Override
    public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        // A null path is rejected before any other check, so the later startsWith call never sees
        // null.
        if (property == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "property"), this);
        } else if (expectedType != null && !ConvertUtils.isConvertible(Boolean.class, expectedType)) {
            // The Boolean check result must be convertible to the requested type; a null type
            // skips this test.
            throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Boolean.class, expectedType), this);
        } else {
            // A null expected type is stored as Boolean, so getType and internalGet handle both
            // cases the same way.
            internalExpectedType = expectedType == null ? Boolean.class : expectedType;
            try {
                String prop = property;
                // A leading colon is dropped only for compilation: ":a.b" compiles as "a.b", while
                // the stored property keeps the colon for equals and toString.
                if (property.startsWith(":")) {
                    prop = property.substring(1);
                }
                // The field is set before the hook runs, so internalGet later uses the same
                // compiled instruction the subclass received.
                compiledProperty = new PropertyCompiler2(ctxt).compile(prop);
                internalCompileValue(ctxt, compiledProperty);
            } catch (UtilsException ex) {
                // UtilsException from either compilation or the hook becomes a validation error
                // tied to this accessor.
                throw new MRuleValidationException(ex, this);
            }
        }
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType,
            Class<G> expectedGenericType) throws MRuleValidationException {
        // Collection compilation always fails, so the collection branches of
        // AbstractReadAccessor.compileRead reject this accessor instead of compiling it.
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_VALUE_ONLY_ACCESSOR), this);
    }

    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
        // The cost is a constant 1 and does not depend on the context or the path.
        return new CostInfo(1);
    }

    /**
     * Allows to conclude the compilation.
     *
     * @param ctxt
     *            the compilation context
     * @param compiledProperty
     *            the compiled PropertyCompiler instruction
     * @throws MRuleValidationException
     *             if the compilation failed
     * @throws UtilsException
     *             if a error in property invocation occur
     */
    protected abstract void internalCompileValue(ICompilationContext ctxt, IProperty2 compiledProperty)
            throws MRuleValidationException, UtilsException;

    @Override
    protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
        try {
            Object val = internalGet(ctxt, compiledProperty);
            // A cast happens only for a non-Boolean type; with Boolean or an uncompiled null, the
            // subclass's Boolean, possibly null, is returned as is.
            if (internalExpectedType != null && internalExpectedType != Boolean.class) {
                // For example, if the expected type was String, the Boolean is passed to
                // ConvertUtils and the converted value is returned.
                val = ConvertUtils.getDefaultInstance().cast(internalExpectedType, val);
            }
            return val;
        } catch (UtilsException ex) {
            // Failures from the subclass read or from the cast are both reported as accessor
            // errors for this instance.
            throw new MAccessorException(ex, this);
        }
    }

    /**
     * Returns the Boolean value associed with the compiled PropertyCompiler instruction.
     *
     * @param ctxt
     *            the execution context
     * @param compiledProperty
     *            the compiled PropertyCompiler instruction
     * @return the Boolean value associed with the compiled PropertyCompiler instruction
     * @throws MAccessorException
     *             if the execution failed
     * @throws UtilsException
     *             if an error occured while loading the property
     */
    protected abstract Boolean internalGet(IExecutionContext ctxt, IProperty2 compiledProperty) throws MAccessorException,
            UtilsException;

    @Override
    public Class<?> getType(IContext ctxt) throws MAccessorException {
        // The field is null before compileValue, or after deserialization clears it, and Boolean
        // matches the default that compilation would pick.
        if (internalExpectedType == null) {
            return Boolean.class;
        }
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
        // There is no element type because this accessor always yields a single value.
        return null;
    }

    @Override
    public boolean isShouldIterate() {
        return false;
    }

    @Override
    public AbstractPropertyCheckAccessor clone() {
        return (AbstractPropertyCheckAccessor) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            // Instances of different subclasses are never equal, even with the same path.
            return false;
        } else {
            AbstractPropertyCheckAccessor other = (AbstractPropertyCheckAccessor) obj;
            // Only the path and the effective type are compared; compiledProperty is ignored, so
            // two instances with the same path and type compare equal.
            if (!MBeanUtils.eq(property, other.property) || !MBeanUtils.eq(internalExpectedType, other.internalExpectedType)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same two fields that equals compares, which keeps it consistent
        // with equals.
        return MBeanUtils.computeHashCode(property) + MBeanUtils.computeHashCode(internalExpectedType);
    }

    @Override
    public void toString(OuterWithLevel out) throws IOException {
        // Writes the raw property, including any leading colon, inside parentheses after the
        // implementation id.
        out.write(getImplementationId()).write('(').write(property).write(')');
    }

    /**
     * Returns the accessor's property.
     *
     * @return the accessor's property
     */
    public String getProperty() {
        return property;
    }

    /**
     * The property to set.
     *
     * @param property
     *            the property to set
     */
    public final void setProperty(String property) {
        this.property = property;
    }

    /**************************************************************************************/
    /* LICENCE SECTION */
    /**************************************************************************************/
    /** Module name. */
    private static final String __MODULE_NAME     = "BRE";
    /** For a licence of version 2. */
    private static final String __LICENCE_VERSION = "2";
    /** Date where the licence ends. */
    private static long         __LICENCE_ENDS    = 0;

    static {
        try {
            // This block runs once, when the class is initialized.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // Embedded X.509-encoded RSA public key, used only to decrypt the signature below.
            byte[] encoded = Base64
                    .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray());

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            // The decrypted LC2 must equal the SHA-256 digest of LC1's UTF-8 bytes, or the licence
            // is rejected as invalid.
            byte[] ciffered = cipher.doFinal(LicenceHelper.LC2);
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
            byte[] byteDigest = msgDigest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(ciffered, byteDigest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // LC1 is split on '|'; field 1 is the version, field 2 the module list and field 4 the
            // end time in epoch milliseconds. A string with fewer than five fields throws an index
            // exception, which is caught below and reported as invalid.
            String[] licence = LicenceHelper.LC1.split("\\|");
            // A blank field 4 leaves __LICENCE_ENDS at 0, which checkLicence treats as no expiry.
            if (!licence[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            // Because both semicolons are optional, this succeeds whenever field 2 contains "BRE"
            // anywhere, such as "X;BRE;Y".
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Runs after __LICENCE_ENDS is assigned, so the expiry check uses the parsed value.
            checkLicence();

            LicenceHelper.printLicence(licence);
        } catch (LicenceException ex) {
            // Licence errors are rethrown unchanged to keep their specific message, while any
            // other exception is wrapped as an invalid licence.
            throw ex;
        } catch (Exception ex) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
        }
    }

    /**************************************************************************************/
    /* LICENCE SECTION */
    /**************************************************************************************/

    private static void checkLicence() {
        // Called only from the static block, so expiry is checked once per class load; for
        // example, an end of 1000 fails whenever the current time in milliseconds is over 1000.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
