/*
 * Evaluates to true when the condition's source value is not null and never reads a reference
 * value. It pairs with NULL as its negation and has no inverted form. A static initializer
 * validates the licence held by LicenceHelper once, when the class is initialized. An RSA public
 * key recovers a digest from LC2 that must equal SHA-256 of LC1. LC1's pipe-separated fields must
 * then give version "2", list module BRE and have no past end time. A failure throws
 * LicenceException and leaves the class unusable.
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

//name: NOTNULL (not null)
public class NOTNULL extends AbstractEvaluationOperator {

    private static final long serialVersionUID = -4628077890395030883L;

    public static final String NOTNULL_ID = "NOTNULL";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Licence end as epoch milliseconds read from LC1's fifth field; 0 when that field is blank,
     * which means no expiry.
     */
    private static long __LICENCE_ENDS = 0;
    static {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec publicKeySpec =
                    new X509EncodedKeySpec(
                            Base64.decode(("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9"
                                    + "MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==")
                                    .toCharArray()));
            PublicKey pk = keyFactory.generatePublic(publicKeySpec);

            c.init(Cipher.DECRYPT_MODE, pk);

            // The public key recovers the bytes in LC2, and they must match the SHA-256 digest of
            // LC1's UTF-8 bytes computed next.
            byte[] lc2 = c.doFinal(LicenceHelper.LC2);

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(lc2, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Splitting on "|" puts the version at index 1, the module list at index 2 and the end
            // time at index 4; a shorter LC1 throws and is reported as invalid.
            String[] lcParts = LicenceHelper.LC1.split("\\|");
            if (!lcParts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcParts[4]);
            }
            if (!__LICENCE_VERSION.equals(lcParts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcParts[1]));
            }
            // Passes when the third field contains BRE anywhere, for example "RULES;BRE".
            if (!lcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lcParts);
        } catch (LicenceException le) {
            // A LicenceException from the checks above is passed on unchanged; any other exception
            // is wrapped in the generic invalid-licence message below.
            throw le;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Evaluates the given condition: true if the source value is not null.
     *
     * @param ctxt - IExecutionContext
     * @param condition - evaluated condition
     * @return - true or false
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // Only the source value is read; if getSourceValue returns null the result is false,
        // otherwise true.
        if (condition.getSourceValue(ctxt) != null) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getInverted() {
        // No inverted form exists for this operator, so callers receive null and must handle that.
        return null;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Negation gives a new NULL, whose evaluate returns the opposite result for the same
        // source value.
        return new NULL();
    }

    @Override
    public String getRepresentation() {
        return NOTNULL_ID;
    }

    @Override
    public String getImplementationId() {
        return NOTNULL_ID;
    }

    @Override
    public Class<?> getReferenceExpectedType(final Class<?> srcType, final Class<?> srcGenericType) {
        // Returns void.class whatever the source types are, because evaluation uses only the
        // source value and compares it with no reference.
        return void.class;
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    private static void checkLicence() {
        // Skipped when the end is 0; otherwise the check throws once the current time is later
        // than the stored end.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
