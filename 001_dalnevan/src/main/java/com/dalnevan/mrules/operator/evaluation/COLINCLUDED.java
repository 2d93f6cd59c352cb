/*
 * Decides whether every element of the source collection also appears in the reference collection.
 * evaluate reads both operands from the condition through the execution context, treats null like
 * empty and otherwise delegates to containsAll. getInverted swaps operands by returning
 * COLINCLUDES, and getNegated returns COLNOTIN. A static block validates the licence once, when
 * the class is initialised. COLIN and COLNOTIN extend this class, so loading either of them runs
 * this block first.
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
 * Évalue si une collection est incluse dans une autre.
 *
 */
public class COLINCLUDED extends AbstractCollectionEvaluationOperator {

    private static final long serialVersionUID = 3210892535400207370L;

    /** Identifiant de cette classe. */
    public static final String COLINCLUDED_ID = "COLINCLUDED";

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
            // RSA decryption with the embedded public key must reproduce the SHA-256 digest of
            // LC1, otherwise the licence text is rejected.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            // LC2 holds the signature bytes. If they were not produced for this key, doFinal
            // throws, and that is mapped to an invalid licence below.
            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // split drops trailing empty fields, so ss[4] exists only when field 4 or a later
                // field is non-empty. Otherwise the index error is caught below as an invalid
                // licence.
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // The end time is stored before checkLicence reads it. A blank field keeps 0,
                    // meaning no expiry.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    // The version must be exactly "2". The message carries the version that was
                    // found.
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                // This runs after field 4 has been parsed, because the expiry test depends on it.
                checkLicence();

                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            throw htle;
        } catch (Exception e) {
            // Parsing, lookup and crypto errors are all folded into the generic invalid-licence
            // message.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Évalue si la collection source est incluse dans la collection de référence.
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition cdt)
            throws MConditionEvaluationException {
        // These are unchecked casts, so an operand that is not a Collection fails here with
        // ClassCastException.
        Collection<Object> sourceValue = (Collection<Object>) cdt.getSourceValue(ctxt);
        Collection<Object> referenceValue = (Collection<Object>) cdt.getReferenceValue(ctxt);

        // Une source vide est toujours incluse ; une référence vide n'inclut aucune source non vide.
        if (sourceValue == null || sourceValue.isEmpty()) {
            // An empty or null source counts as included in anything, even a null reference.
            return true;
        } else if (referenceValue == null || referenceValue.isEmpty()) {
            return false;
        } else {
            // Membership uses the reference's contains, so multiplicity is ignored. Source [a, a]
            // against reference [a] gives true, while [a, d] against [a, b] gives false.
            return referenceValue.containsAll(sourceValue);
        }
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Inverting swaps the operands: "S is included in R" holds exactly when "R includes S".
        return new COLINCLUDES();
    }

    @Override
    public IEvaluationOperator getNegated() {
        return new COLNOTIN();
    }

    @Override
    public String getRepresentation() {
        return COLINCLUDED_ID;
    }

    @Override
    public String getImplementationId() {
        return COLINCLUDED_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // The check applies only when an end time was set, and it fails once the current time
            // passes it.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
