package com.dalnevan.mrules.util.compare;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;

/**
 * Generic comparator supporting inversion and custom position of {@code nulls}.<br>
 * In case of two objects that are not {@link Comparable}s or aren't comparable
 * altogether (one of the two are not a sub-class of the other) their
 * {@link String} representations are compared.
 */
public class GenericComparator implements Serializable, Comparator<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The null placement is decided before the asc inversion. So nullFirst with asc false puts
	 * nulls last.
	 */
	private boolean nullFirst;
	private boolean asc;
	
	/**
	 * Basic constructor.
	 * @param nullFirst if <code>true</code> {@code null}s are put first in list
	 * @param asc use ascending sort means that internal comparison is not changed
	 */
	public GenericComparator(boolean nullFirst, boolean asc) {
		this.nullFirst = nullFirst;
		this.asc = asc;
	}

	/**
	 * Generic comparing of two objects, delegating as much as possible to
	 * {@link Comparable#compareTo(Object)}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object o1, Object o2) {
		
		int res;
		// Catches the same instance and also two nulls, so the null branches below each see
		// exactly one null.
		if (o1==o2) {
			res = 0;
		} else if (o1==null) {
			res = (nullFirst ? -1 : 1);
		} else if (o2==null) {
			res = (nullFirst ? 1 : -1);
		} else if (o1 instanceof Comparable && (o2.getClass().isAssignableFrom(o1.getClass()) || o1.getClass().isAssignableFrom(o2.getClass()))) {
			if (o1.getClass().isAssignableFrom(o2.getClass())) {
				res = ((Comparable) o1).compareTo(o2);
			} else {
				res = invert(((Comparable) o2).compareTo(o1));
			}
		} else {
			// The fallback compares text, not values. Integer 10 against Long 9 compares "10" with
			// "9" and sorts 10 first.
			res = o1.toString().compareTo(o2.toString());
		}
		// Asc is "normal" / natural
		return (asc ? res : invert(res));
	}
	
	/**
	 * Reverses the sign of a comparison result.
	 * @param res the comparison result
	 * @return -1, 0 or 1, of the opposite sign to {@code res}
	 */
	private int invert(int res) {
		// The result is mapped to -1, 0 or 1 rather than negated, because -Integer.MIN_VALUE
		// overflows and stays negative.
		if (res > 0)
			return -1;
		if (res < 0)
			return 1;
		return 0;
	}

	// tag::license[]
	private static final String __MODULE_NAME = "BRE";
	/**
	 * Same licence rules as the other classes of this module. The check runs separately when this
	 * class loads.
	 */
	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;

	static {
		try {
			// Failure here fails the loading of this class, making the comparator unusable
			// everywhere in the same class loader.
			Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray())));
			dec.init(Cipher.DECRYPT_MODE, key);
			if (!Arrays.equals(dec.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			String[] licence = LicenceHelper.LC1.split("\\|");
			if (!licence[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licence[4]);
			}
			if (!__LICENCE_VERSION.equals(licence[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
			}
			if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licence);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	// end::license[]

	// tag::licCheck[]
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// end::licCheck[]

}
