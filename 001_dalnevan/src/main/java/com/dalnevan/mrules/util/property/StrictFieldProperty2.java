/*
 * Reads and writes a field by reflection for rule expressions, adding a transient cache of the
 * field accessor found at compile time. optimize looks the field up once through the superclass
 * when the source type is known and stores it, and getField returns that accessor while its
 * declaring class is assignable from the current source type, falling back to the superclass
 * otherwise. equals and hashCode defer entirely to the superclass. Loading the class first runs a
 * static licence check (RSA-verified LC2 against LC1's SHA-256 digest, then version, module and
 * end date), and any failure makes class initialisation throw.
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
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IFieldAccessor;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.StrictFieldProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * <p>
 * Accessing attribute by reflection.
 * </p>
 */
public class StrictFieldProperty2 extends StrictFieldProperty implements IProperty2 {

    /**
     * The cached accessor below is transient, so after deserialization it is null and getField
     * uses the superclass lookup until optimize runs again.
     */
    private static final long serialVersionUID = 1L;

    /** Accelerator */
    private transient IFieldAccessor cachedField = null;

    // Nom du module, version, date de fin de la période de grâce...
    private static final String __MODULE_NAME        = "BRE";
    /**
     * Must equal the second LC1 field, checked once during class initialisation.
     */
    private static final String __LICENCE_VERSION    = "2";
    /**
     * Epoch milliseconds from the fifth LC1 field; it stays 0, meaning no expiry, when that field
     * is blank.
     */
    private static long         __LICENCE_ENDS       = 0;

    static {
        try {

            // Base64 text of an X.509-encoded RSA public key, used only to decrypt LC2.
            final char[] signature = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray();
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signature))));

            // Decrypted LC2 must equal the SHA-256 digest of LC1's UTF-8 bytes, otherwise the
            // licence is rejected before any field of LC1 is read.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Décryptage + hashage OK, donc lc1 et lc2 sont corrects, on se base sur LC1 pour déterminer les contraintes de date et module.

            final String[] tokens = LicenceHelper.LC1.split("\\|");
            // An LC1 with fewer than five fields throws here and is reported as an invalid licence
            // by the last catch.
            if (!tokens[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(tokens[4]);
            }
            if (!__LICENCE_VERSION.equals(tokens[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tokens[1]));
            }
            // Because both semicolons are optional, any module token containing BRE passes.
            if (!tokens[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();

            LicenceHelper.printLicence(tokens);

        } catch (final LicenceException le) {
            // Rethrown as is to keep the specific version, module or expiry message; other
            // exceptions are wrapped as invalid.
            throw le;
        } catch (final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * The cache starts empty, so accesses use the superclass lookup until optimize is called.
     */
    public StrictFieldProperty2(final String fProperty) {
        super(fProperty);
    }

    ////////////////////////////////////////
    // AUTRES

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#isVar()
     */
    @Override
    public boolean isVar() {
        // Field access is never a rule variable, so all three var predicates return false.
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

    ////////////////////////////////////////
    // INTERFACE IPROPERTY2

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.util.property.IProperty2#optimize(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public void optimize(final ICompilationContext ctxt, final IPropertySource source) throws MRuleValidationException {
        // Unlike the getter-based property there is no empty-name check here; only an unknown
        // source type skips caching.
        if (source.getCurSourceType() != null) {
            try {
                // Goes to super.getField so the lookup is not answered by an older cached
                // accessor; throwExceptionIfNotFound is false.
                cachedField = super.getField(source, false);
            } catch (final UtilsException e) {
                // A lookup failure is raised as a validation error at compile time.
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
     * @see com.dalnevan.util.property.StrictFieldProperty#getField(com.dalnevan.util.property.IPropertySource, boolean)
     */
    @Override
    protected IFieldAccessor getField(final IPropertySource target, final boolean throwExceptionIfNotFound) throws UtilsException {
        // Example: a field cached from declaring class A serves a source of subclass B, since A is
        // assignable from B; a source of an unrelated type triggers a full lookup instead.
        if (cachedField != null && cachedField.getField().getDeclaringClass().isAssignableFrom(target.getCurSourceType())) {
            return cachedField;
        }
        // Falling back keeps behaviour correct when the source type changes after optimize, at the
        // cost of a fresh lookup.
        return super.getField(target, throwExceptionIfNotFound);
    }

    ////////////////////////////////////////
    // OBJECT

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // The cached field is only an accelerator and is not part of equality.
        return super.equals(obj);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This must stay consistent with equals, so it leaves out the cached field.
        return super.hashCode();
    }

    ////////////////////////////////////////
    // LICENCE

    private static void checkLicence() {
        // Throws only when an end date is set and the current time is strictly later.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
