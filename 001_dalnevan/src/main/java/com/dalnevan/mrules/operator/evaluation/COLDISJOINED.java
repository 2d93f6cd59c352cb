/*
 * Collection operator that reports whether two collections share no element by inverting the
 * result of its COLINTERSECTS parent. Java initialises superclasses first, so the licence checks
 * of the parent classes run before this class's own check. A failure in any of them stops the
 * class from loading. Its negation is COLINTERSECTS, and both its representation and its
 * implementation id are the text COLDISJOINED.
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
 * <b>COL</b>lection <b>DISJOINED</b> collections operator<br/>
 * Check if two collections are disjoined in a condition
 * 
 */
public class COLDISJOINED extends COLINTERSECTS {

    private static final long serialVersionUID = -2886205639328781238L;
    public static final String COLDISJOINED_ID = "COLDISJOINED";
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Per-class expiry in epoch milliseconds; while it is 0, checkLicence never throws.
     */
    private static long __LICENCE_ENDS = 0L;

    static {
        try {
            String[] cl;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray())));
            rsa.init(Cipher.DECRYPT_MODE, pubKey);
            // Same signature test as the base class: the decrypted LC2 must match the SHA-256
            // digest of LC1.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            cl = LicenceHelper.LC1.split("\\|");
            if (!cl[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(cl[4]);
            }
            if (!__LICENCE_VERSION.equals(cl[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, cl[1]));
            }
            if (!cl[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Runs after the expiry field is parsed; called earlier, it would always see 0 and
            // never throw.
            COLDISJOINED.checkLicence();
            LicenceHelper.printLicence(cl);
        }
        catch (LicenceException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a missing algorithm, a malformed key or a non-numeric
            // expiry field, is reported as an invalid licence with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Constructor
     */
    public COLDISJOINED() {
    }

    @Override
    public boolean evaluate(final IExecutionContext ctxt, final IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // Intersecting collections give false and disjoint ones give true; exceptions from the
        // parent evaluation propagate unchanged.
        if (!super.evaluate(ctxt, condition)) {
            return true;
        }
        return false;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Returns a new instance on each call rather than a shared one.
        return new COLINTERSECTS();
    }

    @Override
    public String getRepresentation() {
        // Same text as COLDISJOINED_ID.
        return "COLDISJOINED";
    }

    @Override
    public String getImplementationId() {
        return COLDISJOINED_ID;
    }

    private static void checkLicence() {
        if ((__LICENCE_ENDS > 0L) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
