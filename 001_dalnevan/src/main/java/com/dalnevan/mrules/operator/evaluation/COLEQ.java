/*
 * Collection operator that tests whether a condition's source and reference collections are
 * equivalent, passing the comparison to MBeanUtils.isCollectionsEquivalent. It reads both operands
 * from the condition through the execution context on every evaluation. It inherits the collection
 * type expectations and licence check from the abstract base and runs its own identical check when
 * the class is initialised. Inverting it gives the same operator, negating it gives COLNE, and it
 * displays as "==".
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * <b>COL</b>lection <b>EQ</b>uality collections comparator <br/>
 * Check is two collections are equivalent in a condition
 * 
 */
public class COLEQ extends AbstractCollectionEvaluationOperator {

    private static final long serialVersionUID = 32088574731723717L;
    public static final String COLEQ_ID = "COLEQ";
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry in epoch milliseconds for this class; stays 0, meaning unlimited, when licence field
     * 4 is blank or whitespace.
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
            // Decrypting LC2 with the embedded public key and comparing it to the SHA-256 digest
            // of LC1 checks that LC1 was signed with the matching private key.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The pipe is escaped because split takes a regex, and a bare | would match the empty
            // string and split between every character.
            cl = LicenceHelper.LC1.split("\\|");
            if (!cl[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(cl[4]);
            }
            if (!__LICENCE_VERSION.equals(cl[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, cl[1]));
            }
            // Field 2 must mention the BRE module; otherwise MRE_LICENCE_MODULE names the required
            // module.
            if (!cl[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            COLEQ.checkLicence();
            LicenceHelper.printLicence(cl);
        }
        catch (LicenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Empty Constructor
     */
    public COLEQ() {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean evaluate(final IExecutionContext ctxt, final IEvaluationCondition condition)
            throws MConditionEvaluationException {
        // Both values are cast to raw Collection, so an operand that is not a collection fails
        // with ClassCastException before the comparison runs.
        return MBeanUtils.isCollectionsEquivalent((Collection) condition.getSourceValue(ctxt),
                (Collection) condition.getReferenceValue(ctxt));
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Inverting yields this same instance rather than a new operator.
        return this;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // Returns a new COLNE on each call.
        return new COLNE();
    }

    @Override
    public String getRepresentation() {
        return "==";
    }

    @Override
    public String getImplementationId() {
        return COLEQ_ID;
    }

    private static void checkLicence() {
        // A positive expiry that the clock has passed throws MRE_LICENCE_EXPIRED; it is called
        // once from the static block, after the expiry is parsed.
        if ((__LICENCE_ENDS > 0L) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
