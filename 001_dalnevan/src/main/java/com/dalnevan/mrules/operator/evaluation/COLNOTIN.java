/*
 * Decides that a source collection is not included in a reference collection by negating
 * COLINCLUDED's evaluate. Because the superclass treats an empty source as included, COLNOTIN is
 * false for an empty or null source. It is true when the source has any element missing from the
 * reference, or when the reference is empty. getNegated returns COLINCLUDED and getInverted
 * returns null. The class runs its own licence check when initialised, after the one inherited
 * from COLINCLUDED.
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
 * Évalue si une collection n'est PAS incluse dans une autre.
 *
 */
public class COLNOTIN extends COLINCLUDED {

    private static final long serialVersionUID = -4386253683288631456L;

    /** Identifiant de cette classe. */
    public static final String COLNOTIN_ID = "COLNOTIN";

    /** Nom du module. */
    private static final String __MODULE_NAME = "BRE";

    /** Version de licence. */
    private static final String __LICENCE_VERSION = "2";
    
    /** Fin de licence. */
    private static long __LICENCE_ENDS = 0L;


    /*
     * Vérification de la licence
     */
    static {
        try {
            // The licence passes only if LC2, decrypted with the embedded RSA public key, equals
            // SHA-256 of LC1.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            // The bytes are taken from LC1 as UTF-8, and the signature must match exactly those
            // bytes.
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // The positional fields are read from the '|' split: index 1 is the version, 2 the
                // module names and 4 the end time.
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // This runs before checkLicence, which depends on the value. Empty keeps 0,
                    // meaning unlimited.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    // Passes when "BRE" appears anywhere in the module field.
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            // The specific licence exception is preserved so that its message reaches the caller.
            throw htle;
        } catch (Exception e) {
            // Remaining exceptions are folded into an invalid licence, with the original attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#evaluate(com.dalnevan.mrules.context.execute.IExecutionContext,
     *      com.dalnevan.mrules.condition.IEvaluationCondition)
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition cdt)
            throws MConditionEvaluationException {
        // The result flips the superclass. Source [a, d] against reference [a, b] gives true,
        // source [a] against [a, b] gives false, and an empty source gives false.
        return !super.evaluate(ctxt, cdt);
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getInverted()
     */
    @Override
    public IEvaluationOperator getInverted() {
        // No inverted form is provided, so callers receive null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getNegated()
     */
    @Override
    public IEvaluationOperator getNegated() {
        // Negating "not included" restores plain inclusion.
        return new COLINCLUDED();
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getRepresentation()
     */
    @Override
    public String getRepresentation() {
        return COLNOTIN_ID;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        return COLNOTIN_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // The licence is rejected once the current time is past a non-zero end time.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
