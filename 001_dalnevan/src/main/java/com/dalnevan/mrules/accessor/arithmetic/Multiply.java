/*
 * Multiplies the values supplied by child accessors, but only after a check of encrypted licence
 * data passes when the JVM first initializes the class. The static block runs once, before any
 * constructor or evaluate call, and if it throws, the class cannot be used at all. evaluate
 * receives an iterator over the child values and folds each non-null, valid one into a running
 * BigDecimal product. getImplementationId returns the fixed key naming this operation.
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
 * Classe representant un acces a un valeur resultat de la multiplication d'autres valeurs.
 *
 * @see MArithmeticAccessor
 */
public class Multiply extends MArithmeticAccessor {

    /** Serial Version UID. */
    private static final long serialVersionUID = 6732730263347898588L;

    /** Identifiant de l'implemenation. */
    public static final String MULTIPLY_ID = "MULTIPLY";//$NON-NLS-1$

    /** Date d'expiration de la licence en millisecondes. */
    private static long licenceExpiry = 0;

    // ETAPE 1 : on verifie la licence
    static {
        // Any failure here leaves the class uninitialized: the unchecked exception surfaces as
        // ExceptionInInitializerError on first use, and later uses of the class fail with
        // NoClassDefFoundError.
        try {
            // Decodage RSA
            final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            final X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(
                    ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHG" + //$NON-NLS-1$
                            "M4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())); //$NON-NLS-1$
            final PublicKey ksPub = KeyFactory.getInstance("RSA").generatePublic(ks); //$NON-NLS-1$
            // Decryption uses the public key, so LC2 must have been encrypted with the matching
            // private key, otherwise the padding check fails and the generic catch reports an
            // invalid licence.
            c.init(Cipher.DECRYPT_MODE, ksPub);

            // The decrypted bytes become text through the platform default charset.
            final String lc = new String(c.doFinal(LicenceHelper.LC2));

            // The decrypted text must begin with LC1, which ties the plain descriptor to the
            // encrypted blob.
            if (!lc.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // recuperation de l'expiration
            final int pos = lc.lastIndexOf("###"); //$NON-NLS-1$
            if (pos >= 0) {
                // Everything after the last ### is read as epoch milliseconds, and a non-numeric
                // suffix throws NumberFormatException, which is caught below. Without ###, expiry
                // stays 0, meaning no time limit.
                licenceExpiry = Long.parseLong(lc.substring(pos + 3));
            }
            // verification de la version
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) { //$NON-NLS-1$
                // Reached when the text between the first and last '|' of LC1 is not 1.x; for a
                // value shaped like A|1.x|FULL that middle part is 1.x. With no '|' at all,
                // substring(0, -1) throws and the generic catch reports it as invalid.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }
            // verification si la version est FULL
            if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1))) { //$NON-NLS-1$
                // The segment after the last '|' must be exactly FULL.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
            }
            // Verification de l'expiration
            if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
                // A current time strictly past the expiry fails, while an equal time still passes.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }

            // Reached only when every check above has passed.
            LicenceHelper.printLicence(lc);
        }
        catch (final LicenceException e) {
            // Rethrown unchanged so its specific message is not replaced by the generic one below.
            throw e;
        }
        catch (final Exception e) {
            // Other failures, such as an unknown algorithm, a malformed key, bad padding or a
            // parse error, become an invalid licence with the cause kept.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    // ETAPE 2 : on initialise la classe si la licence est valide ...
    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor()
     */
    public Multiply() {
        super();
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(IReadAccessor[])
     */
    public Multiply(final IReadAccessor... pAccessors) {
        super(pAccessors);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(List)
     */
    public Multiply(final List<IReadAccessor> pAccessors) {
        super(pAccessors);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#MArithmeticAccessor(IReadAccessor)
     */
    public Multiply(final IReadAccessor pAccessor) {
        super(pAccessor);
    }

    /**
     * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#evaluate(com.dalnevan.mrules.context.execute.IExecutionContext,
     *      com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor.InternalIterator)
     */
    @Override
    public BigDecimal evaluate(final IExecutionContext pIExecutionContext, final InternalIterator pInternalIterator) throws MAccessorException {
        // Null means no value has been taken yet, and it is also the result when the iterator is
        // empty or every value is skipped.
        BigDecimal result = null;

        while (pInternalIterator.hasNext()) {
            final BigDecimal value = pInternalIterator.next();

            // Nulls and values the iterator flags as invalid are skipped rather than treated as
            // one; for example, 2, null, 3 gives 6.
            if (value != null && pInternalIterator.isValidValue()) {
                // The first kept value seeds the product; BigDecimal.multiply is exact and its
                // result scale is the sum of the operand scales, so 1.5 × 2.0 gives 3.00.
                result = result == null ? value : result.multiply(value);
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
        return MULTIPLY_ID;
    }
}
