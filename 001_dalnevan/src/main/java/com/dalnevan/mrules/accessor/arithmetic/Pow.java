/*
 * Raises values supplied by child accessors to successive powers, but only after a check of
 * encrypted licence data passes when the JVM first initializes the class. The static block runs
 * once, before any constructor or evaluate call, and a failure there makes the class unusable.
 * evaluate walks an iterator over the child values: the first kept value is the base and each
 * later one is an exponent applied to the running result. getImplementationId returns the fixed
 * key naming this operation.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Classe representant un acces a un valeur resultat d'une valeur a la puissance d'une autre.
 *
 * @see MArithmeticAccessor
 */
public class Pow extends MArithmeticAccessor {

    /** Serial Version UID. */
    private static final long serialVersionUID = 6732730263347898588L;

    /** Identifiant de l'implemenation. */
    public static final String POW_ID = "POW";//$NON-NLS-1$

    /** Date d'expiration de la licence en millisecondes. */
    private static long licenceExpiry = 0;

    // ETAPE 1 : on verifie la licence
    static {
        // A throw here fails class initialization with ExceptionInInitializerError, and later uses
        // of the class fail with NoClassDefFoundError.
        try {
            // Decodage RSA
            final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            final X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(
                    ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHG" + //$NON-NLS-1$
                            "M4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())); //$NON-NLS-1$
            final PublicKey ksPub = KeyFactory.getInstance("RSA").generatePublic(ks); //$NON-NLS-1$
            // The public key only decrypts data made with its private counterpart; a mismatch
            // fails the padding check and is reported as invalid below.
            c.init(Cipher.DECRYPT_MODE, ksPub);

            final String lc = new String(c.doFinal(LicenceHelper.LC2));

            // The decrypted text must start with LC1.
            if (!lc.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // recuperation de l'expiration
            final int pos = lc.lastIndexOf("###"); //$NON-NLS-1$
            if (pos >= 0) {
                // The suffix after the last ### is read as an expiry in epoch milliseconds;
                // without ###, 0 means no expiry.
                licenceExpiry = Long.parseLong(lc.substring(pos + 3));
            }
            // verification de la version
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) { //$NON-NLS-1$
                // The part of LC1 between its first and last '|' must be 1.x; if LC1 has no '|',
                // the substring call throws and becomes an invalid licence.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }
            // verification si la version est FULL
            if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1))) { //$NON-NLS-1$
                // The text after LC1's last '|' must equal FULL.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
            }
            // Verification de l'expiration
            if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
                // Fails only once the current time is strictly past a positive expiry.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }

            LicenceHelper.printLicence(lc);
        }
        catch (final LicenceException e) {
            // Kept as is so the specific message survives.
            throw e;
        }
        catch (final Exception e) {
            // Any other exception, such as a parse or crypto error, is wrapped as an invalid
            // licence with its cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    // ETAPE 2 : on initialise la classe si la licence est valide ...
    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor()
     */
    public Pow() {
        super();
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(IReadAccessor[])
     */
    public Pow(final IReadAccessor... pAccessors) {
        super(pAccessors);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(List)
     */
    public Pow(final List<IReadAccessor> pAccessors) {
        super(pAccessors);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(IReadAccessor)
     */
    public Pow(final IReadAccessor pAccessor) {
        super(pAccessor);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#evaluate(com.dalnevan.mrules.context.execute.IExecutionContext,
     *      com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor.InternalIterator)
     */
    @Override
    public BigDecimal evaluate(final IExecutionContext pIExecutionContext, final InternalIterator pInternalIterator) throws MAccessorException {
        // Stays null until the first kept value, which becomes the base; it is returned as is for
        // an empty iterator or when nothing is kept.
        BigDecimal result = null;

        while (pInternalIterator.hasNext()) {
            final BigDecimal value = pInternalIterator.next();

            // Null or invalid values are skipped, so they neither become the base nor act as an
            // exponent.
            if (value != null && pInternalIterator.isValidValue()) {
                // The fold goes left to right: 2, 3, 2 gives (2^3)^2 = 64. intValue drops any
                // fraction, so 2.7 acts as 2, and keeps only the low 32 bits of large values.
                // BigDecimal.pow(int) throws ArithmeticException for an exponent below 0 or above
                // 999999999.
                result = result == null ? value : result.pow(value.intValue());
            }
        }

        return result;
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        // This key must stay distinct from the ids of the other arithmetic accessors.
        return POW_ID;
    }
}
