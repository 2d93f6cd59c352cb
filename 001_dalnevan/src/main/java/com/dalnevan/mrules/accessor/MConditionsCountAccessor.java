/*
 * Counts how many conditions in a list evaluate to a chosen boolean, true by default, and returns
 * that count as an Integer or as another type Integer converts to. compileValue must run first. It
 * records the target type, which internalGet, getType and the cost estimate all read, and it
 * compiles every condition. internalGet then evaluates each condition against the execution
 * context, counts the matches and converts the count when needed. Loading the class runs a licence
 * check, and a failure stops the accessor from being usable at all.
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Read accessor which returns the number of conditions from a list evaluated to a specific value
 *
 */
@PersistantProperties(properties = { @PersistantProperty(property = MConditionsCountAccessor.ATT_CONDITIONS, alias = MConditionsCountAccessor.ATT_CONDITIONS_ALIAS),
                                     @PersistantProperty(property = MConditionsCountAccessor.ATT_CONDITIONS_CHECK, defaultValue = "true") })
public final class MConditionsCountAccessor extends AbstractReadAccessor {
    
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5279408578020531196L;
    
    /**
     * The ID value
     */
    public static final String CONDCOUNT_ID = "CONDCOUNT";
    
    /** The attribute for the list of conditions */
    static final String ATT_CONDITIONS = "conditions";
    
    /** The alias attribute for the list of conditions */
    static final String ATT_CONDITIONS_ALIAS = "condition";
    
    /** The attribute if validated count */
    static final String ATT_CONDITIONS_CHECK = "considerValidated";
    
    /**
     * The list of conditions to evaluate
     */
    private List<ICondition> conditions;
    
    /**
     * True if count the number of conditions validated, else not
     */
    private boolean considerValidated = true;
    
    /**
     * Expected result class
     */
    private transient Class<?> internalExpectedType;
    
    /**
     * Constructor
     */
    public MConditionsCountAccessor() {
    }
    
    /**
     * Constructor
     * @param conditions The conditions
     */
    public MConditionsCountAccessor(List<ICondition> conditions) {
        this.conditions = conditions;
    }
    
    // Rejects a target that Integer cannot convert to, records the target and compiles each
    // condition in list order; conditions must be set before this is called.
    @Override
    public void compileValue(ICompilationContext _ctxt, Class<?> _expectedType) throws MRuleValidationException {
        if (_expectedType != null && !ConvertUtils.isConvertible(Integer.class, _expectedType)) {
            throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Integer.class, _expectedType), this);
        }
        // With no requested type the count stays an Integer; a requested Long, for example, is
        // kept, so internalGet later converts the count to Long.
        internalExpectedType = (_expectedType == null) ? Integer.class : _expectedType;
        for (ICondition condition : conditions) {
            condition.compile(_ctxt);
        }
    }
    
    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext _ctxt, Class<C> _expectedType,
                                                               Class<G> _expectedGenericType) throws MRuleValidationException {
        // The accessor yields one number, never a collection, so any request to compile it as a
        // collection fails validation.
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_VALUE_ONLY_ACCESSOR), this);
    }
    
    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext _ctxt) throws MRuleValidationException {
        // The base cost of 1 covers the counting itself; each condition's cost is added, plus 1
        // when the result needs converting. Example: three conditions costing 2 each with an
        // Integer target give 1 + 6 = 7.
        CostInfo cost = new CostInfo(1);
        if (this.conditions != null) {
            for (ICondition condition : conditions) {
                cost.addEstimatedCost(condition.getEstimatedCost(_ctxt).getEstimatedCost());
            }
        }
        if (internalExpectedType != Integer.class) {
            // conversion if necessary
            cost.addEstimatedCost(1);
        }
        return cost;
    }
    
    @Override
    protected Object internalGet(IExecutionContext _ctxt) throws MAccessorException {
        // Every condition is evaluated, in list order, with no early stop, because each one may
        // add to the count.
        Object result = null;
        try {
            int count = 0;
            for (ICondition condition : conditions) {
                boolean eval = condition.evaluate(_ctxt);
                // The trace message is only built when trace logging is on, which avoids string
                // concatenation for every condition otherwise.
                if (_ctxt.getLog().isTraceEnabled()) {
                    _ctxt.getLog().trace(_ctxt.getLogSpaces() + "  rule " + condition + " : " + eval);
                }
                // The count grows when the result equals considerValidated. Example: with
                // considerValidated false and results true, false, false, two conditions match, so
                // the count is 2.
                if (!(this.considerValidated ^ eval)) {
                    count++;
                }
            }
            if (this.internalExpectedType != Integer.class) {
                // Conversion goes through the default ConvertUtils instance only for non-Integer
                // targets; a failure there surfaces as UtilsException.
                result = ConvertUtils.getDefaultInstance().cast(this.internalExpectedType, count);
            } else {
                result = count;
            }
        } catch (MConditionEvaluationException e) {
            // Evaluation and conversion failures are both rethrown as MAccessorException, the only
            // checked exception this method declares.
            throw new MAccessorException(e);
        } catch (UtilsException e) {
            throw new MAccessorException(e);
        }
        return result;
    }
    
    @Override
    public Class<?> getType(IContext _ctxt) {
        // This is null until compileValue has run, and afterwards it is Integer or the requested
        // convertible type.
        return internalExpectedType;
    }
    
    @Override
    public Class<?> getGenericCollectionType(IContext _ctxt) {
        // There is no element type because the accessor never produces a collection.
        return null;
    }
    
    @Override
    public String getImplementationId() {
        return CONDCOUNT_ID;
    }
    
    @Override
    public boolean isShouldIterate() {
        return false;
    }
    
    @Override
    public void toString(OuterWithLevel _outer) throws IOException {
        // The text form is the identifier followed by the conditions; considerValidated is not
        // written.
        _outer.write(getImplementationId()).write(this.conditions);
    }
    
    @Override
    public boolean isCacheUsed() {
        // Cache use is decided by MAddonsUtils over the whole list of conditions.
        return MAddonsUtils.isCacheUsed(this.conditions);
    }
    
    @Override
    public MConditionsCountAccessor clone() {
        MConditionsCountAccessor clone = (MConditionsCountAccessor) super.clone();
        // The copy gets whatever MAddonsUtils.cloneAddons returns for the list instead of the
        // reference carried over by super.clone().
        clone.setConditions(MAddonsUtils.cloneAddons(conditions));
        return clone;
    }
    
    @Override
    public boolean equals(Object _obj) {
        if (_obj == this) {
            return true;
        }
        if (_obj == null || getClass() != _obj.getClass()) {
            return false;
        }
        MConditionsCountAccessor other = (MConditionsCountAccessor) _obj;
        // Equality covers the conditions, the compiled target type and the flag, so two accessors
        // that differ only in their compiled target are not equal.
        if (MBeanUtils.eq(this.conditions, other.conditions)
            && MBeanUtils.eq(this.internalExpectedType, other.internalExpectedType)
            && this.considerValidated == other.considerValidated) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // The hash adds the target type's hash to the superclass hash.
        return super.hashCode() + MBeanUtils.computeHashCode(this.internalExpectedType);
    }
    
    public List<ICondition> getConditions() {
        return conditions;
    }
    
    public void setConditions(List<ICondition> conditions) {
        this.conditions = conditions;
    }
    
    public boolean isConsiderValidated() {
        return considerValidated;
    }
    
    public void setConsiderValidated(boolean considerValidated) {
        this.considerValidated = considerValidated;
    }
    
    /** Licensed module name */
    private static final String __MODULE_NAME = "BRE";
    
    /** Version of the licence */
    private static final String __LICENCE_VERSION = "2";
    
    /** Date of the end of the licence as long */
    private static long __LICENCE_ENDS = 0L;
    
    static {
        // licence check part
        try {
            // RSA with PKCS1 padding is used to decrypt LicenceHelper.LC2 with the embedded public
            // key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(
                                                                    Base64.decode(
                                                                                  "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, pk);
            // The licence is accepted only if the decrypted LC2 bytes equal the SHA-256 digest of
            // LC1 encoded in UTF-8.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                               MessageDigest.getInstance("SHA-256").digest( //$NON-NLS-1$
                                                                           LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is split on '|'. Index 1 holds the licence version, index 2 the module list and
            // index 4 the end time. A shorter split throws an index exception, which the generic
            // catch below reports as an invalid licence.
            String[] lcs = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // A blank end field leaves the end time at 0, which checkLicence treats as no expiry;
            // otherwise the field is parsed as a long and compared with
            // System.currentTimeMillis().
            if (!lcs[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcs[4]);
            }
            if (!__LICENCE_VERSION.equals(lcs[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcs[1]));
            }
            // The pattern passes whenever the module field contains the module name anywhere, with
            // or without the optional ';' around it.
            if (!lcs[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            
            checkLicence();
            
            // The licence details are printed only after every check above has passed.
            LicenceHelper.printLicence(lcs);
        } catch (LicenceException e) {
            // Licence errors are rethrown unchanged. Since a static initializer cannot throw
            // checked exceptions, any error here makes class initialization fail.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unsupported algorithm, a bad key, a decryption error
            // or a parse error, becomes an invalid-licence error that keeps the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    private final static void checkLicence() {
        // Expiry applies only when an end time above 0 was parsed and the current time in
        // milliseconds has passed it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
