/*
 * Decides whether two collections share at least one element. evaluate reads both operands from
 * the condition, returns false as soon as either is null or empty, then scans the source for any
 * element the reference contains. The relation is symmetric, so getInverted returns this same
 * instance. getNegated returns COLDISJOINED. The static block checks the licence when the class is
 * initialised, and a failure leaves the class unusable.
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
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Évalue l'intersection de deux collections.
 *
 */
public class COLINTERSECTS extends AbstractCollectionEvaluationOperator {

    private static final long serialVersionUID = 4782027672482949270L;

    /** Identifiant de cette classe. */
    public static final String COLINTERSECTS_ID = "COLINTERSECTS";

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
            // The check decrypts LC2 with the embedded RSA public key and requires the result to
            // match SHA-256 of LC1.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            // The digest covers LC1's UTF-8 bytes, so any change to the text breaks the match.
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // The fields read below are index 1 (version), index 2 (modules) and index 4 (end
                // time).
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // A non-numeric value throws NumberFormatException, which is reported as an
                    // invalid licence.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    // The module field must contain "BRE", for example "BRE" alone or
                    // "XYZ;BRE;ABC".
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                // This must follow the parsing of field 4, which supplies the end time.
                checkLicence();

                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            // The specific licence error passes through untouched rather than being rewrapped.
            throw htle;
        } catch (Exception e) {
            // Every other exception, including an index out of bounds from a short LC1, maps to an
            // invalid licence.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Évalue si les deux collections ont au moins un élément en commun.
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition cdt)
            throws MConditionEvaluationException {
        // These are unchecked casts, so a non-Collection operand throws ClassCastException.
        Collection<Object> sourceValue = (Collection<Object>) cdt.getSourceValue(ctxt);
        Collection<Object> referenceValue = (Collection<Object>) cdt.getReferenceValue(ctxt);

        // Si l'une des collections est vide, le résultat est négatif.
        if (sourceValue == null || referenceValue == null || sourceValue.isEmpty() || referenceValue.isEmpty()) {
            // There is no intersection with an empty side, so [] against [a] is false, and so is
            // null against anything.
            return false;
        }

        // The scan stops at the first shared element. For example, source [c, a] with reference
        // [a, b] returns true on a. Each step costs one contains call on the reference.
        for (Object o : sourceValue) {
            if (referenceValue.contains(o)) {
                return true;
            }
        }

        // No source element was found in the reference, as with [c] against [a, b].
        return false;
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Swapping the operands does not change the outcome, so the same instance can serve as its
        // own inverse.
        return this;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // The negation is disjointness: no shared element.
        return new COLDISJOINED();
    }

    @Override
    public String getRepresentation() {
        return COLINTERSECTS_ID;
    }

    @Override
    public String getImplementationId() {
        return COLINTERSECTS_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // The check applies only when an end time was stored, and it fails once the clock
            // passes it.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
