/*
 * Reports at execution whether a property can be reached: it returns TRUE when the property is
 * readable from the read base, or failing that writable from the write base, and FALSE otherwise.
 * At compilation it only logs warnings, one for any compilation level other than LIGHT and one for
 * a property that is a variable. internalCompileValue and internalGet override hooks declared by
 * AbstractPropertyCheckAccessor. The result is reported as cacheable whatever the property.
 * Loading the class first runs the licence check in its static initializer.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.property.IProperty2;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MAvailableAccessor extends AbstractPropertyCheckAccessor {
	

	/** UID. */
	private static final long serialVersionUID = -317161220203905936L;
	
	public static final String AVAILABLE_ID = "AVAILABLE";

	private static final String	__MODULE_NAME			= "BRE";
	private static final String	__LICENCE_VERSION	= "2";
	/**
	 * End of licence validity in epoch milliseconds; it stays 0 when the record gives no end date,
	 * and checkLicence only tests the date when it is positive.
	 */
	private static long					__LICENCE_ENDS		= 0;

	static {
		try {
			// Licence check : le contenu déchiffré de LC2 doit correspondre au SHA-256 de LC1
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			// LC1 is a pipe-separated record: field 1 must be the version, field 2 must contain
			// the module name, and field 4 may hold the end date.
			String[] licenceInfo = LicenceHelper.LC1.split("\\|");

			if (!licenceInfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceInfo[4]);

			if (!"2".equals(licenceInfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfo[1]));

			// The pattern accepts the module name anywhere in field 2, with optional semicolons
			// around it, so it also matches inside a longer token.
			if (!licenceInfo[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

			checkLicence();

			LicenceHelper.printLicence(licenceInfo);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Constructeur classique.
	 */
	public MAvailableAccessor() {
		super();
	}

	/**
	 * Constructeur "rapide".
	 * 
	 * @param propertyPath la propriété à récupérer dans l'objet source.
	 */
	public MAvailableAccessor(String propertyPath) {
		super(propertyPath);
	}

	/** 
	 * {@inheritDoc} <br/><br/>
	 * 
	 * Avertit si le niveau de compilation n'est pas LIGHT ou si la propriété est une variable.
	 */
	@Override
	protected void internalCompileValue(ICompilationContext	env, IProperty2 property) throws MRuleValidationException, UtilsException {
		// These are warnings only, and compilation carries on in both cases.
		if (env.getCompilationLevel() != CompilationLevel.LIGHT) {
			env.getLog().warn("AVAILABLE accessor is compiled with STANDARD level. This may be cause of errors later in this process.");
		}
		
		if (property.isVar()) {
			env.getLog().warn("AVAILABLE accessor is checking a variable, which makes no sense.");
		}
	}

	/**
	* {@inheritDoc} <br/><br/>
	* 
	* Teste l'accessibilité en lecture, puis en écriture, de la propriété.
	*/
	@Override
	protected Boolean internalGet(IExecutionContext ctxt, IProperty2 property) throws MAccessorException, UtilsException {
		Boolean ok = Boolean.FALSE;

		// The read base is tried first and the write base only when the property is not readable,
		// so either kind of access yields TRUE.
		if (property.isReadable(ctxt.getCachedPropertySource(ctxt.getReadBase()))) {
			ok = Boolean.TRUE;
		} else if (property.isWriteable(ctxt.getCachedPropertySource(ctxt.getWriteBase()))) {
			ok = Boolean.TRUE;
		}

		return ok;
	}

	/**
	 * Renvoi l'identifiant de cet accesseur.
	 */
	@Override
	public String getImplementationId() {
		return AVAILABLE_ID;
	}

	@Override
	public MAvailableAccessor clone() {
		return (MAvailableAccessor) super.clone();
	}
	
	// Le résultat du test d'accessibilité est toujours mis en cache
	@Override
	public boolean isCacheUsed() {
		return true;
	}
	
	/**
	 * Called once from the static block. With an end date of 1000 and a clock at 1001 ms it throws
	 * an expiry error.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
