/*
 * Builds a new collection holding only those elements of a source that satisfy this accessor's
 * condition. Elements keep the order the source iterator gives them. Loading the class runs a
 * licence check. An RSA signature over the licence text is verified, and then the version, module
 * and end time are checked. The static initializer sets the shared end time that checkLicence
 * reads, and any failure stops the class from initializing.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;

@SuppressWarnings("rawtypes")
public class MFilterAccessor extends MSearchAccessor {

    /**
     * Le serial version UID
     */
    private static final long serialVersionUID = -5364513781150280393L;

    /**
     * L'identifiant de l'accesseur
     * 
     * @see #getImplementationId()
     */
    public static final String FILTER_ID = "FILTER";

    /**
     * {@inheritDoc}
     */
    @Override
    public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        // The value is always compiled as a collection, with null in the collection-class position
        // and the requested type as the element type.
        compileCollection(ctxt, null, expectedType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object specificHandleValue(IExecutionContext ctxt, Object source) throws MAccessorException {

        Iterator<?> itSources = MRulesUtils.getIterator(source);

        // One sub-context is reused for every element, and its input is replaced on each pass so
        // the condition sees only the current element.
        MExecutionContext condCtxt = ctxt.getSubContextForNewBases(null);
        Collection<Object> finalValue;

        try {
            Class<?> cls = getType(ctxt);
            // With no declared type, the result falls back to Collection.class.
            if (cls == null) {
                cls = Collection.class;
            }

            finalValue = MBeanUtils.newCollectionInstance(cls);

            while (itSources.hasNext()) {
                Object next = itSources.next();
                condCtxt.setInput(next);
                // Each element that passes is added once per occurrence, so duplicates in the
                // source stay duplicated.
                if (getCondition().evaluate(condCtxt)) {
                    finalValue.add(next);
                }
            }

        } catch (MConditionEvaluationException e) {
            // Both failure kinds are wrapped with this accessor as the origin, and no partial
            // result is returned.
            throw new MAccessorException(e, this);
        } catch (UtilsException e) {
            throw new MAccessorException(e, this);
        }
        return finalValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImplementationId() {
        return FILTER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MFilterAccessor clone() {
        return (MFilterAccessor) super.clone();
    }

    private static final String __LICENCE_VERSION = "2";
    private static final String __MODULE_NAME = "BRE";
    /**
     * Zero means no expiry. Only the static block sets it, and checkLicence reads it.
     */
    private static long __LICENCE_ENDS = 0;

    public MFilterAccessor() {
        super();
    }

    public MFilterAccessor(IReadAccessor leftAccessor, ICondition condition) {
        super(leftAccessor, condition);
    }

    static {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The embedded X.509 encoding yields the RSA public key used to decrypt the licence
            // signature.
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, pk);
            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            byte[] c = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
            // The decrypted LC2 must equal the SHA-256 of LC1's UTF-8 bytes, so LC1 cannot change
            // without a matching LC2.
            if (!Arrays.equals(dc, c)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is pipe-separated: field 1 is the version, field 2 the modules and field 4 the
            // end time in milliseconds. A blank field 4 leaves no expiry, and fewer than five
            // fields end up in the catch below.
            String[] s = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!s[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(s[4]);
            }
            if (!__LICENCE_VERSION.equals(s[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, s[1]));
            }
            // Check module
            if (s[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                checkLicence();
                LicenceHelper.printLicence(s);
            } else {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
        } catch (LicenceException e) {
            // Licence errors keep their own message, while crypto or parse errors become an
            // invalid-licence error. Since this runs at class initialization, loading fails with
            // ExceptionInInitializerError.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        // For example, an end of 1000 expires once the clock reads 1001, and an end of 0 never
        // expires.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
