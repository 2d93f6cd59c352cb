/*
 * Adapts an IExecutable.ValueReturning into a read accessor. Compiling as a value or as a
 * collection both store the expected type, plus the element type for collections, and then compile
 * the executable. internalGet executes it and passes the returned value with those stored types to
 * castToExpected. Unlike the condition wrapper, no convertibility check happens at compile time
 * and collections are accepted. The same licence check as in the condition wrapper runs when this
 * class is initialised.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Un IAccessorRead implémenté par un IExecutable. Propage certains appels pour éviter d'avoir à les re-implémenter à l'identique partout.
 */
@PersistantProperties(properties = @PersistantProperty(property = "executable"))
public abstract class AbstractExecutableWrapperAccessor extends AbstractReadAccessor {
    private static final long serialVersionUID = 5108768719129317709L;
    private IExecutable.ValueReturning executable;
    private transient Class<?> internalExpectedType;
    /**
     * Element type stored by compileCollection; compileValue sets it to null, so
     * getGenericCollectionType answers null for value use. Both stored types are transient and
     * become null again after deserialisation.
     */
    private transient Class<?> internalExpectedGenericType;

    public AbstractExecutableWrapperAccessor() {
        super();
    }

    public AbstractExecutableWrapperAccessor(final IExecutable.ValueReturning executable) {
        super();
        this.executable = executable;
    }

    @Override
    public void compileValue(final ICompilationContext ctxt, final Class<?> expectedType) throws MRuleValidationException {
        commonCompile(ctxt, expectedType, null);
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt, final Class<C> expectedType, final Class<G> expectedGenericType)
            throws MRuleValidationException {
        commonCompile(ctxt, expectedType, expectedGenericType);
    }

    /**
     * Shared by both compile entry points. A value compile passes null as the element type,
     * replacing any type left by an earlier collection compile.
     */
    private void commonCompile(final ICompilationContext ctxt, final Class<?> expectedType, final Class<?> expectedGenericType) throws MRuleValidationException {
        if (executable != null) {
            internalExpectedType = expectedType;
            internalExpectedGenericType = expectedGenericType;
            // Compilation de l'exécutable
            executable.compile(ctxt);
        } else {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "executable"), this);
        }
    }

    @Override
    public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
        // Starts from the executable's read cost, or 0 when there is no executable, and adds 1 for
        // this accessor. Example: an executable cost of 4 gives 5; a missing executable gives 1.
        CostInfo ret = executable == null ? new CostInfo(0) : executable.getEstimatedReadCost(ctxt);
        ret.addEstimatedCost(1);

        return ret;
    }

    @Override
    protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {
        // Runs the executable and hands its returned value, with the types stored at compile time,
        // to castToExpected; before compilation both types are null.
        try {
            // Exécution via délégation.
            return castToExpected(executable.execute(ctxt).getReturnedValue(), internalExpectedType, internalExpectedGenericType);
        } catch (MExecutionException e) {
            // Only MExecutionException is caught and wrapped with this accessor; anything else
            // thrown by execution or the cast propagates unchanged.
            throw new MAccessorException(e, this);
        }
    }

    @Override
    public Class<?> getType(final IContext ctxt) throws MAccessorException {
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException {
        return internalExpectedGenericType;
    }

    @Override
    public boolean isShouldIterate() {
        return false;
    }

    @Override
    public boolean isCacheUsed() {
        return getExecutable().isCacheUsed();
    }

    @Override
    public AbstractExecutableWrapperAccessor clone() {
        final AbstractExecutableWrapperAccessor ret = (AbstractExecutableWrapperAccessor) super.clone();
        // As in the condition wrapper, the copy gets its executable from cloneAddon instead of the
        // original's reference.
        ret.executable = MAddonsUtils.cloneAddon(executable);
        return ret;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // Requires the exact same class, and the executable and both transient stored types must
        // be equal. So the same executable compiled once as a value and once as a collection gives
        // unequal accessors.
        if (o != null && getClass() == o.getClass()) {
            AbstractExecutableWrapperAccessor comp = (AbstractExecutableWrapperAccessor) o;
            if (MBeanUtils.eq(executable, comp.executable) && MBeanUtils.eq(internalExpectedType, comp.internalExpectedType)
                    && MBeanUtils.eq(internalExpectedGenericType, comp.internalExpectedGenericType)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sum of the three hash codes, covering the same fields as equals so that equal accessors
        // hash alike.
        return MBeanUtils.computeHashCode(executable) + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(internalExpectedGenericType);
    }

    @Override
    public void toString(final OuterWithLevel outwl) throws IOException {
        // Writes only the executable; the stored types do not appear in the text.
        outwl.write(executable);
    }

    public IExecutable.ValueReturning getExecutable() {
        return executable;
    }

    public void setExecutable(IExecutable.ValueReturning executable) {
        this.executable = executable;
    }

    // LICENCE CHECK !!

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;

    static {
        // Same verification as in the condition wrapper, run again when this class initialises.
        // LC2, decrypted with the embedded public key, must match the SHA-256 of LC1, and LC1's
        // version, module and end-time fields are then checked.
        try {

            // Certificat encodé en base64. Utilisation de KeyFactory.getInstance().generatePublic().

            String key = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";

            Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            dec.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.toCharArray()))));

            // On vérifie que le SHA-256 et le text copié correspondent.
            if (!Arrays.equals(dec.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] splittedLicence = LicenceHelper.LC1.split("\\|");

            // Field 4 is the end time in milliseconds; left blank, it stays 0 and no expiry
            // applies.
            if (!splittedLicence[4].trim().isEmpty()) {
                // La fin de licence a été calculée
                __LICENCE_ENDS = Long.parseLong(splittedLicence[4]);
            }

            // The version field must equal "2" exactly; any other value is named in the error.
            if (!__LICENCE_VERSION.equals(splittedLicence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splittedLicence[1]));
            }
            // Le module est une liste séparée par ";". On recherche si le module est présent.
            String modul = splittedLicence[2];
            // The module field must contain BRE, as in "CORE;BRE".
            if (!modul.matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Vérification de la date de fin de licence
            checkLicence();
            LicenceHelper.printLicence(splittedLicence);
        } catch (LicenceException e) {
            // Licence errors pass through untouched; every other failure, such as a missing field,
            // becomes MRE_LICENCE_INVALID with the cause kept.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * This class keeps its own end time and its own check, and this method also runs only from the
     * static block, once per class load.
     */
    private static void checkLicence() {
        // La fin de licence a été calculée et on a dépassé la date
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
