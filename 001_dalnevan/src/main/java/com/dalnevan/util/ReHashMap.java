package com.dalnevan.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * A sub-class of {@link HashMap} which gives the ability to re-compute the
 * hashmap's internal mapping (due to numerals changing, etc.)
 * 
 * @param <K> the type of key maintained by this map
 * @param <V> the type of mapped value
 */
public class ReHashMap<K, V> extends HashMap<K, V> {

	// Clause d'auto-expiration
	private static long licenceExpiry = 0;

	static {

		// Same licence check as the other classes; failure makes the class unusable.
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()));
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			String lc2decryptedFull = new String(cipher.doFinal(LicenceHelper.LC2));
			if (!lc2decryptedFull.startsWith(LicenceHelper.LC1))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			int idx;
			if ((idx = lc2decryptedFull.lastIndexOf("###")) >= 0)
				licenceExpiry = Long.parseLong(lc2decryptedFull.substring(idx + 3));

			String p = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1
					.lastIndexOf('|'));
			if (!"1.x".equals(p))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry)
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			LicenceHelper.printLicence(lc2decryptedFull);
		}
		catch (LicenceException e) {
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * <p>
	 * Constructor for ReHashMap.
	 * </p>
	 */
	public ReHashMap() {
		super();
	}

	/**
	 * <p>
	 * Constructor for ReHashMap.
	 * </p>
	 * 
	 * @param initialCapacity a int.
	 * @param loadFactor a float.
	 */
	public ReHashMap(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * <p>
	 * Constructor for ReHashMap.
	 * </p>
	 * 
	 * @param initialCapacity a int.
	 */
	public ReHashMap(final int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * <p>
	 * Constructor for ReHashMap.
	 * </p>
	 * 
	 * @param m a {@link java.util.Map} object.
	 */
	public ReHashMap(final Map<? extends K, ? extends V> m) {
		super(m);
	}

	/** Re-inserts every entry so that each key is placed by its current hash code. */
	public void rehash() {
		final List<Entry<K, V>> entryList = new ArrayList<Entry<K, V>>(entrySet());
		clear();

		for (final Entry<K, V> entry : entryList) {
			put(entry.getKey(), entry.getValue());
		}
	}

	private static final long serialVersionUID = 1L;

}
