/*
 * Returns the value of a source accessor, or null when MBeanUtils.isContentEmpty reports that
 * value as empty. Compiling checks that a source is set and hands it the same expected types,
 * since the result is either the source's value or null. At execution specificHandleValue receives
 * the source value and applies the emptiness test. A static initializer checks a signed licence
 * record when the class loads.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * accesseur permettant de récupérer la valeur d'un autre accesseur 
 * si cette valeur n'est pas une collection, une string ou une map vide
 * 
 */
public class MNullIfEmptyAccessor extends AbstractReadSourceAccessor {

	private static final long serialVersionUID = 5108768719129317709L;
	public static final String NULLIFEMPTY_ID = "NULLIFEMPTY";
	
	/**
	 * Constructeur par défaut
	 * 
	 */
	public MNullIfEmptyAccessor() {
		super();
	}

    /**
     * Constructeur
     * @param source l'accesseur source
     */
    public MNullIfEmptyAccessor(IReadAccessor source) {
        super(source);
    }
    
	@Override
	@SuppressWarnings({ "unchecked" })
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
		if(this.source == null) {
			throw new MRuleValidationException(
					new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		}
		// The expected type is passed unchanged because this accessor never changes the type of
		// the source value, only replaces it with null.
		source.compileRead(ctxt, expectedType);
	}

	@SuppressWarnings({ "unchecked" })
    @Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) throws MRuleValidationException {
		if(this.source == null) {
			throw new MRuleValidationException(
					new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		}
		source.compileRead(ctxt, expectedType, expectedGenericType);
	}

	@Override
	protected boolean parseCollections() {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object specificHandleValue(IExecutionContext ctxt, Object o) throws MAccessorException {
		
		// Tri-state result: TRUE gives null, FALSE gives the value, and null means the value's
		// type is not supported. In that case the value is returned unchanged and an info message
		// is logged.
		Boolean b = MBeanUtils.isContentEmpty(o);
		
		if(b == null) {
			if(ctxt.getLog().isInfoEnabled()) {
				ctxt.getLog().info(MRulesMessages.MRE_ISEMPTY_UNSUPPORTED.getMessage(new Object[] {o.getClass()}));
			}
			return o;
		} 
		
		if(b){
			return null;
		} 
		
		return o;
	}
	
	@Override
	public Class<?>[] getGenericTypes(IContext ctxt) throws MAccessorException {
		// Generic types come from the source, since the result is the source's own object or null.
		return this.source.getGenericTypes(ctxt);
	}

	@Override
	public String getImplementationId() {
		return NULLIFEMPTY_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		// Writes for example "NULLIFEMPTY(x)" for a source rendered as x.
		outer.write(this.getImplementationId()).write('(');
		outer.write(this.source);
		outer.write(')');
	}
	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry in epoch milliseconds, left at 0 (no expiry) when field 4 of the licence record is
	 * blank.
	 */
	private static long __LICENCE_ENDS = 0;

	static {
		try {

			// Decrypts LC2 with the embedded RSA public key and compares it with the SHA-256
			// digest of LC1. Then checks the version field, the module field and the expiry, and
			// throws LicenceException on the first failure.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			
			byte[] digest = cipher.doFinal(LicenceHelper.LC2);
			
			byte[] mdigest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

			if (!Arrays.equals(digest, mdigest)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			String[] infos = LicenceHelper.LC1.split("\\|");
			
			if (!infos[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(infos[4]);
			}

			if (!__LICENCE_VERSION.equals(infos[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
			}

			if (!infos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			
			checkLicence();
			
			LicenceHelper.printLicence(infos);

		} catch(LicenceException le) {
			// Licence errors pass through, and any other failure while reading the record becomes
			// an invalid-licence error.
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence() {
		// The licence is expired only when an expiry is set and the current time is past it.
		if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
