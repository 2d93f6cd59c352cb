/*
 * Division operator whose BigDecimal scale and rounding come from an optional Rounder in decimals.
 * It forces every non-null operand pair through the BigDecimal path, so integer inputs still give
 * fractional quotients, and it folds decimals into equality, hashing and cloning.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

@PersistantProperties (properties = @PersistantProperty (property = "decimals"))
public class DIVIDED extends AbstractMathOperator
{

	private static final long serialVersionUID = -7189227618795804631L;

	public static final String DIVIDED_BY_ID = "DIVIDED_BY";

	// When null, or when its decimals or mode is null, division falls back to scale 10 and
	// HALF_UP.
	private Rounder decimals;

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;
    
    // Verifies the signed licence and checks its version, module and expiry date.
    static
    {
        // Runs after AbstractMathOperator's own check, because a superclass is initialized before
        // its subclass; the expiry field here is private to this class.
        try
        {
            StringBuilder key = new StringBuilder();
            key.append("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQL");
            key.append("eejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1o");
            key.append("m02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy");
            key.append("3kZD/UuBqLMCAwEAAQ==");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.toString().toCharArray()))));
            if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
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
            throw le;
        }
        catch(Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
	
	@Override
	protected BigDecimal compute(BigDecimal nleft, BigDecimal nright)
	{
		// Rounding to a fixed scale keeps non-terminating quotients from throwing; with defaults 2
		// / 3 gives 0.6666666667 and 7 / 2 gives 3.5000000000. A zero divisor throws
		// ArithmeticException.
		BigDecimal result = nleft.divide(nright, decimals != null && decimals.getDecimals() != null ? decimals.getDecimals() : 10, decimals != null && decimals.getMode() != null ? decimals.getMode() : RoundingMode.HALF_UP);
		// The result goes through stripDecimalZeros when no Rounder is set or it reports
		// isStripTrailingZeros; otherwise the fixed scale is kept.
		return (decimals == null || decimals.isStripTrailingZeros()) ? Rounder.stripDecimalZeros(result) : result;
	}

	@Override
	protected int compute(int nleft, int nright)
	{
		// Integer division truncates toward zero, e.g. 7 / 2 is 3, but forceUseOfBigDecimal stops
		// the base compute from choosing this overload.
		return nleft / nright;
	}
	
	@Override
	protected long compute(long nleft, long nright)
	{
		return nleft / nright;
	}
	
	@Override
	protected boolean forceUseOfBigDecimal()
	{
		return true;
	}
	
	@Override
	public Class< ? extends Number> getType()
	{
		// Matches the forced BigDecimal path, though with one null operand the base compute
		// returns the other operand with its own type.
		return BigDecimal.class;
	}

	@Override
	public int getWeight()
	{
		// Same weight as MULTIPLIED and above the 100 of MINUS and MODULO.
		return 200;
	}

	@Override
	public String getRepresentation()
	{
		return "/";
	}

	@Override
	public String getImplementationId()
	{
		return DIVIDED_BY_ID;
	}

	public Rounder getDecimals()
	{
		return decimals;
	}

	public void setDecimals(Rounder decimals)
	{
		this.decimals = decimals;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + MBeanUtils.computeHashCode(decimals);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		// The cast is reached only after super.equals has confirmed both objects have this exact
		// class.
		return super.equals(obj) && MBeanUtils.eq(((DIVIDED) obj).decimals, decimals);
	}

	@Override
	public DIVIDED clone()
	{
		DIVIDED result = (DIVIDED) super.clone();
		// Assigns decimals.clone() instead of sharing the original's Rounder reference.
		result.decimals = decimals == null ? null : decimals.clone();
		return result;
	}
	
    private static void checkLicence()
    {
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
