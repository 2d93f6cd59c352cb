/*
 * Action that runs a standalone read accessor for its side effects only and ignores the value it
 * reads. Compilation requires an accessor and compiles it through a private context wrapper that
 * reports caching as disabled. Execution calls get on the accessor and turns accessor failures
 * into action failures. The accessor is the only state used by the text form, clone, equals and
 * hash, and a static initializer checks the licence when the class loads.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.GlobalCacheActivationResolver;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * MRulesEngine accessor wrapper action implementation
 * 
 */
@PersistantProperties(properties = { @PersistantProperty(property = "accessor") })
public final class MAccessorWrapper extends AbstractBasicAction
{
    // A single resolver instance, built once when the class loads, is shared by every wrapper
    // context.
    private static final GlobalCacheActivationResolver GLOBAL_CACHE_ACTIVATION_RESOLVER = new GlobalCacheActivationResolver(false);

    // Public constant returned by getImplementationId.
    public static final String ACCEXEC_ID = "ACCEXEC";

    private static final long serialVersionUID = 1L;

    // Persisted "accessor" property; it is null until set, and compileExecutable rejects null.
    private IReadAccessor.Standalone accessor;

    /**
     * Default Constructor
     */
    public MAccessorWrapper()
    {
        super();
    }

    /**
     * Constructor
     * 
     * @param accessor
     *            Source values Accessor
     */
    public MAccessorWrapper(IReadAccessor.Standalone accessor)
    {
        super();
        this.accessor = accessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException
    {
        // A missing accessor fails compilation with the parameter name "accessor", so compileRead
        // is never called on null.
        if (accessor == null)
        {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "accessor"), this);
        }
        else
        {
            // compileRead receives the wrapping context instead of ctxt, so every cache question
            // the accessor asks is answered by AccWrapperCompCtxtWrapper. Other queries are left
            // to CompilationContextWrapper.
            this.accessor.compileRead(new AccWrapperCompCtxtWrapper(ctxt));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException
    {
        try
        {
            // The value returned by get is ignored, so only the accessor's side effects count.
            // Whenever no exception is thrown, the same not-applicable OK result is returned.
            this.accessor.get(ctxt);
        }
        catch (MAccessorException e)
        {
            // An accessor failure is wrapped in the exception type execute declares, with this
            // wrapper attached as its source.
            throw new MActionExecutionException(e, this);
        }

        return ExecutionResultState.OK.COND_NA;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void toString(OuterWithLevel outer) throws IOException
    {
        // The text form is only the accessor's own form, with no implementation id or brackets
        // around it.
        outer.write(this.accessor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getImplementationId()
    {
        return ACCEXEC_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MAccessorWrapper clone()
    {
        MAccessorWrapper clone = (MAccessorWrapper) super.clone();

        // super.clone copies the accessor reference; it is then replaced with the result of
        // MAddonsUtils.cloneAddon.
        clone.accessor = MAddonsUtils.cloneAddon(accessor);

        return clone;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        final MAccessorWrapper other = (MAccessorWrapper) obj;
        // Two wrappers are equal when they have the same concrete class and equal accessors, as
        // judged by MBeanUtils.eq.
        return MBeanUtils.eq(accessor, other.accessor);
    }

    @Override
    public final int hashCode()
    {
        // The factor 7 only scales the accessor hash, so equal wrappers still get equal hashes.
        return 7 * MBeanUtils.computeHashCode(accessor);
    }

    /**
     * Return the source values Accessor
     * 
     * @return the read Accessor
     */
    public final IReadAccessor.Standalone getAccessor()
    {
        return accessor;
    }

    /**
     * Set the source values Accessor
     * 
     * @param accessor
     *            the read Accessor to set
     */
    public final void setAccessor(IReadAccessor.Standalone accessor)
    {
        this.accessor = accessor;
    }

    /**
     * Custom compilation context wrapper to disable the cache
     * 
     */
    private static final class AccWrapperCompCtxtWrapper extends CompilationContextWrapper
    {
        /**
         * Constructor
         * 
         * @param c
         *            Wrapped Compilation Context
         */
        private AccWrapperCompCtxtWrapper(ICompilationContext c)
        {
            super(c);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean isCacheEnabled(String feature)
        {
            // The result is false for every feature name, whatever the wrapped context would
            // answer, so the accessor compiles as if caching were off.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final ICacheActivationResolver getCacheActivationResolver()
        {
            // The same shared static resolver is returned to every caller, whichever compilation
            // is running.
            return GLOBAL_CACHE_ACTIVATION_RESOLVER;
        }

    }

    /**
     * Identity to check modules licences
     */
    private static final String __MODULE_NAME = "BRE";
    /**
     * Licence version supported
     */
    private static final String __LICENCE_VERSION = "2";
    /**
     * Licence ending date (timestamp)
     */
    private static long __LICENCE_ENDS = 0;

    /**
     * Licence checking
     */
    static
    {
        try
        {
            // The signature check, field parsing and module match follow the same steps as the
            // superclass's initializer, which has already run by the time this one starts.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // The record must have at least five '|'-separated fields; a shorter record is
            // reported as invalid by the generic catch below.
            String[] lics = LicenceHelper.LC1.split("\\|");

            if (!lics[4].trim().isEmpty())
            {
                __LICENCE_ENDS = Long.parseLong(lics[4]);
            }

            if (!__LICENCE_VERSION.equals(lics[1]))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lics[1]));
            }

            if (!lics[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Expiry is tested only after the version and module checks have passed.
            checkLicence();

            LicenceHelper.printLicence(lics);
        }
        catch (LicenceException e)
        {
            // The specific licence failure passes through unchanged; only unexpected exceptions
            // are wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Call the licence checker
     */
    private static void checkLicence()
    {
        // With no expiry stored (zero) this never throws. Otherwise the stored timestamp is
        // compared with the current time at class load.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
