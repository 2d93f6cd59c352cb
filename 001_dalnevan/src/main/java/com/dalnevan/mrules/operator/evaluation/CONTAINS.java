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
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * This operator tests if a java.util.Collection object contains a specific object
 * (similar to <code>IN</code> operator, but inversed).
 * <code>
 * myCollection	CONTAINS	"myValue"
 * </code>
 * <br/>
 * the <code>myCollection</code> collection contains the string <code>"myValue"</code>
 * implementation-id = 
 * {@value com.dalnevan.mrules.operator.evaluation.CONTAINS#CONTAINS_ID}
 */
public class CONTAINS extends AbstractEvaluationOperator {	private static final long serialVersionUID = 5933027705958439706L;static { // Verifies the licence signature, version, module and expiry.
		// Runs once when the class is initialised; any exception thrown here fails class loading,
		// so the operator cannot be used at all.
		try{final Cipher mCipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		mCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		// The licence is accepted only when LC2, decrypted with the embedded RSA public key,
		// equals the SHA-256 digest of LC1's UTF-8 bytes.
		if(Arrays.equals(mCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))){
		final String[] parts=LicenceHelper.LC1.split("\\|");
		// A blank fifth field leaves the end time at 0, meaning no expiry. Fewer than five fields
		// or a non-numeric value end up as an invalid-licence error in the catch below.
		if(!parts[4].trim().isEmpty())__LICENCE_ENDS=Long.parseLong(parts[4]); 
		if(!CONTAINS.__LICENCE_VERSION.equals(parts[1]))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,parts[1]));
		// Matches whenever the third field contains BRE anywhere, for example "CORE;BRE".
		if(!parts[2].matches(".*\\;?"+CONTAINS.__MODULE_NAME+"\\;?.*"))throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,CONTAINS.__MODULE_NAME));
		checkLicence(); 
		LicenceHelper.printLicence(parts);
		}else{throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));}
		}catch(com.dalnevan.util.LicenceException e){throw e;}catch(final Exception e){throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);}}/** Implementation identifier. */
	public static final String CONTAINS_ID = "CONTAINS";
	/**
	 * The end time has no initializer on purpose: static initializers run in text order, so "= 0"
	 * here would overwrite the value parsed above.
	 */
	private final static String __MODULE_NAME = "BRE";private final static String __LICENCE_VERSION = "2";private static long __LICENCE_ENDS;
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    public boolean evaluate(final IExecutionContext ctxt,
			    final IEvaluationCondition condition)
	throws MConditionEvaluationException {
		final Object value = condition.getReferenceValue(ctxt);
		// A source that is not a Collection fails this cast with ClassCastException.
		final Collection<Object> source = (Collection<Object>) condition.getSourceValue(ctxt);
		// A null or empty source evaluates to false whatever the reference is.
		if ((source != null) && !source.isEmpty()) {
		    return source.contains(value);
		}
        return false;
    }

    /**
     * Returns the operator corresponding to <code>contained</code>.
     */
    @Override
    public IEvaluationOperator getInverted() {
        return 	new IN();
    }

    /**
     * Returns the operator corresponding to <code>not contain</code>.
     */
    @Override
    public IEvaluationOperator getNegated() {
        return 	new NOTCONTAINS();
    }

    /**
     * The string representation is <code>CONTAINS</code>.
     */
    @Override
    public String getRepresentation() {
        return "CONTAINS";//$NON-NLS-1$
    }

    /**
     * Implementation identifier is {@value #CONTAINS_ID}.
     */
    @Override
    public String getImplementationId() {
        return CONTAINS_ID;
    }

    /**
     * Expected source value type is {@link Collection}-compatible.
     */
    @Override
    public Class<?> getSourceExpectedType() {
        return Collection.class;
    }

    /**
     * Expected reference value type is class of elements contained in the
     * collection.
     */
    @Override
    public Class<?> getReferenceExpectedType(final Class<?> srcType,
					     final Class<?> srcGenericType) {
		// Without a generic element type, any reference object is accepted.
		return (srcGenericType != null)?srcGenericType:Object.class;
	}
private static void checkLicence() {
		// Epoch milliseconds; with an end of 1000, a clock reading 1001 throws.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
