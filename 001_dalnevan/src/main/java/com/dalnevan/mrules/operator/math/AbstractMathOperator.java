/*
 * Base for binary arithmetic operators: compute reads both operands through accessors, passes the
 * other operand through when one is null, and otherwise picks an int, long or BigDecimal overload
 * by the operands' runtime types, which each subclass implements. compile wraps the subclass hook
 * compileOperator between MAddonsUtils enter and exit calls. Loading the class first runs a
 * licence check that fails class initialization when it does not pass. Equality and hashing rest
 * on the concrete class and implementation id alone.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class AbstractMathOperator extends AbstractAddon implements
		IMathOperator
{

	private static final long serialVersionUID = -5267339557927034203L;
	
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry in epoch milliseconds, parsed from field 4 of LC1 split on '|'; it stays 0 when that
	 * field is blank, and checkLicence treats 0 as no expiry.
	 */
	private static long __LICENCE_ENDS = 0;
    
    // Verifies the signed licence and checks its version, module and expiry date.
    static
    {
        // LicenceException must be unchecked to be thrown from a static initializer; the JVM wraps
        // it in ExceptionInInitializerError, so the class cannot be used afterwards.
        try
        {
            StringBuilder key = new StringBuilder();
            key.append("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQL");
            key.append("eejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1o");
            key.append("m02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy");
            key.append("3kZD/UuBqLMCAwEAAQ==");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.toString().toCharArray()))));
            // Passes only when RSA-decrypting LC2 with the embedded public key yields exactly the
            // SHA-256 digest of LC1's UTF-8 bytes.
            if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                // Field 1 must equal the version constant and field 2 must contain the module
                // name; with fewer than five fields the index error is caught below and reported
                // as an invalid licence.
                String[] lic = LicenceHelper.LC1.split("\\|");
                if (!lic[4].trim().isEmpty())
                {
                    __LICENCE_ENDS = Long.parseLong(lic[4]);
                }
                if (!__LICENCE_VERSION.equals(lic[1]))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
                }
                else if (!lic[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }
                else
                {
                    checkLicence();
                    LicenceHelper.printLicence(lic);
                }
            }
            else
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
        }
        catch(LicenceException le)
        {
            // Rethrown unchanged so the specific version, module or expiry message is not replaced
            // by the generic one below.
            throw le;
        }
        catch(Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

	@Override
	public final void compile(ICompilationContext ctxt, IReadAccessor left, IReadAccessor right) throws MRuleValidationException
	{
		MAddonsUtils.enterCompile(ctxt, this, null);
		compileOperator(ctxt, left, right);
		MAddonsUtils.exitCompile(ctxt, this, null);
	}

	@Override
	public Number compute(IExecutionContext ctxt, IReadAccessor left, IReadAccessor right) throws MAccessorException
	{
		// Each operand must read as a Number or the cast throws ClassCastException; with a null
		// operand the other one is the result, so MINUS on null and 5 yields 5, and two nulls
		// yield null.
		Number nleft = (Number) left.get(ctxt);
		Number nright = (Number) right.get(ctxt);
		if (nleft == null)
		{
			return nright;
		}

		if (nright == null)
		{
			return nleft;
		}

		return compute(nleft, nright);
	}

	protected Number compute(Number nleft, Number nright) throws MAccessorException
	{
        // Integer with Integer uses the int overload; any mix of Integer and Long uses the long
        // one, e.g. 3 and 4L give a Long 7 under addition-like operators; every other type, such
        // as Double, Short or BigDecimal, falls through to BigDecimal.
        if (!forceUseOfBigDecimal())
        {
    		if (nleft instanceof Integer && nright instanceof Integer)
    		{
    			return compute(nleft.intValue(), nright.intValue());
    		}
    
    		if ((nleft instanceof Long || nleft instanceof Integer) && (nright instanceof Long || nright instanceof Integer))
    		{
    			return compute(nleft.longValue(), nright.longValue());
    		}
        }
        
        return redirectToBigDecimal(nleft, nright);
	}

    protected Number redirectToBigDecimal(Number nleft, Number nright) throws MAccessorException
    {
        try
        {
            // A conversion failure from the default ConvertUtils surfaces as MAccessorException.
            return compute(ConvertUtils.getDefaultInstance().cast(BigDecimal.class, nleft), ConvertUtils.getDefaultInstance().cast(BigDecimal.class, nright));
        }
        catch (UtilsException e)
        {
            throw new MAccessorException(e);
        }
    }
    
	protected abstract BigDecimal compute(BigDecimal nleft, BigDecimal nright);

	protected abstract int compute(int nleft, int nright);
	
	protected abstract long compute(long nleft, long nright);
	
	/**
	 * Subclasses return true to skip the int and long paths, as DIVIDED does.
	 */
	protected boolean forceUseOfBigDecimal()
	{
		return false;
	}

	protected void compileOperator(ICompilationContext ctxt, IReadAccessor left, IReadAccessor right) throws MRuleValidationException
	{
	}

	@Override
	public Class<? extends Number> getType()
	{
		return Number.class;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException
	{
		outer.write(getImplementationId());
	}

	@Override
	public int hashCode()
	{
		return getImplementationId().hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		// Any two instances of the same concrete class are equal whatever their fields, so a
		// subclass holding state must extend this check, as DIVIDED does.
		if (obj != null && getClass() == obj.getClass())
		{
			return true;
		}

		return false;
	}

	@Override
	public AbstractMathOperator clone()
	{
		return (AbstractMathOperator) super.clone();
	}
	
    private static void checkLicence()
    {
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
