/*
 * Returns the value of one of two read accessors, chosen by the condition held by the parent
 * AbstractConditionWrapperAccessor. Compilation compiles the condition as a Boolean and gives both
 * branches the caller's expected type, so either branch can supply the result. At execution only
 * the chosen branch is read, and a missing branch yields null. Type, element-type and iteration
 * queries answer from ifTrue when it is set, otherwise from ifFalse. A static block validates a
 * licence when the class loads.
 */
package com.dalnevan.mrules.accessor;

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

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/** A read-accessor based on a {@link ICondition conditionValidator}. */
@PersistantProperties(properties = {
    @PersistantProperty(property = "ifTrue"),
    @PersistantProperty(property = "ifFalse")
})
public class MTernaryAccessor extends AbstractConditionWrapperAccessor {

    private static final long serialVersionUID = 5108768719129317709L;

    /** The implementation ID. */
    public static final String TERNARY_ID = "TERNARY";

    // Read when the condition is true; when null, a true condition gives null.
    private IReadAccessor ifTrue;

    // Read when the condition is false; when null, a false condition gives null.
    private IReadAccessor ifFalse;

    /** Ctor. */
    public MTernaryAccessor() {
        super();
    }

    /** @param condition
     *            The condition. */
    public MTernaryAccessor(ICondition condition) {
        super(condition);
    }

    /** @param condition
     *            The condition.
     * @param ifTrue
     *            The accessor used if the condition is true.
     * @param ifFalse
     *            The accessor used if the condition is false. */
    public MTernaryAccessor(ICondition condition, IReadAccessor ifTrue, IReadAccessor ifFalse) {
        super(condition);
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }

    @Override
    public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        // The condition always compiles against Boolean, whatever type the caller expects. The
        // caller's type goes only to the branches.
        super.compileValue(ctxt, Boolean.class);
        if (ifTrue != null) {
            ifTrue.compileRead(ctxt, expectedType);
        }
        if (ifFalse != null) {
            ifFalse.compileRead(ctxt, expectedType);
        }
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
            throws MRuleValidationException {
        // The condition is compiled as a single Boolean even on the collection path; only the
        // branches receive the collection and element types.
        super.compileValue(ctxt, Boolean.class);
        if (ifTrue != null) {
            ifTrue.compileRead(ctxt, expectedType, expectedGenericType);
        }
        if (ifFalse != null) {
            ifFalse.compileRead(ctxt, expectedType, expectedGenericType);
        }
    }

    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
        // Both branch costs are added to the inherited cost, although only one branch runs. A base
        // of 2 with branches costing 3 and 5 gives 10.
        final CostInfo info = super.getEstimatedReadCost(ctxt);

        if (ifTrue != null) {
            info.addEstimatedCost(ifTrue.getEstimatedReadCost(ctxt).getEstimatedCost());
        }
        if (ifFalse != null) {
            info.addEstimatedCost(ifFalse.getEstimatedReadCost(ctxt).getEstimatedCost());
        }

        return info;
    }

    @Override
    protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
        try {
            if (getCondition().evaluate(ctxt)) {
                // The message is built only when debugging is on, so toString of this accessor
                // runs only then.
                if (ctxt.isDebugEnabled()) {
                    ctxt.debugSub("Condition of ternary accessor is true (" + this + ")");
                }
                // The untaken branch is never read, so its side effects and errors do not occur.
                return ifTrue == null ? null : ifTrue.get(ctxt);
            }
            else {
                if (ctxt.isDebugEnabled()) {
                    ctxt.debugSub("Condition of ternary accessor is false (" + this + ")");
                }
                return ifFalse == null ? null : ifFalse.get(ctxt);
            }
        }
        catch (MConditionEvaluationException e) {
            // A condition failure is rethrown as an accessor error that names this accessor.
            throw new MAccessorException(e, this);
        }
    }

    @Override
    public Class<?> getType(IContext ctxt) throws MAccessorException {
        // The ifFalse type is consulted only when ifTrue is null. Both null gives null.
        return ifTrue == null ? (ifFalse == null ? null : ifFalse.getType(ctxt)) : ifTrue.getType(ctxt);
    }

    @Override
    public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
        return ifTrue == null ? (ifFalse == null ? null : ifFalse.getGenericCollectionType(ctxt)) : ifTrue.getGenericCollectionType(ctxt);
    }

    @Override
    public Class<?>[] getGenericTypes(IContext ctxt) throws MAccessorException {
        return ifTrue == null ? (ifFalse == null ? null : ifFalse.getGenericTypes(ctxt)) : ifTrue.getGenericTypes(ctxt);
    }

    @Override
    public boolean isShouldIterate() {
        // With neither branch set the accessor never iterates.
        return ifTrue == null ? (ifFalse == null ? false : ifFalse.isShouldIterate()) : ifTrue.isShouldIterate();
    }

    @Override
    public String getImplementationId() {
        return TERNARY_ID;
    }

    @Override
    public boolean isCacheUsed() {
        // The cache is used only if the inherited check allows it and every branch that is set
        // uses it too.
        if (super.isCacheUsed() && (ifFalse == null || ifFalse.isCacheUsed()) && (ifTrue == null || ifTrue.isCacheUsed())) {
            return true;
        }
        return false;
    }

    @Override
    public MTernaryAccessor clone() {
        // Both branches are cloned, so the copy shares no branch object with this instance.
        MTernaryAccessor clone = (MTernaryAccessor) super.clone();
        clone.ifTrue = MAddonsUtils.cloneAddon(ifTrue);
        clone.ifFalse = MAddonsUtils.cloneAddon(ifFalse);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final MTernaryAccessor other = (MTernaryAccessor) obj;
        // The inherited state is compared through super.equals before either branch.
        if (super.equals(other) && MBeanUtils.eq(ifTrue, other.ifTrue) && MBeanUtils.eq(ifFalse, other.ifFalse)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds the branch hashes to the inherited one, matching the fields equals compares.
        return super.hashCode() + MBeanUtils.computeHashCode(ifTrue) + MBeanUtils.computeHashCode(ifFalse);
    }

    @Override
    public void toString(OuterWithLevel outer) throws IOException {
        // Prints as "condition ? ifTrue : ifFalse".
        outer.write(getCondition()).write(" ? ").write(ifTrue).write(" : ").write(ifFalse);
    }

    public IReadAccessor getIfTrue() {
        return ifTrue;
    }

    /** @param ifTrue
     *            the ifTrue to set */
    public void setIfTrue(IReadAccessor ifTrue) {
        this.ifTrue = ifTrue;
    }

    public IReadAccessor getIfFalse() {
        return ifFalse;
    }

    /** @param ifFalse
     *            the ifFalse to set */
    public void setIfFalse(IReadAccessor ifFalse) {
        this.ifFalse = ifFalse;
    }

    //------------------------------------------------------------------------------//
    //                 This method manages the licence for this module              //
    //------------------------------------------------------------------------------//
    private static final String MODULE_NAME = "BRE";

    // Checked against field 1 of the licence text.
    private static final String LICENCE_VERSION = "2";

    // Expiry in epoch milliseconds from field 4; 0 means no expiry.
    private static long LICENCE_ENDS = 0;

    static {
        try {
            // The licence text LC1 is accepted only when the cipher, run over LC2 with the
            // embedded RSA public key, yields the SHA-256 digest of LC1's UTF-8 bytes.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.PRIVATE_KEY, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode( //
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Fields of the licence text are separated by '|'.
            final String[] lic = LicenceHelper.LC1.split("\\|");
            if (!lic[4].trim().isEmpty()) {
                LICENCE_ENDS = Long.parseLong(lic[4]);
            }
            // lic[1] is a numerical version.
            if (!LICENCE_VERSION.equals(lic[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }
            // lic[2] is a ;-separated list of licenced modules
            if (!lic[2].matches(".*\\;?" + MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lic);
        }
        catch (LicenceException e) {
            throw e;
        }
        catch (Exception e) {
            // Other failures, such as a missing field or a bad number, become an invalid-licence
            // error, so class loading fails.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /** Checks the licence. */
    private static void checkLicence() {
        // Only a positive expiry that the current time has passed is rejected.
        if (LICENCE_ENDS > 0 && System.currentTimeMillis() > LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
