package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantPropertiesTable;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Pair;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertySource;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * This class verifies that all addons in a ruleset are used only once. If the same addon is used several times, only one subtree
 * is kept in memory and the other subtrees are replaced by references to this first subtree.<br>
 * Debug infos will be concatenated in the resulting addon.<br>
 */
public class MDeduplicationOptimizer extends AbstractRecursiveOptimizer {

	/**
	 * Context property key under which the map lives for the duration of one pass.
	 */
	private static final String MAP_KEY = "com.dalnevan.mrules.optimizer.MDeduplicationOptimizer.MAP_KEY";

	private static final String __MODULE_NAME =							"BRE";
	private static final String __LICENCE_VERSION =						"2";							// To be used to check licence version.
	private static long __LICENCE_ENDS =								0;

	public MDeduplicationOptimizer() {
		super();
	}

	/**
	 * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#pOptimize(ICompilationContext, IAddon)
	 */
	@Override
	protected void pOptimize(ICompilationContext pCtxt, IAddon pAddon) throws MRuleValidationException {
		// A fresh map for every pass, so addons from an earlier run can never match.
		pCtxt.setProperty(MDeduplicationOptimizer.MAP_KEY, new HashMap<IAddon, Pair>());
		super.pOptimize(pCtxt, pAddon);
		@SuppressWarnings("unchecked")
		HashMap<IAddon, Pair> lMap = (HashMap<IAddon, Pair>) pCtxt.getProperty(MDeduplicationOptimizer.MAP_KEY);
		if (pCtxt.getLog().isDebugEnabled()) {
			int lUpdateCount = 0;
			// Each count is the number of uses, and every use beyond the first was replaced. For
			// example, three equal addons give count 3, i.e. 2 deduplicated.
			for (Pair lP : lMap.values()) {
				lUpdateCount += ((Integer) lP.second).intValue() - 1;
			}
			pCtxt.getLog().debug("Ending deduplication with " + lUpdateCount + " deduplicated addons.");
		}
		// Removed so the map and the addons it holds do not outlive this pass.
		pCtxt.removeProperty(MDeduplicationOptimizer.MAP_KEY);
	}

	/**
	 * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doBeforeChildren(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo, com.dalnevan.mrules.addon.IAddon)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected IAddon doBeforeChildren(ICompilationContext pCtxt, IAddon pParentAddon, PersistantPropertyInfo pCurrentProperty,
			IAddon pCurrentNode) throws MRuleValidationException {
		// Top node is the ruleset : no check.
		if (pParentAddon != null && StringUtils.isEmpty(pCurrentNode.getName())) {
			// Only unnamed, non-root addons are deduplicated. The map relies on the addons'
			// equals/hashCode, so distinct but equal instances collapse onto the first one seen.
			HashMap<IAddon, Pair> lMap = (HashMap<IAddon, Pair>) pCtxt.getProperty(MDeduplicationOptimizer.MAP_KEY);
			Pair lPair = lMap.get(pCurrentNode);
			if (lPair != null) {
				// The count feeds only the debug statistic logged at the end of pOptimize.
				lPair.second = Integer.valueOf(((Integer) lPair.second).intValue() + 1);
				// Merge debug infos and be done.
				mergeDebugInfos(pCurrentNode, (IAddon) lPair.first);
				// Every later equal node is replaced by this same instance. The kept subtree is
				// then shared, and a change to it shows up at every place it is used.
				return (IAddon) lPair.first;
			}
			// The first occurrence becomes the kept instance, with a use count of 1.
			lMap.put(pCurrentNode, new Pair(pCurrentNode, Integer.valueOf(1)));
		}
		return null;
	}

	/**
	 * Merges debug infos from pSource in pTarget (with a little smart reflection magic in it).
	 * <br>@param pSource Source addon.
	 * <br>@param pTarget Target addon.
	 * @throws MRuleValidationException If a property of the addons cannot be read.
	 */
	private void mergeDebugInfos(IAddon pSource, IAddon pTarget) throws MRuleValidationException {
		// If the target's info is empty it takes the source's. If both are non-empty they are
		// joined with a newline. An empty source leaves the target unchanged.
		String lDbg = pTarget.getDebugInfo();
		if (StringUtils.isEmpty(lDbg)) {
			lDbg = pSource.getDebugInfo();
		}
		else if (!StringUtils.isEmpty(pSource.getDebugInfo())) {
			lDbg += "\n" + pSource.getDebugInfo();
		}
		pTarget.setDebugInfo(lDbg);
		// Each persistent property is read from both addons. The target is expected to have the
		// same shape because it compared equal. Nested addons and collections are merged
		// recursively; other values are ignored.
		PersistantPropertiesTable lProps = MAddonsUtils.getPersistantProperties(pSource.getClass());
		try {
			for (PersistantPropertyInfo lP : lProps.getProperties()) {
				IProperty lComp = ConfigDiscovery.getPropertyCompiler().compile(lP.getProperty());
				Object lVal = lComp.get(new PropertySource(pSource));
				if (lVal != null) {
					Class<?> lValCl = lVal.getClass();
					if (IAddon.class.isAssignableFrom(lValCl)) {
						IAddon lTV = (IAddon) lComp.get(new PropertySource(pTarget));
						mergeDebugInfos((IAddon) lVal, lTV);
					}
					else if (Collection.class.isAssignableFrom(lValCl)) {
						mergeInCollection((Collection<?>) lVal, (Collection<?>) lComp.get(new PropertySource(pTarget)));
					}
				}
			}
		}
		catch (UtilsException _ue) {
			throw new MRuleValidationException(_ue);
		}
	}

	/**
	 * Merges debug infos from pSrcColl in pTgtColl.
	 * <br>@param pSrcColl Source collection.
	 * <br>@param pTgtColl Target collection.
	 * @throws MRuleValidationException If a property of the contained addons cannot be read.
	 */
	private void mergeInCollection(Collection<?> pSrcColl, Collection<?> pTgtColl) throws MRuleValidationException {
		// The two collections are walked in step, so the target needs at least as many elements as
		// the source. A null source element is skipped, but the target iterator still advances to
		// keep positions aligned.
		Iterator<?> lSCI = pSrcColl.iterator();
		Iterator<?> lTCI = pTgtColl.iterator();
		while (lSCI.hasNext()) {
			Object lValue = lSCI.next();
			Object lTV = lTCI.next();
			if (lValue != null) {
				Class<?> lValCl = lValue.getClass();
				if (IAddon.class.isAssignableFrom(lValCl)) {
					mergeDebugInfos((IAddon) lValue, (IAddon) lTV);
				}
				else if (Collection.class.isAssignableFrom(lValCl)) {
					mergeInCollection((Collection<?>) lValue, (Collection<?>) lTV);
				}
			}
		}
	}

	/**
	 * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doAfterChildren(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo, com.dalnevan.mrules.addon.IAddon)
	 */
	@Override
	protected IAddon doAfterChildren(ICompilationContext pCtxt, IAddon pParentAddon, PersistantPropertyInfo pCurrentProperty,
			IAddon pCurrentNode) throws MRuleValidationException {
		// No processing after the children have been scanned.
		return null;
	}

	static {
		// Same licence check as in the constant optimizer. Any failure aborts class
		// initialization.
		try {
			// Check licence.
			Cipher lCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey lPubK = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			lCipher.init(Cipher.DECRYPT_MODE, lPubK);
			byte[] lDecoded = lCipher.doFinal(LicenceHelper.LC2);
			MessageDigest lMD = MessageDigest.getInstance("SHA-256");
			byte[] lShouldBeSameShit = lMD.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(lDecoded, lShouldBeSameShit)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			String[] lCs = LicenceHelper.LC1.split("\\|");
			if (!lCs[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(lCs[4]);
			}
			// Check version and module name.
			if (!MDeduplicationOptimizer.__LICENCE_VERSION.equals(lCs[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lCs[1]));
			}
			if (!lCs[2].matches(".*\\;?" + MDeduplicationOptimizer.__MODULE_NAME + "\\;?" + ".*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, MDeduplicationOptimizer.__MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(lCs);
		}
		catch (LicenceException _le) {
			throw _le;
		}
		catch (Exception _e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _e);
		}
	}

	private static void checkLicence() {
		if (MDeduplicationOptimizer.__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > MDeduplicationOptimizer.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}

}
