package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Read accessor which returns the number of elements of a collection with condition
 *
 */
public class MCountAccessor extends MSearchAccessor {
    
    /**
     * The ID value
     */
    public final static String COUNT_ID = "COUNT";
    
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3774805576531442450L;
    
    /**
     * Constructor for default instantiation
     */
    public MCountAccessor() {
        super();
    }
    
    /**
     * Default constructor
     *
     * @param _inputAcc
     *            the input accessor;
     * @param _condition
     *            the condition to apply to each element of the collection
     */
    public MCountAccessor(IReadAccessor _inputAcc, ICondition _condition) {
        super(_inputAcc, _condition);
    }
    
    /**
     * Check only value setter
     */
    @Override
    protected void check() throws MRuleValidationException {
        check(false);
    }
    
    @Override
    public void compileValue(ICompilationContext _ctxt, Class<?> _expectedType) throws MRuleValidationException {
        // if no type or integer, it is ok
        if (_expectedType != null && !ConvertUtils.isConvertible(Integer.class, _expectedType)) {
            throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Integer.class, _expectedType), this);
        }
        // force to Integer minimum
        super.compileValue(_ctxt, _expectedType == null ? Integer.class : _expectedType);
    }
    
    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext _ctxt, Class<C> _expectedType,
                                                               Class<G> _expectedGenericType) throws MRuleValidationException {
        // if no generic type or integer, it is ok
        if (_expectedGenericType != null && !ConvertUtils.isConvertible(Integer.class, _expectedGenericType)) {
            throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Integer.class, _expectedGenericType), this);
        }
        // force to Integer minimum
        super.compileCollection(_ctxt, _expectedType, (Class) (_expectedGenericType == null ? Integer.class : _expectedGenericType));
    }
    
    @Override
    public Object handleValue(IExecutionContext _ctxt, Object _value) throws MAccessorException {
        // A null input counts as zero elements. The condition is not evaluated and the Integer 0
        // is returned directly.
        if (_value == null) {
            return 0;
        }
        _ctxt.setLoggerName(_ctxt.getLog().getName());
        Object result;
        try {
            if (this.getCondition() == null) {
                // condition is null, we use the predefined length of the input collection
                Integer size = MBeanUtils.getNumberOfElements(_value);
                if (size == null) {
                    // no number of elements, result = 0
                    result = 0;
                } else if (size < 0) {
                    // negative number of elements, result = 1
                    result = 1;
                } else {
                    //number resulted from getNumberOfElements, result = size
                    result = size;
                }
            } else {
                // condition is not null, computing result
                int count = 0;
                // One sub-context is reused for all elements. Only its input is replaced on each
                // pass, so the condition sees each element as its input.
                Iterator<?> iterator = MRulesUtils.getIterator(_value);
                // copy this because we are in iteration
                MExecutionContext newCtxt = _ctxt.getSubContextForNewBases(null);
                while (iterator.hasNext()) {
                    // sets new input
                    newCtxt.setInput(iterator.next());
                    // evaluates condition
                    if (this.getCondition().evaluate(newCtxt)) {
                        ++count;
                    }
                }
                // Both branches produce an Integer count.
                result = count;
            }
        } catch (MConditionEvaluationException e) {
            // Condition failures are wrapped together with this accessor, so the error names where
            // it happened.
            throw new MAccessorException(e, this);
        }
        return result;
    }
    
    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext _ctxt) throws MRuleValidationException {
        CostInfo cost = super.getEstimatedReadCost(_ctxt);
        // The cost is super's estimate plus 1 when the compiled type is not Integer. Example: a
        // super cost of 5 with Long expected gives 6.
        if (this.internalExpectedType != Integer.class) {
            // conversion if necessary
            cost.addEstimatedCost(1);
        }
        return cost;
    }
    
    @Override
    public Class<?> getType(IContext _ctxt) throws MAccessorException {
        // compileValue forces Integer when no type is expected, so after compiling this is never
        // null on the value path.
        return this.internalExpectedType;
    }
    
    /**
     * {@inheritDoc}
     *
     * This method will always return {@link #COUNT_ID}.
     */
    @Override
    public String getImplementationId() {
        return COUNT_ID;
    }
    
    @Override
    public MCountAccessor clone() {
        // There is no state of its own to copy; everything is handled by MSearchAccessor.
        return (MCountAccessor) super.clone();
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
            // Loading this class repeats the same licence verification. A failure aborts
            // initialisation, and the accessor becomes unusable.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(
                                                                    Base64.decode(
                                                                                  "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, pk);
            // The RSA-decrypted LC2 must equal the SHA-256 digest of LC1 in UTF-8.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                               MessageDigest.getInstance("SHA-256").digest( //$NON-NLS-1$
                                                                           LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Fields 1, 2 and 4 are read. A short LC1 ends as an invalid-licence error through the
            // generic catch.
            String[] lcs = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // A blank end field keeps 0, meaning no expiry date.
            if (!lcs[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lcs[4]);
            }
            if (!__LICENCE_VERSION.equals(lcs[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lcs[1]));
            }
            // "BRE" may appear anywhere in the ';'-separated module list.
            if (!lcs[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            
            // Expiry is checked only after the signature, version and module list have passed.
            checkLicence();
            
            LicenceHelper.printLicence(lcs);
        } catch (LicenceException e) {
            // Specific licence messages are kept; all other exceptions are reported as an invalid
            // licence.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    private final static void checkLicence() {
        // The end is in epoch milliseconds. A value of 0 or less never expires.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
