/*
 * Splits the text form of a source value on a separator and returns the pieces as a String array.
 * At compile time the accessor records the result type it will report, and the source is compiled
 * to read a CharSequence. At run time the base class supplies the source value to
 * specificHandleValue. getType and getGenericCollectionType then report the recorded types. Class
 * loading also runs a licence check that can stop the class from initializing.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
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
 * Accessor that splits values and returns an array.
 * 
 */
@PersistantProperties(properties =
{
	/* Proprietes sauvegardees/recuperees */
	@PersistantProperty(
		property = "separator", defaultValue = ";")
})
public class MSplitAccessor extends AbstractReadSourceAccessor
{
	/**
	 * Constant used to recognize the split accessor, for example in the parsing.
	 */
	public static final String SPLIT_ID = "SPLIT";
	
	private static final long serialVersionUID = 3774805576531442450L;
	
	/**
	 * The separator to split the string on.
	 */
	private String separator = ";";
	
	/**
	 * <b>Licence</b>
	 */
	private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$
	private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$
	// Stays 0 when the licence gives no end time, and checkLicence treats 0 as never expiring.
	private static long __LICENCE_ENDS = 0;

	static
	{
		/* Verification de la licence */
		try
		{
			// The RSA public key is decoded from the embedded Base64 text. It is used to decrypt
			// LicenceHelper.LC2.
			Cipher aCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			aCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); //$NON-NLS-1$
			// The licence is valid only if the decrypted LC2 bytes equal the SHA-256 digest of LC1
			// encoded as UTF-8.
			if (!Arrays.equals(aCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); //$NON-NLS-1$
			// LC1 holds '|'-separated fields. Index 1 is the version, index 2 the module list and
			// index 4 the end time in milliseconds, compared with System.currentTimeMillis(). A
			// missing field raises an exception that is reported as an invalid licence.
			String[] aLicence = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
			if (!aLicence[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(aLicence[4]);
			if (!__LICENCE_VERSION.equals(aLicence[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, aLicence[1]));
			// The module name must appear somewhere in the module list field.
			if (!aLicence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); //$NON-NLS-1$ //$NON-NLS-2$
			checkLicence();
			LicenceHelper.printLicence(aLicence);
		}
		catch (LicenceException e)
		{
			// A LicenceException is rethrown as is. Any other failure, such as a bad key or an
			// unparsable end time, is wrapped as an invalid licence. In both cases class
			// initialization fails.
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * Creates a new accessor.
	 */
	public MSplitAccessor()
	{
		super();
	}

	/**
	 * Creates a non-compiled accessor.
	 * @param source
	 *            The source accessor
	 */
	public MSplitAccessor(IReadAccessor source)
	{
		super(source);
	}

	/**
	 * Creates a user defined accessor.
	 * @param source
	 *            The source accessor
	 * @param separator
	 *            The separator which should be used to split the source value.
	 */
	public MSplitAccessor(IReadAccessor source, String separator)
	{
		super(source);
		this.separator = separator;
	}
	
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException
	{
		if (source == null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this); //$NON-NLS-1$
		if (separator == null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "separator"), this); //$NON-NLS-1$
		// A non-collection expected type becomes the element type. For example, String.class gives
		// a Collection of String. A null or collection type is kept, with String as the element
		// type.
		if (expectedType != null && !MBeanUtils.isCollectionClass(expectedType, true))
		{
			internalExpectedType = Collection.class;
			internalExpectedGenericType = expectedType;
		}
		else
		{
			internalExpectedType = expectedType;
			internalExpectedGenericType = String.class;
		}
		// The source is compiled only after both null checks have passed.
		source.compileRead(ctxt, CharSequence.class);
	}

	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
		throws MRuleValidationException
	{
		compileValue(ctxt, expectedType);
		// Replaces the element type chosen by compileValue, even with null.
		// getGenericCollectionType then falls back to String.
		internalExpectedGenericType = expectedGenericType;
	}

	/**
	 * Does not parse collections.
	 * @return <code>false</code>.
	 */
	@Override
	protected boolean parseCollections()
	{
		return false;
	}

	@Override
	public Object specificHandleValue(IExecutionContext ctxt, Object value) throws MAccessorException
	{
		if (value == null) return null;
		// String.split treats the separator as a regular expression, so '.' or '|' must be escaped
		// to split literally. With ";", "a;;b;" gives ["a", "", "b"], because trailing empty
		// strings are dropped.
		return value.toString().split(separator);
	}
	
	@Override
	public Class<?> getType(IContext ctxt) throws MAccessorException
	{
		// Without a recorded expected type, Collection is reported.
		if (internalExpectedType != null) return internalExpectedType;
		if (internalExpectedGenericType != null) return Collection.class;
		return Collection.class;
	}
	
	@Override
	public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException
	{
		if (internalExpectedGenericType == null) return String.class;
		return internalExpectedGenericType;
	}
	
	@Override
	public String getImplementationId()
	{
		return SPLIT_ID;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (super.equals(obj))
		{
			final MSplitAccessor other = (MSplitAccessor) obj;
			return MBeanUtils.<String> eq(this.separator, other.separator);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Adds the separator hash so that accessors equal under equals, which also compares
		// separators, get equal hashes.
		result += MBeanUtils.computeHashCode(this.separator);
		return result;
	}

	@Override
	public void toString(OuterWithLevel out) throws IOException
	{
		// Writes, for example, SPLIT(source, ";"), leaving out whichever of source or separator is
		// null.
		out.write(getImplementationId()).write('(');
		if (source != null) out.write(source);
		if (separator != null) out.write(", \"").write(separator).write('"'); //$NON-NLS-1$
		out.write(')');
	}
	
	/**
	 * Getter separator property.
	 * @return The separator to split the string on.
	 */
	public String getSeparator()
	{
		return separator;
	}

	/**
	 * Setter separator property.
	 * @param separator The separator to split the string on.
	 */
	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	/**
	 * <b>Licence</b><br>
	 * Verification de la date de validite de la licence
	 */
	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
