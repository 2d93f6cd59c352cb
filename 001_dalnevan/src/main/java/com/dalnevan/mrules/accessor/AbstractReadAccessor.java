package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

public abstract class AbstractReadAccessor extends AbstractAddon implements IReadAccessor {
    private static final long serialVersionUID = -7446902226559792856L;

    @Override
    public void compileRead(ICompilationContext ctxt) throws MRuleValidationException {
        // Each compileRead brackets its work between enterCompile and exitCompile with a tag
        // naming the variant: "simple", "accessor", "typed" or "collection".
        MAddonsUtils.enterCompile(ctxt, this, "simple");
        compileValue(ctxt, null);
        MAddonsUtils.exitCompile(ctxt, this, "simple");
    }

    @Override
    public void compileRead(ICompilationContext ctxt, IAccessor previous) throws MRuleValidationException {
        MAddonsUtils.enterCompile(ctxt, this, "accessor");

        try {
            if (previous == null) {
                compileValue(ctxt, null);
            } else {
                Class type = previous.getType(ctxt);
                Class genericType = previous.getGenericCollectionType(ctxt);
                // A known generic type, or a type that is a collection class, selects collection
                // compilation. Otherwise the previous type, possibly null, is used as the value's
                // expected type.
                if (genericType != null || type != null && MBeanUtils.isCollectionClass(type, false)) {
                    compileCollection(ctxt, type, genericType);
                } else {
                    compileValue(ctxt, type);
                }
            }
        } catch (MAccessorException ex) {
            // getType and getGenericCollectionType on the previous accessor may throw
            // MAccessorException, which is rewrapped as a validation error. On any exception
            // exitCompile is not reached, here and in the other compileRead variants.
            throw new MRuleValidationException(ex, this);
        }

        MAddonsUtils.exitCompile(ctxt, this, "accessor");
    }

    @Override
    public void compileRead(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        MAddonsUtils.enterCompile(ctxt, this, "typed");

        if (expectedType == null) {
            compileValue(ctxt, null);
        } else if (MBeanUtils.isCollectionClass(expectedType, false)) {
            // Raw cast: at this point expectedType is known only to be a collection class.
            compileCollection(ctxt, (Class) expectedType, null);
        } else {
            compileValue(ctxt, expectedType);
        }

        MAddonsUtils.exitCompile(ctxt, this, "typed");
    }

    @Override
    public <G, C extends Collection<G>> void compileRead(ICompilationContext ctxt, Class<C> expectedType,
            Class<G> expectedGenericType) throws MRuleValidationException {
        MAddonsUtils.enterCompile(ctxt, this, "collection");
        compileCollection(ctxt, expectedType, expectedGenericType);
        MAddonsUtils.exitCompile(ctxt, this, "collection");
    }

    /**
     * Allows an accessor to be compiled as a value.<br>
     * The declared expected type is transmited to the accessor. This transmited expected type is not the one that will be used in the final execution. That is
     * the role of the method {@link #getType(IContext)}. So, the final return type do not have to be the same as the expected type.
     *
     * @param ctxt
     *            the compilation context
     * @param expectedType
     *            the expected type, maybe {@code null}
     * @throws MRuleValidationException
     *             if the compilation failed
     */
    public abstract void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException;

    /**
     * Allows an accessor to be compiled as collection (a {@link Collection}).<br>
     * The declared expected type and generic type are transmited to the accessor. This transmited expected type is not the one that will be used in the final
     * execution. That is the role of the method {@link #getType(IContext)} and {@link #getGenericCollectionType(IContext)}. So, the final return type do not have to be the same as the expected
     * type.
     *
     * @param <G>
     *            the generic type of the collection
     * @param ctxt
     *            the compilaton context
     * @param expectedType
     *            the expected type, maybe {@code null}
     * @param expectedGenericType
     *            the expected generic type, maybe {@code null}
     * @throws MRuleValidationException
     *             if the compilation failed
     */
    public abstract <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType,
            Class<G> expectedGenericType) throws MRuleValidationException;

    @Override
    public Object get(IExecutionContext ctxt) throws MAccessorException {
        try {
            MAddonsUtils.debugEntering(ctxt, this);

            Object ret = internalGet(ctxt);

            MAddonsUtils.debugExiting(ctxt, this, ret);

            return ret;
        } catch (MAccessorException | RuntimeException ex) {
            // The failure is logged in the debug trace, then the same exception is rethrown
            // unchanged.
            MAddonsUtils.debugExitError(ctxt, this, ex);
            throw ex;
        }
    }

    /**
     * Internal Get.
     *
     * @param ctxt
     *            the execution context
     *
     * @see #get(com.dalnevan.mrules.context.execute.IExecutionContext)
     * @return the accessed value
     * @throws MAccessorException
     *             if the get invocation failed
     */
    protected abstract Object internalGet(IExecutionContext ctxt) throws MAccessorException;

    /**
     * Cast the return to the expected type and generic type.
     *
     * @param ret
     *            the executed return
     * @param expectedType
     *            the expected type
     * @param expectedGenericType
     *            the expected generic type
     * @return the "converted" object
     * @throws MAccessorException
     *             when cast fail
     */
    protected Object castToExpected(Object ret, Class<?> expectedType, Class<?> expectedGenericType) throws MAccessorException {
        // A null result, or one with no expected type and no generic type, is returned without
        // conversion.
        if (ret != null && (expectedType != null || expectedGenericType != null)) {
            try {
                // When a generic type is given, conversion runs even if ret is already of the
                // expected class, so elements can be converted. A null expectedType falls back to
                // Collection.
                if (expectedGenericType != null || MBeanUtils.isCollectionClass(expectedType, false)) {
                    if (expectedGenericType != null || !expectedType.isAssignableFrom(ret.getClass())) {
                        ret = MBeanUtils.convertToCollection(expectedType == null ? Collection.class : expectedType, expectedGenericType, ret);
                    }
                } else if (!expectedType.isAssignableFrom(ret.getClass())) {
                    ret = ConvertUtils.getDefaultInstance().cast(expectedType, ret);
                }
            } catch (UtilsException ex) {
                throw new MAccessorException(ex, this);
            }
        }
        return ret;
    }

    /**
     * Returns {@code true} if the result should not be cached.
     *
     * @param ctxt
     *            the compilation context
     * @param info
     *            the addon's info
     * @return {@code true} if the result should not be cached
     */
    public static boolean isShouldNotCache(ICompilationContext ctxt, AddonInfo info) {
        // An addon that occurs at most once is never cached. Otherwise the decision comes from its
        // single parent chain.
        if (info.getOccurenceCount() <= 1 || recIsShouldNotCache(ctxt, info)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the parent should not be cached.
     *
     * @param ctxt
     *            the compilation context
     * @param info
     *            the addon's info
     * @return {@code true} if we should not cache the result
     */
    private static boolean recIsShouldNotCache(ICompilationContext ctxt, AddonInfo info) {
        boolean ret;

        // Only an addon with exactly one unique parent can inherit "do not cache". With zero or
        // several parents the answer is false.
        if (info.getUniqueParents().size() != 1) {
            ret = false;
        } else {
            IAddon parent = info.getUniqueParents().iterator().next();
            if (parent.isCacheUsed()) {
                // The parent must itself use a cache. It then forbids caching if it needs an
                // internal cache identifier, or if it is itself not cacheable. That second test
                // recurses up the chain and stops at an addon with at most one occurrence, not
                // exactly one parent, or a parent without a cache.
                if (parent.isInternalCacheIdentifierNeeded() || isShouldNotCache(ctxt, ctxt.getAddonInfo(parent))) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public boolean isConstantValue() {
        return false;
    }

    @Override
    public boolean isShouldBeWrappedToConstantValue() {
        // A constant that iterates is never wrapped. Since isConstantValue is false here, this
        // returns false unless a subclass overrides it.
        if (isConstantValue() && !isShouldIterate()) {
            return true;
        }
        return false;
    }

    @Override
    public AbstractReadAccessor clone() {
        return (AbstractReadAccessor) super.clone();
    }

    @Override
    public Class<?>[] getGenericTypes(IContext ctxt) throws MAccessorException {
        Class<?> genType = getGenericCollectionType(ctxt);
        if (genType == null) {
            // Returns null rather than an empty array when there is no generic type.
            return null;
        } else {
            return new Class<?>[] { genType };
        }
    }
    /**************************************************************************************/
    /* LICENCE SECTION */
    /**************************************************************************************/
    /** Module name. */
    private static final String __MODULE_NAME     = "BRE";
    /** For a licence of version 2. */
    private static final String __LICENCE_VERSION = "2";
    /** Date where the licence ends. */
    private static long __LICENCE_ENDS = 0;

    static {
        // This class is the superclass of AbstractPropertyCheckAccessor, so Java initializes it
        // first and this block runs before the subclass's own licence check.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            byte[] encoded = Base64
                    .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray());

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            byte[] ciffered = cipher.doFinal(LicenceHelper.LC2);
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
            byte[] byteDigest = msgDigest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(ciffered, byteDigest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            String[] licence = LicenceHelper.LC1.split("\\|");
            if (!licence[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(licence);
        } catch (LicenceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
        }
    }
    /**************************************************************************************/
    /* LICENCE SECTION */
    /**************************************************************************************/

    private static void checkLicence() {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
