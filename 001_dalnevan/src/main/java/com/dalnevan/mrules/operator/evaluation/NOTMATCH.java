/*
 * Evaluates to the opposite of MATCH for the same condition by running the inherited evaluation
 * and inverting the result. Use of the class is gated by a static initializer that verifies the
 * licence data in LicenceHelper. It recovers a digest from LC2 with an RSA public key and compares
 * it with SHA-256 of LC1. It then checks the version, module and end-time fields of LC1 split on
 * "|". If any check fails, a LicenceException aborts class initialization and the operator is
 * unusable.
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

/**
 * Implementation of evaluation operator "NOTMATCH": negation of {@link MATCH}.
 */
public class NOTMATCH extends MATCH {

    private static final long serialVersionUID = -9148474590983136945L;

    public static final String NOTMATCH_ID = "NOTMATCH";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Set only by the static initializer; 0 when the licence has no end time, otherwise the end as
     * epoch milliseconds.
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

            // Decrypting LC2 with the public key yields the digest that LC1 must hash to, which
            // ties the two values together.
            byte[] lc2 = c.doFinal(LicenceHelper.LC2);

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(lc2, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            String[] lcParts = LicenceHelper.LC1.split("\\|");
            // A blank end field leaves the end at 0; a non-blank value that is not a valid long
            // throws, which the generic catch reports as an invalid licence.
            if (!lcParts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcParts[4]);
            }
            if (!__LICENCE_VERSION.equals(lcParts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcParts[1]));
            }
            // Matches any third field containing BRE, with or without surrounding semicolons, for
            // example "BRE" or "X;BRE;Y".
            if (!lcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Expiry is checked only after the signature, version and module checks have passed,
            // and before the licence is printed.
            checkLicence();
            LicenceHelper.printLicence(lcParts);
        } catch (LicenceException le) {
            throw le;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Implementation of the NOTMATCH operation<br>
     *
     * @param ctxt execution context
     * @param condition evaluated condition
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // MATCH decides the outcome; its exceptions are not caught, and a normal result is
        // returned inverted.
        if (!super.evaluate(ctxt, condition)) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Negation returns a fresh MATCH, so negating NOTMATCH and then negating again gives
        // another NOTMATCH.
        return new MATCH();
    }

    @Override
    public String getRepresentation() {
        return NOTMATCH_ID;
    }

    @Override
    public String getImplementationId() {
        return NOTMATCH_ID;
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    private static void checkLicence() {
        // With an end of 1000, a current time of 1001 throws MRE_LICENCE_EXPIRED; an end of 0
        // never expires.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
