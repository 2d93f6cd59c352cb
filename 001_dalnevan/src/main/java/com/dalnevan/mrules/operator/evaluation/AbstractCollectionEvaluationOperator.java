/*
 * Base for operators whose operands are collections: it declares Collection as the expected source
 * and reference type and Set as the preferred reference type. Its static initializer checks the
 * licence data in LicenceHelper once, when the class is initialised. A failure there stops
 * initialisation, so no subclass can be loaded unless the check passes.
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.crypto.Cipher;

public abstract class AbstractCollectionEvaluationOperator extends AbstractEvaluationOperator {
    private static final long serialVersionUID = 1089469001350027783L;
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry time in epoch milliseconds, parsed from the licence; 0 means no expiry, because
     * checkLicence throws only when this is positive.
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
            // The RSA-decrypted LC2 must equal the SHA-256 digest of LC1's UTF-8 bytes, so a
            // changed LC1 without a matching LC2 fails here.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Fields are pipe-separated: index 1 holds the version, 2 the module list and 4 the
            // expiry; fewer than five fields raise an index exception that the generic catch
            // reports as MRE_LICENCE_INVALID.
            cl = LicenceHelper.LC1.split("\\|");
            if (!cl[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(cl[4]);
            }
            if (!__LICENCE_VERSION.equals(cl[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, cl[1]));
            }
            // Passes whenever field 2 contains "BRE" anywhere, for example "ABC;BRE".
            if (!cl[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            AbstractCollectionEvaluationOperator.checkLicence();
            LicenceHelper.printLicence(cl);
        }
        catch (LicenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class<?> getSourceExpectedType() {
        return Collection.class;
    }

    @Override
    public Class<?> getReferenceExpectedType(final Class<?> srcType, final Class<?> srcGenericType) {
        return Collection.class;
    }

    @Override
    public Class<?> getReferencePreferredType(final Class<?> srcType, final Class<?> srcGenericType) {
        return Set.class;
    }

    private static void checkLicence() {
        // With an end of 1000 and a clock of 1001 this throws; with a clock of 1000 it does not,
        // because the test is strictly greater.
        if ((__LICENCE_ENDS > 0L) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
