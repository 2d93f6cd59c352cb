package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <pre>
 * Evaluation operator checking if source is equals to reference
 *   ==
 * Two null values are considered equal.
 * </pre>
 * @see
 *   IEvaluationOperator
 */
public class EQ extends AbstractEvaluationOperator {
    private static final long serialVersionUID = 8814168123590630577L;
    public static final String EQ_ID = "EQ";

    static {
        // Same licence check as the other operators, run once at class load. A failure makes
        // loading EQ fail with ExceptionInInitializerError.
        long expiresAt = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            String licence = new String(cipher.doFinal(LicenceHelper.LC2));
            if (!licence.startsWith(LicenceHelper.LC1))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            // Only the text after the last "###" is parsed as the expiry. Without the marker,
            // expiresAt stays 0 and the licence never expires.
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
    public boolean evaluate(IExecutionContext context, IEvaluationCondition condition) throws MConditionEvaluationException {
        // null values are supported and considered equals
        Object source = condition.getSourceValue(context);
        Object reference = condition.getReferenceValue(context);
        // Identity covers both-null and same-instance cases. Otherwise source.equals decides, so a
        // null source with a non-null reference is false. Types must match too: Integer 1 and Long
        // 1 are not equal.
        if ((source == reference) || (source != null && source.equals(reference)))
            return true;
        return false;
    }

    @Override
    public IEvaluationOperator getNegated() {
        return new NE();
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Equality is symmetric, so swapping source and reference keeps the same operator.
        return this;
    }

    @Override
    public String getImplementationId() {
        return EQ_ID;
    }

    @Override
    public String getRepresentation() {
        return "==";
    }

}
