/*
 * Evaluates to the opposite of EMPTY for the same condition by calling the inherited evaluate and
 * inverting its boolean result. The static initializer checks the licence held by LicenceHelper
 * before the class can be used. An RSA public key recovers bytes from LC2 that must equal the
 * SHA-256 digest of LC1. LC1's pipe-separated fields are then checked for licence version, module
 * and end time. Any failure throws LicenceException, so class initialization fails and the
 * operator cannot be used.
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
 * Implementation of evaluation operator "NOTEMPTY": negation of {@link EMPTY}.
 */
public class NOTEMPTY extends EMPTY {

    private static final long serialVersionUID = -7906886715975669451L;

    public static final String NOTEMPTY_ID = "NOTEMPTY";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Licence end as epoch milliseconds, taken from the fifth field of LC1; it stays 0 when that
     * field is blank, which checkLicence treats as no expiry.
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

            // Decrypting with the public key recovers what was produced with the matching private
            // key; the result must equal the SHA-256 digest of LC1, so changing LC1 without a
            // matching LC2 fails here.
            byte[] lc2 = c.doFinal(LicenceHelper.LC2);

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(lc2, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Fields are split on "|"; with fewer than five fields the index access throws, and
            // the generic catch turns that into MRE_LICENCE_INVALID.
            String[] lcParts = LicenceHelper.LC1.split("\\|");
            if (!lcParts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcParts[4]);
            }
            if (!__LICENCE_VERSION.equals(lcParts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcParts[1]));
            }
            // The pattern passes whenever the third field contains BRE anywhere, for example
            // "CORE;BRE".
            if (!lcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lcParts);
        } catch (LicenceException le) {
            // Rethrown unchanged so its specific message is kept rather than replaced by the
            // generic invalid-licence message.
            throw le;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Execution of the NOTEMPTY operation<br>
     *
     * @param ctxt execution context
     * @param condition evaluated condition
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // Exceptions from the parent evaluation propagate unchanged; only a normal true or false
        // result is inverted.
        if (!super.evaluate(ctxt, condition)) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getNegated() {
        return new EMPTY();
    }

    @Override
    public String getRepresentation() {
        return NOTEMPTY_ID;
    }

    @Override
    public String getImplementationId() {
        return NOTEMPTY_ID;
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    private static void checkLicence() {
        // Expiry applies only when an end time was set; with an end of 1000 the licence fails at a
        // current time of 1001 but still passes at exactly 1000.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
