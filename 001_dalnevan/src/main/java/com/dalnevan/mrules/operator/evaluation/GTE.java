/*
 * Answers whether a condition's source value is greater than or equal to its reference value, with
 * both read as Comparable and ordered by MBeanUtils.comp. If either value is null the result is
 * false, not an exception. When the class loads, its static initializer validates the licence and
 * its expiry before any evaluation can run. The inverse is LTE, because a >= b exactly when b <=
 * a, and the negation is LT.
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Evaluation operator for <code>gte</code> operator.<br/>
 * implementation-id = 
 * {@value com.dalnevan.mrules.operator.evaluation.GTE#GTE_ID}.
 */

public class GTE extends AbstractEvaluationOperator {	private static final long serialVersionUID = -1068660312363396877L;static { // Verifies the licence signature, version, module and expiry.
		try{final Cipher mCipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		mCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		// The licence is accepted only if the RSA-decrypted LC2 equals the SHA-256 digest of LC1's
		// UTF-8 bytes.
		if(Arrays.equals(mCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))){
		final String[] parts=LicenceHelper.LC1.split("\\|");
		if(!parts[4].trim().isEmpty())__LICENCE_ENDS=Long.parseLong(parts[4]); 
		// The second field of LC1 must be exactly the version string 2, and any other value throws
		// MRE_LICENCE_VERSION naming the value found.
		if(!GTE.__LICENCE_VERSION.equals(parts[1]))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,parts[1]));
		if(!parts[2].matches(".*\\;?"+GTE.__MODULE_NAME+"\\;?.*"))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,GTE.__MODULE_NAME));
		checkLicence(); 
		LicenceHelper.printLicence(parts);
		}else{throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));}
		}catch(com.dalnevan.util.LicenceException e){throw e;}catch(final Exception e){throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);}}/** Implementation identifier. */
    public static final String GTE_ID = "GTE";
	/**
	 * With no initializer, __LICENCE_ENDS keeps whatever expiry the earlier static block parsed.
	 */
	private final static String __MODULE_NAME = "BRE";private final static String __LICENCE_VERSION = "2";private static long __LICENCE_ENDS;
    /**
     * {@inheritDoc}
     */
	@SuppressWarnings("unchecked")
    public boolean evaluate(final IExecutionContext ctxt,
			    final IEvaluationCondition condition)
	    throws MConditionEvaluationException {
        // A non-Comparable source fails this unchecked cast with a ClassCastException rather than
        // an evaluation exception.
        final Comparable<Object> srcValue = (Comparable<Object>) condition.getSourceValue(ctxt);
        final Comparable<Object> refValue = (Comparable<Object>) condition.getReferenceValue(ctxt);
		// Nulls short-circuit to false before comp is ever called.
		if ((srcValue == null) || (refValue == null)) {
		    return false;
		}
		// Zero counts as a match here, unlike GT: source 3 and reference 3 give true, and 2
		// against 3 gives false.
		if (MBeanUtils.comp(srcValue, refValue) >= 0) {
		    return true;
		}
        return false;
    }

    /**
     * Returns <code>lte</code> operator.
     */
    @Override
    public IEvaluationOperator getInverted() {
        // Reversing the operands of a >= b gives b <= a, hence LTE.
        return 	new LTE();
    }

    /**
     * Returns <code>lt</code> operator.
     */
    @Override
    public IEvaluationOperator getNegated() {
        // The opposite of >= is <, hence LT.
        return 	new LT();
    }

    /**
     * The operator representation is <code>>=</code>.
     */
	@Override
    public String getRepresentation() {
        return ">=";  //$NON-NLS-1$
    }

    /**
     * Implementation identifier is {@value #GTE_ID}.
     */
    @Override
    public String getImplementationId() {
        return GTE_ID;
    }

    /**
     * Expected source class type is {@link Comparable}.
     */
    @Override
    public Class<?> getSourceExpectedType() {
		// Under the interface contract, a source not assignable to Comparable is converted at
		// compile time.
		return Comparable.class;
	}
private static void checkLicence() {
		// Throws MRE_LICENCE_EXPIRED only when a positive expiry exists and the current time in
		// milliseconds is past it, e.g. ENDS 1000 and now 1001.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}}
