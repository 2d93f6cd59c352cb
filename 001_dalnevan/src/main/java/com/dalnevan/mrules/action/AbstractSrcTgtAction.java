/*
 * Base for actions that read from a source accessor and write into a target accessor; the generic
 * parameters let subclasses fix the two accessor types. Compilation first requires both accessors
 * to be set and then hands over to the subclass's compileAction. The same pair drives the text
 * form, cloning, equality and the hash. A static initializer repeats the superclass's licence
 * check when this class loads.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IAccessor;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
 * Abstract MRules Action bean implementation
 * 
 */
@PersistantProperties(properties = { @PersistantProperty(property = "source"), @PersistantProperty(property = "target") })
public abstract class AbstractSrcTgtAction<S extends IReadAccessor, T extends IAccessor> extends AbstractBasicAction
{
    private static final long serialVersionUID = 6089293839967423841L;

    // Both are persisted properties. They may be null until set, but compileExecutable rejects a
    // null one before any subclass compilation runs.
    private S source;
    private T target;

    /**
     * Default Constructor
     */
    public AbstractSrcTgtAction()
    {
        super();
    }

    /**
     * Constructor
     * 
     * @param source
     *            Source values Read Accessor
     * @param target
     *            Target value Accessor
     */
    public AbstractSrcTgtAction(S source, T target)
    {
        super();
        this.source = source;
        this.target = target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException
    {
        // Source is checked before target, so when both are missing the error names only "source".
        if (source == null)
        {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
        }
        else if (target == null)
        {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "target"), this);
        }

        // This is reached only with both accessors set. Because the method is final, subclasses
        // cannot bypass the null checks; they customise compilation through compileAction instead.
        compileAction(ctxt);
    }

    /**
     * Specific action compilation
     * 
     * @param ctxt
     *            Compilation Context
     * @throws MRuleValidationException
     *             If a validation error occurs
     */
    protected abstract void compileAction(ICompilationContext ctxt) throws MRuleValidationException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(OuterWithLevel outer) throws IOException
    {
        // The output is the implementation id followed by both accessors, for example ID(src INTO
        // tgt) when the source prints as src and the target as tgt.
        outer.write(getImplementationId()).write('(').write(getSource()).write(" INTO ").write(getTarget()).write(')');
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public AbstractSrcTgtAction<S, T> clone()
    {
        AbstractSrcTgtAction<S, T> clone = (AbstractSrcTgtAction<S, T>) super.clone();

        // super.clone copies only the field references; each accessor field is then replaced with
        // whatever MAddonsUtils.cloneAddon returns for it.
        clone.source = MAddonsUtils.cloneAddon(source);
        clone.target = MAddonsUtils.cloneAddon(target);

        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        final AbstractSrcTgtAction<?, ?> action = (AbstractSrcTgtAction<?, ?>) obj;

        // Two actions are equal only if they have the same concrete class and equal source and
        // target, as judged by MBeanUtils.eq.
        return MBeanUtils.eq(source, action.source) && MBeanUtils.eq(target, action.target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The two accessor hashes are added, so swapping source and target gives the same hash.
        // This stays consistent with equals, which still tells such actions apart.
        return MBeanUtils.computeHashCode(source) + MBeanUtils.computeHashCode(target);
    }

    /**
     * Return the source values Read Accessor
     * 
     * @return the read Accessor
     */
    public S getSource()
    {
        return source;
    }

    /**
     * Set the source values Read Accessor
     * 
     * @param source
     *            the read Accessor to set
     */
    public void setSource(S source)
    {
        this.source = source;
    }

    /**
     * Return the target value Accessor
     * 
     * @return the target value Accessor
     */
    public T getTarget()
    {
        return target;
    }

    /**
     * Set the target value Accessor
     * 
     * @param target
     *            the target value Accessor to set
     */
    public void setTarget(T target)
    {
        this.target = target;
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
            // This is the same check as in the superclass, but this copy runs when this class
            // itself is initialised, right after AbstractBasicAction's.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            String[] lics = LicenceHelper.LC1.split("\\|");

            // Index 4 must exist, and a blank value means the licence has no end date.
            if (!lics[4].trim().isEmpty())
            {
                __LICENCE_ENDS = Long.parseLong(lics[4]);
            }

            if (!__LICENCE_VERSION.equals(lics[1]))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lics[1]));
            }

            // The match succeeds when "BRE" appears anywhere in the module field.
            if (!lics[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            // printLicence receives the parsed fields only after every check above has passed.
            LicenceHelper.printLicence(lics);
        }
        catch (LicenceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing cipher algorithm, a bad key or a malformed
            // field, is reported as an invalid licence, with the cause kept.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Call the licence checker
     */
    private static void checkLicence()
    {
        // An expiry of zero means no end. Otherwise loading fails once the current time is past
        // the stored timestamp.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
