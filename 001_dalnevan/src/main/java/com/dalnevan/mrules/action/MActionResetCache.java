/*
 * An action without parameters that clears the execution context's cached data and returns
 * ExecutionResultState.OK.COND_NA. With no state of its own, every instance of the class equals
 * every other and hashes to the same constant. Its toString output is always RESET_CACHE().
 * Loading the class runs the same signed-licence verification as the other actions, and a failure
 * there stops the class from initialising.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MActionResetCache extends AbstractBasicAction
{
    private static final long serialVersionUID = 4868750714954519178L;
    public static final String RESET_CACHE_ID  = "RESET_CACHE";

    private static final String __MODULE_NAME     = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long         __LICENCE_ENDS;

    // Verifies the signed licence, its version, its module and its expiry date.
    static
    {
        // The expiry stays 0, meaning none, unless the licence sets field 4.
        __LICENCE_ENDS = 0L;
        try
        {
            // RSA decryption of LC2 must give the SHA-256 digest of the licence text, or the
            // licence is treated as invalid.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Index 1 is the version, 2 the module list and 4 the expiry; missing fields throw and
            // are turned into an invalid-licence error below.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty())
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            if (!__LICENCE_VERSION.equals(parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            // Module names in field 2 may sit between semicolons, as in CORE;BRE.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e)
        {
            // Licence errors keep their specific message, and anything else becomes an
            // invalid-licence error whose cause is kept.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * There are no accessors, so there is nothing to compile or validate.
     */
    @Override
    protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException
    {
        // nothing to do
    }

    @Override
    protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException
    {
        // The context owns the cached data; this action only triggers the reset and reads nothing
        // back.
        ctxt.resetCachedData();

        // Always reports OK, as the reset is not expected to throw a checked failure.
        return ExecutionResultState.OK.COND_NA;
    }

    @Override
    public String getImplementationId()
    {
        return RESET_CACHE_ID;
    }

    @Override
    public void toString(OuterWithLevel outer) throws IOException
    {
        outer.write(getImplementationId()).write("()");
    }

    @Override
    public MActionResetCache clone()
    {
        return (MActionResetCache) super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        // Any two instances of exactly this class are equal, while null or a subclass is not.
        if (obj == null || getClass() != obj.getClass())
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // A constant hash matches equals, which treats all instances as equal.
        return 71;
    }

    private static void checkLicence()
    {
        // Raises the expired-licence error once the current time passes a positive expiry.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
