/*
 * Builds a collection at execution time from a list of child read accessors. Compilation fixes the
 * collection type and the element type, compiles each child against that element type and, when no
 * element type is requested, infers a common type from the children. internalGet creates a fresh
 * collection of the compiled type on every call and fills it with the children's results, so
 * compileCollection, or compileValue which delegates to it, must run first. Loading the class
 * performs the same licence check as the single-value accessor.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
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

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

@PersistantProperties(properties = {@PersistantProperty(property = "values", alias = "value")})
public class MValuesAccessor extends AbstractReadAccessor {

    // ------------------------------------------------------------------------
    // Constants.

    public static final String VALUES_ID = "VALUES";

    // ------------------------------------------------------------------------
    // Fields.

    private static final long serialVersionUID = 6848123709603881204L;

    // Child accessors, one per element of the built collection, used in iteration order.
    private Collection<? extends IReadAccessor> values;

    // ------------------------------------------------------------------------
    // Internal use.

    private transient Class<?> internalExpectedType;

    // Element type reported by getGenericCollectionType. It is Object unless an element type was
    // given or inferred at compile time.
    private transient Class<?> internalExpectedGenericType;

    // Cached hash. setValues and compileCollection reset it.
    private transient Integer hashCode;

    // ------------------------------------------------------------------------
    // Constructors.

    public MValuesAccessor() {
        super();
    }

    public MValuesAccessor( Collection<? extends IReadAccessor> values ) {
        super();
        this.values = values;
    }

    // ------------------------------------------------------------------------
    // Implementation.

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#compileValue(com.dalnevan.mrules.context.compile.ICompilationContext, java.lang.Class)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void compileValue( ICompilationContext ctxt, Class<?> expectedType ) throws MRuleValidationException {
        // An expected collection class is taken as the container type. Any other expected type is
        // taken as the element type, and the container type is left to default.
        if (MBeanUtils.isCollectionClass(expectedType, false)) {
            compileCollection(ctxt, (Class) expectedType, null);
        }
        else {
            compileCollection(ctxt, null, expectedType);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#compileCollection(com.dalnevan.mrules.context.compile.ICompilationContext, java.lang.Class, java.lang.Class)
     */
    @Override
    public <G, C extends Collection<G>> void compileCollection( ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType ) throws MRuleValidationException {
        // Defaults are Collection for the container and Object for the elements, so internalGet
        // and getType always have a type after compilation.
        internalExpectedType = expectedType == null ? Collection.class : expectedType;
        internalExpectedGenericType = expectedGenericType == null ? Object.class : expectedGenericType;
        hashCode = null;

        // Without an expected element type, infer the most general common type of the values
        boolean inferGeneric = expectedGenericType == null;
        // Most general type found so far among the children, or null while none is known or once
        // inference has failed.
        Class<?> common = null;
        if (values != null) {
            try {
                for (IReadAccessor accessor : values) {
                    // Each child is compiled with the caller's element type, which is null exactly
                    // when inference is on.
                    accessor.compileRead(ctxt, expectedGenericType);
                    Class<?> type;
                    // Children whose type is null, or equal to common, are skipped. For example,
                    // Integer then Number widens common to Number, Number then Integer keeps
                    // Number, and Integer then String share no assignable type, so inference stops
                    // for the rest of the loop and the elements stay Object.
                    if (inferGeneric && (type = accessor.getType(ctxt)) != null && !type.equals(common)) {
                        if (common == null) {
                            common = type;
                        }
                        else if (type.isAssignableFrom(common)) {
                            common = type;
                        }
                        else if (!common.isAssignableFrom(type)) {
                            inferGeneric = false;
                            common = null;
                        }
                    }
                }
            }
            catch (MAccessorException exc) {
                // An MAccessorException from a child's getType is reported as a validation error.
                throw new MRuleValidationException(exc);
            }
        }
        // Only a successful inference replaces the Object default.
        if (inferGeneric && common != null) {
            internalExpectedGenericType = common;
            hashCode = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getEstimatedReadCost(com.dalnevan.mrules.context.compile.ICompilationContext)
     */
    @Override
    public CostInfo getEstimatedReadCost( ICompilationContext ctxt ) throws MRuleValidationException {
        // The first figure is 1 plus the estimated cost of every child. The second figure is the
        // element count, which is 0 for a null list.
        int cost = 1;
        if (values != null && !values.isEmpty()) {
            for (IReadAccessor accessor : values) {
                cost += accessor.getEstimatedReadCost(ctxt).getEstimatedCost();
            }
        }
        return new CostInfo(cost, values == null ? 0 : values.size());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isConstantValue()
     */
    @Override
    public boolean isConstantValue() {
        // The list is constant only when every child is, and an empty or null list counts as
        // constant. Once one child is not constant, the && skips asking the rest.
        boolean v = true;
        if (values != null) {
            for (IReadAccessor accessor : values) {
                v = v && accessor.isConstantValue();
            }
        }
        return v;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isShouldBeWrappedToConstantValue()
     */
    @Override
    public boolean isShouldBeWrappedToConstantValue() {
        // A list made only of constants can be evaluated once and replaced by a constant value.
        return isConstantValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#internalGet(com.dalnevan.mrules.context.execute.IExecutionContext)
     */
    @Override
    protected Object internalGet( IExecutionContext ctxt ) throws MAccessorException {
        try {
            @SuppressWarnings("unchecked")
            Collection<Object> collection = (Collection<Object>) MBeanUtils.newCollectionInstance(internalExpectedType);
            if (values != null && !values.isEmpty()) {
                for (IReadAccessor accessor : values) {
                    // Child results are added one by one in iteration order.
                    collection.add(accessor.get(ctxt));
                }
            }
            return collection;
        }
        catch (UtilsException exc) {
            // A failure to create the collection is reported as an accessor error.
            throw new MAccessorException(exc);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getType( IContext ctxt ) throws MAccessorException {
        // Reports the concrete class that MBeanUtils maps the compiled container type to, since
        // that type may be an interface such as Collection.
        return MBeanUtils.getCollectionConcrete(internalExpectedType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getGenericCollectionType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getGenericCollectionType( IContext ctxt ) throws MAccessorException {
        return internalExpectedGenericType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#isShouldIterate()
     */
    @Override
    public boolean isShouldIterate() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.addon.IAddOn#getImplementationId()
     */
    @Override
    public String getImplementationId() {
        return VALUES_ID;
    }

    @Override
    public boolean isCacheUsed() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#clone()
     */
    @Override
    public MValuesAccessor clone() {
        MValuesAccessor clone = (MValuesAccessor) super.clone();
        // The child list is replaced with the result of MAddonsUtils.cloneAddons rather than
        // keeping the original's reference.
        clone.values = MAddonsUtils.cloneAddons(values);
        return clone;
    }

    // ------------------------------------------------------------------------
    // Override Object

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if (obj == this) return true;
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MValuesAccessor accessor = (MValuesAccessor) obj;
        // Requires equal child lists and identical compiled types. Whether the lists are equal
        // depends on the children's own equals.
        return MBeanUtils.eq(values, accessor.values) && MBeanUtils.eq(internalExpectedType, accessor.internalExpectedType)
                && MBeanUtils.eq(internalExpectedGenericType, accessor.internalExpectedGenericType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if (hashCode != null) return hashCode;
        // The sum of three hashes, covering the same three fields that equals compares. It stays
        // cached until setValues or a recompilation.
        hashCode = MBeanUtils.computeHashCode(values) + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(internalExpectedGenericType);
        // Returns the value just cached.
        return hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#toString(com.dalnevan.mrules.util.out.OuterWithLevel)
     */
    @Override
    public void toString( OuterWithLevel sb ) throws IOException {
        if (values == null) {
            sb.write("<null>");
        }
        else {
            // Writes the children's list between double quotes with no escaping.
            sb.write('"').write(values).write('"');
        }
    }

    // ------------------------------------------------------------------------
    // Getters & Setters

    public Collection<? extends IReadAccessor> getValues() {
        return values;
    }

    public void setValues( Collection<? extends IReadAccessor> values ) {
        this.values = values;
        hashCode = null;
    }

    // ------------------------------------------------------------------------
    // Licence

    private static final String __MODULE_NAME = "BRE";

    // Compared with the second field of the licence text.
    private static final String __LICENCE_VERSION = "2";

    // Expiry in epoch milliseconds taken from the fifth licence field. 0 disables the expiry
    // check.
    private static long __LICENCE_ENDS = 0L;

    static {
        // Executed once at class initialisation. Any failure leaves the class unusable by throwing
        // LicenceException.
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray())));
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            // The decrypted LC2 must equal the SHA-256 digest of LC1, otherwise the licence is
            // rejected.
            byte[] um = rsa.doFinal(LicenceHelper.LC2);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(um, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Fields of LC1 separated by |: index 1 is the version, index 2 the modules, and index
            // 4 the expiry, which may be blank.
            String[] lice = LicenceHelper.LC1.split("\\|");
            if (!lice[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lice[4]);
            }
            if (!__LICENCE_VERSION.equals(lice[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lice[1]));
            }
            // Accepts the module name anywhere within the module field.
            if (!lice[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lice);
        }
        catch (LicenceException le) {
            throw le;
        }
        catch (Exception exc) {
            // Other failures, such as too few fields or an unparsable expiry, become an
            // invalid-licence error.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), exc);
        }
    }

    private static void checkLicence() {
        // The check is skipped when no expiry was set, which leaves the value at 0.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
