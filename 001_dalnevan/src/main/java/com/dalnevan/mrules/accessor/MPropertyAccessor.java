/*
 * Reads and writes one named property, or a "#"/"$" variable, either on the context's read or
 * write base or on the value a source accessor yields, and converts results to the type the caller
 * compiled for. Each compile method picks a TargetResolver strategy, compiles the property
 * expression through PropertyCompiler2 and resolves types where it can; otherwise it falls back to
 * casting on the live object at execution time. The accessor uses two cache slots in the execution
 * context. One holds its own converted result. The other, under a companion CacheHashingAddon
 * shared by accessors with equal source and property, holds the raw property value. Registration
 * must follow compilation, because wasRegistered uses the compiled property and the companion
 * addon, and loading the class runs a licence check.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.AbstractAnonymousAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.iterate.CastIterator;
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
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.security.MRulesSecurityException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Accessor to a property. Can point to:
 * <ul>
 * <li>A member of Rule (containing data).
 * <li>A member of data received into Rule (eg: event).
 * <li>A variable (name beginning with "#" or "$").
 * </ul>
 */
@PersistantProperties(properties = { @PersistantProperty(property = "property"),
    @PersistantProperty(property = "source"),
    @PersistantProperty(property = "optimizeMultiRead", defaultValue = "true") })
public class MPropertyAccessor extends AbstractReadAccessor implements IAccessorValueHandler, IReadAccessor.Standalone,
    IReadWriteAccessor {
  /**
   * The Constant PROPERTY_ID.
   */
  public static final String PROPERTY_ID = "PROPERTY";

  /**
   * Cache identifier for property access.
   */
  public final static String PROPERTY_FEATURE = "property-access";

  private static final long serialVersionUID = 6848123709603881204L;

  /**
   * The source accessor. If null, the property is read from / written to the base of the context.
   */
  private IReadAccessor source;

  /**
   * The property. Can be a variable (begin with "#" or "$") in which case, the source must be empty.
   */
  private String property;

  /**
   * True to allow caching of the value read by this accessor.
   */
  private boolean optimizeMultiRead = true;

  /**
   * The actual prop optimize multi read.
   */
  private transient boolean internalOptimizeMultiRead = true;
  /**
   * The actual prop optimize multi read property.
   */
  private transient boolean internalOptimizeMultiReadProperty = true;
  /**
   * The actual feature property enabled.
   */
  private transient boolean internalFeaturePropertyEnabled = false;

  /**
   * The actual nocache.
   */
  private transient boolean nocache = false;
  /**
   * The actual nocache cache.
   */
  private transient boolean nocacheProperty = false;

  /**
   * The used for read.
   */
  private transient boolean usedForRead = false;

  /**
   * The actual cache identifier.
   */
  private transient Integer internalCacheIdentifier;
  /**
   * The actual hash.
   */
  private transient Integer hash;

  /**
   * The actual cache hash.
   */
  private transient CacheHashingAddon cacheHash;

  /**
   * The source type.
   */
  private transient Class<?> sourceType;

  /***
   * The source generic type.
   */
  private transient Class<?> sourceGenericType;

  /**
   * The actual expected object type.
   */
  private transient Class<?> internalExpectedType;

  /**
   * The actual expected object generic type.
   */
  private transient Class<?> internalExpectedGenericType;

  /**
   * The actual property.
   */
  private transient IProperty2 compiledProperty;

  /**
   * For strategy.
   */
  private transient TargetResolver targetResolver;

  // Set during compilation when no target type could be resolved; getType,
  // getGenericCollectionType and the write path then look types up on the live object instead of
  // using the compiled ones.
  private transient boolean liveCast = false;

  // Licence check
  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  // Expiry read from the licence during class loading; zero, which it stays when that licence
  // field is blank, disables the expiry test in checkLicence.
  private static long __LICENCE_ENDS = 0L;
  static {
    // Runs once at class load; any failure, thrown as a LicenceException, makes the class fail to
    // initialise, so no accessor of this type can be created.
    try {
      Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      String key =
          "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrI"
              + "HGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
      KeyFactory kf = KeyFactory.getInstance("RSA");
      // The embedded X.509 public key is Base64-decoded and the RSA cipher is put in decrypt mode
      // with it, so LC2 can be opened with that key.
      cp.init(Cipher.DECRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(Base64.decode(key.toCharArray()))));

      // Signature test: LC2 decrypted with the key must equal the SHA-256 digest of the UTF-8
      // bytes of LC1, so any change to the LC1 text fails here.
      if (!Arrays.equals(cp.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
          LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is a '|'-separated record and fields 1, 2 and 4 are used below; a record with fewer
      // than five fields throws an index error, which the generic catch reports as an invalid
      // licence.
      String[] parts = LicenceHelper.LC1.split("\\|");
      // check licence expiration
      if (!parts[4].trim().isEmpty()) {
        // Field 4 is parsed as a millisecond instant that checkLicence compares with
        // System.currentTimeMillis; a non-numeric value also ends in the invalid-licence error.
        __LICENCE_ENDS = Long.parseLong(parts[4]);
      }

      // Field 1 must equal the accepted version exactly, compared as strings.
      if (!__LICENCE_VERSION.equals(parts[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
      }

      // Field 2 is a module list; the pattern matches whenever it contains the module name, for
      // example 'A;BRE;C' or just 'BRE'.
      if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // Expiry is tested only after every field has been validated, and then the parsed fields are
      // passed to printLicence.
      checkLicence();
      LicenceHelper.printLicence(parts);

    } catch (LicenceException e) {
      // Licence errors pass through unchanged; any other exception (crypto, parsing, index) is
      // wrapped as an invalid licence with its cause kept.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * Default constructor.
   */
  public MPropertyAccessor() {
  }

  /**
   * Constructor adding a property.
   *
   * @param property
   *          The property.
   */
  public MPropertyAccessor(final String property) {
    super();
    setProperty(property);
  }

  /**
   * Constructor specifying the source of the accessor.
   *
   * @param source
   *          The source accessor.
   */
  public MPropertyAccessor(final IReadAccessor source) {
    super();
    this.source = source;
  }

  /**
   * Constructor specifying the source of the accessor and a property.
   *
   * @param source
   *          The source accessor.
   * @param property
   *          The property.
   */
  public MPropertyAccessor(final IReadAccessor source, final String property) {
    super();
    this.source = source;
    setProperty(property);
  }

  // Record attached to the shared AddonInfo of equal cache addons; addons lists those still
  // waiting to learn whether any of them is read, and it becomes null once one is.
  private static class AddonInfoProperty {
    ArrayList<IAddon> addons;
  }

  /**
   * Companion addon holding the cached value of the property, shared by equal property accessors.
   */
  private static class CacheHashingAddon extends AbstractAnonymousAddon {
    private static final long serialVersionUID = 1L;

    /**
     * lighthash memoises hashCode; reset() clears it when the owner's source or property may have
     * changed.
     */
    private Integer lighthash;
    private Integer internalCacheIdentifier;

    /**
     * Back-reference to the owning accessor; equality, hashing and every cache flag are read
     * through it, which is why MPropertyAccessor.clone builds a new addon instead of copying this
     * one.
     */
    private final MPropertyAccessor propParent;

    /**
     * Addons whose cached data depends on this value; wasRegistered fills it and shares it among
     * all equal cache addons, so clearing any one of them clears the same dependants.
     */
    private HashSet<IAddon> parents;

    public CacheHashingAddon(final MPropertyAccessor parent) {
      this.propParent = parent;
    }

    @Override
    public void resetCachedData(IExecutionContext ctxt) {
      // Clears the raw property value cached under this addon, then the data of each dependant
      // collected during registration.
      ctxt.resetCachedData(this);
      if ((parents == null) || parents.isEmpty()) {
        return;
      }
      // cached data of parents depends on this value: reset it as well
      for (IAddon parentAddon : parents) {
        if (parentAddon instanceof MPropertyAccessor) {
          // For an accessor dependant only its own entry is cleared, not its resetCachedData,
          // which would go on through that accessor's companion addon and that addon's dependants.
          ctxt.resetCachedData(parentAddon);
        } else {
          parentAddon.resetCachedData(ctxt);
        }
      }
    }

    public void reset() {
      // Only the memoised hash is dropped; the set of dependants survives recompilation.
      lighthash = null;
      // parents are kept
    }

    @Override
    final public void setInternalCacheIdentifier(Integer internalIdentifier) {
      this.internalCacheIdentifier = internalIdentifier;
    }

    @Override
    final public Integer getInternalCacheIdentifier() {
      return internalCacheIdentifier;
    }

    @Override
    public boolean isInternalCacheIdentifierNeeded() {
      // An identifier is needed only when the property-access feature is on for the owner and
      // registration did not mark the shared value as not to be cached.
      return propParent.internalFeaturePropertyEnabled && propParent.internalOptimizeMultiReadProperty
          && !propParent.nocacheProperty;
    }

    @Override
    public boolean isCacheUsed() {
      return propParent.internalOptimizeMultiReadProperty;
    }

    @Override
    public String getImplementationId() {
      // For example 'PROPERTY$CACHING', distinct from the accessor's own identifier.
      return propParent.getImplementationId() + "$CACHING";
    }

    /**
     * Cloning is not supported.
     */
    @Override
    public CacheHashingAddon clone() {
      // The addon is bound to one accessor; MPropertyAccessor.clone creates a new one for the
      // copy.
      throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(OuterWithLevel outer) throws IOException {
      outer.write("Cache Addon For: ");
      propParent.toString(outer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo info)
        throws MRuleValidationException {
      super.wasRegistered(ctxt, parent, info);

      // info.getAddon() is the first registered addon equal to this one; if that is this addon a
      // new dependants set is started, otherwise that addon's set is adopted so all equal addons
      // share one.
      if (info.getAddon() == this) {
        if (parents == null)
          parents = new HashSet<IAddon>();
      } else {
        // share the parents of the registered equal addon
        parents = ((CacheHashingAddon) info.getAddon()).parents;
      }

      // Collects dependants starting from the registering parent and walking up through its
      // ancestors.
      recursiveAddParents(ctxt, parent, new HashSet<IAddon>());

      // tracks the equal addons while none of them is used for read; once one is, all of them are marked so
      AddonInfoProperty property = (AddonInfoProperty) info.getProperty();

      // Trace with equal accessors A (write only), B (read) and C: A registers first and the list
      // becomes [A]; B is read, so A and B get usedForRead and the list is dropped; C then finds a
      // null list and is marked too. If no occurrence is ever read, the list just grows.
      if (property == null) {
        AddonInfoProperty newProperty = new AddonInfoProperty();
        info.setProperty(newProperty);
        if (!propParent.usedForRead) {
          newProperty.addons = new ArrayList<IAddon>();
          newProperty.addons.add(this);
        }
      } else {
        if (property.addons == null) {
          propParent.usedForRead = true;
        } else if (propParent.usedForRead) {
          for (IAddon a : property.addons)
            ((CacheHashingAddon) a).propParent.usedForRead = true;
          property.addons = null;
        } else {
          property.addons.add(this);
        }
      }

      return false;
    }

    private void recursiveAddParents(ICompilationContext ctxt, IAddon addon, HashSet<IAddon> seenParents) {
      // seenParents guards against cycles and against ancestors reachable by more than one path.
      if (seenParents.contains(addon)) {
        // avoid infinite loop
        return;
      }
      seenParents.add(addon);
      if (addon.isInternalCacheIdentifierNeeded()) {
        parents.add(addon);
      }
      AddonInfo info = ctxt.getAddonInfo(addon);

      // Special cache hooks of each visited addon are added as well when they need a cache
      // identifier, so their cached data is cleared together with this value.
      for (IAddon cacheHook : info.getSpecialCacheHooks()) {
        if (cacheHook.isInternalCacheIdentifierNeeded()) {
          parents.add(cacheHook);
        }
      }

      for (IAddon a : info.getParents()) {
        // An addon listed as its own parent is skipped.
        if (addon != a) {
          recursiveAddParents(ctxt, a, seenParents);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      } else if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      CacheHashingAddon other = (CacheHashingAddon) obj;
      // Equal when source and property match, ignoring expected types and flags, so accessors
      // reading the same property for different target types share one raw cached value.
      if (MBeanUtils.eq(propParent.source, other.propParent.source)
          && MBeanUtils.eq(propParent.property, other.propParent.property))
        return true;
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      // Memoised sum of the source and property hashes, consistent with equals.
      if (lighthash != null)
        return lighthash;

      int result = MBeanUtils.computeHashCode(propParent.source);
      return (lighthash = (result + MBeanUtils.computeHashCode(propParent.property)));
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void compileValue(ICompilationContext ctxt, final Class<?> expectedType)
      throws MRuleValidationException {
    // Memoised hashes are cleared first because the expected types set next take part in equals
    // and hashCode.
    resetHash();
    this.internalExpectedType = expectedType;
    this.internalExpectedGenericType = null;
    // Without a source the property is read on the context read base; with one it is read on the
    // value the source yields.
    targetResolver = (source == null ? new ReadTargetResolver() : new SourceTargetResolver(this));
    commonCompile(ctxt, true);
    // When both types are known, the property type must be assignable to the expected type or
    // convertible by ConvertUtils, or compilation fails; if either is unknown the check is left to
    // execution.
    if ((expectedType != null) && (sourceType != null)) {
      if (!expectedType.isAssignableFrom(sourceType) && !ConvertUtils.isConvertible(sourceType, expectedType)) {
        throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, sourceType, expectedType),
            this);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt,
      final Class<C> expectedType, final Class<G> expectedGenericType) throws MRuleValidationException {
    resetHash();
    // A null collection type defaults to Collection; below, only the element types are checked
    // against each other.
    this.internalExpectedType = (expectedType == null ? Collection.class : expectedType);
    this.internalExpectedGenericType = expectedGenericType;
    targetResolver = (source == null ? new ReadTargetResolver() : new SourceTargetResolver(this));
    commonCompile(ctxt, true);
    if ((sourceGenericType != null) && (expectedGenericType != null)) {
      if (!expectedGenericType.isAssignableFrom(sourceGenericType)
          && !ConvertUtils.isConvertible(sourceGenericType, expectedGenericType)) {
        throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, sourceGenericType,
            expectedGenericType), this);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void compileWrite(ICompilationContext ctxt) throws MRuleValidationException {
    MAddonsUtils.enterCompile(ctxt, this, "write");
    resetHash();
    // Without a source, write compilation targets the write base; the expected types stay as any
    // earlier compile left them.
    targetResolver = (source == null ? new WriteTargetResolver() : new SourceTargetResolver(this));
    commonCompile(ctxt, false);
    MAddonsUtils.exitCompile(ctxt, this, "write");
  }

  @Override
  public void compileReadWrite(ICompilationContext ctxt, boolean forReadTarget) throws MRuleValidationException {
    MAddonsUtils.enterCompile(ctxt, this, "write");
    resetHash();
    // Without a source, forReadTarget decides which base both reading and writing use.
    targetResolver =
        (source == null ? (forReadTarget ? new ReadTargetResolver() : new WriteTargetResolver())
            : new SourceTargetResolver(this));
    // Two passes: the read pass marks the accessor as used for read and, without a source,
    // requires a readable target; the write pass requires a writeable one, and the types it
    // resolves are the ones kept.
    commonCompile(ctxt, true);
    commonCompile(ctxt, false);
    MAddonsUtils.exitCompile(ctxt, this, "write");
  }

  private void commonCompile(ICompilationContext ctxt, boolean read) throws MRuleValidationException {
    try {

      // A null property fails compilation before any state is changed.
      if (this.property == null) {
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "property"), this);
      }

      // secureCompile may raise MRulesSecurityException, which the catch below rethrows as a
      // validation error that keeps the original message.
      compiledProperty = getPropertyCompiler(ctxt).secureCompile(property);

      // A variable lives in the context, so it cannot also be read from a source accessor.
      if ((source != null) && isVar()) {
        throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_TOO_MUCH_SOURCES,
            "variable, source"), this);
      }

      // Any '#' or '$' in the property, not only a leading one, counts as local for caching.
      boolean local = (property.contains("#") || property.contains("$"));

      // The shared property cache is allowed only for a non-variable property read directly on the
      // base with global caching on; for example 'name' without a source qualifies, while '$x' or
      // any property behind a source does not.
      this.internalOptimizeMultiReadProperty =
          optimizeMultiRead && (source == null) && (local == false)
              && ctxt.getCacheActivationResolver().isCacheGlobalyEnabled();

      this.internalOptimizeMultiRead = this.internalOptimizeMultiReadProperty;

      // The property-access feature must also be enabled in the context before handleValue and set
      // use the shared slot.
      this.internalFeaturePropertyEnabled = this.internalOptimizeMultiReadProperty
          && ctxt.isCacheEnabled(PROPERTY_FEATURE);

      // Stays true once any compile pass has read.
      usedForRead = usedForRead || read;

      if (source != null) {
        // The source is compiled first so that its type is available below.
        source.compileRead(ctxt);
      }

      // The companion addon is created once per accessor and reused across recompiles, so its
      // dependants are kept.
      if (cacheHash == null) {
        cacheHash = new CacheHashingAddon(this);
      } else {
        cacheHash.reset();
      }

      // it's possible to have no type. In that case, types are resolved at execution time.
      ExtPropertySource target = null;

      // At LIGHT level no types are resolved, so the accessor falls through to live casting. With
      // a target, a type that cannot read the property also falls back to live casting; without a
      // target, an unreadable or unwritable target fails compilation.
      if (ctxt.getCompilationLevel() != CompilationLevel.LIGHT) {
        if (this.source != null) {
          Class<?> type;
          // A source whose type is unknown at compile time leaves target null, so the accessor
          // casts live.
          if ((type = this.source.getType(ctxt)) != null) {
            target = new ExtPropertySource(getExeCtxt(ctxt), type);
            if (!compiledProperty.isReadable(target)) {
              target = null;
            }
          }
        } else {

          target = (read ? targetResolver.getReadTarget(ctxt) : targetResolver.getWriteTarget(ctxt));

          // Without a source the base must support the requested access, or compilation fails.
          if (read && !compiledProperty.isReadable(target)) {
            throw new MRuleValidationException(new MessageInfo(
                MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, property), MPropertyAccessor.this);
          } else if (!read && !compiledProperty.isWriteable(target)) {
            throw new MRuleValidationException(new MessageInfo(
                MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, property), MPropertyAccessor.this);
          }

        }
      }

      // sourceType is the property's declared type; the element type is looked up when that type
      // is a collection or unknown.
      if (target != null) {
        sourceType = compiledProperty.getType(target);
        if ((sourceType == null) || MBeanUtils.isCollectionClass(sourceType, true))
          sourceGenericType = compiledProperty.getGenericCollectionType(target);
      } else {
        // types unknown at compile time: cast at execution time
        liveCast = true;
        // Returning here skips optimize(), so the compiled property is used as compiled.
        return;
      }

      // Lets the compiled property prepare itself for the resolved target type.
      compiledProperty.optimize(ctxt, target);
    } catch (MAccessorException e) {
      // Accessor and utility errors are reported as 'impossible to compile' for this property,
      // keeping the cause.
      throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, property),
          MPropertyAccessor.this, e);
    } catch (MRulesSecurityException e) {
      throw new MRuleValidationException(e, MPropertyAccessor.this);
    } catch (UtilsException e) {
      throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR, property),
          MPropertyAccessor.this, e);
    }

  }

  // Overridable factory; each compile pass makes a new compiler.
  protected PropertyCompiler2 getPropertyCompiler(ICompilationContext ctxt) {
    return new PropertyCompiler2(ctxt);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Also registers the cache addon and propagates the cache flags to all equal occurrences.
   * </p>
   */
  @Override
  public boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo info) throws MRuleValidationException {
    super.wasRegistered(ctxt, parent, info);
    // Registers the companion addon under this accessor, so it gets its own AddonInfo and runs its
    // own wasRegistered.
    ctxt.registerAddonRecursively(this, cacheHash);

    compiledProperty.parentWasRegistered(ctxt, this);

    // The accessor's own result is not cached when no expected type was compiled, as with a fresh
    // accessor compiled only for write, or when the context says it should not be.
    this.nocache =
        ((this.internalExpectedType == null) && (this.internalExpectedGenericType == null))
            || isShouldNotCache(ctxt, info);

    // Every registered occurrence equal to this accessor gets the same flag, so all of them agree
    // on whether the result is cached.
    for (IAddon i : info.getAllOccurences()) {
      ((MPropertyAccessor) i).nocache = this.nocache;
    }

    AddonInfo infoProperty = ctxt.getAddonInfo(cacheHash);
    // The same decision is made for the shared raw-value slot and copied to each accessor that
    // owns an equal companion addon.
    this.nocacheProperty = isShouldNotCache(ctxt, infoProperty);
    for (IAddon i : infoProperty.getAllOccurences()) {
      ((CacheHashingAddon) i).propParent.nocacheProperty = this.nocacheProperty;
    }

    return false;
  }

  @Override
  public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
    // The cost is the source's cost plus a unit for the property, doubled for an iterating source
    // and raised for conversions. An iterating source with an expected element type and live cast
    // gives 2<<2 = 8, a direct read needing a scalar cast gives 1<<1 = 2, and a matching type
    // gives 1.
    CostInfo cost = new CostInfo(0);
    if (source != null) {
      cost.addEstimatedCost(source.getEstimatedReadCost(ctxt).getEstimatedCost());
    }
    if (property != null) {
      int c = 1;
      if ((source != null) && source.isShouldIterate()) {
        c = 2;
      }
      if (internalExpectedGenericType != null) {
        if (liveCast || sourceGenericType == null || !internalExpectedGenericType.isAssignableFrom(sourceGenericType)) {
          // A collection conversion weighs four times a plain read.
          c = c << 2;
        }
      } else if ((sourceType != null) && (internalExpectedType != null)
          && (liveCast || !internalExpectedType.isAssignableFrom(sourceType))) {
        c = c << 1;
      }
      cost.addEstimatedCost(c);
    }
    return cost;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object internalGet(final IExecutionContext ctxt) throws MAccessorException {
    // Plain reads never instantiate missing intermediate values.
    return this.get(ctxt, false);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object get(final IExecutionContext ctxt, boolean instantiateAll) throws MAccessorException {

    // if the source is iterable, the property is read on each of its items through an iterator
    if ((source != null) && source.isShouldIterate()) {
      // Asking to instantiate values through an iterated source is refused as read-only.
      if (instantiateAll) {
        throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_READ_ONLY_ACCESSOR), this);
      } else {
        // Lazy: AccessorIterator reads the property on each item of the source iterator, and
        // CastIterator casts each result to the expected type.
        return new CastIterator<Object>(new AccessorIterator(ctxt, this, ((Iterator<Object>) source.get(ctxt))),
            (Class) internalExpectedType);
      }
    } else {
      // A non-null identifier, assigned through setInternalCacheIdentifier, turns on caching of
      // this accessor's already converted result in the context.
      if (this.internalCacheIdentifier != null) {
        Object ret;
        if (ctxt.hasCachedData(this)) {
          ret = ctxt.getCachedData(this);
          if (ctxt.isDebugEnabled()) {
            ctxt.debugSub("Result of property accessor has been found in cache.");
          }
        } else {
          if (ctxt.isDebugEnabled()) {
            ctxt.debugSub("Result of property accessor has not been found in cache.");
          }
          // On a miss the value is read and converted, then stored for later reads in the same
          // context.
          ret = this.handleValue(ctxt, targetResolver.getReadTarget(ctxt), instantiateAll);
          ctxt.setCachedData(this, ret);
        }
        return ret;
      } else {
        return this.handleValue(ctxt, targetResolver.getReadTarget(ctxt), instantiateAll);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object handleValue(final IExecutionContext ctxt, final Object srcValue) throws MAccessorException {
    // Delegates without instantiating missing values.
    return this.handleValue(ctxt, srcValue, false);
  }

  /**
   * Handle value.
   * 
   * @param ctxt
   *          the ctxt
   * @param srcValue
   *          the src value
   * @param instantiateAll
   *          the instantiate all
   * @return the object
   * @throws MAccessorException
   *           the m accessor exception
   */
  public Object handleValue(final IExecutionContext ctxt, final Object srcValue, boolean instantiateAll)
      throws MAccessorException {
    try {
      Object value = null;

      // A null source object yields null without touching the cache.
      if (srcValue != null) {
        // A ready ExtPropertySource is used as is; any other object is wrapped through the
        // context's cache of property sources.
        ExtPropertySource prop =
            (srcValue instanceof ExtPropertySource ? (ExtPropertySource) srcValue : ctxt.getCachedPropertySource(srcValue));

        // The raw value is cached under the companion addon, shared by every equal accessor,
        // before any conversion specific to this accessor.
        if (internalFeaturePropertyEnabled) {
          if (ctxt.hasCachedData(cacheHash)) {
            value = ctxt.getCachedData(cacheHash);
            if (ctxt.isDebugEnabled()) {
              ctxt.debugSub(new StringBuilder("Result of property access (").append(property)
                  .append(") was found in cache: (").append((value == null ? "N/A" : value.getClass())).append(") ")
                  .append(value).toString()
                 );
            }
          } else {
            value = compiledProperty.get(prop, instantiateAll);

            ctxt.setCachedData(cacheHash, value);
            if (ctxt.isDebugEnabled()) {
              ctxt.debugSub(new StringBuilder("Result of property access (").append(property).append("): (")
                  .append((value == null ? "N/A" : value.getClass())).append(") ").append(value).toString()
                  );
            }
          }
        } else {
          value = compiledProperty.get(prop, instantiateAll);
        }

        // With an expected element type the value is converted to a collection unless the compiled
        // element type already fits; otherwise a scalar is cast only when its runtime class does
        // not fit. A null value stays null.
        if (value != null) {
          if (this.internalExpectedGenericType != null) {
            if ((sourceGenericType == null) || !this.internalExpectedGenericType.isAssignableFrom(sourceGenericType)) {
              value =
                  MBeanUtils.convertToCollection(this.internalExpectedType, this.internalExpectedGenericType, value);
            }
          } else if ((internalExpectedType != null) && !internalExpectedType.isAssignableFrom(value.getClass())) {
            value = ConvertUtils.getDefaultInstance().cast(internalExpectedType, value);
          }
        }
      }
      return value;
    } catch (UtilsException e) {
      // Utility failures during reading or conversion are rethrown as accessor errors.
      throw new MAccessorException(e, this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object set(IExecutionContext ctxt, final IReadAccessor accessor) throws MAccessorException {
    // A null accessor writes null; otherwise its value is read, and the accessor is passed along
    // so its element type can spare a collection conversion.
    if (accessor == null) {
      return this.set(ctxt, null, null);
    } else {
      return this.set(ctxt, accessor.get(ctxt), accessor);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object set(IExecutionContext ctxt, final Object obj) throws MAccessorException {
    // An accessor passed as a plain object is read first rather than written as itself.
    if (obj instanceof IReadAccessor) {
      return this.set(ctxt, (IReadAccessor) obj);
    } else {
      return this.set(ctxt, obj, null);
    }
  }

  /**
   * Sets the.
   * 
   * @param ctxt
   *          the ctxt
   * @param obj
   *          the obj
   * @param accessor
   *          the accessor
   * @return the object
   * @throws MAccessorException
   *           the m accessor exception
   */
  private Object set(IExecutionContext ctxt, final Object obj, final IReadAccessor accessor) throws MAccessorException {
    // an iterated source is read only
    if ((source != null) && source.isShouldIterate()) {
      // Values reached through an iterated source cannot be written.
      throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_READ_ONLY_ACCESSOR), this);
    }
    // Null cannot be stored into a property whose compiled type is primitive.
    if ((obj == null) && (sourceType != null) && (sourceType.isPrimitive())) {
      throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_NULL_INTO_PRIMITIVE), this);
    }

    Object o = obj;
    // A write to the object that reads also use would leave the shared cached value and its
    // dependants out of date, so they are cleared first; writes to a separate write base leave
    // them as they are.
    if (internalOptimizeMultiReadProperty && (ctxt.getReadBase() == ctxt.getWriteBase())) {
      cacheHash.resetCachedData(ctxt);
    }

    try {
      // get source property to apply setter.
      ExtPropertySource prop = targetResolver.getWriteTarget(ctxt);

      // Null is written without conversion.
      if (o != null) {
        // Live cast: the types are looked up on the write target now; a collection is converted
        // unless the value already has the target class and the given accessor reports an element
        // type assignable to the target's.
        if (liveCast) {
          final Class<?> type = compiledProperty.getType(prop);
          if (type != null) {
            final Class<?> generic = compiledProperty.getGenericCollectionType(prop);
            if (generic == null) {
              o = ConvertUtils.getDefaultInstance().cast(type, o);
            } else {
              // convert unless the value already has the right collection type and element type
              Class<?> g;
              if ((accessor == null) || !type.isAssignableFrom(o.getClass())
                  || ((g = accessor.getGenericCollectionType(ctxt)) == null) || !generic.isAssignableFrom(g)) {
                o = MBeanUtils.convertToCollection(type, generic, o);
              }
            }
          }
        } else {
          Class<?> g;
          // Compiled types: when the property has an element type, the value is converted to a
          // collection unless it has the compiled class and the accessor's element type fits, so a
          // value with no accessor always converts; otherwise a scalar is cast to the compiled
          // type.
          if ((sourceGenericType != null)
              && ((accessor == null) || ((sourceType != null) && !sourceType.isAssignableFrom(o.getClass()))
                  || ((g = accessor.getGenericCollectionType(ctxt)) == null)
              || !sourceGenericType.isAssignableFrom(g))) {
            o = MBeanUtils.convertToCollection(sourceType, sourceGenericType, o);
          } else if (sourceType != null) {
            o = ConvertUtils.getDefaultInstance().cast(sourceType, o);
          }
        }
      }

      compiledProperty.set(prop, o);

      // After writing, the converted value is stored as the shared cached value, so the next read
      // of this property in the context skips compiledProperty.get.
      if (internalFeaturePropertyEnabled && ctxt.getReadBase() == ctxt.getWriteBase()) {
        // cache the written value
        ctxt.setCachedData(cacheHash, o);
      }
      // Returns the value actually written, after conversion.
      return o;
    } catch (UtilsException e) {
      throw new MAccessorException(e, this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getType(final IContext ctxt) throws MAccessorException {
    Class<?> type;
    // At execution with live cast the type is the expected type, or else the one found on the live
    // read target; otherwise it comes from the compiled types. The result is passed through
    // MBeanUtils.getWrapper either way.
    if (liveCast && ctxt.getPhase() == Phase.EXECUTE) {
      try {
        type =
            (internalExpectedType == null ? compiledProperty.getType(targetResolver.getReadTarget(ctxt))
                : internalExpectedType);
      } catch (UtilsException e) {
        throw new MAccessorException(e, this);
      }
    } else {
      type = (internalExpectedType == null ? sourceType : internalExpectedType);
    }
    type = MBeanUtils.getWrapper(type);
    return type;
  }

  // Turns a compilation context into an execution context, so that a property source can be built
  // for a type before any object exists.
  private static IExecutionContext getExeCtxt(IContext ctxt) {
    if (ctxt instanceof IExecutionContext) {
      return (IExecutionContext) ctxt;
    } else {
      ICompilationContext cctxt = (ICompilationContext) ctxt;
      return cctxt.convertToExecutionContext();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException {
    Class<?> type;
    // Same choice as in getType, applied to the collection element type, without wrapping.
    if (liveCast && ctxt.getPhase() == Phase.EXECUTE) {
      try {
        type =
            (internalExpectedGenericType == null ? compiledProperty.getGenericCollectionType(targetResolver
                .getReadTarget(ctxt)) : internalExpectedGenericType);
      } catch (UtilsException e) {
        throw new MAccessorException(e, this);
      }
    } else {
      type = (internalExpectedGenericType == null ? sourceGenericType : internalExpectedGenericType);
    }
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?>[] getGenericTypes(final IContext ctxt) throws MAccessorException {
    try {
      // Uses the expected element type when it is set, otherwise asks the compiled property on the
      // read target, at compile or execution time.
      return (internalExpectedGenericType == null ? compiledProperty.getGenericTypes(targetResolver
          .getReadTarget(ctxt)) : new Class[] { internalExpectedGenericType });
    } catch (UtilsException e) {
      throw new MAccessorException(e, this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isShouldIterate() {
    // Iterates only through a source that iterates; a property read from the base is never
    // iterated.
    if ((source != null) && source.isShouldIterate()) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getImplementationId() {
    return PROPERTY_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MPropertyAccessor clone() {
    // The copy gets a cloned source, a new companion addon bound to the copy, because the old one
    // points back to this accessor, and a resolver rebound to it when the resolver holds an
    // accessor.
    final MPropertyAccessor ret = (MPropertyAccessor) super.clone();
    ret.source = MAddonsUtils.cloneAddon(source);
    if (cacheHash != null) {
      ret.cacheHash = new CacheHashingAddon(ret);
    }
    if (targetResolver != null) {
      ret.targetResolver = this.targetResolver.newFor(ret);
    }
    return ret;
  }

  /**
   * {@inheritDoc}<br>
   * Compares source, property, expected types, optimizeMultiRead and target resolver.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final MPropertyAccessor other = (MPropertyAccessor) obj;
    // Expected types take part in equality, so the same property compiled for different targets
    // gives distinct accessors with separate result caches; resolvers compare by kind only.
    if (MBeanUtils.eq(source, other.source) && MBeanUtils.eq(property, other.property)
        && MBeanUtils.eq(internalExpectedType, other.internalExpectedType)
        && MBeanUtils.eq(internalExpectedGenericType, other.internalExpectedGenericType)
        && MBeanUtils.eq(optimizeMultiRead, other.optimizeMultiRead)
        && MBeanUtils.eq(targetResolver, other.targetResolver)) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Memoised, and cleared by resetHash whenever a setter or a compile changes a compared field;
    // for example, component hashes summing to 10 give 310 with optimizeMultiRead and 10 without.
    if (hash != null)
      return hash;

    final int prime = 31;
    int result = 0;
    result += MBeanUtils.computeHashCode(targetResolver);
    result += MBeanUtils.computeHashCode(source);
    result += MBeanUtils.computeHashCode(property);
    result += MBeanUtils.computeHashCode(internalExpectedType);
    result += MBeanUtils.computeHashCode(internalExpectedGenericType);
    this.hash = (optimizeMultiRead ? prime * result : result);
    return hash;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toString(final OuterWithLevel outer) throws IOException {
    // For example 'PROPERTY(name)' without a source, and the source's text followed by '.name'
    // inside the parentheses with one.
    outer.write(getImplementationId()).write('(').write(source == null ? "" : source + ".").write(property).write(')');
  }

  /**
   * Gets the property.
   * 
   * @return the property.
   */
  public String getProperty() {
    return property;
  }

  /**
   * Sets the property.
   * 
   * @param prop
   *          The property to set.
   */
  final public void setProperty(final String prop) {
    // Property, source and optimizeMultiRead all feed the hash, so each setter clears the memoised
    // hashes first.
    resetHash();
    property = prop;
  }

  /**
   * Gets the source.
   * 
   * @return the source.
   */
  public IReadAccessor getSource() {
    return source;
  }

  /**
   * Sets the source.
   * 
   * @param src
   *          The source to set.
   */
  public void setSource(final IReadAccessor src) {
    resetHash();
    source = src;
  }

  /**
   * @return the optimizeMultiRead
   */
  public boolean isOptimizeMultiRead() {
    return optimizeMultiRead;
  }

  /**
   * @param optimizeMultiRead
   *          the optimizeMultiRead to set
   */
  public void setOptimizeMultiRead(boolean optimizeMultiRead) {
    resetHash();
    this.optimizeMultiRead = optimizeMultiRead;
  }

  private void resetHash() {
    // Also clears the companion addon's hash, which depends on source and property.
    hash = null;
    if (cacheHash != null) {
      cacheHash.reset();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetCachedData(IExecutionContext ctxt) {
    // Delegates to the companion addon, which also clears the addons collected as depending on it.
    cacheHash.resetCachedData(ctxt);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCacheUsed() {
    // Reports whether the shared slot was allowed at compile time.
    return internalOptimizeMultiReadProperty;
  }

  public boolean isVar() {

    // Requires a non-null property; a '$' prefix marks a local variable and '#' a global one.
    if ((isLocalVar()) || (isGlobalVar())) {
      return true;
    }

    return false;
  }

  public boolean isLocalVar() {
    return property.startsWith("$");
  }

  public boolean isGlobalVar() {
    return property.startsWith("#");
  }

  @Override
  final public void setInternalCacheIdentifier(Integer internalIdentifier) {
    this.internalCacheIdentifier = internalIdentifier;
  }

  @Override
  final public Integer getInternalCacheIdentifier() {
    return this.internalCacheIdentifier;
  }

  @Override
  public boolean isInternalCacheIdentifierNeeded() {
    // The accessor's own result is cached only when multi-read optimisation was allowed at compile
    // time and registration did not set nocache.
    return internalOptimizeMultiRead && (nocache == false);
  }

  /**
   * Strategy resolving the object the property is read from or written to.
   */
  private interface TargetResolver {
    /**
     * The IContext overloads dispatch to the compilation or the execution variant by the runtime
     * type of the context; compile-time targets carry only a type, while execution targets wrap
     * the actual object.
     */
    ExtPropertySource getReadTarget(IContext ctxt) throws MAccessorException;

    ExtPropertySource getWriteTarget(IContext ctxt) throws MAccessorException;

    ExtPropertySource getReadTarget(IExecutionContext ctxt) throws MAccessorException;

    ExtPropertySource getWriteTarget(IExecutionContext ctxt) throws MAccessorException;

    ExtPropertySource getReadTarget(ICompilationContext ctxt) throws MAccessorException;

    ExtPropertySource getWriteTarget(ICompilationContext ctxt) throws MAccessorException;

    /**
     * Returns a resolver for a cloned accessor; stateless resolvers return themselves.
     */
    TargetResolver newFor(MPropertyAccessor acc);
  }

  private static abstract class AbstractTargetResolver implements TargetResolver {
    @Override
    public ExtPropertySource getReadTarget(IContext ctxt) throws MAccessorException {
      // Any context that is not a compilation context is treated as an execution context.
      if (ctxt instanceof ICompilationContext) {
        return getReadTarget((ICompilationContext) ctxt);
      }
      return getReadTarget((IExecutionContext) ctxt);
    }

    @Override
    public ExtPropertySource getWriteTarget(IContext ctxt) throws MAccessorException {
      if (ctxt instanceof ICompilationContext) {
        return getWriteTarget((ICompilationContext) ctxt);
      }
      return getWriteTarget((IExecutionContext) ctxt);
    }
  }

  private static class ReadTargetResolver extends AbstractTargetResolver {
    @Override
    public ExtPropertySource getReadTarget(IExecutionContext ctxt) {
      // Reading and writing both go to the read base.
      return ctxt.getCachedPropertySource(ctxt.getReadBase());
    }

    @Override
    public ExtPropertySource getWriteTarget(IExecutionContext ctxt) {
      return ctxt.getCachedPropertySource(ctxt.getReadBase());
    }

    @Override
    public ExtPropertySource getReadTarget(ICompilationContext ctxt) {
      // At compile time the property source is built from the base type, with no object.
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, ctxt.getReadBaseType());
    }

    @Override
    public ExtPropertySource getWriteTarget(ICompilationContext ctxt) {
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, ctxt.getReadBaseType());
    }

    @Override
    public TargetResolver newFor(MPropertyAccessor acc) {
      return this;
    }

    @Override
    public boolean equals(Object obj) {
      // Stateless, so all instances are equal; the constant hash keeps the three resolver kinds
      // apart in the accessor's hash.
      if ((obj == null) || (getClass() != obj.getClass()))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      return 3;
    }
  }

  private static class WriteTargetResolver extends AbstractTargetResolver {
    @Override
    public ExtPropertySource getReadTarget(IExecutionContext ctxt) {
      // Reading and writing both go to the write base.
      return ctxt.getCachedPropertySource(ctxt.getWriteBase());
    }

    @Override
    public ExtPropertySource getWriteTarget(IExecutionContext ctxt) {
      return ctxt.getCachedPropertySource(ctxt.getWriteBase());
    }

    @Override
    public ExtPropertySource getReadTarget(ICompilationContext ctxt) {
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, ctxt.getWriteBaseType());
    }

    @Override
    public ExtPropertySource getWriteTarget(ICompilationContext ctxt) {
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, ctxt.getWriteBaseType());
    }

    @Override
    public TargetResolver newFor(MPropertyAccessor acc) {
      return this;
    }

    @Override
    public boolean equals(Object obj) {
      if ((obj == null) || (getClass() != obj.getClass()))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      return 5;
    }
  }

  private static class SourceTargetResolver extends AbstractTargetResolver {
    private final MPropertyAccessor acc;

    public SourceTargetResolver(MPropertyAccessor acc) {
      this.acc = acc;
    }

    @Override
    public ExtPropertySource getReadTarget(IExecutionContext ctxt) throws MAccessorException {
      // Evaluates the source accessor on each call, so the target follows the source's current
      // value.
      return ctxt.getCachedPropertySource(acc.source.get(ctxt));
    }

    @Override
    public ExtPropertySource getWriteTarget(IExecutionContext ctxt) throws MAccessorException {
      return ctxt.getCachedPropertySource(acc.source.get(ctxt));
    }

    @Override
    public ExtPropertySource getReadTarget(ICompilationContext ctxt) throws MAccessorException {
      // The compile-time target is built from the source's declared type.
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, acc.source.getType(ctxt));
    }

    @Override
    public ExtPropertySource getWriteTarget(ICompilationContext ctxt) throws MAccessorException {
      return ctxt.convertToExecutionContext().getCachedPropertySource(null, acc.source.getType(ctxt));
    }

    @Override
    public TargetResolver newFor(MPropertyAccessor acc) {
      return new SourceTargetResolver(acc);
    }

    @Override
    public boolean equals(Object obj) {
      // Compared by kind only; the source itself is compared separately in the accessor's equals.
      if ((obj == null) || (getClass() != obj.getClass()))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      return 7;
    }
  }

  private static void checkLicence() {
    // Zero means no expiry; otherwise the current time must not be past the stored instant.
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
