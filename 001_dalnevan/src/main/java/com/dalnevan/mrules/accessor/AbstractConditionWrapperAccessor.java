/*
 * Adapts an ICondition into a read accessor that yields one value. compileValue stores the
 * expected type, using Boolean when none is given, checks that a Boolean can be converted to it,
 * and compiles the condition. internalGet then evaluates the condition and casts the result
 * whenever the stored type is not Boolean. The stored type is transient and set only by
 * compileValue, so getType, the cost estimate and the cast all rely on compilation having run
 * first. Loading the class also runs a licence check that aborts initialisation if it fails.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Un IAccessorRead implémenté par un ICondition. Propage certains appels pour éviter d'avoir à les re-implémenter à l'identique partout.
 */
@PersistantProperties(properties = @PersistantProperty(property = "condition"))
public abstract class AbstractConditionWrapperAccessor extends AbstractReadAccessor {
    private static final long serialVersionUID = 5108768719129317709L;
    private ICondition condition;
    /**
     * Null until compileValue runs; being transient, it is null again after deserialisation until
     * the accessor is compiled once more.
     */
    private transient Class<?> internalExpectedType;

    public AbstractConditionWrapperAccessor() {
        super();
    }

    public AbstractConditionWrapperAccessor(final ICondition condition) {
        super();
        this.condition = condition;
    }

    @Override
    public void compileValue(final ICompilationContext ctxt, final Class<?> expectedType) throws MRuleValidationException {
        if (condition != null) {
            // The type is stored before the convertibility check, so it is kept even when the
            // check throws. Example: with String, the Boolean test fails, so
            // ConvertUtils.isConvertible(Boolean, String) decides, and a false answer raises
            // MRU_IMPOSSIBLE_CAST. With a null type, the stored type is Boolean and the
            // short-circuit never calls isConvertible with null.
            this.internalExpectedType = expectedType == null ? Boolean.class : expectedType;
            // On vérifie qu'on peut convertir
            if (!Boolean.class.equals(internalExpectedType) && !ConvertUtils.isConvertible(Boolean.class, expectedType)) {
                throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Boolean.class, expectedType), this);
            }
            // Compilation de la condition
            condition.compile(ctxt);
        } else {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "condition"), this);
        }
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt, final Class<C> expectedType, final Class<G> expectedGenericType)
            throws MRuleValidationException {
        // Always throws: a condition produces one converted value, never a collection.
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_VALUE_ONLY_ACCESSOR), this);
    }

    @Override
    public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
        // Cost is 1 for the accessor, plus the condition's estimate, plus 1 for a cast unless the
        // stored type is Boolean. Example: a condition cost of 5 with type String gives 7, and
        // with Boolean gives 6. Before compileValue the type is null, so the cast unit is counted.
        CostInfo ret = new CostInfo(1);

        // On ajoute l'estimation de la condition.
        if (condition != null) {
            ret.addEstimatedCost(condition.getEstimatedCost(ctxt).getEstimatedCost());
            // Cout de la conversion si cast à prévoir
            if (!Boolean.class.equals(this.internalExpectedType)) {
                ret.addEstimatedCost(1);
            }
        }

        return ret;
    }

    @Override
    protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {
        try {
            // Exécution via délégation.
            // Cast vers le type attendu si nécessaire
            Object ret = condition.evaluate(ctxt);
            if (!Boolean.class.equals(this.internalExpectedType)) {
                ret = ConvertUtils.getDefaultInstance().cast(this.internalExpectedType, ret);
            }
            return ret;
        } catch (UtilsException e) {
            // Conversion and evaluation failures are both rethrown as MAccessorException naming
            // this accessor, the only checked type internalGet declares.
            throw new MAccessorException(e, this);
        } catch (MConditionEvaluationException e) {
            throw new MAccessorException(e, this);
        }
    }

    @Override
    public Class<?> getType(final IContext ctxt) throws MAccessorException {
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException {
        return null;
    }

    @Override
    public boolean isShouldIterate() {
        return false;
    }

    @Override
    public boolean isCacheUsed() {
        return getCondition().isCacheUsed();
    }

    @Override
    public AbstractConditionWrapperAccessor clone() {

        final AbstractConditionWrapperAccessor ret = (AbstractConditionWrapperAccessor) super.clone();
        // After super.clone, the condition is replaced by the result of cloneAddon, so the copy
        // does not keep the original's condition reference directly.
        ret.condition = MAddonsUtils.cloneAddon(condition);
        return ret;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // Requires the exact same class, so two different subclasses never compare equal. The
        // transient stored type takes part too, so a compiled and an uncompiled accessor over
        // equal conditions differ.
        if (o != null && getClass() == o.getClass()) {
            AbstractConditionWrapperAccessor comp = (AbstractConditionWrapperAccessor) o;
            if (MBeanUtils.eq(condition, comp.condition) && MBeanUtils.eq(internalExpectedType, comp.internalExpectedType)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return MBeanUtils.computeHashCode(condition) + MBeanUtils.computeHashCode(internalExpectedType);
    }

    @Override
    public void toString(final OuterWithLevel outwl) throws IOException {
        outwl.write(condition);
    }

    public ICondition getCondition() {
        return condition;
    }

    public void setCondition(ICondition condition) {
        this.condition = condition;
    }

    // LICENCE CHECK !!

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs once at class initialisation. It decrypts LicenceHelper.LC2 with the embedded RSA
        // public key and requires the result to equal the SHA-256 digest of LC1's UTF-8 bytes. It
        // then reads fields of LC1 split on '|': index 1 is the version, 2 the module list and 4
        // the end time. LicenceException is thrown from here without a throws clause, so the JVM
        // wraps it in ExceptionInInitializerError and the class fails to load.
        try {

            // Certificat encodé en base64. Utilisation de KeyFactory.getInstance().generatePublic().

            String key = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";

            Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            dec.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.toCharArray()))));

            // On vérifie que le SHA-256 et le text copié correspondent.
            if (!Arrays.equals(dec.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // A licence string with fewer than five fields makes the index reads throw, and the
            // generic catch below turns that into MRE_LICENCE_INVALID.
            String[] splittedLicence = LicenceHelper.LC1.split("\\|");

            // A blank end field keeps the value 0, which checkLicence treats as no end date.
            if (!splittedLicence[4].trim().isEmpty()) {
                // La fin de licence a été calculée
                __LICENCE_ENDS = Long.parseLong(splittedLicence[4]);
            }

            if (!__LICENCE_VERSION.equals(splittedLicence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splittedLicence[1]));
            }
            // Le module est une liste séparée par ";". On recherche si le module est présent.
            String modul = splittedLicence[2];
            // Succeeds when BRE appears in the ';'-separated module list, for example "CORE;BRE";
            // a list without BRE fails.
            if (!modul.matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Vérification de la date de fin de licence
            checkLicence();
            LicenceHelper.printLicence(splittedLicence);
        } catch (LicenceException e) {
            // LicenceExceptions pass through unchanged so their specific message survives. Crypto,
            // parsing and index errors all become MRE_LICENCE_INVALID with the original kept as
            // cause.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * The end value is compared with System.currentTimeMillis, so it counts milliseconds since the
     * epoch. This method is called only from the static block, so expiry is checked once per class
     * load, not on each use.
     */
    private static void checkLicence() {
        // La fin de licence a été calculée et on a dépassé la date
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
