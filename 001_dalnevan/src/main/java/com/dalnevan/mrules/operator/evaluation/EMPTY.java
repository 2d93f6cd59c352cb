/*
 * Decides whether a condition's source value is empty by handing it to MBeanUtils.isContentEmpty.
 * A type that helper cannot judge is logged at info level and counted as not empty, not treated as
 * an error. The static initializer checks the licence when the class loads, so a bad or expired
 * licence stops the class from initialising before any evaluation runs. The operator takes no
 * reference value, gives NOTEMPTY as its negation and has no inverse.
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.MRulesMessages;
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
 * The static block runs once, at class initialisation; a LicenceException thrown there fails
 * initialisation, and later uses of the class in the same class loader fail too.
 */
public class EMPTY extends AbstractEvaluationOperator {	private static final long serialVersionUID = 1527829583239208693L;static { // Verifies the licence signature, version, module and expiry.
		try{final Cipher mCipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		mCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		// LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of LC1's
		// UTF-8 bytes. Any mismatch, or any crypto, decoding or parsing exception, is reported as
		// MRE_LICENCE_INVALID.
		if(Arrays.equals(mCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))){
		final String[] parts=LicenceHelper.LC1.split("\\|");
		// LC1 needs at least five pipe-separated fields, or the index throws and ends up as an
		// invalid licence. A blank fifth field leaves the expiry at 0, which checkLicence treats
		// as no expiry.
		if(!parts[4].trim().isEmpty())__LICENCE_ENDS=Long.parseLong(parts[4]); 
		if(!EMPTY.__LICENCE_VERSION.equals(parts[1]))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,parts[1]));
		if(!parts[2].matches(".*\\;?"+EMPTY.__MODULE_NAME+"\\;?.*"))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,EMPTY.__MODULE_NAME));
		checkLicence(); 
		LicenceHelper.printLicence(parts);
		}else{throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));}
		}catch(com.dalnevan.util.LicenceException e){throw e;}catch(final Exception e){throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);}}/** Implementation identifier. */
	public static final String EMPTY_ID = "EMPTY";
	/**
	 * Adding an initializer to __LICENCE_ENDS would run after the static block above and reset the
	 * expiry it parsed. The block reads the two constants by qualified name because they are
	 * declared after it.
	 */
	private final static String __MODULE_NAME = "BRE";private final static String __LICENCE_VERSION = "2";private static long __LICENCE_ENDS;
    /**
     * {@inheritDoc}
     */
    public boolean evaluate(final IExecutionContext ctxt,
			    final IEvaluationCondition condition)
	throws MConditionEvaluationException {
    	final Object src = condition.getSourceValue(ctxt);
    	// A null result means the helper has no emptiness rule for the source's type; logging it
    	// and answering false keeps evaluation going instead of throwing.
    	final Boolean o = MBeanUtils.isContentEmpty(src);
		if (o == null) {
			if (ctxt.getLog().isInfoEnabled()) {
				ctxt.getLog().info(
						MRulesMessages.MRE_ISEMPTY_UNSUPPORTED.getMessage(new Object[] { src.getClass() }));
			}
			return false;
		}
        // Unboxes the helper's answer; the null case has already returned above.
        return o;
    }

    /**
     * Returns null.
     */
    public IEvaluationOperator getInverted() {
        // Null tells callers that EMPTY has no inverted form.
        return null;
    }

    /**
     * Returns the operator corresponding to <code>not empty</code>.
     */
    public IEvaluationOperator getNegated() {
        return 	new NOTEMPTY();
    }

    /**
     * The string representation is <code>EMPTY</code>.
     */
    public String getRepresentation() {
        return "EMPTY";//$NON-NLS-1$
    }

    /**
     * Implementation identifier is {@value #EMPTY_ID}.
     */
    public String getImplementationId() {
        return EMPTY_ID;
    }

    /**
     * There is no expected reference value type.
     */
    public Class<?> getReferenceExpectedType(final Class<?> srcType,
					     final Class<?> srcGenericType) {
    	// Under the interface contract, void.class means the reference value is never retrieved at
    	// evaluation time, so an EMPTY condition needs only a source.
    	return void.class;
	}

private static void checkLicence() {
		// An expiry of 0 or less turns the time check off; otherwise it is compared with the
		// current epoch milliseconds, e.g. ENDS 1000 and now 1001 throws MRE_LICENCE_EXPIRED.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}}
