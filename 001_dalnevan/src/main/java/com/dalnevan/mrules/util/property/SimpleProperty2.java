/*
 * Gives rule expressions a bean-getter property that keeps its read and write accessors so later
 * accesses can skip the lookup. optimize resolves both accessors once through the superclass
 * lookup and stores them in the transient fields. getReadMethod and getWriteMethod return a stored
 * invoker while its declaring class is assignable from the source's current type, and otherwise
 * fall back to the superclass. Loading the class first runs a static licence check that verifies
 * LC2 against a SHA-256 digest of LC1, then checks version, module and end time; any failure makes
 * class initialisation throw.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IMethodInvoker;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.SimpleProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * <p>
 * Simple property, use a java bean getter to retrieve its value.
 * </p>
 */
public class SimpleProperty2 extends SimpleProperty implements IProperty2 {

    private static final long serialVersionUID = 1L;

    /** Accelerator */
    private transient IMethodInvoker cachedReadMethod = null;
    /**
     * Both cached invokers are transient, so a deserialized instance starts with nulls and uses
     * the superclass lookups until optimize runs again.
     */
    private transient IMethodInvoker cachedWriteMethod = null;

    // Nom du module, version, date de fin de la période de grâce...
    private static final String __MODULE_NAME        = "BRE";
    /**
     * Must equal the second pipe-separated token of LC1, or initialisation fails with a version
     * error that quotes the token found.
     */
    private static final String __LICENCE_VERSION    = "2";
    /**
     * Epoch milliseconds, since checkLicence compares it with System.currentTimeMillis; it stays
     * 0, meaning no end date, when the fifth LC1 token is blank.
     */
    private static long         __LICENCE_ENDS       = 0;

    static {
        try {
            // Base64 text of an X.509-encoded RSA public key, used only to decrypt LC2 in the next
            // lines.
            final char[] signature = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray();
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signature))));
            // LC2 must decrypt to exactly the SHA-256 digest of LC1's UTF-8 bytes; only after this
            // passes are LC1's fields trusted for the checks below.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Index 1 holds the version, 2 the module list and 4 the end time; an LC1 with fewer
            // than five fields throws an index exception, which the last catch reports as an
            // invalid licence.
            final String[] tokens = LicenceHelper.LC1.split("\\|");
            if (!tokens[4].trim().isEmpty()) {
                // A non-numeric value throws NumberFormatException, which is likewise turned into
                // an invalid-licence error.
                __LICENCE_ENDS = Long.parseLong(tokens[4]);
            }
            if (!__LICENCE_VERSION.equals(tokens[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tokens[1]));
            }
            // The semicolons around the name are optional, so the test passes whenever BRE occurs
            // anywhere in the token, e.g. in "CORE;BRE;X".
            if (!tokens[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // The end date is checked only after version and module, so those errors are reported
            // first.
            checkLicence();
            LicenceHelper.printLicence(tokens);
        } catch (final LicenceException le) {
            // Licence errors pass through unchanged to keep their specific message; every other
            // exception, from crypto or parsing, is wrapped as an invalid licence with the cause
            // attached.
            throw le;
        } catch (final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    public SimpleProperty2(final String fCurProperty) {
        super(fCurProperty);
    }

    ////////////////////////////////////////
    // AUTRES

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#isVar()
     */
    @Override
    public boolean isVar() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#isLocalVar()
     */
    @Override
    public boolean isLocalVar() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#isGlobalVar()
     */
    @Override
    public boolean isGlobalVar() {
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // The cached accessors are only accelerators and are not part of equality.
        return super.equals(obj);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Stays consistent with equals, which only adds a class test on top of the superclass
        // comparison.
        return super.hashCode();
    }

    ////////////////////////////////////////
    // INTERFACE IPROPERTY2

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#optimize(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public void optimize(final ICompilationContext ctxt, final IPropertySource source) throws MRuleValidationException {
        final String curProperty = getProperty();
        // With an empty property name or an unknown source type nothing is cached, and the
        // overrides below keep delegating to the superclass.
        if (!StringUtils.isEmpty(curProperty) && source.getCurSourceType() != null) {
            try {
                // Calls go to super rather than to the overrides so a fresh lookup replaces any
                // stored invoker instead of returning it; throwExceptionIfNotFound is false.
                cachedReadMethod = super.getReadMethod(source, false);
                cachedWriteMethod = super.getWriteMethod(source, false);
            } catch (final UtilsException e) {
                // Lookup failures surface at compile time as a validation error rather than at
                // rule execution.
                throw new MRuleValidationException(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#parentWasRegistered(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    public void parentWasRegistered(final ICompilationContext ctxt, final IAddon parent) {
        // N/A
    }

    ////////////////////////////////////////
    // OVERRIDES

    /* (non-Javadoc)
     * @see com.dalnevan.util.property.SimpleProperty#getReadMethod(com.dalnevan.util.property.IPropertySource, boolean)
     */
    @Override
    protected IMethodInvoker getReadMethod(final IPropertySource target, final boolean throwExceptionIfNotFound) throws UtilsException {
        // Example: a getter cached for declaring class A is reused for a source of subclass B,
        // because A is assignable from B; a source of an unrelated class C falls through to the
        // full lookup.
        if (cachedReadMethod != null && cachedReadMethod.getMethod().getDeclaringClass().isAssignableFrom(target.getCurSourceType())) {
            return cachedReadMethod;
        }
        return super.getReadMethod(target, throwExceptionIfNotFound);
    }

    /* (non-Javadoc)
     * @see com.dalnevan.util.property.SimpleProperty#getWriteMethod(com.dalnevan.util.property.IPropertySource, boolean)
     */
    @Override
    protected IMethodInvoker getWriteMethod(final IPropertySource target, final boolean throwExceptionIfNotFound) throws UtilsException {
        // Same reuse rule as getReadMethod, applied to the setter.
        if (cachedWriteMethod != null && cachedWriteMethod.getMethod().getDeclaringClass().isAssignableFrom(target.getCurSourceType())) {
            return cachedWriteMethod;
        }
        return super.getWriteMethod(target, throwExceptionIfNotFound);
    }

    ////////////////////////////////////////
    // LICENCE

    private static void checkLicence() {
        // A zero or negative end time disables expiry; otherwise the licence expires once the
        // current time is strictly past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
