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
import java.util.Collection;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * <pre>
 * IN evaluation operator checking if reference contains source.
 *  source IN reference
 * </pre>
 * @see
 *   IEvaluationOperator
 */
public class IN extends AbstractEvaluationOperator {
    private static final long serialVersionUID = 5933027705958439706L;
    public static final String IN_ID = "IN";

    static {
        // Same licence check as the other operators, run once at class load. A failure makes
        // loading IN fail with ExceptionInInitializerError.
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
    public Class<?> getReferenceExpectedType(Class<?> dataType, Class<?> listType) {
        // evaluate casts the reference to Collection, so a reference of any other type throws
        // ClassCastException.
        return Collection.class;
    }

    @Override
    public Class<?> getReferencePreferredType(Class<?> dataType, Class<?> listType) {
        // This is only a preference. evaluate works with any Collection, and with a Set the lookup
        // uses the Set's own contains.
        return Set.class;
    }

    @Override
    public boolean evaluate(IExecutionContext context, IEvaluationCondition condition) throws MConditionEvaluationException {
        Object value = condition.getSourceValue(context);
        Collection<Object> referenceList = (Collection<Object>) condition.getReferenceValue(context);
        // A null or empty reference gives false, even when the source is null.
        if (referenceList == null || referenceList.isEmpty())
            return false;
        // Membership follows the collection's contains, which is normally equals-based. Types must
        // therefore match: Integer 1 is not found in a set of Long. A null source is found only if
        // the collection holds null and its contains accepts null.
        return referenceList.contains(value);
    }

    @Override
    public IEvaluationOperator getNegated() {
        return new NOTIN();
    }

    @Override
    public IEvaluationOperator getInverted() {
        // Inverting swaps the sides: "a IN b" holds exactly when "b CONTAINS a" does.
        return new CONTAINS();
    }

    @Override
    public String getImplementationId() {
        return IN_ID;
    }

    @Override
    public String getRepresentation() {
        return "IN";
    }

}
