/*
 * COLIN is an alias of the collection inclusion operator. It inherits evaluation, inversion and
 * negation from COLINCLUDED and only reports its own identifier. Its static block repeats the
 * licence check. The superclass is initialised first, so loading COLIN runs the check twice, and
 * any failure stops class initialisation.
 */
package com.dalnevan.mrules.operator.evaluation;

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
 * Alias de COLINCLUDED : évalue si une collection est incluse dans une autre.
 *
 */
public class COLIN extends COLINCLUDED {

    private static final long serialVersionUID = 1938534749214507576L;

    /** Identifiant de cette classe. */
    public static final String COLIN_ID = "COLIN";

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
            // The licence signature is checked by decrypting LC2 with the embedded RSA public key,
            // then comparing the result with a fresh SHA-256 digest of the LC1 text.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String pk = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pk.toCharArray()))));

            // A key mismatch or altered LC2 throws here, and the catch at the end reports it as an
            // invalid licence.
            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            byte[] hs = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(dc, hs)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // LC1 fields are separated by '|'. Index 1 holds the version, 2 the module list
                // and 4 the end time, which checkLicence compares with System.currentTimeMillis().
                String[] ss = LicenceHelper.LC1.split("\\|");

                // Date de fin de validité
                if (!ss[4].trim().isEmpty()) {
                    // This must happen before checkLicence, which reads the value. A blank field
                    // leaves 0, which means no end date is enforced.
                    __LICENCE_ENDS = Long.parseLong(ss[4]);
                }

                // Vérification de la version
                if (!__LICENCE_VERSION.equals(ss[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
                }

                // Vérification du module
                if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    // The module field passes when "BRE" occurs anywhere in it, for example
                    // "ABC;BRE".
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                // This is reached only after the signature, version, module and expiry checks have
                // all passed.
                LicenceHelper.printLicence(ss);
            }
        } catch (LicenceException htle) {
            // The exception is rethrown unchanged so that the specific version, module or expiry
            // message is kept rather than replaced by the generic one.
            throw htle;
        } catch (Exception e) {
            // Any other error is reported as an invalid licence, such as a missing field, a
            // non-numeric end time or a cryptographic failure.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getRepresentation()
     */
    @Override
    public String getRepresentation() {
        // The display form and the implementation id are both "COLIN", which keeps this alias
        // apart from COLINCLUDED.
        return COLIN_ID;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.operator.evaluation.COLINCLUDED#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        return COLIN_ID;
    }



    /**
     * Vérification des modalités d'utilisation de la licence.
     *
     */
    private static void checkLicence() {
        // Vérification de la date de fin de validité.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            // An end time of 0 disables the check; otherwise, for example, ends = 1000 and now =
            // 1001 throws.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
