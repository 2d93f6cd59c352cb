/*
 * Base for actions that write a value to the execution context's standard or error output.
 * internalExecute first checks that the chosen stream exists. It then calls the subclass's
 * print(ctxt), which is expected to call print(ctxt, value) to convert the value and append it.
 * The single error flag picks the stream, and equals and hashCode depend only on that flag and the
 * concrete class. A static initializer checks the licence data when the class loads, after the
 * superclass has run its own identical check, and the class fails to load if any step fails.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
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
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Abstract action to print in console
 * 
 */
@PersistantProperties(properties = { @PersistantProperty(property = "error", defaultValue = "false") })
public abstract class AbstractActionPrint extends AbstractBasicAction
{
    private static final long serialVersionUID = 1920412650081712239L;

    // Picks the stream: true writes to ctxt.getErr() and false to ctxt.getOut(). It is also the
    // persisted "error" property, whose default is false.
    private boolean error = false;

    /**
     * Constructor
     */
    public AbstractActionPrint()
    {
        // Void
    }

    /**
     * Constructor
     * 
     * @param error
     *            Print in error output stream
     */
    public AbstractActionPrint(boolean error)
    {
        super();
        this.error = error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException
    {
        // Printing is skipped when the selected stream is null, so print(ctxt, value) can use that
        // stream without its own null check. The returned result is the same either way.
        if ((error && ctxt.getErr() != null) || (!error && ctxt.getOut() != null))
        {
            print(ctxt);
        }

        return ExecutionResultState.OK.COND_NA;

    }

    /**
     * Print something in the current Execution Context
     * 
     * @param ctxt
     *            Execution Context
     * @throws MActionExecutionException
     *             On execution error
     */
    protected abstract void print(IExecutionContext ctxt) throws MActionExecutionException;

    /**
     * Print something in the current Execution Context
     * 
     * @param ctxt
     *            Execution Context
     * @param sourceVal
     *            Value to print
     * @throws MActionExecutionException
     *             On execution error
     */
    protected void print(IExecutionContext ctxt, Object sourceVal) throws MActionExecutionException
    {
        try
        {
            CharSequence sourceValCs;
            // CharSequence values are appended as they are. Anything else, such as an Integer 42,
            // is first converted to a String like "42" by the default ConvertUtils, and a
            // conversion failure surfaces as UtilsException.
            if (sourceVal instanceof CharSequence)
            {
                sourceValCs = (CharSequence) sourceVal;
            }
            else
            {
                sourceValCs = ConvertUtils.getDefaultInstance().cast(String.class, sourceVal);
            }

            if (error)
            {
                // A null value appends an empty string, whatever the conversion returned for null.
                ctxt.getErr().append(sourceVal == null ? "" : sourceValCs);
            }
            else
            {
                ctxt.getOut().append(sourceVal == null ? "" : sourceValCs);
            }
        }
        catch (IOException ioe)
        {
            // Appendable.append may throw IOException; it is wrapped as an unexpected technical
            // error attached to this action.
            throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, ioe);
        }
        catch (UtilsException e)
        {
            throw new MActionExecutionException(e, this);
        }
    }

    /**
     * Is print in error
     * 
     * @return the error
     */
    public boolean isError()
    {
        return error;
    }

    /**
     * Set the print in error
     * 
     * @param error
     *            the error to set
     */
    public void setError(boolean error)
    {
        this.error = error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractActionPrint clone()
    {
        return (AbstractActionPrint) super.clone();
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

        final AbstractActionPrint other = (AbstractActionPrint) obj;
        // Only the error flag is compared. Because of the getClass check above, two different
        // print subclasses are never equal, even with the same flag.
        return MBeanUtils.eq(error, other.error);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // This matches equals, since the flag is the only compared state: 1 for true, 0 for false.
        return error ? 1 : 0;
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
            // LC2 is decrypted with the embedded RSA public key, and the result must equal the
            // SHA-256 digest of LC1's UTF-8 bytes; otherwise the licence is rejected.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // LC1 is a '|'-separated record: index 1 holds the version, 2 the module list and 4
            // the expiry. A record with fewer than five fields throws
            // ArrayIndexOutOfBoundsException, which the generic catch reports as an invalid
            // licence.
            String[] lics = LicenceHelper.LC1.split("\\|");

            if (!lics[4].trim().isEmpty())
            {
                // A blank field leaves __LICENCE_ENDS at 0, meaning no expiry. A non-numeric field
                // throws NumberFormatException, which is also reported as an invalid licence.
                __LICENCE_ENDS = Long.parseLong(lics[4]);
            }

            if (!__LICENCE_VERSION.equals(lics[1]))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lics[1]));
            }

            // The optional semicolons and the surrounding .* make this match whenever "BRE"
            // appears anywhere in the module field, for example "X;BRE" or just "BRE".
            if (!lics[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(lics);
        }
        catch (LicenceException e)
        {
            // LicenceException is rethrown unchanged so that its specific message (version, module
            // or expiry) is not replaced by the generic invalid-licence message below.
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
        // The expiry is in milliseconds since the epoch, to match System.currentTimeMillis(), and
        // 0 turns the check off. Only the static initializer calls this, so the clock is compared
        // once, when the class loads.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
