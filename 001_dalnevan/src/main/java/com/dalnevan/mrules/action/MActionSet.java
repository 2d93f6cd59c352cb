/*
 * Copies a value from a readable source accessor into a writable target accessor. Storage of the
 * source and target comes from AbstractSrcTgtAction, which this class supplies with compilation
 * and execution steps. Compilation prepares the target for writing before compiling the source
 * read against that target. Execution lets the target read the source during set and logs the
 * returned value when debugging is on, and class loading requires the static licence check to
 * pass.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.IWriteAccessor;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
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

public class MActionSet extends AbstractSrcTgtAction<IReadAccessor, IWriteAccessor>
{
    private static final long serialVersionUID = 9208159423108204343L;
    public static final String SET_ID          = "SET";

    private static final String __MODULE_NAME     = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long         __LICENCE_ENDS;

    // Verifies the signed licence, its version, its module and its expiry date.
    static
    {
        // Expiry starts unset (0) and is filled only from a non-blank fifth licence field.
        __LICENCE_ENDS = 0L;
        try
        {
            // The embedded RSA key decrypts LC2, which must equal the SHA-256 digest of the UTF-8
            // licence text.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Split on '|'; a licence text with too few fields fails on the index and is reported
            // as invalid.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty())
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            if (!__LICENCE_VERSION.equals(parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            // The module list must mention BRE, with or without neighbouring semicolons.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e)
        {
            // The static block lets licence errors out unchanged and wraps any other exception, so
            // a bad licence prevents the class from loading.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    public MActionSet()
    {}

    public MActionSet(IReadAccessor source, IWriteAccessor target)
    {
        super(source, target);
    }

    @Override
    protected void compileAction(ICompilationContext ctxt) throws MRuleValidationException
    {
        // The target is compiled first because the source read is then compiled against that same
        // target.
        getTarget().compileWrite(ctxt);
        getSource().compileRead(ctxt, getTarget());
    }

    @Override
    protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException
    {
        try
        {
            // The source accessor itself is passed, not a value; the target reads it during set
            // and returns the object that is logged as the value set.
            Object result = getTarget().set(ctxt, getSource());

            // The debug string is built only when debugging is enabled.
            if (ctxt.isDebugEnabled())
            {
                ctxt.debugSub(getTarget() + " was set with value : " + result);
            }
        }
        catch (MAccessorException e)
        {
            // Failures reading the source or writing the target are rethrown with this action
            // attached.
            throw new MActionExecutionException(e, this);
        }

        // A successful assignment reports OK.COND_NA, as the reset action does.
        return ExecutionResultState.OK.COND_NA;
    }

    @Override
    public String getImplementationId()
    {
        return SET_ID;
    }

    private static void checkLicence()
    {
        // Throws once a positive expiry lies in the past; a value of 0 never expires.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
