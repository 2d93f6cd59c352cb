/*
 * Abstract base for accessors that read a map from a source accessor and turn it into a result
 * computed by subclasses through handleMap. Loading the class first runs a licence check, which
 * throws LicenceException if the signature, version, module or end-time test fails. Compilation
 * through compileValue or compileCollection checks that the source yields a map, compiles the
 * source for reading and records the expected result and generic types. getType reports the
 * recorded type, or getDefaultType when none was recorded, and at execution specificHandleValue
 * passes each non-null map to handleMap.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * An accessor which takes a map retrieved from the source accessor and
 * computes a result from it.
 * 
 */
public abstract class AbstractMapAccessor extends AbstractReadSourceAccessor {

    /**
     * Serial version UID.
     */
    private static final long   serialVersionUID = 3774805576531442450L;

    /**
     * Module name
     */
    private static final String __MODULE_NAME           = "BRE";

    /**
     * Licence version
     */
    private static final String __LICENCE_VERSION       = "2";
    
    /**
     * Licence ends
     */
    private static long __LICENCE_ENDS    = 0;
    
    static {
        // An exception escaping a static initializer makes class initialisation fail, so neither
        // this class nor any subclass can be used after a failed check.
        try {
            @SuppressWarnings( "deprecation" ) final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The cipher decrypts with an RSA public key embedded as Base64 X.509 data.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            // LC2 decrypted with the public key must equal the SHA-256 digest of LC1's UTF-8
            // bytes, so LC1 cannot change without a matching LC2.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            final String[] infos;
            // LC1 is split on pipes. Field 4 is an optional end time in milliseconds. When it is
            // blank, the end time stays 0, which means no expiry. A split with fewer than five
            // fields throws, and that failure is reported as an invalid licence below.
            if (!(infos = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(infos[4]);
            }
            // Field 1 must equal the licence version "2" exactly.
            if (!__LICENCE_VERSION.equals(infos[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            }
            // Both semicolons in the pattern are optional, so any field 2 containing BRE matches,
            // for example "X;BRE;Y" or "BRE".
            if (!infos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // This runs only after field 4 has been parsed, because checkLicence reads the end
            // time.
            checkLicence();
            LicenceHelper.printLicence(infos);
        } catch (final LicenceException licex) {
            // Licence exceptions thrown above propagate unchanged, keeping their specific message.
            throw licex;
        } catch (final Exception ex) {
            // Any other failure, such as a cipher error, a non-numeric end time or a missing
            // field, becomes an invalid-licence exception that carries the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
        }
    }
    
    /**
     * New default instance.
     * 
     */
    public AbstractMapAccessor() {
        super();
    }

    /**
     * New instance with map source.
     * 
     * @param source
     *            the map source.
     */
    public AbstractMapAccessor(final IReadAccessor source) {
        super(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compileValue(final ICompilationContext ctxt,
                             final Class<?> expectedType)
            throws MRuleValidationException {
        // A null expected type is accepted. Otherwise it must be a Collection type: List passes,
        // String fails.
        if (expectedType != null && !Collection.class.isAssignableFrom(expectedType)) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
        }
        // The raw cast is needed because expectedType here is not bounded to Collection, unlike
        // commonCompile's parameter.
        commonCompile(ctxt, (Class) expectedType, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt,
                                                               final Class<C> expectedType,
                                                               final Class<G> expectedGenericType)
            throws MRuleValidationException {
        // No type check is needed here, because the signature already bounds expectedType to
        // Collection.
        commonCompile(ctxt, expectedType, expectedGenericType);
    }

    /**
     * Common compile used to perform common compilation checks.
     * 
     * @param ctxt
     *            compilation context.
     * @param expectedType
     *            the expected source class.
     * @param expectedGenericType
     *            the expected collection generic type.
     */
    private <C extends Collection<G>, G> void commonCompile(final ICompilationContext ctxt,
                                                             final Class<C> expectedType,
                                                             final Class<G> expectedGenericType)
            throws MRuleValidationException {
        try {
            // Without a source there is no map to read, so compilation stops at once.
            if (source == null) {
                throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
            }
            final Class sourceType;
            // A null source type counts as unknown and passes. Only a known type that is not a
            // Map, such as String, is rejected.
            if ((sourceType = source.getType(ctxt)) != null && !Map.class.isAssignableFrom(sourceType)) {
                throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_MAP_CLASS_EXPECTED), this);
            }
            // The source is compiled before the expected types are stored, so a failed source
            // compile leaves the previous types unchanged.
            source.compileRead(ctxt);
            internalExpectedType = expectedType;
            internalExpectedGenericType = expectedGenericType;
        } catch (final MAccessorException maex) {
            // Accessor errors from getType or compileRead are rethrown as validation errors tied
            // to this accessor.
            throw new MRuleValidationException(maex, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object specificHandleValue(final IExecutionContext ctxt,
                                      final Object value)
            throws MAccessorException {
        if (value == null) {
            // A null map gives a null result without calling handleMap, so subclasses never
            // receive null.
            return null;
        }
        if (!(value instanceof Map)) {
            throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_MAP_EXPECTED), this);
        }
        return handleMap((Map) value);
    }

    /**
     * Perform map execution.
     * 
     * @param sourceCol
     *            the map source.
     * @return the result.
     */
    protected abstract Object handleMap(final Map<?, ?> sourceCol);

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType(final IContext ctxt)
            throws MAccessorException {
        // Before compilation, or after compiling with a null expected type, the subclass's default
        // type is reported.
        if (internalExpectedType == null) {
            return getDefaultType();
        }
        return internalExpectedType;
    }

    /**
     * Retrieves the default method return type.
     * 
     * @return the default method return type.
     */
    protected abstract Class<?> getDefaultType();

    /**
     * Indicates whether collection values are handled element by element.
     * 
     * @return true to handle each element of a collection source, false to
     *         handle the source itself.
     */
    @Override
    protected boolean parseCollections() {
        // Per the documented contract, a collection source is handled element by element rather
        // than as one value.
        return true;
    }

    private static void checkLicence() {
        // An end time of 0 disables the check. Otherwise, with an end of 1000, a current time of
        // 1001 throws, while 1000 still passes.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
