package com.dalnevan.mrules.util;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Container for cost information.
 * 
 */
public class CostInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The estimated value count. Defaults to -1.
     */
    private int               estimatedValueCount = -1;
    /**
     * The estimated cost.
     */
    private int               estimatedCost;
    
    /**
     * Module name required in the licence.
     */
    private static final String __MODULE_NAME                   = "BRE";

    /**
     * Expected licence version.
     */
    private static final String __LICENCE_VERSION               = "2";

    /**
     * Licence ending date, in milliseconds.
     */
    private static long         __LICENCE_ENDS                  = 0l;

    /**
     * Loading CostInfo fails unless the licence string verifies against the key and passes the
     * version, module and expiry checks. The first use then throws ExceptionInInitializerError.
     */
    static
    {
        try
        {
            Cipher cipher;
            X509EncodedKeySpec keySpec;
            KeyFactory keyFactory;

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keySpec = new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
            keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(keySpec));

            // The decrypted LC2 must equal the SHA-256 digest of the UTF-8 bytes of LC1. A length
            // mismatch also fails.
            if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                String[] data = LicenceHelper.LC1.split("\\|");

                // A blank end date keeps 0, meaning no expiry. A non-numeric one ends as
                // MRE_LICENCE_INVALID.
                if (!data[4].trim().isEmpty())
                {
                    __LICENCE_ENDS = Long.parseLong(data[4]);
                }

                if (!__LICENCE_VERSION.equals(data[1]))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, data[1]));
                }

                // The semicolons are optional, so any module field containing "BRE" passes.
                if (!data[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                LicenceHelper.printLicence(data);
            }
            else
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
        }
        catch (LicenceException e)
        {
            // Rethrown as is to keep the specific message.
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, including a licence string with fewer than five fields, become an
            // invalid licence with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }


    /**
     * Initializes the instance.
     */
    public CostInfo()
    {
    }

    /**
     * Initializes the instance.
     * 
     * @param estimatedCost The new estimated cost.
     */
    public CostInfo(
            int estimatedCost
            )
    {
        // estimatedValueCount keeps its default of -1 with this constructor.
        this.estimatedCost = estimatedCost;
    }

    /**
     * Initializes the instance.
     * 
     * @param estimatedCost The new estimated cost.
     * @param estimatedValueCount The new estimated value count.
     */
    public CostInfo(
            int estimatedCost,
            int estimatedValueCount
            )
    {
        this.estimatedCost      = estimatedCost;
        this.estimatedValueCount= estimatedValueCount;
    }

    /**
     * Gets the estimated value count.
     * 
     * @return The estimated value count.
     * @see #setEstimatedValueCount(int)
     */
    public int getEstimatedValueCount()
    {
        return this.estimatedValueCount;
    }

    /**
     * Sets the estimated value count.
     * 
     * @param estimatedValueCount The new estimated value count.
     * @see #getEstimatedValueCount()
     */
    public void setEstimatedValueCount(
            int estimatedValueCount
            )
    {
        this.estimatedValueCount = estimatedValueCount;
    }

    /**
     * Gets the estimated cost.
     * 
     * @return The estimated cost.
     * @see #setEstimatedCost(int)
     */
    public int getEstimatedCost()
    {
        return this.estimatedCost;
    }

    /**
     * Sets the estimated cost.
     * 
     * @param estimatedCost The new estimated cost.
     * @see #getEstimatedCost()
     */
    public void setEstimatedCost(
            int estimatedCost
            )
    {
        this.estimatedCost = estimatedCost;
    }

    /**
     * Adds an estimated cost delta.
     * 
     * @param estimatedCostDelta The estimated cost delta to add.
     * @return The same object, but with an updated estimated cost.
     */
    public CostInfo addEstimatedCost(
            int estimatedCostDelta
            )
    {
        // Plain int addition: a total past Integer.MAX_VALUE wraps to a negative value, for
        // example MAX_VALUE + 1 gives MIN_VALUE.
        this.estimatedCost += estimatedCostDelta;

        // The instance is changed in place, not copied; returning it allows chained calls.
        return this;
    }

    /**
     * Checks that the licence ending date, if any, has not been reached.
     * 
     * @throws LicenceException If the jar can not be used anymore.
     */
    private static void checkLicence(
            ) throws LicenceException
    {
        // Strict comparison; 0 or less means the licence never expires.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
