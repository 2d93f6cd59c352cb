/*
 * Evaluates to the opposite of IN for the same condition by delegating to the inherited evaluate
 * and inverting the outcome. A static initializer validates the LicenceHelper licence once, when
 * the class is initialized. It checks an RSA-recovered digest from LC2 against SHA-256 of LC1,
 * then reads the version, module list and end time from LC1's pipe-separated fields. A failed
 * check throws LicenceException, which stops class initialization, so no NOTIN can be created.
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
 * Implementation of evaluation operator "NOTIN": negation of {@link IN}.
 */
public class NOTIN extends IN {

    private static final long serialVersionUID = 980664363570454549L;

    public static final String NOTIN_ID = "NOTIN";

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Epoch-millisecond end of the licence; 0 means the fifth field was blank and no expiry is
     * enforced.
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

            // The recovered bytes must equal the digest computed next; Arrays.equals also fails
            // when the lengths differ.
            byte[] lc2 = c.doFinal(LicenceHelper.LC2);

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(lc2, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            String[] lcParts = LicenceHelper.LC1.split("\\|");
            if (!lcParts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcParts[4]);
            }
            // The second field must be exactly "2" as a string, so a value such as "2.0" is
            // rejected.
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
            // Any other exception, such as an unavailable algorithm, a malformed key or a
            // non-numeric end field, is wrapped as an invalid licence with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // Exceptions thrown by IN's evaluation propagate unchanged; a true from IN becomes false
        // and a false becomes true.
        if (!super.evaluate(ctxt, condition)) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getInverted() {
        // The inverted form is NOTCONTAINS, while the negated form below is IN; both methods
        // return a new instance on each call.
        return new NOTCONTAINS();
    }

    @Override
    public IEvaluationOperator getNegated() {
        return new IN();
    }

    @Override
    public String getRepresentation() {
        return NOTIN_ID;
    }

    @Override
    public String getImplementationId() {
        return NOTIN_ID;
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    private static void checkLicence() {
        // The check is skipped when no end time was read; otherwise the licence expires as soon as
        // the current time passes the stored value.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
