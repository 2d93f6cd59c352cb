/*
 * Builds a new object of a named class by calling one of its public constructors with values read
 * from nested argument accessors. Compiling (compileValue or compileCollection, both through
 * commonCompile) resolves the class and picks a constructor through findConstructor, unless the
 * level is LIGHT, then compiles each argument accessor. The chosen constructor is kept in a
 * transient field. At execution internalGet uses that constructor or resolves one again, converts
 * each argument value to its parameter type and invokes it. A static initializer checks a signed
 * licence record when the class loads and throws LicenceException if the check fails.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Accesseur créant une nouvelle instance d'une classe
 * 
 * 
 */
@PersistantProperties(properties={
	    @PersistantProperty(property="className"),
	    @PersistantProperty(property="arguments", alias="argument"),
	    @PersistantProperty(property="argumentsTypes", alias="argumentType")
})
public class MNewInstanceAccessor extends AbstractReadAccessor {

	private static final long serialVersionUID = 6536864320669481707L;
	// Returned by getImplementationId and written first by toString.
	public static final String NEW_ID = "NEW";
	
	private String className;
	// Read in index order to give the constructor's arguments; null and empty both mean
	// no-argument construction.
	private List<? extends IReadAccessor> arguments;
	// Matched to arguments by index: either null, empty, or exactly one entry per argument, where
	// a null entry means the type is taken from the argument accessor.
	private List<String> argumentsTypes;
	
	// Set only by commonCompile and transient, so it is null after deserialization or a LIGHT
	// compile; internalGet then resolves a constructor on each call, and getType returns null.
	private transient Constructor<?> constructor;
	
	/**
	 * Constructeur par défaut
	 * 
	 */
	public MNewInstanceAccessor() {
	}
	
	/**
	 * Constructeur pour obtenir une nouvelle expression
	 * @param className le nom de la classe
	 */
	public MNewInstanceAccessor(String className) {
		this(className, null, null);
	}
	
	/**
	 * Constructeur pour obtenir une nouvelle expression
	 * @param className le nom de la classe
	 * @param arguments les arguments du construteur
	 */
	public MNewInstanceAccessor(String className, List<? extends IReadAccessor> arguments) {
		this(className, arguments, null);
	}
	
	/**
	 * Constructeur pour obtenir une nouvelle expression
	 * @param className le nom de la classe
	 * @param arguments les arguments du construteur
	 * @param argumentsTypes les types des arguments du constructeur, si nécessaire
	 */
	public MNewInstanceAccessor(String className, List<? extends IReadAccessor> arguments, List<String> argumentsTypes) {
		this.className = className;
		this.arguments = arguments;
		this.argumentsTypes = argumentsTypes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
		commonCompile(ctxt, expectedType, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) throws MRuleValidationException {
		commonCompile(ctxt, expectedType, expectedGenericType);
	}
	
	@SuppressWarnings("unchecked")
	private void commonCompile(ICompilationContext ctxt, Class<?> expectedType, Class<?> expectedGenericType) throws MRuleValidationException {
		// An empty class name is rejected before any class lookup is tried.
		if(StringUtils.isEmpty(this.className)) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this);
		}
		// At LIGHT level no class is loaded, so the arguments below are compiled without expected
		// types.
		if(ctxt.getCompilationLevel() != CompilationLevel.LIGHT) {
			try {
				// With compileTime true, a missing constructor comes back as null instead of
				// throwing, and a tie between candidates keeps the first one found.
				this.constructor = findConstructor(ctxt, true);
			} catch (MRuleInternalException e) {
				throw new MRuleValidationException(e, this);
			}
		}
		
		if(arguments != null) {
			
			Class<?>[] cs = null;
			// Indexing cs by argument position holds because findConstructor only returns
			// constructors whose parameter count equals the number of arguments.
			if(constructor != null) {
				cs = constructor.getParameterTypes();
			}
			
			for (int i = 0; i < arguments.size(); i++) {
				if(cs == null) {
					arguments.get(i).compileRead(ctxt);
				} else {
					arguments.get(i).compileRead(ctxt, cs[i]);
				}
			}
		}
	}
	
	private Constructor<?> findConstructor(IContext ctxt, boolean compileTime) throws MRuleInternalException {
		
		try {
			// Interfaces for collections and maps are replaced by the class MBeanUtils returns for
			// them, so that a constructor can be looked up on it.
			Class<?> c = MBeanUtils.forName(this.className, true, ctxt.getImports());
		
			if(MBeanUtils.isCollectionClass(c, false)) {
				c = MBeanUtils.getCollectionConcrete(c);
			}
			
			if(MBeanUtils.isMapClass(c)) {
				c = MBeanUtils.getMapConcrete(c);
			}
			
			Constructor<?> constructor = null;
			
			int nbArgs = (this.arguments == null ? 0 : this.arguments.size());
			int nbTypes = (this.argumentsTypes == null ? 0 : this.argumentsTypes.size());
			
			// A types list that does not match the argument count fails, unless it is empty: two
			// arguments with one type throws, two arguments with none goes on.
			if(nbArgs != nbTypes && nbTypes != 0) {
				throw new MRuleInternalException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this);
			}
			
			if(nbArgs == 0) {
				constructor = c.getConstructor();
			} else {
				Class<?>[] cs = new Class<?>[this.arguments.size()];
				for (int j = 0; j < this.arguments.size(); j++) {
					// An explicit type name wins. Otherwise the accessor's own type is used, and
					// at compile time the accessor is compiled before its type is read. The cast
					// is only reached with compileTime true, which commonCompile passes with an
					// ICompilationContext.
					if(nbTypes != 0 && this.argumentsTypes.get(j) != null) {
						cs[j] = MBeanUtils.forName(this.argumentsTypes.get(j), false, ctxt.getImports());
					} else {
						if(compileTime) {
							this.arguments.get(j).compileRead((ICompilationContext) ctxt);
						}
						cs[j] = this.arguments.get(j).getType(ctxt);
					}
					// An unknown argument type counts as Object, so in deepFindConstructor it
					// still scores against any parameter of type Object.
					if(cs[j] == null) {
						cs[j] = Object.class;
					}
				}
				
				try {
					// An exact signature match is tried first. A NoSuchMethodException is dropped
					// here, leaving constructor null for the scored search below.
					constructor = c.getConstructor(cs);
				} catch(Exception e)  {
				}
				
				if(constructor == null) {
					constructor = deepFindConstructor(c, cs, compileTime);
				}
			}
			
			// Constructeur non trouvé
			if(!compileTime && constructor == null) {
				// Only execution fails here. At compile time a null result is allowed, and
				// internalGet searches again later.
				throw new MRuleInternalException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this);
			}
			
			return constructor;
			
		} catch(MRuleInternalException e) {
			// Errors already raised by this method pass through unchanged. Any other failure, such
			// as an unknown class or no no-argument constructor, is wrapped with the class name.
			throw e;
		} catch (Exception e) {
			throw new MRuleInternalException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this, e);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected Constructor<?> deepFindConstructor(Class<?> clazz, Class<?>[] args, boolean safe) throws MRuleInternalException {
		Constructor<?> concreteConstructor = null;

		Constructor<?>[] constructors = clazz.getConstructors();
						
		int maxScore = -1;
		boolean tie = false;
		
		for (Constructor<?> constructor : constructors) {
			Class<?>[] parametersTypes = constructor.getParameterTypes();
			if (parametersTypes.length != args.length) {
				continue;
			}
			int score = 0;
			for (int i = 0; i < parametersTypes.length; i++) {
				if(args[i] == null) {
					score += 1;
				}
				else if (parametersTypes[i].equals(args[i])) {
					score += 4;
				} else if (parametersTypes[i].isAssignableFrom(args[i])) {
					score += 3;
				} else if (ConvertUtils.isConvertible(args[i], parametersTypes[i])) {
					score += 2;
				}
			}
			// When safe is false, a tie for the best final score throws. When safe
			// is true, the earlier one is kept.
			if (score == maxScore) {
				tie = true;
			} else if (maxScore < score) {
				concreteConstructor = constructor;
				maxScore = score;
				tie = false;
			}
		}
		if (tie && !safe) {
			throw new MRuleInternalException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this);
		}
		return concreteConstructor;
	}

	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) {
		// The cost is the same fixed value whatever the number of arguments.
		return	new CostInfo(1);
	}

	@Override
	protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
		
		// A constructor found here stays local and is not stored in the field, so an uncompiled
		// accessor repeats the lookup on every read.
		Constructor<?> localconstructor = this.constructor;
		if(localconstructor == null) {
			try {
				localconstructor = findConstructor(ctxt, false);
			} catch (MRuleInternalException e) {
				throw new MAccessorException(e, this);
			}
		}
		Class<?>[] cs = localconstructor.getParameterTypes();
		Object[] values = new Object[cs.length];
		try {
			for (int i = 0; i < cs.length; i++) {
				// Each argument value is converted to its parameter type by the default
				// ConvertUtils instance, and a failed conversion becomes an MAccessorException.
				values[i] = ConvertUtils.getDefaultInstance().cast(cs[i],this.arguments.get(i).get(ctxt));
			}
		} catch (UtilsException e) {
			throw new MAccessorException(e, this);
		}
		try {
            // Reflective failures, such as an abstract class or an exception thrown by the
            // constructor, are wrapped with the class name.
            return localconstructor.newInstance(values);
        } catch(Exception e) {
            throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_NEW_INSTANCE_IMPOSSIBLE, this.className), this, e);
        }
	}
	
	@Override
	public boolean isShouldIterate() {
		return false;
	}

	@Override
	public Class<?> getType(IContext ctxt) throws MAccessorException {
		// The class comes from the cached constructor, so it may be the class MBeanUtils chose for
		// a collection or map interface rather than the class named.
		if(this.constructor == null) {
			return null;
		}
		return this.constructor.getDeclaringClass();
	}

	@Override
	public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
		return null;
	}

	@Override
	public String getImplementationId() {
		return NEW_ID;
	}

	@Override
	public boolean isCacheUsed() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public MNewInstanceAccessor clone() {
		
        // Argument accessors are cloned through MAddonsUtils and the type names are copied into a
        // new list, so changing the clone's lists leaves this instance's lists as they were.
        MNewInstanceAccessor clone = (MNewInstanceAccessor) super.clone();
        if(this.arguments != null) {
        	clone.arguments = MAddonsUtils.cloneAddons(this.arguments);
        }
        if(this.argumentsTypes != null) {
        	clone.argumentsTypes = new ArrayList<String>(this.argumentsTypes);
        }
		return clone;
	}

	@Override
	  public boolean equals(Object o) {
	    if (o == this) {
	        return true;
	    }
	    if (o == null || getClass() != o.getClass()) { 
            return false; 
        }

	    MNewInstanceAccessor other = (MNewInstanceAccessor) o;
	    // Only the three persisted properties are compared, so a compiled and an uncompiled
	    // instance with the same definition are equal, and hashCode sums the same three fields.
	    if(MBeanUtils.eq(className, other.className)
        && MBeanUtils.eq(arguments, other.arguments)
        && MBeanUtils.eq(argumentsTypes, other.argumentsTypes)) {
            return true;
        } else {
            return false;
        }
    }

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(this.className)
			+ MBeanUtils.computeHashCode(this.arguments)
			+ MBeanUtils.computeHashCode(this.argumentsTypes);
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		// Writes for example "NEW Foo(a, b)" for class Foo with two arguments, and "NEW Foo()"
		// with none.
		outer.write(this.getImplementationId()).write(' ').write(this.className).write('(');
		if(this.arguments != null && !this.arguments.isEmpty()) {
			outer.write(this.arguments.get(0));
			for(int i=1; i < this.arguments.size(); i++) {
				outer.write(", ").write(this.arguments.get(i));
			}
		}
		outer.write(')');
	}

	/**
	 * Getter for className
	 * @return the className
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * Setter for className
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Getter for arguments
	 * @return the arguments
	 */
	public List<? extends IReadAccessor> getArguments() {
		return this.arguments;
	}

	/**
	 * Setter for arguments
	 * @param arguments the arguments to set
	 */
	public void setArguments(List<? extends IReadAccessor> arguments) {
		this.arguments = arguments;
	}

	/**
	 * Getter for argumentsTypes
	 * @return the argumentsTypes
	 */
	public List<String> getArgumentsTypes() {
		return this.argumentsTypes;
	}

	/**
	 * Setter for argumentsTypes
	 * @param argumentsTypes the argumentsTypes to set
	 */
	public void setArgumentsTypes(List<String> argumentsTypes) {
		this.argumentsTypes = argumentsTypes;
	}
	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";

	// Expiry in epoch milliseconds. It stays 0, meaning no expiry, when field 4 of the record is
	// blank.
	private static long __LICENCE_ENDS = 0;

	static {
		try {

			// Decrypts the signature bytes LC2 with the embedded X.509 RSA public key and compares
			// the result with the SHA-256 digest of LC1's UTF-8 bytes. This runs once when the
			// class initializes, and any throw makes that initialization fail.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			
			byte[] digest = cipher.doFinal(LicenceHelper.LC2);
			
			byte[] mdigest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

			if (!Arrays.equals(digest, mdigest)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			// LC1 is split on "|". Field 1 must equal the version "2", field 2 must match the
			// module name, and field 4 holds the optional expiry. The semicolons in the module
			// pattern are optional, so any occurrence of "BRE" in field 2 matches.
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
			// LicenceException passes through as is. Any other failure, such as too few fields or
			// a non-numeric expiry, is reported as an invalid licence.
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence() {
		// The licence counts as expired only when an expiry was set and the current time is past
		// it.
		if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
