/*
 * Reads and writes a bean property whose path is known only at execution time. A nested accessor
 * yields a name, or a sequence of names when it iterates; the name is wrapped with the optional
 * prefix and suffix, compiled into a property path and applied to the context's read base or write
 * base. A compile method must run first: it checks that the nested accessor can yield a String and
 * records the expected type, generic type and target base, which get, set, getType and equals all
 * rely on. Reads go from get to handleValue, and writes go through the set overloads, which
 * convert the value to the resolved property's type. A static initializer checks licence data when
 * the class loads.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.compile.MExecutionContextConverter;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.mrules.util.property.ExtPropertySource;
import com.dalnevan.mrules.util.property.IProperty2;
import com.dalnevan.mrules.util.property.PropertyCompiler2;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * <p>
 * A property accessor whose property name is computed at runtime from another accessor.
 * 
 * Id: VPROPERTY
 * </p>
 * 
 */
@PersistantProperties(properties = @PersistantProperty(property = "property"))
public class MVariablePropertyAccessor extends AbstractReadAccessor implements
        IAccessorValueHandler, IReadAccessor.Standalone, IReadWriteAccessor {
    /**
     * The id of this accessor
     */
    public static final String VARIABLE_PROPERTY_ID = "VPROPERTY";

    private static final long serialVersionUID = -544905273833646410L;
    /**
     * Nested accessor that produces the property name; it must be non-null before any compile
     * method runs, and it is compiled as a String reader.
     */
    private IReadAccessor property;
    /**
     * Text placed before the computed name; null or empty means none.
     */
    private String prefix;
    /**
     * Text placed after the computed name; null or empty means none.
     */
    private String suffix;
    // internal used
    private transient Class<?> internalExpectedType;
    private transient Class<?> internalExpectedGenericType;
    /**
     * True selects the context's read base as the property source and false selects the write
     * base, for both reads and writes.
     */
    private transient boolean internalForReadTarget;

    /**
     * Default constructor.
     */
    public MVariablePropertyAccessor() {
        // compile is called before set or get
    }

    /**
     * Constructor.
     * 
     * @param propertyAccessor
     *            The property to use (Should return a String)
     */
    public MVariablePropertyAccessor(final IReadAccessor propertyAccessor) {
        setProperty(propertyAccessor);
    }

    @Override
    public void compileValue(final ICompilationContext ctxt,
            final Class<?> expectedType) throws MRuleValidationException {
        // A value read targets the read base and records no generic element type.
        commonCompile(ctxt, expectedType, null, true);
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(
            final ICompilationContext ctxt, final Class<C> expectedType,
            final Class<G> expectedGenericType) throws MRuleValidationException {
        // A collection read records both the collection type and its element type, so handleValue
        // casts to a typed collection.
        commonCompile(ctxt, expectedType, expectedGenericType, true);
    }

    @Override
    public void compileWrite(final ICompilationContext ctxt)
            throws MRuleValidationException {
        // A pure write records no expected type, so getType returns null and writes go to the
        // write base.
        commonCompile(ctxt, null, null, false);
    }

    @Override
    public void compileReadWrite(final ICompilationContext ctxt,
            final boolean forReadTarget) throws MRuleValidationException {
        // Here the caller chooses the base, and no expected type is recorded.
        commonCompile(ctxt, null, null, forReadTarget);
    }

    /**
     * Centralize compile function (used by all public compile).
     * 
     * @param ctxt
     *            The context
     * @param expectedType
     *            The expected type
     * @param expectedGenericType
     *            The expected generic type
     * @param forReadTarget
     *            true for read target, false else
     * @throws MRuleValidationException
     *             If validation failed
     */
    private void commonCompile(final ICompilationContext ctxt,
            final Class<?> expectedType, final Class<?> expectedGenericType,
            final boolean forReadTarget) throws MRuleValidationException {
        // Fails with a validation error naming "property" instead of a NullPointerException on the
        // next line.
        if (property == null) {
            throw new MRuleValidationException(new MessageInfo(
                    MRulesMessages.MRE_NULL_PARAMETER, "property"), this);
        }
        // Only the name source is validated here; the target property cannot be checked at compile
        // time because its path exists only once the name is computed.
        property.compileRead(ctxt, String.class);

        // These are assigned only after validation passes, so a failed compile keeps any earlier
        // values.
        this.internalExpectedType = expectedType;
        this.internalExpectedGenericType = expectedGenericType;
        this.internalForReadTarget = forReadTarget;
    }

    @Override
    public CostInfo getEstimatedReadCost(final ICompilationContext ctxt)
            throws MRuleValidationException {
        // A fixed cost of 3, the same for every context.
        return new CostInfo(3);
    }

    @Override
    protected Object internalGet(final IExecutionContext ctxt)
            throws MAccessorException {
        return get(ctxt, false);
    }

    @Override
    public Object get(final IExecutionContext ctxt,
            final boolean instantiateAll) throws MAccessorException {
        // For an iterating name source the result is a lazy iterator, and each name is resolved
        // only when next is called. Because Iterator.next cannot throw checked exceptions, an
        // accessor failure surfaces during iteration wrapped in MRuleInternalRuntimeException.
        if (property.isShouldIterate()) {
            @SuppressWarnings("unchecked")
            final Iterator<Object> iterator = (Iterator<Object>) property.get(ctxt);
            return new AccessorIterator(ctxt, this, iterator) {
                @Override
                public Object next() {
                    try {
                        return MVariablePropertyAccessor.this.handleValue(ctxt, iterator.next(), instantiateAll);
                    } catch (MAccessorException e) {
                        throw new MRuleInternalRuntimeException(e);
                    }
                }
            };
        } else {
            // A single name resolves straight away to a single value.
            return handleValue(ctxt, property.get(ctxt), instantiateAll);
        }
    }

    @Override
    public Object handleValue(final IExecutionContext ctxt, final Object value)
            throws MAccessorException {
        return handleValue(ctxt, value, false);
    }

    @SuppressWarnings("unchecked")
    public Object handleValue(final IExecutionContext ctxt, final Object value,
            final boolean instantiateAll) throws MAccessorException {
        // Debug output shows the raw name value before the prefix and suffix are applied.
        if (ctxt.isDebugEnabled()) {
            ctxt.debugSub("  Handling property name : " + value);
        }
        try {
            String name = toPropertyPath(value);
            // A new compiler is built on every call because the path can differ each time; this is
            // also why isCacheUsed returns false.
            PropertyCompiler2 compiler = new PropertyCompiler2(
                    new MExecutionContextConverter(ctxt,
                            CompilationLevel.STANDARD));
            IProperty2 prop = compiler.secureCompile(name);
            // Reads from the context's cached property source for the base chosen at compile time.
            Object result = prop.get(ctxt.getCachedPropertySource(internalForReadTarget ? ctxt
                    .getReadBase() : ctxt.getWriteBase()), instantiateAll);

            // Casts to the types recorded by compile; after compileWrite or compileReadWrite both
            // are null.
            return castToExpected(result, internalExpectedType,
                    internalExpectedGenericType);
        } catch (UtilsException e) {
            throw new MAccessorException(e);
        }
    }

    @Override
    public Object set(final IExecutionContext ctxt,
            final IReadAccessor accessor) throws MAccessorException {
        // A null source accessor writes a null value, which fails for primitive properties.
        if (accessor == null) {
            return set(ctxt, null, null);
        } else {
            // The source accessor is evaluated once, and its value is passed along with the
            // accessor so the collection check can ask it for its element type.
            return set(ctxt, accessor.get(ctxt), accessor);
        }
    }

    @Override
    public Object set(final IExecutionContext ctxt, final Object value)
            throws MAccessorException {
        // A value that is itself an accessor is evaluated first and not stored as an object.
        if (value instanceof IReadAccessor) {
            return set(ctxt, (IReadAccessor) value);
        } else {
            return set(ctxt, value, null);
        }
    }

    @SuppressWarnings("unchecked")
    private Object set(final IExecutionContext ctxt, final Object value,
            final IReadAccessor accessor) throws MAccessorException {
        try {
            // When names iterate, every name gets the same value, and the original value is
            // returned rather than any converted copy.
            if (property.isShouldIterate()) {
                Object o = property.get(ctxt);
                Iterator<Object> iterator = (Iterator<Object>) o;
                while (iterator.hasNext()) {
                    o = iterator.next();
                    set(ctxt, value, accessor, ConvertUtils
                            .getDefaultInstance().cast(String.class, o));
                }
                return value;
            } else {
                Object o = property.get(ctxt);
                // A single name returns the value as converted for that property.
                return set(ctxt, value, accessor, ConvertUtils
                        .getDefaultInstance().cast(String.class, o));
            }
        } catch (UtilsException e) {
            throw new MAccessorException(e);
        }
    }

    /**
     * Builds the path as prefix + name + suffix, turning a null name into "". For example, prefix
     * "person.", name "address" and suffix ".city" give "person.address.city", and a null name
     * with prefix "a." gives "a.". One leading ":" is then removed, so prefix ":" and name "x"
     * give "x".
     */
    private String toPropertyPath(final Object value) throws UtilsException {
        String name = ConvertUtils.getDefaultInstance().cast(String.class, value);
        if (name == null) {
            name = "";
        }
        if (!StringUtils.isEmpty(prefix)) {
            name = prefix + name;
        }
        if (!StringUtils.isEmpty(suffix)) {
            name = name + suffix;
        }
        if (name.startsWith(":")) {
            name = name.substring(1);
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private Object set(final IExecutionContext ctxt, final Object value,
            final IReadAccessor accessor, final String propertyName)
            throws MAccessorException {
        // Debug output shows the name before the prefix and suffix are applied; toPropertyPath
        // adds them below.
        if (ctxt.isDebugEnabled()) {
            ctxt.debugSub("Setting value for (" + this + ") - property name: "
                    + propertyName);
        }
        try {
            // The same base is used that reads would use, as chosen by internalForReadTarget.
            ExtPropertySource source = ctxt
                    .getCachedPropertySource(internalForReadTarget ? ctxt
                            .getReadBase() : ctxt.getWriteBase());

            PropertyCompiler2 compiler = new PropertyCompiler2(
                    new MExecutionContextConverter(ctxt,
                            CompilationLevel.STANDARD));
            IProperty2 prop = compiler.secureCompile(toPropertyPath(propertyName));
            // The declared type of the resolved property in this source; when it is null the value
            // is stored with no conversion.
            Class<?> propertyClass = prop.getType(source);
            Object object = value;

            // Rejects storing null into a primitive property with a dedicated message instead of a
            // failure inside the setter.
            if (object == null && propertyClass != null
                    && propertyClass.isPrimitive()) {
                throw new MAccessorException(new MessageInfo(
                        MRulesMessages.MRE_NULL_INTO_PRIMITIVE), this);
            }
            if (object != null && propertyClass != null) {
                Class<?> genericCollectionClass = prop
                        .getGenericCollectionType(source);
                // A non-collection property gets a plain conversion of the value to its declared
                // type.
                if (genericCollectionClass == null) {
                    object = ConvertUtils.getDefaultInstance().cast(
                            propertyClass, object);
                } else {
                    Class<?> objectGenericCollection = null;
                    // Conversion is skipped only if all of these hold: the accessor is known, the
                    // value already fits the property class, the accessor reports an element type,
                    // and that type fits the property's element type. For example, a List of
                    // Integer written to a List of Number property is stored as it is, while a
                    // plain array or an unknown accessor is always converted.
                    if (accessor == null // accessor is null
                            || !propertyClass.isAssignableFrom(object
                                    .getClass()) // object cannot be
                            // assign to property
                            || (objectGenericCollection = accessor
                                    .getGenericCollectionType(ctxt)) == null // unknown
                            // accessor
                            // type
                            || !genericCollectionClass
                                    .isAssignableFrom(objectGenericCollection)) // incompatible
                    // collections
                    // => need
                    // conversion
                    {
                        object = MBeanUtils.convertToCollection(propertyClass,
                                genericCollectionClass, object);
                    }
                }
            }

            // Writes the possibly converted object, and that same object is returned.
            prop.set(source, object);

            return object;
        } catch (final UtilsException e) {
            throw new MAccessorException(e, this);
        }
    }

    @Override
    public Class<?> getType(final IContext ctxt) throws MAccessorException {
        // Returns the type recorded at compile time, not the resolved property's type, which can
        // change with each name.
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt)
            throws MAccessorException {
        return internalExpectedGenericType;
    }

    @Override
    public boolean isShouldIterate() {
        // Iteration depends only on the nested name source.
        return property.isShouldIterate();
    }

    @Override
    public String getImplementationId() {
        return VARIABLE_PROPERTY_ID;
    }

    @Override
    public MVariablePropertyAccessor clone() {
        MVariablePropertyAccessor accessor = (MVariablePropertyAccessor) super
                .clone();
        // Deep-copies the nested accessor so the clone and the original do not share it; the
        // prefix and suffix are immutable strings.
        accessor.property = MAddonsUtils.cloneAddon(property);
        return accessor;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        MVariablePropertyAccessor that = (MVariablePropertyAccessor) o;

        // Compile state is part of equality, so two accessors with the same settings but compiled
        // for different targets are not equal.
        if (MBeanUtils.eq(property, that.property)
                && MBeanUtils.eq(prefix, that.prefix)
                && MBeanUtils.eq(suffix, that.suffix)
                && MBeanUtils.eq(internalExpectedType,
                        that.internalExpectedType)
                && MBeanUtils.eq(internalExpectedGenericType,
                        that.internalExpectedGenericType)
                && MBeanUtils.eq(internalForReadTarget,
                        that.internalForReadTarget)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the hash codes of the same fields that equals compares, keeping the two consistent.
        return MBeanUtils.computeHashCode(property)
                + MBeanUtils.computeHashCode(prefix)
                + MBeanUtils.computeHashCode(suffix)
                + MBeanUtils.computeHashCode(internalExpectedType)
                + MBeanUtils.computeHashCode(internalExpectedGenericType)
                + MBeanUtils.computeHashCode(internalForReadTarget);
    }

    @Override
    public void toString(final OuterWithLevel outer) throws IOException {
        // Renders as VPROPERTY(prefix, property, suffix) and leaves out an empty prefix or suffix,
        // for example VPROPERTY(p., NAME).
        outer.write(getImplementationId()).write('(');
        if (!StringUtils.isEmpty(prefix)) {
            outer.write(prefix).write(", ");
        }
        outer.write(property);
        if (!StringUtils.isEmpty(suffix)) {
            outer.write(", ").write(suffix);
        }
        outer.write(')');
    }

    /**
     * Getter for the property accessor.
     * 
     * @return The property accessor
     */
    public IReadAccessor getProperty() {
        return property;
    }

    /**
     * Setter for the property accessor.
     * 
     * @param name
     *            The new property accessor
     */
    public final void setProperty(final IReadAccessor name) {
        this.property = name;
    }

    @Override
    public boolean isCacheUsed() {
        // the prop being unknown, you cannot use the cache
        return false;
    }

    /**
     * Getter for the prefix.
     * 
     * @return The prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Setter for the prefix.
     * 
     * @param prefix
     *            The new prefix
     */
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Getter
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Setter
     * 
     * @param suffix
     *            the suffix
     */
    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }

    /**
     * The module name that must appear in the licence module field.
     */
    private static final String __MODULE_NAME = "BRE";
    /**
     * The licence version that must equal the version field exactly.
     */
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry time in epoch milliseconds; 0 means no expiry, and it is set only by the static
     * initializer.
     */
    private static long __LICENCE_ENDS = 0;

    private static void checkLicence() {
        // Checks only when a positive expiry was loaded and throws once the current time is past
        // it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(
                    Messages.MRE_LICENCE_EXPIRED));
        }
    }

    static {
        try {
            // Decrypts the signed licence block with the embedded public key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(Base64
                                    .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // Hashes the licence text as UTF-8 so it can be compared with the decrypted block.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            // A mismatch means the licence text does not match its signature, so loading fails.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), digest)) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_INVALID));
            }
            // The licence text is split on "|": index 1 holds the version, index 2 the module list
            // and index 4 the expiry.
            String[] elems = LicenceHelper.LC1.split("\\|");
            // A blank expiry field leaves the expiry at 0, meaning no expiry.
            if (!elems[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(elems[4]);
            }
            if (!__LICENCE_VERSION.equals(elems[1])) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_VERSION, elems[1]));
            }
            // The module field must contain this module's name.
            if (!elems[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Checks expiry straight away, so an expired licence stops the class from loading.
            checkLicence();
            LicenceHelper.printLicence(elems);
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a crypto error, too few fields or a non-numeric expiry,
            // is reported as an invalid licence, and licence exceptions are rethrown unchanged;
            // being thrown from a static initializer, either one prevents the class from
            // initializing.
            throw new LicenceException(new MessageInfo(
                    Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
