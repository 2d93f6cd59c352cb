/*
 * Computes the parity of its conditions' results, evaluating each one in order, and yields true
 * when there are none. Loading the class first runs a licence check on the shared fields from
 * LicenceHelper; any failure there aborts class initialisation, so the operator cannot be used.
 * The weight, representation and identifier feed the inherited merge, output and equality logic,
 * in which all XOR instances are equal.
 */
package com.dalnevan.mrules.operator.logical;

import com.dalnevan.mrules.condition.ICondition;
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
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * The XOR logical operator<br/>
 * Applies an XOR relation between every sibling conditions.<br/>
 * Returns {@code true} when there is no condition.<br/>
 * <br/>
 * This logical operator takes care of the conditions order.<br/>
 */
public class XOR
        extends AbstractLogicalOperator {

    private static final long serialVersionUID = -3655566294054507420L;

    /**
     * The identifier for the XOR operator.
     */
    public static final String XOR_ID = "XOR"; //$NON-NLS-1$

    private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$

    private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$

    /**
     * Expiry instant compared against System.currentTimeMillis(); it stays 0 when the licence
     * gives no end value.
     */
    private static long __LICENCE_ENDS;

    // Verifies the licence signature, then its version, module and expiry date.
    static {
        __LICENCE_ENDS = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA") //$NON-NLS-1$
                            .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==" //$NON-NLS-1$
                                    .toCharArray()))));
            // The licence is accepted only if LC2, decrypted with the embedded RSA public key,
            // equals the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Field 1 holds the version, field 2 the module list and field 4 the end time; fewer
            // than five fields raise an index error that the generic catch reports as an invalid
            // licence.
            String[] fields = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!fields[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            // The semicolons are optional, so any module list containing the module name passes.
            if (!fields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(fields);
        } catch (LicenceException e) {
            // Rethrown unchanged to keep its specific message; because it escapes a static
            // initialiser, the JVM wraps it in an ExceptionInInitializerError.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluate(IExecutionContext ctxt, Iterable<ICondition> conditions)
            throws MConditionEvaluationException {

        boolean result = true;
        Iterator<ICondition> iterator;

        // Every condition is evaluated, with no short-circuit: true, false, true gives true^false
        // = true, then true^true = false, so the result is true only for an odd count of true
        // results.
        if ((iterator = conditions.iterator()).hasNext()) {
            result = iterator.next().evaluate(ctxt);
            while (iterator.hasNext()) {
                result ^= iterator.next().evaluate(ctxt);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWeight() {
        // Sits between OR at 200 and AND at 400 in the merge weighting.
        return 300;
    }

    @Override
    public boolean isKeepConditionsOrder() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRepresentation() {
        return "^"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImplementationId() {
        return XOR_ID;
    }

    /**
     * Throws a {@link LicenceException} when the licence end date is set and has passed.
     */
    private static void checkLicence() {
        // A zero or negative end value disables the expiry check.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
