package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.NestedProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public class NestedProperty2 extends NestedProperty implements IProperty2
{
	private static final long serialVersionUID = 1L;

	/**
	 * Same licence check as the other property classes, run when this class is first loaded.
	 */
	static
	{
		try
		{
			final String __MODULE_NAME = "BRE";
			final String __LICENCE_VERSION = "2";
			long __LICENCE_ENDS = 0;
			
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    	cipher.init(Cipher.DECRYPT_MODE,  KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
	    	if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
	    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
	    	
			String parts[] = LicenceHelper.LC1.split("\\|");
			if(!parts[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(parts[4]);
			if(!__LICENCE_VERSION.equals(parts[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
			if(!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			
			if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			
			LicenceHelper.printLicence(parts);
		}
		catch(LicenceException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public NestedProperty2(List<? extends IProperty> properties)
	{
		super((List) properties);
	}

	@Override
	public boolean isVar()
	{
		// The first element of the chain decides whether the whole chain is a variable. An empty
		// list throws here.
		IProperty2 firstProperty = (IProperty2) getProperties().get(0);
		return firstProperty.isVar();
	}


	@Override
	public boolean isLocalVar()
	{
		IProperty2 firstProperty = (IProperty2) getProperties().get(0);
		return firstProperty.isLocalVar();
	}


	@Override
	public boolean isGlobalVar()
	{
		IProperty2 firstProperty = (IProperty2) getProperties().get(0);
		return firstProperty.isGlobalVar();
	}


	@Override
	public void optimize(ICompilationContext ctxt, IPropertySource source) throws MRuleValidationException
	{
		// States are pushed outer then inner and popped in reverse order by the finally blocks.
		// The source is therefore restored even when an element's optimize throws.
		try
		{
			source.pushState();
			try
			{
				source.pushArgState();
				//Pas de contexte d'arguments pour une arborescence de properties
				source.setCurArg(null);
				// Each element is optimized against the source left by the previous one. Only
				// elements before the last move the source down to their result.
				for(int i = 0; i < getProperties().size() ; i++)
				{
					((IProperty2) getProperties().get(i)).optimize(ctxt, source);
					if(i < getProperties().size() - 1)
					{
						//Pour une arborescence de property, à chaque itération (excepté la dernière),
						//on essaie de récupérer la sous source.
						//Si l'on ne peut pas, on ne pourra pas calculer les types générique dessous
						//On ne fige donc pas le type. Dès le prochain optimize on va tenter de
						//récupérer la sous source générée par le runtime. Si on y parvient alors
						//à l'itération suivante on peut affiner l'optimize.
						//à noter que l'hypothèse est faite que si à l'exécution on a pu récupérer
						//la sous source ici alors à l'optimize la récupération de cette sous source
						//n'est pas sujette à des exceptions (que l'on catch alors par défaut).
						//Dans le cas inverse cela rend optimum... même si cela ne bloque pas le système.
						//à prendre en compte lors de l'optimisation de ces propriétés à l'avenir
						Object p;
						// With no known type there is nothing to resolve against. The remaining
						// elements are not optimized on this pass.
						if(source.getCurSourceType() == null)
							break;//TODO A prendre en compte dans la doc ou le full name
						// A runtime value, if one is available, becomes the next source. Otherwise
						// only its declared type is carried forward.
						if((p = getProperties().get(i).get(source)) != null)
							source.setCurSource(p);
						else
							source.setCurSourceType(getProperties().get(i).getType(source));
					}
				}
			}
			catch(UtilsException e)
			{
				// Wrapped so that callers see a validation error. Both states are still popped.
				throw new MRuleValidationException(e);
			}
			finally
			{
				source.popArgState();
			}
		}
		finally
		{
			source.popState();
		}
	}


	@Override
	public void parentWasRegistered(ICompilationContext ctxt, IAddon parent) throws MRuleValidationException
	{
		// Every element of the chain is notified, in chain order.
		for(int i = 0; i < getProperties().size() ; i++)
		{
			((IProperty2) getProperties().get(i)).parentWasRegistered(ctxt, parent);
		}
	}

}
