/*
 * Read accessor that applies one IMathOperator to a left and a right operand and returns the
 * resulting Number. Compilation requires all three parts, fixes the reported result type, compiles
 * both operands against the operator's type, and finally lets the operator compile against them.
 * At read time the operator computes the value, which is stored in and reused from the execution
 * context's cache whenever a cache identifier has been assigned. wasRegistered decides whether
 * caching is allowed and copies that decision to every registered occurrence. The class also
 * checks a licence when it loads.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.AbstractReadAccessor;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.operator.math.IMathOperator;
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
import java.util.Iterator;

import javax.crypto.Cipher;

@PersistantProperties(properties = {
        @PersistantProperty(property = "left"),
        @PersistantProperty(property = "right"),
        @PersistantProperty(property = "operator")
})
public class MSingleMathOperation extends AbstractReadAccessor {

    private static final long serialVersionUID = -2342276883135792171L;

    public static final String SINGLE_MATH_ID = "SINGLE_MATH";

    // A null identifier disables both the cache lookup and the cache store in internalGet. The
    // framework sets it through setInternalCacheIdentifier.
    private transient Integer internalCacheIdentifier = null;

    // Set in wasRegistered. When true, isInternalCacheIdentifierNeeded returns false.
    private transient boolean nocache = false;

    private IReadAccessor left;

    private IReadAccessor right;

    private IMathOperator operator;

    protected transient Class<?> internalExpectedType;

    protected transient Class<?> internalExpectedGenericType;

    public MSingleMathOperation() {
        super();
    }

    public MSingleMathOperation(final IReadAccessor __left, final IReadAccessor __right, final IMathOperator __operator) {
        left = __left;
        right = __right;
        operator = __operator;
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

    // Shared by value and collection compilation. Any of the three parts being null is reported as
    // a validation error before anything is compiled.
    private void commonCompile(final ICompilationContext ctxt, final Class<?> expectedType, final Class<?> expectedGenericType) throws MRuleValidationException {
        if (left == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "left"), this);
        }
        if (right == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "right"), this);
        }
        if (operator == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "operator"), this);
        }

        final Class<?> internalType = operator.getType();

        // Example: with no expected type and no element type the operator's type is used. With
        // only an element type the result is reported as Collection. Otherwise the caller's type
        // wins.
        internalExpectedType = (expectedType == null ? (expectedGenericType == null ? internalType : Collection.class) : expectedType);
        internalExpectedGenericType = expectedGenericType;

        // Both operands are compiled against the operator's type, not the caller's expected type.
        left.compileRead(ctxt, internalType);
        right.compileRead(ctxt, internalType);

        // The operator is compiled last, once both operands are compiled.
        operator.compile(ctxt, left, right);
    }

    @Override
    public boolean wasRegistered(final ICompilationContext ctxt, final IAddon parent, final AddonInfo info) {
        // The same decision is written to every occurrence listed in info. Each occurrence is cast
        // to MSingleMathOperation, so all of them must be of this class.
        nocache = isShouldNotCache(ctxt, info);

        final Iterator<? extends IAddon> it = info.getAllOccurences().iterator();

        while (it.hasNext()) {
            ((MSingleMathOperation) it.next()).nocache = nocache;
        }

        return false;
    }

    @Override
    public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
        // Computed as 1 + left cost + right cost + 1. Example: operands costing 2 and 3 give 7. A
        // null operand adds nothing.
        final CostInfo info = new CostInfo(1);

        if (left != null) {
            info.addEstimatedCost(left.getEstimatedReadCost(ctxt).getEstimatedCost());
        }

        if (right != null) {
            info.addEstimatedCost(right.getEstimatedReadCost(ctxt).getEstimatedCost());
        }

        info.addEstimatedCost(1);

        return info;
    }

    @Override
    protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {
        // The cache is consulted only when an identifier exists and the context already holds data
        // for this accessor. Debug output reports a hit or a miss.
        if (internalCacheIdentifier != null && ctxt.hasCachedData(this)) {
            final Object data = ctxt.getCachedData(this);

            if (ctxt.isDebugEnabled()) {
                ctxt.debugSub(new StringBuilder("Result of accessor (").append(getImplementationId()).append(") has been found in cache.").toString());
            }

            return data;
        }

        if (ctxt.isDebugEnabled()) {
            ctxt.debugSub(new StringBuilder("Result of accessor (").append(getImplementationId()).append(") has not been found in cache.").toString());
        }

        // The operator's Number is returned as is, without any cast to internalExpectedType.
        final Number ret = operator.compute(ctxt, left, right);

        // The result is stored only when an identifier was assigned, so later reads in the same
        // context can reuse it.
        if (internalCacheIdentifier != null) {
            ctxt.setCachedData(this, ret);
        }

        return ret;
    }

    @Override
    public final void setInternalCacheIdentifier(final Integer internalIdentifier) {
        internalCacheIdentifier = internalIdentifier;
    }

    @Override
    public final Integer getInternalCacheIdentifier() {
        return internalCacheIdentifier;
    }

    // A cache identifier is requested only when registration did not forbid caching and both
    // operands use the cache.
    @Override
    public boolean isInternalCacheIdentifierNeeded() {
        return (!nocache && isCacheUsed());
    }

    // Operands and operator are cloned, so the copy is independent of this instance.
    @Override
    public MSingleMathOperation clone() {
        final MSingleMathOperation copy = (MSingleMathOperation) super.clone();

        copy.left = MAddonsUtils.cloneAddon(left);
        copy.right = MAddonsUtils.cloneAddon(right);
        copy.operator = MAddonsUtils.cloneAddon(operator);

        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MSingleMathOperation accessor = (MSingleMathOperation) o;
        // The compile-time types are part of equality, and hashCode sums the same fields.
        return (MBeanUtils.eq(left, accessor.left) && MBeanUtils.eq(right, accessor.right) && MBeanUtils.eq(operator, accessor.operator)
                && MBeanUtils.eq(internalExpectedType, accessor.internalExpectedType) && MBeanUtils.eq(internalExpectedGenericType, accessor.internalExpectedGenericType));
    }

    @Override
    public int hashCode() {
        return (MBeanUtils.computeHashCode(left) + MBeanUtils.computeHashCode(right) + MBeanUtils.computeHashCode(operator)
                + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(internalExpectedGenericType));
    }

    @Override
    public boolean isCacheUsed() {
        // Requires both operands to be set. Caching is used only when both sides use it.
        if (left.isCacheUsed() && right.isCacheUsed()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isShouldIterate() {
        // jamais
        return false;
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
    public String getImplementationId() {
        return SINGLE_MATH_ID;
    }

    @Override
    public void toString(final OuterWithLevel __out) throws IOException {
        // Printed in infix form as '(left operator right)'.
        __out.write('(').write(left).write(' ').write(operator).write(' ').write(right).write(')');
    }

    public IReadAccessor getLeft() {
        return left;
    }

    public void setLeft(final IReadAccessor accessor) {
        left = accessor;
    }

    public IReadAccessor getRight() {
        return right;
    }

    public void setRight(final IReadAccessor accessor) {
        right = accessor;
    }

    public IMathOperator getOperator() {
        return operator;
    }

    public void setOperator(final IMathOperator mathOperator) {
        operator = mathOperator;
    }
    // -----------------------------------------------------------------------
    //
    // LICENCE
    //
    // -----------------------------------------------------------------------

    private static final String __MODULE_NAME = "BRE";

    private static final String __LICENCE_VERSION = "2";

    // Expiry time in epoch milliseconds. Zero means the licence never expires.
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs at class load. LicenceHelper.LC2, decrypted with the embedded RSA public key, must
        // match the SHA-256 of LicenceHelper.LC1. The '|' fields of LC1 then give the version,
        // module and expiry that are checked. Failure escapes the initializer as an unchecked
        // LicenceException.
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));

            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                // licence invalide !
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Infos : 1 version ; 2 module ; 4 expiration
            final String[] infos = LicenceHelper.LC1.split("\\|");

            // A blank expiry field keeps the value 0, meaning no expiry.
            if (!infos[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(infos[4]);
            }

            if (!__LICENCE_VERSION.equals(infos[1])) {
                // licence invalide !
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            }

            // Passes when the module name appears anywhere in field 2.
            if (!infos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(infos);
        } catch (final LicenceException e) {
            throw e;
        } catch (final Exception e) {
            // Any other error, such as missing fields or a bad expiry number, is reported as an
            // invalid licence, with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        // Expired only when an expiry was set and the current time is past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
