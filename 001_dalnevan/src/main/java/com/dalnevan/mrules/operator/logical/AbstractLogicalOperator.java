package com.dalnevan.mrules.operator.logical;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
 * Provides an abstract implementation for a logical operator.<br/>
 * <br/>
 * Note that the equals and hashcode methods are implemented in such a way that <strong>all instances of the same
 * class are equal</strong>, so, <strong>do not store data inside instances</strong>,<br/>
 * or override those methods accordingly.<br/>
 */
public abstract class AbstractLogicalOperator
        extends AbstractAddon
        implements ILogicalOperator {

    private static final long serialVersionUID = -5267339557927034203L;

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

    @Override
    public final void compile(ICompilationContext ctxt, Iterable<ICondition> conditions) throws MRuleValidationException {

        MAddonsUtils.enterCompile(ctxt, this, null);

        compileOperator(ctxt, conditions);

        MAddonsUtils.exitCompile(ctxt, this, null);
    }

    /**
     * Compiles the operator.<br/>
     * Called by {@link #compile(ICompilationContext, Iterable)}, which handles the enter and exit
     * compilation events.<br/>
     * <br/>
     * By default does nothing, thus can be overridden.<br/>
     * 
     * @param ctxt
     *            The compilation context.
     * @param conditions
     *            The conditions owned by the operator.
     * @throws MRuleValidationException
     *             Thrown when a compilation error occurs.
     */
    protected void compileOperator(ICompilationContext ctxt, Iterable<ICondition> conditions)
            throws MRuleValidationException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKeepConditionsOrder() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMergePossible() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(OuterWithLevel outer)
            throws IOException {
        outer.write(getImplementationId());
    }

    // --------------- default implementation for equals, hashCode ------------------------

    @Override
    public int hashCode() {
        return getImplementationId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractLogicalOperator clone() {
        return (AbstractLogicalOperator) super.clone();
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
