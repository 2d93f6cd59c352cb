package com.dalnevan.mrules.accessor;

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
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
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
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Classe abstraite utilisée pour les accesseurs possédant un accesseur "source".
 * Des méthodes utilitaires sont présentes pour mutualiser certaines fonctionnalités.
 */
@PersistantProperties(properties = {@PersistantProperty(property = "source")})
public abstract class AbstractReadSourceAccessor extends AbstractReadAccessor implements IAccessorValueHandler {
	
	/** UID. */
	private static final long serialVersionUID = 1787368189114922387L;
	
	/** Identifiant du cache interne utilisé par cet accesseur. */
	private transient Integer internalCacheIdentifier;

	/**  Indicateur pour savoir si internalCacheIdentifier est läché ou pas. */
	private transient boolean nocache = false;

	/** L'accesseur source. */
	protected IReadAccessor source;

	/** 
	 * Classe "attendue", soit via compileCollection() soit via compileValue().
	 * Peut-être null.
	 */
	protected transient Class<?> internalExpectedType;
	
	/** 
	 * Classe générique "attendue", soit via compileCollection().
	 * Peut-être null.
	 */
	protected transient Class<?> internalExpectedGenericType;

	private static final String	__MODULE_NAME			= "BRE";
	private static final String	__LICENCE_VERSION	= "2";
	private static long					__LICENCE_ENDS		= 0;

	static {
		try {
			// Licence check : le contenu déchiffré de LC2 doit correspondre au SHA-256 de LC1
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Decrypts LC2 with the embedded RSA public key, so only data made with the matching
			// private key can pass the comparison below.
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// Any change to the text of LC1 changes its SHA-256 digest, and the decrypted LC2 then
			// no longer matches.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			// LC1 is a '|'-separated record. Index 1 is the version, 2 is the module list and 4 is
			// the end time in epoch milliseconds. With fewer than five fields this throws, and the
			// generic catch below reports an invalid licence.
			String[] licenceInfo = LicenceHelper.LC1.split("\\|");

			// A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
			// expiry.
			if (!licenceInfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceInfo[4]);

			if (!"2".equals(licenceInfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfo[1]));

			// Passes when the module name appears anywhere in field 2, for example "XYZ;BRE".
			if (!licenceInfo[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

			// Must run after field 4 has been parsed, otherwise expiry is never seen.
			checkLicence();

			LicenceHelper.printLicence(licenceInfo);
		} catch (LicenceException le) {
			// Rethrown as is so its specific message (version, module, expiry) is kept. Thrown
			// from a static initializer, it makes this class fail to load.
			throw le;
		} catch (Exception e) {
			// Any other failure (decoding, padding, number parsing, short record) is reported as
			// an invalid licence.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Constructeur vide.
	 */
	public AbstractReadSourceAccessor() {
	}

	/**
	 * Constructeur avec la source de l'accesseur.
	 */
	public AbstractReadSourceAccessor(IReadAccessor source) {
		this.source = source;
	}

	/** {@inheritDoc} */
	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext env) throws MRuleValidationException {
		// Own cost of 1 plus the source's estimate. A null source costs just 1.
		CostInfo cost = new CostInfo(1);

		if (source != null) {
			cost.addEstimatedCost(source.getEstimatedReadCost(env).getEstimatedCost());
		}

		return cost;
	}

	/** {@inheritDoc} */
	@Override
	public boolean wasRegistered(final ICompilationContext ctxt, final IAddon parent, final AddonInfo info) {
		// Décision de désactiver ou pas le cache pour tous
		this.nocache = AbstractReadAccessor.isShouldNotCache(ctxt, info);
		// Every occurrence of this addon gets the same cache decision, so no copy caches while
		// another does not.
		for (final Object occ : info.getAllOccurences()) {
			((AbstractReadSourceAccessor) occ).nocache = this.nocache;
		}
		
		// Ne pas se désinscrire, même en cas d'occurrences multiples
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void resetCachedData(final IExecutionContext ctxt) {
		ctxt.resetCachedData(this);
	}

	/**
	 * Recherche la valeur éventuellement stockée dans le sous-cache de ce
	 * résultat dans le contexte. Si elle n'a pas été stockée, appelle handleValue
	 * sur la valeur de la source, case le résultat dans le contexte (si besoin) et retourne le résultat.
	 */
	@Override
	protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
		// The cache is read only once an identifier has been assigned. hasCachedData separates a
		// cached null from no entry.
		if (internalCacheIdentifier != null && ctxt.hasCachedData(this)) {
			Object value = ctxt.getCachedData(this);

			if (ctxt.isDebugEnabled()) ctxt.debugSub("Result of accessor (" + getImplementationId() + ") has been found in cache.");

			return value;
		}

		if (ctxt.isDebugEnabled()) ctxt.debugSub("Result of accessor (" + getImplementationId() + ") has not been found in cache.");

		// Si la source doit être itérée, on renvoie un itérateur sur ses valeurs
		if (source.isShouldIterate()) {
			if (ctxt.isDebugEnabled()) ctxt.debugSub("Result of accessor (" + this + ") will be iterated.");
			
			// Iterated results are never cached, and each call wraps a fresh iterator. The source
			// must return an Iterator whenever isShouldIterate is true.
			return new AccessorIterator(ctxt, this, (Iterator<?>) source.get(ctxt));
		}

		Object value = handleValue(ctxt, source.get(ctxt));

		// Stored only when an identifier exists, matching the lookup at the top.
		if (internalCacheIdentifier != null) {
			ctxt.setCachedData(this, value);
		}

		return value;
	}

	/** 
	 * {@inheritDoc} <br/><br/>
	 * 
	 * Cette méthode, si elle n'a pas été rewrite, gère le cast individuel d'un objet
	 * de la collection avant de l'insérer dans la collection. <br/><br/>
	 * 
	 * Cette méthode retourne également un objet correspondant à la valeur passée en
	 * paramètre si cette dernière n'est pas une collection.
	 */
	@Override
	public Object handleValue(IExecutionContext ctxt, Object itemToHandle) throws MAccessorException {
		// On traite une collection et on souhaite "parser" la source comme collection (quelque soit créée ou attendue)
		try {
			// Collections and arrays are rebuilt element by element only when the subclass asks
			// for it. Otherwise the whole value goes through castToExpected.
			if (this.parseCollections() && MBeanUtils.isCollectionInstance(itemToHandle, true)) {
				Collection<Object> newCollection = null;

				Class<?> eType = internalExpectedType;
				// Le type attendu (positionné à la compilation) est une collection : on l'utilise
				if (eType != null && MBeanUtils.isCollectionClass(internalExpectedType, false)) {
					// A collection class fixed at compile time decides the kind of collection
					// built.
					newCollection = MBeanUtils.newCollectionInstance(eType);
				} else {
					// An array has no collection class of its own, so a generic Collection
					// instance is built. Any other input keeps its own class.
					eType = itemToHandle.getClass().isArray() ? Collection.class : itemToHandle.getClass();

					newCollection = MBeanUtils.newCollectionInstance(eType);
				}

				// From here eType is the element target: the generic type if set, else
				// internalExpectedType. When both are null, elements are added unconverted.
				eType = (internalExpectedGenericType == null) ? internalExpectedType : internalExpectedGenericType;

				Iterator<Object> it = (Iterator) MRulesUtils.getIterator(itemToHandle);
				Object item = null;
				while (it.hasNext()) {
					item = this.specificHandleValue(ctxt, it.next());
					if (eType != null) {
						// Each element is converted after specificHandleValue, so subclasses see
						// raw elements.
						item = ConvertUtils.getDefaultInstance().cast(eType, item);
					}

					newCollection.add(item);
				}

				return newCollection;
			} else {
				return castToExpected(specificHandleValue(ctxt, itemToHandle), internalExpectedType, internalExpectedGenericType);
			}
		} catch (UtilsException e) {
			// Utility failures are reported against this accessor.
			throw new MAccessorException(e, this);
		}
	}

	/**
	 * Indique si l'accesseur doit considérer comme itérable (true) les collections retournées par l'accesseur "source" ou les ignorer (false).
	 */
	protected abstract boolean parseCollections();

	/**
	 * Méthode à implémenter pour gérer l'objet passé en paramètre.
	 * L'objet renvoyé est ensuite converti vers le type attendu par handleValue().
	 */
	protected abstract Object specificHandleValue(IExecutionContext ctxt, Object itemToHandle) throws MAccessorException;

	/** {@inheritDoc} */
	@Override
	public Class<?> getType(IContext ctxt) throws MAccessorException {
		// Une classe termine a été choisie, c'est elle qui gagne
		if (internalExpectedType != null) return internalExpectedType;
		
		// Un type générique a bien été spécifié, alors on utilise la classe mère du type générique
		if (internalExpectedGenericType != null) return Collection.class;
		
		// Sinon, valeur non précisée par l'utilisateur, on utilise celle de la source
		return source.getType(ctxt);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
		// Un type collection a été choisi manuellement, alors on prend celui là
		if (internalExpectedGenericType != null) return internalExpectedGenericType;
		
		// Sinon on récupére la valeur de la source
		return source.getGenericCollectionType(ctxt);
	}

	/**
	 * Indique si l'accesseur doit être itéré ou pas par le moteur
	 * d'exécution.
	 */
	@Override
	public boolean isShouldIterate() {
		return source.isShouldIterate();
	}

	/**
	 * Initialise l'identifiant interne de cache du résultat.
	 */
	@Override
	public final void setInternalCacheIdentifier(Integer internalIdentifier) {
		this.internalCacheIdentifier = internalIdentifier;
	}

	/**
	 * Retourne l'identifiant interne de cache du résultat.
	 */
	@Override
	public final Integer getInternalCacheIdentifier() {
		return internalCacheIdentifier;
	}
	
	/**
	 * Indique si le résultat de cet accesseur doit être mis en cache
	 * (à true dans ce cas là), ou pas (à false dans ce cas là).
	 */
	@Override
	public boolean isInternalCacheIdentifierNeeded() {
		// Caching needs all three: not disabled at registration, a source that is not iterated,
		// and a source that uses the cache.
		return !nocache && !source.isShouldIterate() && isCacheUsed();
	}

	/**
	 * Renvoi un clone profond de l'objet.
	 */
	@Override
	public AbstractReadSourceAccessor clone() {
		AbstractReadSourceAccessor clone = (AbstractReadSourceAccessor) super.clone();
		// The source is cloned too, so a clone never shares its source with the original.
		clone.source = MAddonsUtils.cloneAddon(source);
		return clone;
	}

	/**
	 * Implémentation de equals(Object).
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;

		// Exact class match: two different subclasses are never equal, even with equal fields.
		if (obj == null || getClass() != obj.getClass()) return false;

		AbstractReadSourceAccessor o = (AbstractReadSourceAccessor) obj;

		// Cache identifier and nocache are left out, so two accessors compiled the same way
		// compare equal whatever their cache state.
		return MBeanUtils.eq(source, o.source) && MBeanUtils.eq(internalExpectedType, o.internalExpectedType) && MBeanUtils.eq(internalExpectedGenericType, o.internalExpectedGenericType);
	}

	/** Implémentation de hashCode(). */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, keeping the two consistent.
		return MBeanUtils.computeHashCode(source) + MBeanUtils.computeHashCode(internalExpectedType) + MBeanUtils.computeHashCode(internalExpectedGenericType);
	}

	/** {@inheritDoc} */
	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		outer.write(getImplementationId()).write('(');
		outer.write(source);
		outer.write(')');
	}

	/**
	 * Indique si la valeur source peut être processée dès la phase de
	 * compilation.
	 */
	@Override
	public boolean isConstantValue() {
		return source.isConstantValue();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCacheUsed() {
		return source.isCacheUsed(); 
	}

	public IReadAccessor getSource() {
		return source;
	}

	public void setSource(IReadAccessor source) {
		this.source = source;
	}
	
	private static void checkLicence() {
		// An end of 0 or less means no expiry. Otherwise it is compared with the wall clock in
		// milliseconds.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
