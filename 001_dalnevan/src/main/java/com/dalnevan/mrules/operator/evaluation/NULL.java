/*
 * Evaluates to true when the condition's source value is null, using no reference value. NOTNULL
 * is its negation, and it has no inverted form. Before the class can be used, its static
 * initializer verifies the licence from LicenceHelper. The check compares an RSA-recovered digest
 * from LC2 with SHA-256 of LC1, then checks LC1's version, module and end-time fields. Any failed
 * check throws LicenceException, which aborts class initialization, so the operator cannot be
 * used.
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

//name:NULL (null)
public class NULL extends AbstractEvaluationOperator {

    private static final long serialVersionUID = 1527829583239208693L;

    public static final String NULL_ID = "NULL";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Written only in the static initializer; stays 0 when the licence has no end time, and
     * checkLicence treats 0 as never expiring.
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

            // Decryption with the public key gives back bytes that must equal the SHA-256 digest
            // of LC1, so LC1 and LC2 must belong together.
            byte[] lc2 = c.doFinal(LicenceHelper.LC2);

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(lc2, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // LC1 is split on "|": index 1 holds the version, index 2 the modules and index 4 the
            // end time; too few fields raises an exception reported as an invalid licence.
            String[] lcParts = LicenceHelper.LC1.split("\\|");
            if (!lcParts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcParts[4]);
            }
            // The second field must be exactly "2"; otherwise the exception message includes the
            // version actually found.
            if (!__LICENCE_VERSION.equals(lcParts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcParts[1]));
            }
            if (!lcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lcParts);
        } catch (LicenceException le) {
            throw le;
        } catch (Exception e) {
            // Other failures, such as a bad key, an unavailable algorithm or an unparsable end
            // time, become MRE_LICENCE_INVALID with the original exception as cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Evaluates the given condition and returns a boolean type true or false.In this operator check 
     * whether the source value is null<br>
     *
     * @param ctxt - IExecutionContext
     * @param condition - evaluated condition
     * @return - true or false
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // The result depends only on the source value; a null from getSourceValue gives true, and
        // any other value gives false.
        if (condition.getSourceValue(ctxt) == null) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getInverted() {
        // No inverted operator is defined, so null is returned.
        return null;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // A new NOTNULL is returned on each call as the logical opposite.
        return new NOTNULL();
    }

    @Override
    public String getRepresentation() {
        return NULL_ID;
    }

    @Override
    public String getImplementationId() {
        return NULL_ID;
    }

    @Override
    public Class<?> getReferenceExpectedType(final Class<?> srcType, final Class<?> srcGenericType) {
        // The same void.class is returned for any source type, since this operator compares no
        // reference value.
        return void.class;
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    private static void checkLicence() {
        // With an end of 1000, a current time of 1001 throws MRE_LICENCE_EXPIRED, while an end of
        // 0 skips the check.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
