package com.dalnevan.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Allows you to specify certain rounding information.
 * 
 * The string representation of a rounder is basically the decimals number,
 * followed by the RoundingMode. If not specified, 'HALF_UP' is assumed.
 * Additionally, trailing zeros are assumed to be stripped. To keep zeros,
 * include 'F' at the start: 'F' followed by decimals, followed by the
 * RoundingMode.
 * 
 * Any Rounder with null decimals implies you merely with to strip trailing
 * zeros.
 * 
 * Usage is fairly straight-forward: <code><pre>
 * 	BigDecimal i = new BigDecimal("0.12345");
 * 	Rounder d = new Rounder(2);
 * 	System.out.println(d.round(i));
 * 	//Prints 0.12
 * </pre></code>
 * 
 * All results of {@link Rounder#round(java.math.BigDecimal)} are stripped of
 * trailing zeros, unless you explicitly call
 * {@link #setStripTrailingZeros(boolean)} with false. You may also directly
 * manipulate results, similarly, by calling
 * {@link Rounder#strip(java.math.BigDecimal)} or
 * {@link Rounder#stripDecimalZeros(java.math.BigDecimal)}.
 * 
 * 
 */
public class Rounder implements Serializable, Cloneable {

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

	private static final long serialVersionUID = 5457776670938120648L;

	private static final Pattern PARSE_PATTERN;

	static {
		// Alternation of every RoundingMode name, so any mode is accepted by name.
		final StringBuilder rmpattern = new StringBuilder();
		for (final RoundingMode m : RoundingMode.values())
			rmpattern.append(m.name()).append('|');
		// chop off last '|'
		rmpattern.setLength(rmpattern.length() - 1);
		final StringBuilder sb = new StringBuilder();
		// Optional flag, optional digits, optional mode, e.g. "F2HALF_EVEN" or "3". The empty
		// string matches too, giving null decimals, HALF_UP and stripping.
		sb.append("([T|F]{0,1})([0-9]*)(");
		sb.append(rmpattern.toString());
		sb.append("){0,1}");
		PARSE_PATTERN = Pattern.compile(sb.toString());
	}

	/**
	 * Important: decimals may be null, meaning no rounding is applied and
	 * values are only stripped.
	 */
	private Integer decimals;
	private RoundingMode mode;
	private boolean stripZeros;

	public Rounder() {
		this((Integer) null);
	}

	public Rounder(final Integer decimals) {
		this(decimals, RoundingMode.HALF_UP);
	}

	public Rounder(final Integer decimals, final RoundingMode rm) {
		this(decimals, rm, true);
	}

	public Rounder(final Integer decimals, final RoundingMode rm, final boolean stripZeros) {
		this.decimals = decimals;
		setMode(rm);
		this.stripZeros = stripZeros;
	}

	public Rounder(final String s) {
		final Matcher matcher = PARSE_PATTERN.matcher(s);
		if (!matcher.matches())
			throw new IllegalArgumentException("String does not represent a Rounder: " + s);
		// Only "F" turns stripping off; any other flag, or none, keeps it on.
		this.stripZeros = !"F".equals(matcher.group(1));
		String dt;
		if (((dt = matcher.group(2)) != null) && !"".equals(dt))
			this.decimals = Integer.valueOf(dt);
		if (((dt = matcher.group(3)) != null) && !"".equals(dt))
			this.mode = RoundingMode.valueOf(dt);
		else
			this.mode = RoundingMode.HALF_UP;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		if (!stripZeros)
			b.append('F');
		if (decimals != null)
			b.append(decimals);
		if ((mode != null) && (mode != RoundingMode.HALF_UP))
			b.append(mode);
		return b.toString();
	}

	/**
	 * With decimals 2 and HALF_UP, 0.125 becomes 0.13 and 1.50 becomes 1.5 after stripping. Null
	 * decimals only strips.
	 */
	public BigDecimal round(BigDecimal num) {
		if (num == null)
			return null;
		if (decimals != null)
			num = num.setScale(decimals, mode);
		return strip(num);
	}

	public BigDecimal strip(final BigDecimal num) {
		if (stripZeros)
			return stripDecimalZeros(num);
		return num;
	}

	/**
	 * stripTrailingZeros can give a negative scale, e.g. 100.0 becomes 1E+2; setScale(0) turns it
	 * back into 100. Input with scale 0 is returned as is.
	 */
	public static BigDecimal stripDecimalZeros(BigDecimal src) {
		if (src.scale() == 0)
			return src;
		src = src.stripTrailingZeros();
		if (src.scale() < 0)
			return src.setScale(0);
		else
			return src;
	}

	@Override
	public int hashCode() {
		// All three fields used by equals feed the hash; decimals of 0 make every hash 0.
		return (stripZeros ? 1 : 31) * (decimals == null ? -1 : decimals) * (mode.ordinal() + 1);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		if (MBeanUtils.eq(decimals, ((Rounder) obj).decimals)
				&& MBeanUtils.eq(stripZeros, ((Rounder) obj).stripZeros)
				&& MBeanUtils.eq(mode, ((Rounder) obj).mode))
			return true;
		else
			return false;
	}

	@Override
	public Rounder clone() {
		try {
			return (Rounder) super.clone();
		}
		catch (final CloneNotSupportedException e1) {
			// Object.clone does not throw for a Cloneable class; this branch only satisfies the
			// checked exception.
			return new Rounder(decimals, mode, stripZeros);
		}
	}

	public Integer getDecimals() {
		return decimals;
	}

	public void setDecimals(final Integer decimals) {
		this.decimals = decimals;
	}

	public RoundingMode getMode() {
		return mode;
	}

	/**
	 * Null becomes HALF_UP so round and hashCode never see a null mode. Final because the
	 * constructor calls it.
	 */
	public final void setMode(final RoundingMode mode) {
		this.mode = (mode == null) ? RoundingMode.HALF_UP : mode;
	}

	public boolean isStripTrailingZeros() {
		return stripZeros;
	}

	public void setStripTrailingZeros(final boolean stripZeros) {
		this.stripZeros = stripZeros;
	}
}
