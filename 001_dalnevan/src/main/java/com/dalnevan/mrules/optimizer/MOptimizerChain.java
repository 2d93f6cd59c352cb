/*
 * Runs an ordered list of optimizers over one rule tree, each working on the tree the previous one
 * left behind. After each optimizer, the context's registered addons are cleared and the whole
 * tree is registered again from the root, so later steps see the replacement nodes. A static
 * initializer checks a signed licence when the class loads, and a failure stops the class from
 * initialising.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * <p>
 * Implementation of a chain of {@link IMOptimizer}
 * </p>
 * 
 */
public class MOptimizerChain implements IMOptimizerChain
{

    /**
     * Liste ordonnée des optimiztion étapes
     */
    private List<IMOptimizer> chain;
    
	/**
	 * The licence's module field (licence[2]) must contain this text.
	 */
	private static final String __MODULE_NAME = "BRE";
	/**
	 * Must equal licence[1] exactly.
	 */
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry in epoch milliseconds read from licence[4]; it stays 0, meaning no end date, when
	 * that field is blank.
	 */
	private static long __LICENCE_ENDS = 0;
	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// LC2, decrypted with this public key, must equal the SHA-256 digest of LC1's UTF-8
			// bytes.
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// The pipe-separated fields 1, 2 and 4 are read; a shorter licence throws, and that is
			// wrapped below as invalid.
			String[] licence = LicenceHelper.LC1.split("\\|");
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			} else {
				if ( ! licence[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licence[4]);
				if (!__LICENCE_VERSION.equals(licence[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
				} else {
					if (!licence[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
						throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
					} else {
						checkLicence();
						LicenceHelper.printLicence(licence);
					}
				}
			}
		} catch (LicenceException e) {
			// Kept as it is so the specific message is not replaced by the generic one.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.mrules.optimizer.IMOptimizerChain#optimize(com.dalnevan.mrules.context.compile.ICompilationContext,
     *      com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    public void optimize(final ICompilationContext ctxt, final IAddon rootAddon)
        throws MRuleValidationException
    {
        ctxt.getLog().debug("Starting optimization chain.");
        
        // A null or empty chain is only logged, and the tree is left untouched.
        if (chain == null || chain.isEmpty())
        {
            ctxt.getLog().info("No Optimizer to run.");
        }
        else
        {
            // For each optimizer
            for (final IMOptimizer optimizer : chain)
            {
                // The same root reference is passed to every optimizer, and optimize returns
                // nothing, so optimizers can change the tree only below its root object.
                optimizer.optimize(ctxt, rootAddon);

                // After each optimization --> clear registered addon in order to accept new
                // simplified addons
                ctxt.clearRegisteredAddons();
                
                // re-register the addons of the optimized tree
                ctxt.registerAddonRecursively(null, rootAddon);
            }
        }
        
        ctxt.getLog().debug("Ending optimization chain.");
    }

    /**
     * 
     * @return the chain
     */
    @Override
    public List<IMOptimizer> getChain()
    {
        return chain;
    }

    /**
     * 
     * @param chain the chain to set
     */
    @Override
    public void setChain(List<IMOptimizer> chain)
    {
        // The list is stored as given, so changes the caller makes to it later change the chain.
        this.chain = chain;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return new StringBuilder().append("OptimizerChain (").append(this.getClass()).append(
            "): ").append(chain == null ? "[]" : chain.toString()).toString();
    }
    
	/**
	 * An expiry of 0 disables this check; it runs once, during class initialisation.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS ) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
