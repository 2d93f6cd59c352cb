/*
 * Exposes a configured source as an Iterator, turning iterators, enumerations, arrays, iterables
 * or separator-split strings into a stream of elements, or reads a fixed list of accessors one by
 * one. compileValue must run first: it checks that exactly one of source and values is set,
 * compiles them, and records the expected types that the iterators later use. optimize may then
 * run and cache a constant result in optValues. internalGet picks the cached list, the accessor
 * list, a flattening iterator or handleValue, in that order. A static initializer verifies licence
 * data when the class loads.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.iterate.ArrayIterator;
import com.dalnevan.mrules.util.iterate.EnumIterator;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

/**
 * Accessor returning an {@link Iterator} over the read values.<br>
 * It translates arrays, iterators, enumerations and iterables to iterators.
 * You can also define a static list of sources which will be used in a
 * serie.<br>
 * Handled read values include:
 * <ul>
 * <li>
 * An {@link Iterator} : takes each object of the iterator</li>
 * <li>
 * An {@link Enumeration} : takes each object of the enumeration</li>
 * <li>
 * An array : takes each object of the array</li>
 * <li>
 * An {@link Iterable} : takes each object of the iterable</li>
 * <li>
 * Otherwise, the value is converted to a string and split by the
 * separator</li>
 * </ul>
 * 
 * @see MIterateAccessor#MIterateAccessor(IReadAccessor)
 * @see MIterateAccessor#MIterateAccessor(IReadAccessor, String)
 * 
 */
@PersistantProperties(properties =
{ @PersistantProperty(property = "source"), @PersistantProperty(property = "values", alias = "value"),
		@PersistantProperty(property = "separator", defaultValue=";")})
public class MIterateAccessor extends AbstractReadAccessor implements IAccessorValueHandler
{
	public static final String ITERATE_ID = "ITERATE";
	private static final long serialVersionUID = 3774805576531442450L;
	
	// Single accessor whose read value is iterated; exclusive with values, as compileValue
	// enforces.
	private IReadAccessor source;
	
	// Fixed list of accessors, each read lazily as one element; exclusive with source.
	private List<IReadAccessor> values;
	
	// Regular expression passed to String.split when a read value is turned into a string; the
	// default matches the persisted default.
	private String separator = ";";
	
	// Element type set only by compileCollection; when non-null, every returned iterator sends
	// each element through MBeanUtils.convertToCollection.
	private transient Class<?> internalExpectedGenericType;
	
	// Expected type recorded by compileValue; getType returns it first and the string-split branch
	// passes it to ArrayIterator.
	private transient Class<?> internalExpectedType;
	
	// Elements precomputed by optimize when the accessor is constant; non-null makes internalGet
	// skip every other branch.
	private transient List<Object> optValues;
	
	/** The module name */
	private static final String __MODULE_NAME = "BRE";
	
	/** The licence version */
	private static final String __LICENCE_VERSION = "2";
	
	/** 0 for unlimited */
	private static long __LICENCE_ENDS = 0;
	static
	{
		// The first check decrypts LC2 with the embedded RSA public key and compares it to the
		// SHA-256 of LC1's UTF-8 bytes, then reads the "|"-separated fields of LC1: field 4, when
		// not blank, is the end time in milliseconds, field 1 must equal the licence version and
		// field 2 must contain the module name. A LicenceException is rethrown as is and any other
		// failure is wrapped in one, so the class fails to initialize.
		try
		{
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			c.init(Cipher.DECRYPT_MODE, pub);
			if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
				
			String[] split = LicenceHelper.LC1.split("\\|");
			if (!split[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(split[4]);
				
			if (!__LICENCE_VERSION.equals(split[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
				
			if (!split[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				
			checkLicence();
			LicenceHelper.printLicence(split);
		}
		catch (LicenceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	public MIterateAccessor()
	{
		
	}
	
	/**
	 * @param source the source providing the iterable object
	 */
	public MIterateAccessor(IReadAccessor source)
	{
		this.source = source;
	}
	
	/**
	 * 
	 * @param sources static list of {@link IReadAccessor accessor}
	 */
	public MIterateAccessor(List<IReadAccessor> sources)
	{
		this.values = sources;
	}
	
	/**
	 * Split the grabbed string object by the string separator. <br>
	 * An {@link MAccessorException} will be thrown if the grabbed object
	 * cannot be converted to a string.
	 * 
	 * @param delimitedsource the source providing the delimited object
	 * @param separator the split separator (see {@link String#split(String)} )
	 */
	public MIterateAccessor(IReadAccessor delimitedsource, String separator)
	{
		this.source = delimitedsource;
		this.separator = separator;
	}
	
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException
	{
		// Counts the configured inputs so that both "none" and "both" are rejected; a valid
		// accessor has exactly one.
		int cpt = 0;
		cpt += source == null ? 0 : 1;
		cpt += values == null ? 0 : 1;
		
		if (cpt == 0)
			throw new MRuleValidationException(new MessageInfo(
					MRulesMessages.MRE_NULL_PARAMETER, "source / values"), this);
			
		if (cpt > 1)
			throw new MRuleValidationException(new MessageInfo(
					MRulesMessages.MRE_TOO_MUCH_SOURCES, "source, values"), this);
			
			
		if (source != null)
		{
			try
			{
				Class<?> type = source.getType(ctxt);
				// A collection-typed source is compiled to read a Collection of expectedType;
				// otherwise a source that itself yields iterators is compiled against
				// expectedType, and a plain source without a type.
				if (MBeanUtils.isCollectionClass(type, true))
				{
					source.compileRead(ctxt, Collection.class, expectedType);
				}
				else
				{
					if (source.isShouldIterate())
						source.compileRead(ctxt, expectedType);
					else
						source.compileRead(ctxt);
				}
			}
			catch (MAccessorException e)
			{
				throw new MRuleValidationException(e, this);
			}
		}
		
		if (values != null)
			for (IReadAccessor a : values)
				a.compileRead(ctxt, expectedType);
				
		// The generic type is reset here, so compileCollection must set it after this call and not
		// before.
		this.internalExpectedType = expectedType;
		this.internalExpectedGenericType = null;
	}
	
	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType,
			Class<G> expectedGenericType) throws MRuleValidationException
	{
		compileValue(ctxt, expectedType);
		// Set after compileValue, which clears it, so that the iterators convert elements to this
		// type.
		this.internalExpectedGenericType = expectedGenericType;
	}
	
	public void optimize(ICompilationContext ctxt) throws MRuleValidationException
	{
		super.optimize(ctxt);
		// A constant accessor is read once through an execution context built from the compile
		// context, and the elements are copied so each later read gets a fresh iterator over the
		// same list.
		if (isConstantValue())
		{
			try
			{
				Iterator<?> it = (Iterator<?>) get(ctxt.convertToExecutionContext());
				this.optValues = new LinkedList<Object>();
				while (it.hasNext())
				{
					optValues.add(it.next());
				}
			}
			catch (MAccessorException e)
			{
				throw new MRuleValidationException(e);
			}
		}
	}
	
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException
	{
		// Costs 1 for the accessor itself, plus the source's cost, or plus one per extra value and
		// each value's cost; three values costing 1 each give 1 + 2 + 3 = 6.
		CostInfo ci = new CostInfo(1);
		if (source != null)
			ci.addEstimatedCost(source.getEstimatedReadCost(ctxt).getEstimatedCost());
			
		if (values != null && !values.isEmpty())
		{
			ci.addEstimatedCost(values.size() - 1);
			for (IReadAccessor a : values)
				ci.addEstimatedCost(a.getEstimatedReadCost(ctxt).getEstimatedCost());
		}
		return ci;
	}
	
	@Override
	protected Object internalGet(IExecutionContext ctxt) throws MAccessorException
	{
		// Relies on compileValue having ensured that source is non-null whenever values is null.
		if (optValues != null)
			return optValues.iterator();
			
		if (values != null)
			return new AccessorListIterator(ctxt);
			
		// A source that yields iterators is flattened: each element it produces is expanded again
		// by handleValue.
		if (source.isShouldIterate())
			return new IterateIterator((Iterator<?>) source.get(ctxt));
			
		return handleValue(ctxt, source.get(ctxt));
	}
	
	/**
	 * Handle the value to return the Iterator you need
	 */
	public Iterator<?> handleValue(IExecutionContext ctxt, Object value) throws MAccessorException
	{
		// A null read value gives an ArrayIterator over null instead of an exception.
		if (value == null)
			return new ArrayIterator(null);
			
		if (Iterator.class.isAssignableFrom(value.getClass()))
		{
			// Without a generic type, an iterator is returned unwrapped; with one, it is wrapped
			// so its elements are converted while being read.
			if (internalExpectedGenericType == null)
				return (Iterator<?>) value;
			else
				return new IterableIterator((Iterator<?>) value);
		}
		else if (Enumeration.class.isAssignableFrom(value.getClass()))
		{
			if (internalExpectedGenericType == null)
				return new EnumIterator<>((Enumeration<?>) value);
			else
				return new IterableIterator(new EnumIterator((Enumeration<?>) value));
		}
		else if (value.getClass().isArray())
		{
			if (internalExpectedGenericType == null)
				return new ArrayIterator(value);
			else
				return new IterableIterator(new ArrayIterator(value));
		}
		else if (Iterable.class.isAssignableFrom(value.getClass()))
		{
			// Iterables are always wrapped, whether a generic type is set or not.
			return new IterableIterator((Iterable<?>) value);
		}
		else
		{
			// if the class is not a basic collection, try to split the string into array
			String[] parts;
			try
			{
				// Any other value is cast to a string and split by the separator regex; with ";"
				// the value "a;b;c" yields the three elements "a", "b" and "c". A failed cast
				// becomes an MAccessorException.
				parts = ConvertUtils.getDefaultInstance().cast(String.class, value).split(separator);
				if (internalExpectedGenericType == null)
					return new ArrayIterator(parts, internalExpectedType);
				else
					return new IterableIterator(new ArrayIterator(parts));
			}
			catch (UtilsException e)
			{
				throw new MAccessorException(e, this);
			}
		}
	}
	
	public boolean isConstantValue()
	{
		// With a values list, every accessor must be constant, so an empty list counts as
		// constant; otherwise only a constant source makes the result constant.
		if (values != null)
		{
			for (IReadAccessor a : values)
			{
				if (!a.isConstantValue())
					return false;
			}
			return true;
		}
		else
		{
			if (source != null && source.isConstantValue())
				return true;
				
			return false;
		}
	}
	
	public Class<?> getType(IContext ctxt) throws MAccessorException
	{
		// The compiled expected type wins, then Collection when only a generic type is known, then
		// the wrapper of the source's element type; before compilation with no source the result
		// is null.
		if (internalExpectedType != null)
			return internalExpectedType;
		else if (internalExpectedGenericType != null)
			return Collection.class;
		else if (source != null)
			return MBeanUtils.getWrapper(source.getGenericCollectionType(ctxt));
		return null;
	}
	
	public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException
	{
		return internalExpectedGenericType;
	}
	
	/**
	 * {@inheritDoc}<br>
	 * See {@link MIterateAccessor#ITERATE_ID}
	 */
	public String getImplementationId()
	{
		return ITERATE_ID;
	}
	
	public boolean isCacheUsed()
	{
		// Cache use is refused as soon as the source or any of the values refuses it.
		if ((source != null && !source.isCacheUsed()) || !MAddonsUtils.isCacheUsed(values))
			return false;
		return true;
	}
	
	public MIterateAccessor clone()
	{
		// Copies source and values through MAddonsUtils so that the clone does not share them with
		// this instance.
		MIterateAccessor clone = (MIterateAccessor) super.clone();
		clone.source = MAddonsUtils.cloneAddon(source);
		clone.values = MAddonsUtils.cloneAddons(values);
		return clone;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
			
		if (obj == null || getClass() != obj.getClass())
			return false;
			
		MIterateAccessor that = (MIterateAccessor) obj;
		
		// Equality also compares the compile-time types, so identical configurations compiled for
		// different types are unequal; hashCode sums the same five fields to stay consistent.
		if (MBeanUtils.eq(this.source, that.source) && MBeanUtils.eq(this.values, that.values)
				&& MBeanUtils.eq(this.separator, that.separator)
				&& MBeanUtils.eq(this.internalExpectedType, that.internalExpectedType)
				&& MBeanUtils.eq(this.internalExpectedGenericType, that.internalExpectedGenericType))
			return true;
			
		return false;
	}
	
	public int hashCode()
	{
		int val = 0;
		val += MBeanUtils.computeHashCode(source);
		val += MBeanUtils.computeHashCode(values);
		val += MBeanUtils.computeHashCode(separator);
		val += MBeanUtils.computeHashCode(internalExpectedType);
		val += MBeanUtils.computeHashCode(internalExpectedGenericType);
		return val;
	}
	
	public boolean isShouldIterate()
	{
		// Always true, so an enclosing MIterateAccessor that uses this one as its source flattens
		// its elements instead of returning the iterator itself.
		return true;
	}
	
	public void toString(OuterWithLevel outer) throws IOException
	{
		// Writes ITERATE(v1, v2) for a values list or ITERATE(source) for a source.
		outer.write(getImplementationId()).write('(');
		if (values != null && !values.isEmpty())
		{
			outer.write(values.get(0));
			for (int i = 1; i < values.size(); i++)
			{
				outer.write(", ").write(values.get(i));
			}
		}
		if (source != null)
		{
			outer.write(source);
		}
		outer.write(')');
	}
	
	public IReadAccessor getSource()
	{
		return source;
	}
	
	public void setSource(IReadAccessor source)
	{
		this.source = source;
	}
	
	public List<IReadAccessor> getValues()
	{
		return values;
	}
	
	public void setValues(List<IReadAccessor> sources)
	{
		this.values = sources;
	}
	
	public String getSeparator()
	{
		return separator;
	}
	
	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
	
	/**
	 * Iterator that wraps an iterator or an iterable to an object iterator
	 * 
	 */
	private final class IterableIterator implements Iterator<Object>
	{
		private final Iterator<?> value;
		
		public IterableIterator(Iterator<?> value)
		{
			this.value = value;
		}
		
		public IterableIterator(Iterable<?> value)
		{
			this.value = value.iterator();
		}
		
		@Override
		public final boolean hasNext()
		{
			return value.hasNext();
		}
		
		@Override
		public final Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
				
			Object o = value.next();
			// The element is returned as read; the conversion call only raises
			// MRuleInternalRuntimeException when it fails.
			if (internalExpectedGenericType != null)
			{
				try
				{
					MBeanUtils.convertToCollection(null, internalExpectedGenericType, o);
				}
				catch (UtilsException e)
				{
					throw new MRuleInternalRuntimeException(e, MIterateAccessor.this);
				}
			}
			return o;
		}
		
		@Override
		public final void remove()
		{
			throw new UnsupportedOperationException("remove is not supported.");
		}
	}
	
	/**
	 * Iterator unwrapping an iterator
	 * 
	 */
	private final class IterateIterator implements Iterator<Object>
	{
		private final Iterator<?> value;
		
		private Iterator<?> subvalue;
		
		public IterateIterator(Iterator<?> value)
		{
			this.value = value;
		}
		
		@Override
		public final boolean hasNext()
		{
			// Advances the outer iterator until a sub-iterator with elements is found, so an outer
			// sequence of [] then [a, b] yields a and b. It returns false once the outer iterator,
			// or a null one, is exhausted.
			while (subvalue == null || !subvalue.hasNext())
			{
				if (value != null && value.hasNext())
				{
					try
					{
						// handleValue is given a null context, which it does not read.
						subvalue = handleValue(null, value.next());
					}
					catch (MAccessorException e)
					{
						throw new MRuleInternalRuntimeException(e, MIterateAccessor.this);
					}
				}
				else
				{
					return false;
				}
			}
			
			// After the loop, subvalue has a next element, so this check is always true.
			if (value.hasNext() || subvalue.hasNext())
				return true;
				
			return false;
		}
		
		@Override
		public final Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
				
			try
			{
				Object o = subvalue.next();
				if (internalExpectedGenericType != null)
				{
					MBeanUtils.convertToCollection(null, internalExpectedGenericType, o);
				}
				return o;
			}
			catch (UtilsException e)
			{
				throw new MRuleInternalRuntimeException(e, MIterateAccessor.this);
			}
		}
		
		@Override
		public final void remove()
		{
			throw new UnsupportedOperationException("remove is not supported.");
		}
	}
	
	/**
	 * Iterator over the accessors list
	 * 
	 */
	private final class AccessorListIterator implements Iterator<Object>
	{
		int idx = 0;
		
		IExecutionContext ctxt;
		
		public AccessorListIterator(IExecutionContext ctxt)
		{
			this.ctxt = ctxt;
		}
		
		@Override
		public final boolean hasNext()
		{
			if (idx < values.size())
				return true;
			return false;
		}
		
		@Override
		public final Object next()
		{
			if (hasNext())
			{
				try
				{
					// Each accessor is read only when its element is requested, using the context
					// captured at creation. The index advances before the read, so after a failure
					// the next call moves on to the following accessor.
					Object o = values.get(idx++).get(ctxt);
					if (internalExpectedGenericType != null)
					{
						MBeanUtils.convertToCollection(null, internalExpectedGenericType, o);
					}
					return o;
				}
				catch (UtilsException e)
				{
					throw new MRuleInternalRuntimeException(e, MIterateAccessor.this);
				}
				catch (MAccessorException e)
				{
					throw new MRuleInternalRuntimeException(e, MIterateAccessor.this);
				}
			}
			else
				throw new NoSuchElementException();
		}
		
		@Override
		public final void remove()
		{
			throw new UnsupportedOperationException("remove is not supported.");
		}
	}
	
	/**
	 * Check if the licence is valid
	 */
	private static void checkLicence()
	{
		// A zero end time means no expiry; otherwise the licence is expired once the current epoch
		// milliseconds pass it.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
