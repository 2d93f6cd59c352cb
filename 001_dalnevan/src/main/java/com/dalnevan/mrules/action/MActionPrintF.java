/*
 * An action that formats a message with named arguments through a single MFormatAccessor and
 * prints the one resulting value on the output or error channel chosen by the error flag. Every
 * constructor chains to the three-argument one, which builds the formatter from the message and
 * argument list. The message and argument accessors delegate to that formatter, so it is the only
 * state apart from the inherited error flag. Compilation compiles the formatter as a String read,
 * execution passes its formatted value to the inherited print helper, and class loading depends on
 * the static licence check.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.MFormatAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

@PersistantProperties(properties = { @PersistantProperty(property = "message"), //
        @PersistantProperty(property = "arguments", alias = "argument") })
public class MActionPrintF extends AbstractActionPrint
{
    private static final long serialVersionUID = -4073124550506133932L;
    public static final String PRINTF_ID       = "PRINTF";

    // Created by every constructor and never reassigned except in clone, so message and argument
    // calls can use it without a null check.
    private MFormatAccessor    formater;

    private static final String __MODULE_NAME     = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long         __LICENCE_ENDS;

    // Verifies the signed licence, its version, its module and its expiry date.
    static
    {
        // Starts with no expiry; only a non-blank fifth licence field replaces it.
        __LICENCE_ENDS = 0L;
        try
        {
            // The RSA public key decrypts the signature LC2, and the result must equal the SHA-256
            // digest of LC1, which ties the licence text to its signature.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // A licence text with fewer than five '|' fields throws here and is reported as
            // invalid by the generic catch.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty())
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            // The version field must equal "2" exactly; the mismatching value is carried in the
            // error message.
            if (!__LICENCE_VERSION.equals(parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e)
        {
            // LicenceException is rethrown as is, and other exceptions are wrapped; both stop the
            // class from initialising.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    public MActionPrintF()
    {
        // Null message and arguments still produce a formatter, so setMessage and setArguments can
        // fill it in later.
        this(null, null, false);
    }

    public MActionPrintF(IReadAccessor message)
    {
        this(message, null, false);
    }

    public MActionPrintF(IReadAccessor message, boolean error)
    {
        this(message, null, error);
    }

    public MActionPrintF(IReadAccessor message, List<? extends Argument> arguments)
    {
        this(message, arguments, false);
    }

    public MActionPrintF(IReadAccessor message, List<? extends Argument> arguments, boolean error)
    {
        super(error);

        this.formater = new MFormatAccessor(message, arguments);
    }

    @Override
    protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException
    {
        // Checks on the message and arguments are left to the formatter's own compilation.
        formater.compileRead(ctxt, String.class);
    }

    @Override
    protected void print(IExecutionContext ctxt) throws MActionExecutionException
    {
        try
        {
            // The whole formatted value goes to a single print call; unlike the multi-source print
            // action, there is no per-element iteration.
            print(ctxt, formater.get(ctxt));
        }
        catch (MAccessorException e)
        {
            // Formatting failures are rethrown with this action attached.
            throw new MActionExecutionException(e, this);
        }
    }

    @Override
    public String getImplementationId()
    {
        return PRINTF_ID;
    }

    @SuppressWarnings("boxing")
    @Override
    public void toString(OuterWithLevel outer) throws IOException
    {
        outer.write(getImplementationId()).write(isError() ? "ERR" : "OUT").write('(');

        // With arguments the output spans several lines, e.g. PRINTFOUT( then the indented message
        // and each argument followed by a comma, then ')' after the indent is removed; without
        // arguments it is PRINTFOUT(message).
        if (formater.getArguments() != null)
        {
            outer.writeln("").incLevel().write(getMessage()).writeln(',');

            // Sorting a copy keeps the formatter's own argument order unchanged, and
            // Collections.sort needs Argument to be Comparable.
            List<Argument> arguments = new ArrayList<>(getArguments());

            Collections.sort(arguments);

            for (Argument argument : arguments)
            {
                outer.write(argument).writeln(',');
            }

            outer.decLevel().write(')');
        }
        else
            outer.write(getMessage()).write(')');
    }

    @Override
    public MActionPrintF clone()
    {
        MActionPrintF clone = (MActionPrintF) super.clone();

        // The clone gets the result of cloneAddon in place of the formatter reference copied by
        // super.clone, since message and arguments both live in that formatter.
        clone.formater = MAddonsUtils.cloneAddon(formater);

        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (super.equals(obj))
        {
            MActionPrintF that = (MActionPrintF) obj;

            return MBeanUtils.eq(this.formater, that.formater);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return MBeanUtils.computeHashCode(formater);
    }

    public IReadAccessor getMessage()
    {
        return formater.getMessage();
    }

    public void setMessage(IReadAccessor message)
    {
        formater.setMessage(message);
    }

    @SuppressWarnings("unchecked")
    public List<? extends Argument> getArguments()
    {
        // Unchecked cast from the formatter's argument list to this class's Argument subtype.
        return (List<? extends Argument>) formater.getArguments();
    }

    public void setArguments(List<? extends Argument> arguments)
    {
        formater.setArguments(arguments);
    }

    // Argument type taken by this action's constructors and setArguments; it only adds
    // constructors delegating to the name and value base.
    public static class Argument extends MFormatAccessor.Argument
    {
        private static final long serialVersionUID = 872915229622819566L;

        public Argument()
        {}

        public Argument(String name, IReadAccessor value)
        {
            super(name, value);
        }
    }

    private static void checkLicence()
    {
        // Current time is compared only when a positive expiry was parsed.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
