/*
 * Wraps another iterator and converts each element it yields to a target class through the shared
 * ConvertUtils instance. Conversion failures are turned into the unchecked
 * MRuleInternalRuntimeException. hasNext delegates straight to the source, and removal is refused.
 * A static block verifies a signed licence when the class is first initialized, so the class can
 * only be used once that check has passed.
 */
package com.dalnevan.mrules.util.iterate;

import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;

public class CastIterator<T> implements Iterator<T> {

	private final Iterator<? extends Object> it;
	private final Class<T> targetType;
	
	public CastIterator(Iterator<? extends Object> it, Class<T> targetType) {
		this.it = it;
		// A null target type is replaced by Object.class, so the field is never null after
		// construction.
		this.targetType = targetType == null ? (Class<T>)Object.class : targetType;
	}
	
	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public T next() {
		try {
			// Each call pulls exactly one source element and hands it to ConvertUtils.cast with
			// the target type. The checked UtilsException is rethrown unchecked so the method
			// keeps the Iterator signature.
			return targetType != null ? ConvertUtils.getDefaultInstance().cast(targetType, it.next()) : (T)it.next();
		}
		catch(UtilsException ex) {
			throw new MRuleInternalRuntimeException(ex);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove is not supported.");
	}
	
	/*
	 * BEGIN LICENCE MANAGEMENT
	 */
	private static final String __MODULE_NAME = "BRE";
	
	private static final String __LICENCE_VERSION = "2";
	
	private static long __LICENCE_ENDS;

	static {
		__LICENCE_ENDS = 0L;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// The licence text LC1 is accepted only if RSA-decrypting LC2 with the embedded public
			// key yields exactly the SHA-256 digest of LC1's UTF-8 bytes.
			if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 is pipe-separated: field 1 holds the licence version, field 2 the module list
			// and field 4 an optional end time compared against System.currentTimeMillis. A text
			// with fewer than five fields raises ArrayIndexOutOfBoundsException, which the generic
			// catch below reports as MRE_LICENCE_INVALID.
			String sparts[] = LicenceHelper.LC1.split("\\|");
			if(! sparts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sparts[4]);
			}
			if(! __LICENCE_VERSION.equals(sparts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sparts[1]));
			}
			if(! sparts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(sparts);
		}
		catch(LicenceException ex1) {
			throw ex1;
		}
		catch(Exception ex2) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex2);
		}
	}
	
	private static void checkLicence() {
		if(__LICENCE_ENDS > 0L) {
			if(System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
	/*
	 * END LICENCE MANAGEMENT
	 */
}
