/*
 * Wraps one import string as a persistable rules object and turns lists of class and package
 * imports into a single ImportHolder. Before the class can be used, its static initializer checks
 * licence data from LicenceHelper against an RSA signature. A wrong version, a missing module or a
 * past end time throws LicenceException, so loading the class fails. toImportHolder picks a class
 * holder, a package holder or a combiner of both, depending on which lists have entries, and fills
 * each through createImports. equals and hashCode depend only on the import string.
 */
package com.dalnevan.mrules.set;

import com.dalnevan.mrules.addon.IgnoreParentPersistantProperties;
import com.dalnevan.mrules.base.AbstractMRulesObject;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils.ClassImportHolder;
import com.dalnevan.util.MBeanUtils.ImportHolder;
import com.dalnevan.util.MBeanUtils.ImportHolderCombiner;
import com.dalnevan.util.MBeanUtils.PackageImportHolder;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;

@IgnoreParentPersistantProperties
public class LocalImportHolder extends AbstractMRulesObject
{
	private static final long serialVersionUID = 1L;

	private String localImport;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;
	// Verifies the signed licence data, then its version, module and expiry date.
	static {
		try{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			byte[] modulusByte = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
			PublicKey RSA_KEY = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(modulusByte));
			
			cipher.init(Cipher.DECRYPT_MODE, RSA_KEY);
			
			// The decrypted signature must equal the SHA-256 digest of the UTF-8 bytes of LC1; any
			// mismatch is reported as an invalid licence.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			
			// LC1 is pipe-separated: field 1 is the version, field 2 the module list and field 4
			// the end time in milliseconds. With fewer than five fields, an index exception is
			// caught below and wrapped as an invalid licence.
			String[] split = LicenceHelper.LC1.split("\\|");
			// A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
			// expiry.
			if (!split[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(split[4]);
			if (!__LICENCE_VERSION.equals(split[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
			// Both semicolons are optional, so the module name matches anywhere in field 2, for
			// example "X;BRE;Y" or plain "BRE".
			if (!split[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			checkLicence();
			LicenceHelper.printLicence(split);
		} catch(LicenceException e){
			throw e;
		} catch(Exception e){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public LocalImportHolder()
	{
		super();
	}

	public LocalImportHolder(String localImport)
	{
		super();
		this.localImport = localImport;
	}

	/**
	 * Returns null when both lists are null or empty. With one class and two packages, the result
	 * is a combiner of a class holder with one import and a package holder with two.
	 */
	public static ImportHolder toImportHolder(List<LocalImportHolder> classes, List<LocalImportHolder> packages)
	{
		final ImportHolder result;

		final boolean isClass = (classes != null) && !classes.isEmpty();
		final boolean isPackage = (packages != null) && !packages.isEmpty();

		if (isClass && isPackage)
		{
			final Collection<ImportHolder> imports = new ArrayList<ImportHolder>(2);
			imports.add(LocalImportHolder.createImports(new ClassImportHolder(), classes));
			imports.add(LocalImportHolder.createImports(new PackageImportHolder(), packages));
			result = new ImportHolderCombiner(imports);
		}
		else if (isClass)
		{
			result = LocalImportHolder.createImports(new ClassImportHolder(), classes);
		}
		else if (isPackage)
		{
			result = LocalImportHolder.createImports(new PackageImportHolder(), packages);
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Registers each entry's string in list order into the given holder and returns that same
	 * holder; a null list leaves it empty.
	 */
	private static <T extends ImportHolder> T createImports(final T importHolder, List<LocalImportHolder> localImports)
	{
		if (localImports != null)
		{
			for (final LocalImportHolder holder : localImports)
			{
				importHolder.registerImport(holder.getLocalImport());
			}
		}
		return importHolder;
	}

	public String getLocalImport()
	{
		return localImport;
	}

	public void setLocalImport(String localImport)
	{
		this.localImport = localImport;
	}

	@Override
	public int hashCode()
	{
		// A null import hashes to 0, consistent with equals treating two null imports as equal.
		if (localImport == null)
			return 0;
		return localImport.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		LocalImportHolder other = (LocalImportHolder) obj;
		if (localImport == null)
		{
			if (other.localImport != null)
				return false;
		} else if (!localImport.equals(other.localImport))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "localImport: " + localImport;
	}

	private static void checkLicence() {
		// An end time of 0 or less disables expiry; otherwise a current time past the end throws.
		// It is called only from the static block, so this runs once per class load.
		if ((__LICENCE_ENDS > 0) && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
