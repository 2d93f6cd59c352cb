/*
 * Decides whether the source collection contains every element of the reference collection, which
 * mirrors COLINCLUDED with the operands swapped. evaluate reads both values from the condition,
 * treats null as empty and delegates to containsAll on the source. getInverted returns
 * COLINCLUDED. getNegated returns null, so no negated form is offered for this operator. A static
 * block checks the licence when the class is initialised, and a failure prevents the class from
 * being used.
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
 * Évalue si une collection en inclut une autre.
 *
 */
public class COLINCLUDES extends AbstractCollectionEvaluationOperator {

    private static final long serialVersionUID = 2552090843372169531L;

    /** Identifiant de cette classe. */
    public static final String COLINCLUDES_ID = "COLINCLUDES";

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
            // The licence text LC1 is trusted only if LC2, decrypted with the embedded public key,
            // equals LC1's SHA-256 digest.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            // LC1 is hashed as UTF-8 bytes, so the same encoding must be used when the signature
            // is produced.
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // The '|'-separated fields are read by position: 1 is the version, 2 the modules
                // and 4 the end time in milliseconds.
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // The field is parsed before checkLicence so that the expiry test sees it.
                    // Empty means unlimited.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    // Any module field containing "BRE" is accepted, whatever the separators
                    // around it.
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                // The licence details are printed only once every check has succeeded.
                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            // The specific LicenceException is kept as is, so the caller sees the exact reason.
            throw htle;
        } catch (Exception e) {
            // Other failures become an invalid licence, with the original exception attached as
            // the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Évalue si la collection source inclut la collection de référence.
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition cdt)
            throws MConditionEvaluationException {
        // Both operands must be Collections. A cast failure surfaces as ClassCastException.
        Collection<Object> sourceValue = (Collection<Object>) cdt.getSourceValue(ctxt);
        Collection<Object> referenceValue = (Collection<Object>) cdt.getReferenceValue(ctxt);

        // Une référence vide est toujours incluse ; une source vide n'inclut aucune référence non vide.
        if (referenceValue == null || referenceValue.isEmpty()) {
            // An empty or null reference is trivially contained, so the result is true even when
            // the source is null.
            return true;
        } else if (sourceValue == null || sourceValue.isEmpty()) {
            // The reference is non-empty at this point, so an empty source cannot contain it.
            return false;
        } else {
            // Duplicates do not matter: source [a, b] includes reference [a, a, b], but source [a]
            // does not include [a, b].
            return sourceValue.containsAll(referenceValue);
        }
    }

    @Override
    public IEvaluationOperator getInverted() {
        // This is the same test with the operands exchanged.
        return new COLINCLUDED();
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Callers asking for a negation receive null.
        return null;
    }

    @Override
    public String getRepresentation() {
        return COLINCLUDES_ID;
    }

    @Override
    public String getImplementationId() {
        return COLINCLUDES_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // The licence expires strictly after the stored end time. A value of 0 never expires.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
