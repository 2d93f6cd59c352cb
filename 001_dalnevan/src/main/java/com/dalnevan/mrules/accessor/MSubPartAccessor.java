/*
 * Reads a value from a source accessor and returns the part from beginIndex (inclusive) to
 * endIndex (exclusive), or to the end when endIndex is negative. It works on lists, on arrays and
 * on the string form of any other value. Compilation through compileValue or compileCollection
 * must run first: it checks the attributes and the source, and fills the transient expected
 * container and element types. At execution those types choose the result container and whether
 * elements are cast. internalGet either wraps an iterating source in an AccessorIterator or passes
 * the single value to handleValue, which dispatches by kind, and checkSize resolves the end index.
 * A static block validates a licence when the class loads.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.CompilationLevel;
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
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

/**
 * endIndex is persisted with a default of -1, the same "up to the end" marker the constructors
 * use.
 */
@PersistantProperties(properties = {
    @PersistantProperty(property = "source"),
    @PersistantProperty(property = "beginIndex"),
    @PersistantProperty(property = "endIndex", defaultValue = "-1")
})
public class MSubPartAccessor extends AbstractReadAccessor implements IAccessorValueHandler {

    // Returned by getImplementationId and written first by toString.
    public static final String SUBPART_ID = "SUBPART";

    private static final long serialVersionUID = 3774805576531442450L;

    private IReadAccessor source;

    // Filled at compilation. Null keeps the source's own list class or array form, and
    // String.class is used for plain values when no type was requested. Being transient, it is
    // lost on deserialization until the accessor is compiled again.
    private transient Class<?> internalExpectedType;

    // Element type to cast list or array items to; null disables element casting.
    private transient Class<?> internalExpectedGenericType;

    private int beginIndex;

    // A negative value means "up to the length of the value", as resolved by checkSize.
    private int endIndex;

    // -1 marks an open end, so the whole tail from beginIndex is kept.
    public MSubPartAccessor() {
        endIndex = -1;
    }

    public MSubPartAccessor(IReadAccessor source, int beginIndex) {
        super();
        this.source = source;
        this.beginIndex = beginIndex;
        this.endIndex = -1;
    }

    public MSubPartAccessor(IReadAccessor source, int beginIndex, int endIndex) {
        super();
        this.source = source;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        // Attributes are checked before compiling the source, because the source may still be null
        // here.
        checkAttributes();
        source.compileRead(ctxt);

        // At LIGHT level no type checks run, and internalExpectedType keeps whatever it held
        // before.
        if (ctxt.getCompilationLevel() != CompilationLevel.LIGHT) {
            try {
                final Class<?> sourceType = source.getType(ctxt);
                // A list source goes down the collection path with null types, so the result keeps
                // the source list's class and its elements are not cast.
                if (MBeanUtils.isListClass(sourceType, true)) {
                    pCompileCollection(ctxt, null, null);
                }
                else {
                    // A non-list value is cut as a string, so the requested type must be reachable
                    // from String.
                    if (expectedType != null && !ConvertUtils.isConvertible(String.class, expectedType)) {
                        throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, String.class, expectedType), this);
                    }
                    // For example, a null expectedType gives String.class, and the substring is
                    // returned as is.
                    internalExpectedType = expectedType == null ? String.class : expectedType;
                }
            }
            catch (MAccessorException e) {
                throw new MRuleValidationException(e, this);
            }
        }
        // A single value has no element type, so element casting is turned off after compileValue.
        internalExpectedGenericType = null;
    }

    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
            throws MRuleValidationException {
        checkAttributes();
        // With no requested container the source is compiled as a plain Collection.
        source.compileRead(ctxt, expectedType == null ? Collection.class : expectedType);
        pCompileCollection(ctxt, expectedType, expectedGenericType);
    }

    /** Checks that the source is a list and stores the expected collection and element types. */
    private <C extends Collection<G>, G> void pCompileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
            throws MRuleValidationException {
        try {
            final Class<?> sourceType = source.getType(ctxt);
            // Only list-typed sources are accepted on the collection path.
            if (!MBeanUtils.isListClass(sourceType, true)) {
                throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
            }
            // The element check runs only when both element types are known; an unknown source
            // element type passes here and items are cast one by one at run time.
            if (expectedGenericType != null && source.getGenericCollectionType(ctxt) != null
                    && !ConvertUtils.isConvertible(source.getGenericCollectionType(ctxt), expectedGenericType)) {
                throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, source.getGenericCollectionType(ctxt), expectedGenericType),
                    this);
            }
        }
        catch (MAccessorException e) {
            throw new MRuleValidationException(e, this);
        }

        // Stored even when null: a null container type later means "reuse the source list's
        // class".
        internalExpectedType = expectedType;
        internalExpectedGenericType = expectedGenericType;
    }

    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
        // The accessor's own cost is 1, plus the source cost; a source costing 3 gives 4.
        final CostInfo info = new CostInfo(1);
        if (source != null) {
            info.addEstimatedCost(source.getEstimatedReadCost(ctxt).getEstimatedCost());
        }
        return info;

    }

    @Override
    public boolean isConstantValue() {
        return source.isConstantValue();
    }

    @Override
    protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
        // For an iterating source each element is cut lazily by the AccessorIterator instead of
        // cutting the iterator itself.
        if (source.isShouldIterate()) {
            return new AccessorIterator(ctxt, this, (Iterator<?>) source.get(ctxt));
        }
        final Object value = source.get(ctxt);
        return handleValue(ctxt, value);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public Object handleValue(IExecutionContext ctxt, Object v) throws MAccessorException {
        // A null source value gives a null result rather than an error.
        if (v == null) {
            return null;
        }
        // Lists are tested before arrays, and anything else is cut through toString. For example,
        // Integer 12345 with begin 1 and end 3 gives "23".
        if (MBeanUtils.isListInstance(v, false)) {
            return handleList(v);
        }
        else if (v.getClass().isArray()) {
            return handleArray(v);
        }
        else {
            return handleString(v);
        }
    }

    /** Extracts the sub-part of an array, as an array or as the expected collection type. */
    private Object handleArray(Object v) throws MAccessorException {
        final int valueLength = Array.getLength(v);
        final int end = checkSize(valueLength);
        Class<?> componentType = null;
        // Casting is needed only when the expected element type cannot hold the array's component
        // type. Integer[] with Number expected needs no cast, while Integer[] with String expected
        // casts each item.
        if (internalExpectedGenericType != null && !internalExpectedGenericType.isAssignableFrom(v.getClass().getComponentType())) {
            componentType = internalExpectedGenericType;
        }
        try {
            // With no expected container the result stays an array of length end - beginIndex. A
            // length-5 array with begin 1 and end -1 yields the 4 items at indexes 1 to 4.
            if (internalExpectedType == null) {
                // Get an array of the good component type.
                final Object res = Array.newInstance(componentType == null ? v.getClass().getComponentType() : componentType, end - this.beginIndex);
                for (int i = this.beginIndex; i < end; i++) {
                    Object value = Array.get(v, i);
                    // Nulls and items that already fit the component type are copied unchanged.
                    if (value != null && componentType != null && !componentType.isAssignableFrom(value.getClass())) {
                        value = ConvertUtils.getDefaultInstance().cast(componentType, value);
                    }
                    Array.set(res, i - this.beginIndex, value);
                }
                v = res;
            }
            else {
                // With an expected container type the items are collected into a new instance of
                // that type instead of an array.
                final Collection<Object> res = MBeanUtils.newCollectionInstance(internalExpectedType);
                for (int i = this.beginIndex; i < end; i++) {
                    Object value = Array.get(v, i);
                    if (value != null && componentType != null && !componentType.isAssignableFrom(value.getClass())) {
                        value = ConvertUtils.getDefaultInstance().cast(componentType, value);
                    }
                    res.add(value);
                }
                v = res;
            }
        }
        catch (UtilsException e) {
            throw new MAccessorException(e, this);
        }
        return v;
    }

    /** Extracts the sub-part of a list into a new collection. */
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private Collection<Object> handleList(Object v) throws MAccessorException {
        try {
            final List<Object> c = (List) v;
            int end = checkSize(c.size());
            // With no expected container the result is a new instance of the source list's own
            // class.
            final Collection<Object> res = MBeanUtils.newCollectionInstance(internalExpectedType == null ? c.getClass() : internalExpectedType);
            for (int i = this.beginIndex; i < end; i++) {
                Object value = c.get(i);
                if (value != null && internalExpectedGenericType != null && !internalExpectedGenericType.isAssignableFrom(value.getClass())) {
                    value = ConvertUtils.getDefaultInstance().cast(internalExpectedGenericType, value);
                }
                // A NullPointerException from add is reported as the target collection refusing
                // null items.
                try {
                    res.add(value);
                }
                catch (NullPointerException npe) {
                    throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_COLLECTION_DOESNOT_SUPPORT_NULL, res.getClass()), this, npe);
                }
                catch (Exception e) {
                    throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_COLLECTION_ADD_FAILED), this, e);
                }
            }
            return res;
        }
        catch (UtilsException e) {
            throw new MAccessorException(e, this);
        }
    }

    /** Extracts the substring of the string representation of the value. */
    private Object handleString(Object value) throws MAccessorException {
        final String stringValue = value.toString();
        // checkSize fails before substring if the end lies past the string.
        final int end = checkSize(stringValue.length());
        // For "abcdef" with begin 2 and end 4 the result is "cd".
        value = stringValue.substring(this.beginIndex, end);
        // Converts the substring to internalExpectedType, which defaults to String.
        return castToExpected(value, internalExpectedType, internalExpectedGenericType);
    }

    /** @param valueLength
     *            the length of the value to cut.
     * @return the end index to use. */
    private int checkSize(int valueLength) throws MAccessorException {
        // Fills the end index if necessary.
        if (endIndex < 0) {
            // beginIndex equal to the length is allowed and gives an empty part. Length 3 with
            // begin 3 gives an empty part, and begin 4 fails.
            if (this.beginIndex > valueLength) {
                throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_INDEX_OUT_OF_BOUNDS, this.beginIndex, valueLength), this);
            }
            return valueLength;
        }
        // endIndex equal to the length is allowed; only a larger value fails.
        if (endIndex > valueLength) {
            throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_INDEX_OUT_OF_BOUNDS, endIndex, valueLength), this);
        }
        return endIndex;
    }

    private void checkAttributes() throws MRuleValidationException {
        // A missing source is rejected before it is dereferenced by compilation.
        if (source == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
        }
        // A negative endIndex skips this check. An endIndex equal to beginIndex passes and gives
        // an empty part.
        if (endIndex >= 0 && endIndex < beginIndex) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_ENDINDEX_BEGININDEX, endIndex, beginIndex), this);
        }
    }

    @Override
    public Class<?> getType(IContext ctxt) throws MAccessorException {
        // Before compilation, or on the collection path with no requested type, the source's type
        // is reported.
        if (internalExpectedType == null) {
            return source.getType(ctxt);
        }
        return internalExpectedType;
    }

    @Override
    public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
        if (internalExpectedGenericType == null) {
            return source.getGenericCollectionType(ctxt);
        }
        return internalExpectedGenericType;
    }

    @Override
    public Class<?>[] getGenericTypes(IContext ctxt) throws MAccessorException {
        // A known element type is reported as a one-item array.
        if (internalExpectedGenericType == null) {
            return source.getGenericTypes(ctxt);
        }
        return new Class[] {
            internalExpectedGenericType
        };
    }

    @Override
    public boolean isShouldIterate() {
        return source.isShouldIterate();
    }

    @Override
    public String getImplementationId() {
        return SUBPART_ID;
    }

    @Override
    public boolean isCacheUsed() {
        // A null source counts as using the cache; only a source that declines it turns the cache
        // off.
        if (source != null && !source.isCacheUsed()) {
            return false;
        }
        return true;
    }

    @Override
    public MSubPartAccessor clone() {
        MSubPartAccessor clone = (MSubPartAccessor) super.clone();
        // The source is cloned too, so the copy does not share the source object with this
        // instance.
        clone.source = MAddonsUtils.cloneAddon(source);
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
        final MSubPartAccessor other = (MSubPartAccessor) obj;
        // The transient compiled types take part in equality, so a compiled and an uncompiled
        // instance with equal settings differ.
        if (MBeanUtils.eq(source, other.source) && MBeanUtils.eq(internalExpectedType, other.internalExpectedType)
                && MBeanUtils.eq(internalExpectedGenericType, other.internalExpectedGenericType) && MBeanUtils.eq(beginIndex, other.beginIndex)
                && MBeanUtils.eq(endIndex, other.endIndex)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the same fields that equals compares.
        return beginIndex + endIndex + MBeanUtils.computeHashCode(source) + MBeanUtils.computeHashCode(internalExpectedType)
                + MBeanUtils.computeHashCode(internalExpectedGenericType);
    }

    @Override
    public void toString(OuterWithLevel outer) throws IOException {
        // Writes SUBPART(source, begin) or SUBPART(source, begin, end); the end is left out when
        // it is negative.
        outer.write(getImplementationId()).write('(').write(source);
        outer.write(", ").write(Integer.toString(beginIndex));
        if (endIndex >= 0) {
            outer.write(", ").write(Integer.toString(endIndex));
        }
        outer.write(')');
    }

    public IReadAccessor getSource() {
        return source;
    }

    /** @param source
     *            the source to set */
    public void setSource(IReadAccessor source) {
        this.source = source;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public void setBeginIndex(int beginIndex) {
        this.beginIndex = beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    //------------------------------------------------------------------------------//
    //                 This method manages the licence for this module              //
    //------------------------------------------------------------------------------//
    private static final String MODULE_NAME = "BRE";

    // Must equal field 1 of the licence text.
    private static final String LICENCE_VERSION = "2";

    // Expiry time in epoch milliseconds read from field 4; 0 means no expiry.
    private static long LICENCE_ENDS = 0;

    static {
        try {
            // The licence text LC1 is accepted only if running the cipher over LC2 with the
            // embedded RSA public key gives the SHA-256 digest of LC1's UTF-8 bytes.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.PRIVATE_KEY, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode( //
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The licence text is split on '|' into fields read by index below.
            final String[] lic = LicenceHelper.LC1.split("\\|");
            // A blank expiry field leaves LICENCE_ENDS at 0.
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
            // Licence errors keep their own message.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a missing field or an unparsable number, is reported as
            // an invalid licence. Thrown from the static initializer, it stops the class from
            // loading.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /** Checks the licence. */
    private static void checkLicence() {
        // Fails only when an expiry is set and the current time is past it.
        if (LICENCE_ENDS > 0 && System.currentTimeMillis() > LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
