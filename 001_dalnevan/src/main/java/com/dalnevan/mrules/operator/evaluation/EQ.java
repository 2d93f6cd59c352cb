/*
 * Tests a condition's source and reference values for equality, by reference identity or by the
 * source's equals method. The static initializer verifies the licence once when the class loads,
 * and checkLicence enforces the optional expiry parsed there. EQ serves as its own inverse because
 * swapping the operands cannot change equality, and NE is its negation.
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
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

/**
 * Evaluation operator for <code>eq</code> operator.<br/>
 * implementation-id = 
 * {@value com.dalnevan.mrules.operator.evaluation.EQ#EQ_ID}.
 */

public class EQ extends AbstractEvaluationOperator {	private static final long serialVersionUID = 8814168123590630577L;static { // Verifies the licence signature, version, module and expiry.
		try{final Cipher mCipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		mCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		// Signature check: the RSA-decrypted LC2 must match the SHA-256 digest of LC1; anything
		// else throws MRE_LICENCE_INVALID.
		if(Arrays.equals(mCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))){
		final String[] parts=LicenceHelper.LC1.split("\\|");
		if(!parts[4].trim().isEmpty())__LICENCE_ENDS=Long.parseLong(parts[4]); 
		if(!EQ.__LICENCE_VERSION.equals(parts[1]))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,parts[1]));
		// The optional semicolons in this pattern mean it passes whenever the module field
		// contains BRE, as in CORE;BRE;X.
		if(!parts[2].matches(".*\\;?"+EQ.__MODULE_NAME+"\\;?.*"))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,EQ.__MODULE_NAME));
		checkLicence(); 
		LicenceHelper.printLicence(parts);
		}else{throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));}
		}catch(com.dalnevan.util.LicenceException e){throw e;}catch(final Exception e){throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);}}/** Implementation identifier. */
	public static final String EQ_ID = "EQ";
	/**
	 * Leaving __LICENCE_ENDS without an initializer keeps the value set by the earlier static
	 * block; an initializer would run later and overwrite it.
	 */
	private final static String __MODULE_NAME = "BRE";private final static String __LICENCE_VERSION = "2";private static long __LICENCE_ENDS;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Values are equal if they are the same reference, or if the source
	 * value is not null and <code>equals()</code> the reference value.
	 * </p>
	 */
	public boolean evaluate(final IExecutionContext ctxt,
			final IEvaluationCondition condition)
			throws MConditionEvaluationException {
		final Object srcValue = condition.getSourceValue(ctxt);
		final Object value = condition.getReferenceValue(ctxt);
		// Two nulls are equal through ==, and a null source with a non-null reference is false.
		// Otherwise the source's equals decides, so Integer 1 against Long 1 is false because
		// Integer.equals accepts only an Integer.
		return ((srcValue == value) || ((srcValue != null) && srcValue
				.equals(value)));
	}

	/**
	 * {@inheritDoc}
	 */
	public IEvaluationOperator getInverted() {
		// Returns this same instance, since a == b and b == a always give the same answer.
		return this;
	}

	/**
	 * Returns the operator corresponding to <code>neq</code>.
	 */
	public IEvaluationOperator getNegated() {
		return new NE();
	}

	/**
	 * The operator representation is <code>==</code>.
	 */
	public String getRepresentation() {
		return "=="; //$NON-NLS-1$
	}

	/**
	 * Implementation identifier is {@value #EQ_ID}.
	 */
	public String getImplementationId() {
		return EQ_ID;
	}
private static void checkLicence() {
		// Throws only when a positive expiry exists and the current time in milliseconds is past
		// it.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}}
