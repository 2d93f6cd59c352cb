package com.dalnevan.mrules.operator.logical;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The VALBETWEEN logical operator.<br/>
 * <br/>
 * The logical operator validates if the number of conditions whose evaluation result equals
 * {@link #isConsiderValidated()} is in a specified range.<br/>
 */
@PersistantProperties(properties = { @PersistantProperty(property = "considerValidated", defaultValue = "true"),
        @PersistantProperty(property = "min", defaultValue = "-1"),
        @PersistantProperty(property = "max", defaultValue = "-1") })
public class VALBETWEEN
        extends AbstractLogicalOperator {

    private static final long serialVersionUID = -5398536459163624314L;

    /**
     * The identifier for the VALBETWEEN operator.
     */
    public static final String VALBETWEEN_ID = "VALBETWEEN"; //$NON-NLS-1$

    private boolean considerValidated = true;

    private int min = -1;

    private int max = -1;

    private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$

    private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$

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
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] fields = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!fields[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            if (!fields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(fields);
        } catch (LicenceException e) {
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

        int count = 0;
        for (ICondition condition : conditions) {
            if ((this.considerValidated ^ condition.evaluate(ctxt)) == false) {
                count++;
            }
        }

        if (this.min >= 0 && count < this.min) {
            return false;
        }
        if (this.max >= 0 && count > this.max) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWeight() {
        return 100;
    }

    @Override
    public boolean isMergePossible() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this.considerValidated != ((VALBETWEEN) obj).considerValidated || this.min != ((VALBETWEEN) obj).min
                || this.max != ((VALBETWEEN) obj).max) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getImplementationId().hashCode() * (this.considerValidated ? 1 : -1) + 31 * this.min + 7 * this.max;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRepresentation() {
        return VALBETWEEN_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImplementationId() {
        return VALBETWEEN_ID;
    }

    @Override
    public void toString(OuterWithLevel outer)
            throws IOException {
        outer.write(getImplementationId()).write('(').write(Integer.valueOf(this.min)).write(", ")
                .write(Integer.valueOf(this.max)).write(')');
    }

    /**
     * @return {@code true} if the conditions evaluating to {@code true} are counted, {@code false} if the conditions
     *         evaluating to {@code false} are counted.
     */
    public boolean isConsiderValidated() {
        return this.considerValidated;
    }

    /**
     * @param considerValidated
     *            the considerValidated to set.
     */
    public void setConsiderValidated(boolean considerValidated) {
        this.considerValidated = considerValidated;
    }

    /**
     * @return the min range.<br/>
     *         {@code -1}, to disable the min range.<br/>
     *         <br/>
     *         Default is {@code -1}.
     */
    public int getMin() {
        return this.min;
    }

    /**
     * @param min
     *            the min to set.
     */
    public void setMin(int min) {
        this.min = min;
    }

    /**
     * @return the max range .<br/>
     *         {@code -1}, to disable the max range.<br/>
     *         <br/>
     *         Default is {@code -1}.
     */
    public int getMax() {
        return this.max;
    }

    /**
     * @param max
     *            the max to set.
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Throws a {@link LicenceException} when the licence end date is set and has passed.
     */
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
