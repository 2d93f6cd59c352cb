/*
 * Orders objects by a prioritised list of properties. For each accessor in turn, it reads the
 * value from both objects through one private execution context and compares the two with a
 * GenericComparator configured for null placement and direction; the first non-zero result
 * decides. Each compare call stores objects as input on that shared context, so compare calls on
 * one instance must not overlap. Loading the class runs the same licence check, which throws when
 * it fails.
 */
package com.dalnevan.mrules.util.compare;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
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
import java.util.List;

import javax.crypto.Cipher;

/**
 * Generic comparator comparing several properties in specific order.
 */
public class GenericSubPropComparator implements Serializable, Comparator<Object> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Created once in the constructor and reused by every compare call; each read overwrites its
	 * input.
	 */
	private final MExecutionContext<Object> ctxt;
	private final GenericComparator internalComp;
	/**
	 * The list order sets the priority. An empty list makes every pair compare as 0.
	 */
	private final List<? extends IReadAccessor> on;

	/**
	 * Basic constructor from parameters required to compile the accessors to compare
	 * @param ctxt the execution context
	 * @param on the list of accessors defining the parts to compare
	 * @param nullFirst define {@code null} behavior
	 * @param asc {@code false} for descending
	 */
	public GenericSubPropComparator(IExecutionContext ctxt, List<? extends IReadAccessor> on, boolean nullFirst, boolean asc) {
		this.ctxt = ctxt.getSubContextForNewBases(null);
		this.internalComp = new GenericComparator(nullFirst, asc);
		this.on = on;
	}

	/**
	 * Compares the values read by each accessor in order, stopping at the
	 * first one that differs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object o1, Object o2) {
		try {
			int res = 0;
			// Stops at the first non-zero result. For on=[name, age] with ("Bob",30) and
			// ("Bob",25): the names give 0, the ages give 1, so the result is 1 ascending or -1
			// descending.
			for (int i = 0 ; res == 0 && i < on.size() ; i++) {
				IReadAccessor acc = on.get(i);
				// The input is set just before each read because the single context holds only one
				// input at a time.
				ctxt.setInput(o1);
				Object v1 = acc.get(ctxt);
				ctxt.setInput(o2);
				Object v2 = acc.get(ctxt);
				res = internalComp.compare(v1, v2);
			}
			return res;
		} catch (MAccessorException e) {
			throw new MRuleInternalRuntimeException(e);
		}
	}

	// tag::license[]
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;

	static {
		try {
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
		// Ends at the strictly later time; a stored 0 means no expiry.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// end::licCheck[]


}
