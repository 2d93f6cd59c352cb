/*
 * Common base for actions. execute delegates to the executable superclass and rethrows any
 * MExecutionException from it as MActionExecutionException, and clone narrows the return type. Its
 * static initializer performs the licence check, and Java runs it before any action subclass is
 * initialised.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.executable.AbstractExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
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

import javax.crypto.Cipher;

/**
 * Basic abstract Action implementation
 * 
 */
public abstract class AbstractBasicAction extends AbstractExecutable implements IAction
{
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public IExecutionResult execute(IExecutionContext ctxt) throws MActionExecutionException
    {
        try
        {
            // Exceptions from the superclass run are rethrown as MActionExecutionException, so
            // callers see only the action-level type this signature declares.
            return super.execute(ctxt);
        }
        catch(MExecutionException e)
        {
            throw (MActionExecutionException)e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractBasicAction clone()
    {
        return (AbstractBasicAction) super.clone();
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
        // An exception thrown here makes this class fail to load. The first use gets
        // ExceptionInInitializerError and later uses get NoClassDefFoundError, so no subclass
        // instance can be created when the licence fails.
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            // Decryption strips the PKCS#1 padding, and the remaining bytes must match the 32-byte
            // SHA-256 digest of LC1 exactly. Changing any character of LC1 therefore breaks the
            // match.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            String[] lics = LicenceHelper.LC1.split("\\|");

            if (!lics[4].trim().isEmpty())
            {
                __LICENCE_ENDS = Long.parseLong(lics[4]);
            }

            // The version field must equal "2" exactly; surrounding whitespace or any other value
            // fails.
            if (!__LICENCE_VERSION.equals(lics[1]))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lics[1]));
            }

            if (!lics[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Expiry is checked after the version and module, so a licence that has the wrong
            // version or module is reported for that, even if it has also expired.
            checkLicence();

            LicenceHelper.printLicence(lics);
        }
        catch (LicenceException e)
        {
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
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
