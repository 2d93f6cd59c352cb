/*
 * Tests that two collections are not equal by negating whatever COLEQ's evaluate returns for the
 * same context and condition. It displays as "!=" but identifies itself as "COLNE", and getNegated
 * gives back COLEQ. The class has its own static licence check, which runs when the class is
 * initialised, and failure there blocks its use.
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
 * Inégalité de collections : négation de COLEQ.
 *
 */
public class COLNE extends COLEQ {

    private static final long serialVersionUID = 7424400687799082358L;

    /** Identifiant de cette classe. */
    public static final String COLNE_ID = "COLNE";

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
            // Validity requires that LC2, decrypted with the embedded RSA public key, equals the
            // SHA-256 digest of LC1.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            // LC1 is encoded as UTF-8 before hashing, which fixes the bytes the signature has to
            // match.
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // Splitting on '|' gives the positional fields. Index 1 is the version, 2 the
                // modules and 4 the end time.
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // The value is stored for checkLicence. A blank field leaves 0, so there is no
                    // expiry.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    // Only licence version "2" is accepted.
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    // The module list must mention "BRE".
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                // This is called only after every check has passed.
                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            // The exception keeps its precise reason instead of becoming the generic invalid
            // message.
            throw htle;
        } catch (Exception e) {
            // Any other failure, such as bad Base64, a missing field or a bad number, becomes an
            // invalid licence that keeps its cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLEQ#evaluate(com.dalnevan.mrules.context.execute.IExecutionContext,
     *      com.dalnevan.mrules.condition.IEvaluationCondition)
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition cdt)
            throws MConditionEvaluationException {
        // The result is the exact complement of COLEQ for the same operands, including whatever
        // COLEQ returns for null or empty collections.
        return !super.evaluate(ctxt, cdt);
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Negating "not equal" gives back collection equality.
        return new COLEQ();
    }

    @Override
    public String getRepresentation() {
        // Only the displayed symbol differs from the id; getImplementationId still reports
        // "COLNE".
        return "!=";
    }

    @Override
    public String getImplementationId() {
        return COLNE_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // An expiry is enforced only when one was set.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
