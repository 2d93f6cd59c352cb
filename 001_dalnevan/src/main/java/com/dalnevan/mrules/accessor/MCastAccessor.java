/*
 * Converts a source accessor's value to a target type, which may be a collection with a target
 * element type. At compilation, compileValue or compileCollection sets internalExpectedType and
 * internalExpectedGenericType from targetType and targetGenericType. When those are null, they
 * fall back to the types the caller expects, and the source read is compiled against the result.
 * At execution the inherited handleValue casts the source value to those types.
 * specificHandleValue returns values unchanged and parseCollections is false, so the cast applies
 * to the whole value. Equality, hashing and the printed form all include both target types.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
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

@PersistantProperties(properties = {@PersistantProperty(property = "targetType"), @PersistantProperty(property = "targetGenericType")})
public class MCastAccessor extends AbstractReadSourceAccessor {
	
	/** UID. */
	private static final long	serialVersionUID	= 5108768719129317709L;
	
	/** Identifiant de l'accesseur. */
	public static final String CAST_ID = "CAST";

	// Type the value is forced to; when null, the type the caller expects is used instead.
	private Class<?>	targetType;
	
	// Element type for collection results. When set, compileValue switches to collection
	// compilation even if targetType is null or not a collection.
	private Class<?>	targetGenericType;

	private static final String	__MODULE_NAME			= "BRE";
	private static final String	__LICENCE_VERSION	= "2";
	private static long					__LICENCE_ENDS		= 0;

	static {
		try {
			// Licence check : le contenu déchiffré de LC2 doit correspondre au SHA-256 de LC1
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			String[] licenceInfo = LicenceHelper.LC1.split("\\|");

			if (!licenceInfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceInfo[4]);

			if (!"2".equals(licenceInfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfo[1]));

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
	 * Constructeur vide.
	 */
	public MCastAccessor() {
	}
	
	/**
	 * Constructeur avec la source.
	 */
	public MCastAccessor(IReadAccessor source) {
		super(source);
	}
	
	/**
	 * Constructeur avec la source et le type désiré.
	 */
	public MCastAccessor(IReadAccessor source, Class<?> targetType) {
		super(source);
		this.targetType = targetType;
	}
	
	/**
	 * Constructeur avec la source, le type désiré et le type des objets à l'intérieur.
	 */
	public MCastAccessor(IReadAccessor source, Class<?> targetType, Class<?> targetGenericType) {
		super(source);
		this.targetType = targetType;
		this.targetGenericType = targetGenericType;
	}
	
	/** {@inheritDoc} */
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
		check();
		
		// A collection target or any element type takes the collection path with a null generic
		// argument, so targetGenericType supplies the element type. Example: targetType null and
		// targetGenericType String give internalExpectedType equal to the caller's expected type,
		// with String as the element type.
		if (MBeanUtils.isCollectionClass(targetType, true) || targetGenericType != null) {
			compileCollection(ctxt, (Class) expectedType, null);
		} else {
			// Scalar case. With expected type Object and targetType Integer, the source is
			// compiled to read an Integer. Clearing the generic type keeps getType from answering
			// Collection.
			this.internalExpectedType = (targetType == null) ? expectedType : targetType;
			this.internalExpectedGenericType = null;
			
			// check() has already thrown if source is null, so this call always has a source.
			source.compileRead(ctxt, internalExpectedType);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) throws MRuleValidationException {
		check();
		
		// Each target overrides the caller's type separately. With targetType ArrayList and no
		// targetGenericType, the element type is the one the caller asked for.
		this.internalExpectedType = (targetType == null) ? expectedType : targetType;
		this.internalExpectedGenericType = (targetGenericType == null) ? expectedGenericType : targetGenericType;
		
		source.compileRead(ctxt, (Class) internalExpectedType, internalExpectedGenericType);
	}
	
	/** 
	 * Vérifie si tout est OK (source non nulle en fait).
	 */
	private void check() throws MRuleValidationException {
		if (source == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		}
	}

	/** 
	 * {@inheritDoc} <br/><br/>
	 * 
	 * Le parsing des collection n'est pas effectué : les collections restent des collections directement, sans modification avec le type de la source.
	 */
	@Override
	protected boolean parseCollections() {
		// With false, handleValue does not iterate a collection from the source. The whole value
		// goes to castToExpected with both expected types.
		return false;
	}

	/** 
	 * {@inheritDoc} <br/><br/>
	 * 
	 * Ne fait rien, renvoi la valeur telle qu'elle est passée.
	 */
	@Override
	public Object specificHandleValue(IExecutionContext ctxt, Object value) throws MAccessorException {
		return value;
	}

	/**
	 * Renvoi l'identifiant de cet accesseur.
	 */
	@Override
	public String getImplementationId() {
		return CAST_ID;
	}

	@Override
	public MCastAccessor clone() {
		return (MCastAccessor) super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;

		// super.equals returns true only for a non-null object of the same class, so the cast
		// below cannot fail.
		if (super.equals(obj)) {
			MCastAccessor o = (MCastAccessor) obj;

			return MBeanUtils.eq(targetType, o.targetType) && MBeanUtils.eq(targetGenericType, o.targetGenericType);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + MBeanUtils.computeHashCode(targetType) + MBeanUtils.computeHashCode(targetGenericType);
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		outer.write(getImplementationId()).write('(');

		outer.write(source);
		
		// Examples: "CAST(<source> AS java.lang.Integer)", or with only an element type String,
		// "CAST(<source> AS Collection OF java.lang.String)".
		if (targetType != null) {
			outer.write(" AS ").write(targetType.getName());
		} else if (targetGenericType != null) {
			outer.write(" AS Collection");
		}
		
		if (targetGenericType != null) {
			outer.write(" OF ").write(targetGenericType.getName());
		}

		outer.write(')');
	}

	public Class<?> getTargetType() {
		return targetType;
	}

	public void setTargetType(Class<?> targetType) {
		this.targetType = targetType;
	}
	
	public Class<?> getTargetGenericType() {
		return targetGenericType;
	}

	public void setTargetGenericType(Class<?> targetGenericType) {
		this.targetGenericType = targetGenericType;
	}
	
	// Runs once from the static block and throws only when an end date is set and the current time
	// is past it.
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
