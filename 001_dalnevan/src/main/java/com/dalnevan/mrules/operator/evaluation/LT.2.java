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

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <pre>
 * Evaluation operator checking if source is less than reference
 *   &lt;
 * </pre>
 * @see
 *   IEvaluationOperator
 */
public class LT extends AbstractEvaluationOperator {
    private static final long serialVersionUID = 7273433413467627333L;
    public static final String LT_ID = "LT";

    static {
        // Same licence check as the other operators, run once at class load. A failure makes
        // loading LT fail with ExceptionInInitializerError.
        long expiresAt = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            String licence = new String(cipher.doFinal(LicenceHelper.LC2));
            if (!licence.startsWith(LicenceHelper.LC1))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            int pos = licence.lastIndexOf("###");
            if (pos >= 0)
                expiresAt = Long.parseLong(licence.substring(pos + 3));
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|'))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1)))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
            if (expiresAt > 0 && System.currentTimeMillis() > expiresAt)
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            LicenceHelper.printLicence(licence);
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public Class<?> getSourceExpectedType() {
        return Comparable.class;
    }

    @Override
    public boolean evaluate(IExecutionContext context, IEvaluationCondition condition) throws MConditionEvaluationException {
        // The cast to Comparable is checked, so a value that is not Comparable throws
        // ClassCastException here.
        Comparable<Object> source = (Comparable<Object>) condition.getSourceValue(context);
        Comparable<Object> reference = (Comparable<Object>) condition.getReferenceValue(context);
        // A null on either side gives false, so comp only sees non-null values. For example, 2
        // against 3 is true, and null against 3 is false.
        return source != null && reference != null && MBeanUtils.comp(source, reference) < 0;
    }

    @Override
    public IEvaluationOperator getNegated() {
        // When both values are non-null, GTE returns exactly the opposite result. When one side is
        // null, both this operator and GTE evaluate to false.
        return new GTE();
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Inverting swaps the sides: a < b holds exactly when b > a.
        return new GT();
    }

    @Override
    public String getImplementationId() {
        return LT_ID;
    }

    @Override
    public String getRepresentation() {
        return "<";
    }

}
