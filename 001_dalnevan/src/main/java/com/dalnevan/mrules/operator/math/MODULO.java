/*
 * Remainder operator: int and long use Java's %, and BigDecimal subtracts the truncated quotient
 * times the divisor from the dividend, so in each path the sign follows the dividend. It plugs
 * into AbstractMathOperator's type dispatch with weight 100 and symbol '%', and repeats the
 * licence check with its own expiry state.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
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

public class MODULO extends AbstractMathOperator
{

	private static final long serialVersionUID = -7189227618795804631L;

	public static final String MODULO_ID = "MODULO";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;
    
    // Verifies the signed licence and checks its version, module and expiry date.
    static
    {
        // Runs after AbstractMathOperator's own check, as the superclass initializes first.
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
		// divide keeps the dividend's scale with DOWN rounding, then setScale(0, DOWN) truncates
		// toward zero; for 7.5 and 2 that is 3.7, then 3, times 2 is 6, remainder 1.5, and for
		// -7.5 and 2 the remainder is -1.5. A zero divisor throws ArithmeticException.
		return Rounder.stripDecimalZeros(nleft.subtract(nleft.divide(nright, RoundingMode.DOWN).setScale(0, RoundingMode.DOWN).multiply(nright)));
	}

	@Override
	protected int compute(int nleft, int nright)
	{
		// Java % keeps the dividend's sign, e.g. -7 % 2 is -1; a zero divisor throws
		// ArithmeticException.
		return nleft % nright;
	}
	
	@Override
	protected long compute(long nleft, long nright)
	{
		// Used for any Integer/Long mix, e.g. 7 and 3L give 1 as a Long.
		return nleft % nright;
	}
	
	@Override	
	public int getWeight() 
	{
		// Equal to MINUS, below the 200 of MULTIPLIED and DIVIDED.
		return 100;
	}

	@Override
	public String getRepresentation()
	{
		return "%";
	}

	@Override
	public String getImplementationId()
	{
		return MODULO_ID;
	}
	
    private static void checkLicence()
    {
        // Expiry applies only when a positive limit was parsed and System.currentTimeMillis has
        // passed it.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
