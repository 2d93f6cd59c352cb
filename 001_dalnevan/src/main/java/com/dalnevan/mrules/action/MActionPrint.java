/*
 * An action that reads one or more values through its source accessors and hands each element of
 * each value to the inherited print helper, on the output or error channel picked by the error
 * flag. Compilation rejects a null or empty source list and compiles every source as a String
 * read. Execution walks the sources in list order and, for each, the iterator that
 * MRulesUtils.getIterator builds from its value. The class fails to load unless the static licence
 * check passes, and toString, clone and equality all cover the sources list on top of what the
 * superclass handles.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.MRulesUtils;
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
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

@PersistantProperties(properties = { @PersistantProperty(property = "sources", alias = "source") })
public class MActionPrint extends AbstractActionPrint
{
    private static final long serialVersionUID = -4073124550506133932L;
    public static final String PRINT_ID        = "PRINT";

    // Ordered accessors printed one after another; the single-source constructor wraps its
    // argument in a one-element list, and the no-arg constructor leaves this null until setSources
    // is called.
    private List<IReadAccessor> sources;

    private static final String __MODULE_NAME     = "BRE";
    private static final String __LICENCE_VERSION = "2";
    // Expiry instant in milliseconds since the epoch, compared with System.currentTimeMillis; 0
    // means no expiry and is kept when the licence's expiry field is blank.
    private static long         __LICENCE_ENDS;

    // Verifies the signed licence, its version, its module and its expiry date.
    static
    {
        __LICENCE_ENDS = 0L;
        try
        {
            // The licence signature LC2 is decrypted with the embedded RSA public key and must
            // match the SHA-256 digest of the UTF-8 licence text LC1 byte for byte, otherwise
            // loading fails as an invalid licence.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Fields are split on '|': index 1 is the version, 2 the module list, 4 the expiry; a
            // text with fewer than five fields throws on the index and ends in the generic
            // invalid-licence catch.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty())
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            if (!__LICENCE_VERSION.equals(parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            // The module name may appear anywhere in field 2, so a module list such as CORE;BRE
            // passes.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Expiry is checked only after field 4 has been parsed into __LICENCE_ENDS.
            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e)
        {
            // Licence errors pass through unchanged while any other failure is wrapped as invalid;
            // either way the throw escapes a static initializer, so the class cannot be loaded.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    public MActionPrint()
    {}

    public MActionPrint(IReadAccessor source)
    {
        this(source, false);
    }

    public MActionPrint(List<IReadAccessor> sources)
    {
        this(sources, false);
    }

    // The list is created in the delegated constructor call and filled afterwards, which is why it
    // must be a mutable ArrayList.
    public MActionPrint(IReadAccessor source, boolean error)
    {
        this(new ArrayList<IReadAccessor>(1), error);
        sources.add(source);
    }

    public MActionPrint(List<IReadAccessor> sources, boolean error)
    {
        super(error);

        this.sources = sources;
    }

    @Override
    protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException
    {
        // Null and empty lists are both rejected with the same missing-parameter error naming
        // "sources".
        if (sources != null && !sources.isEmpty())
        {
            for (IReadAccessor source : sources)
            {
                source.compileRead(ctxt, String.class);
            }
        }
        else
        {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "sources"), this);
        }
    }

    @Override
    protected void print(IExecutionContext ctxt) throws MActionExecutionException
    {
        try
        {
            for (IReadAccessor source : sources)
            {
                // Each value becomes an iterator, and every element it yields gets its own print
                // call, so one source can print several times.
                for (Iterator<?> it = MRulesUtils.getIterator(source.get(ctxt), true); it.hasNext();)
                {
                    print(ctxt, it.next());
                }
            }
        }
        catch (MAccessorException e)
        {
            // Accessor failures are rethrown with this action attached for context.
            throw new MActionExecutionException(e, this);
        }
    }

    @Override
    public String getImplementationId()
    {
        return PRINT_ID;
    }

    @SuppressWarnings("boxing")
    @Override
    public void toString(OuterWithLevel outer) throws IOException
    {
        // For example, error false with sources a and b writes PRINTOUT(a, b); with no sources it
        // writes PRINTOUT().
        outer.write(getImplementationId()).write(isError() ? "ERR" : "OUT").write('(');

        if (sources != null && !sources.isEmpty())
        {
            outer.write(sources.get(0));

            // A separator precedes every source after the first, so none trails the list.
            for (int i = 1; i < sources.size(); i++)
                outer.write(", ").write(sources.get(i));
        }

        outer.write(')');
    }

    @Override
    public MActionPrint clone()
    {
        MActionPrint clone = (MActionPrint) super.clone();

        // The sources reference copied by super.clone is replaced with the result of cloneAddons.
        clone.sources = MAddonsUtils.cloneAddons(sources);

        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        // The cast relies on super.equals having already matched; only then are the sources
        // compared.
        if (super.equals(obj))
        {
            MActionPrint that = (MActionPrint) obj;

            return MBeanUtils.eq(this.sources, that.sources);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hash combines the superclass hash with the sources hash, matching the two parts equals
        // compares.
        return super.hashCode() + MBeanUtils.computeHashCode(sources);
    }

    public List<IReadAccessor> getSources()
    {
        return sources;
    }

    public void setSources(List<IReadAccessor> sources)
    {
        this.sources = sources;
    }

    // Throws only when an expiry is set and the current time is past it; it is called once, from
    // the static block.
    private static void checkLicence()
    {
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
