package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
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
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Accessor which retrieves the first element a source produces which matches a condition.
 * 
 */
@PersistantProperties(properties =
{
	/* Proprietes sauvegardees/recuperees */
	@PersistantProperty(property = "condition")
})
public class MSearchAccessor extends AbstractReadSourceAccessor
{
	/**
	 * Constant used to recognize the search accessor, for example in the parsing.
	 */
	public static final String SEARCH_ID = "SEARCH";
	
	private static final long serialVersionUID = 3774805576531442450L;

	/**
	 * Condition used to determine which element of the source should be selected.
	 */
	private ICondition condition;
	
	/**
	 * <b>Licence</b>
	 */
	private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$
	private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$
	private static long __LICENCE_ENDS = 0;

	static
	{
		/* Verification de la licence */
		try
		{
			// The licence check runs once, when the class is loaded. Any exception it throws fails
			// class initialisation, so the accessor cannot be used at all.
			Cipher aCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			aCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); //$NON-NLS-1$
			// LC2 must decrypt, under the embedded public key, to the SHA-256 digest of LC1's
			// UTF-8 bytes. Otherwise LC1 is rejected before any of its fields are read.
			if (!Arrays.equals(aCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); //$NON-NLS-1$
			// LC1 is split on '|'. Index 1 holds the version, index 2 the module list and index 4
			// the end time, so at least five fields are required.
			String[] aLicence = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
			// A blank end field leaves the end time at 0, which checkLicence treats as no expiry.
			// This must run before checkLicence.
			if (!aLicence[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(aLicence[4]);
			if (!__LICENCE_VERSION.equals(aLicence[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, aLicence[1]));
			// Both ends of the pattern are ".*", so any module field that contains the module name
			// as a substring passes.
			if (!aLicence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); //$NON-NLS-1$ //$NON-NLS-2$
			checkLicence();
			LicenceHelper.printLicence(aLicence);
		}
		catch (LicenceException e)
		{
			// Rethrown as is, so the specific version, module or expiry message is kept.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, such as a missing algorithm, a bad key or too few fields, is
			// reported as an invalid licence, with the cause attached.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * Creates a new accessor.
	 */
	public MSearchAccessor()
	{
		super();
	}
	
	/**
	 * Creates a new non-compiled accessor.
	 * @param source Source the element should be searched in.
	 * @param condition Condition used to determine which element of the source should be selected.
	 */
	public MSearchAccessor(IReadAccessor source, ICondition condition)
	{
		super(source);
		this.condition = condition;
	}

	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException
	{
		commonCompile(ctxt, expectedType, null);
	}

	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
		throws MRuleValidationException
	{
		commonCompile(ctxt, expectedType, expectedGenericType);
	}
	
	/**
	 * Common parts for value and collection compilation.
	 * @param ctxt Compilation context.
	 * @param expectedType Expected type of the result. Can be <code>null</code>.
	 * @param expectedGenericType Expected generic type of the result collection. Can be <code>null</code>.
	 * @throws MRuleValidationException if the compilation failed.
	 */
	@SuppressWarnings("unchecked")
	protected void commonCompile(ICompilationContext ctxt, Class<?> expectedType, Class<?> expectedGenericType) throws MRuleValidationException
	{
		// The condition is mandatory at compile time, even though execution also copes with a null
		// condition.
		check();
		try
		{
			// The source is compiled before its element type is queried, because that type becomes
			// the input type of the condition's sub-context.
			source.compileRead(ctxt);
			// At run time each element becomes the input, so the condition is compiled against the
			// source's element type.
			if (condition != null) condition.compile(CompilationContextWrapper.<ICompilationContext> getSubContext(ctxt, source.getGenericCollectionType(ctxt)));
			internalExpectedType = expectedType;
			internalExpectedGenericType = expectedGenericType;
		}
		catch (MAccessorException e)
		{
			throw new MRuleValidationException(e);
		}
	}
	
	/**
	 * Verifies that all mandatory parameters, including the condition, are not missing.
	 * @throws MRuleValidationException if a mandatory parameter is missing.
	 */
	protected void check() throws MRuleValidationException
	{
		check(true);
	}

	/**
	 * Verifies that all mandatory parameters are not missing.
	 * @param conditionMandatory Indicates if the condition parameter is mandatory or not.
	 * @throws MRuleValidationException if a mandatory parameter is missing.
	 */
	protected void check(boolean conditionMandatory) throws MRuleValidationException
	{
		if (source == null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this); //$NON-NLS-1$
		if (conditionMandatory && condition == null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "condition"), this); //$NON-NLS-1$
	}

	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException
	{
		// Cost is 1 plus the source cost plus the condition cost once per value. For example,
		// source cost 3, 10 values and condition cost 2 give 1 + 3 + 20 = 24.
		CostInfo res = new CostInfo(1);
		int valueCount = 2; // Default value count when the source gives none.
		if (source != null)
		{
			CostInfo aCost = source.getEstimatedReadCost(ctxt);
			res.addEstimatedCost(aCost.getEstimatedCost());
			// A negative count means the source gives no estimate, and the default of 2 is kept.
			if (aCost.getEstimatedValueCount() >= 0) valueCount = aCost.getEstimatedValueCount();
		}
		if (condition != null) res.addEstimatedCost(condition.getEstimatedCost(ctxt).getEstimatedCost() * valueCount);
		return res;
	}
	
	@Override
	public Object specificHandleValue(IExecutionContext ctxt, Object value) throws MAccessorException
	{
		// One sub-context is reused for all elements, and only its input changes on each step.
		Iterator<?> aItr = MRulesUtils.getIterator(value);
		MExecutionContext aCtxt = ctxt.getSubContextForNewBases(null);
		try
		{
			while (aItr.hasNext())
			{
				Object aElement = aItr.next();
				aCtxt.setInput(aElement);
				// The first matching element wins and later elements are never evaluated. A null
				// condition returns the first element.
				if (condition == null || condition.evaluate(aCtxt)) return aElement;
			}
		}
		catch (MConditionEvaluationException e)
		{
			throw new MAccessorException(e, this);
		}
		// This is reached for an empty source or when no element matches.
		return null;
	}
	
	@Override
	protected boolean parseCollections()
	{
		return false;
	}
	
	@Override
	public boolean isConstantValue()
	{
		return false;
	}
	
	@Override
	public boolean isShouldBeWrappedToConstantValue()
	{
		return false;
	}
	
	@Override
	public String getImplementationId()
	{
		return SEARCH_ID;
	}
	
	@Override
	public boolean isCacheUsed()
	{
		// The cache is used only when the parent uses it and the condition, if present, also uses
		// it.
		return !(!super.isCacheUsed() || (condition != null && !condition.isCacheUsed()));
	}
	
	@Override
	public MSearchAccessor clone()
	{
		final MSearchAccessor res = (MSearchAccessor) super.clone();
		// The clone gets its own condition through cloneAddon instead of the reference held by
		// this instance.
		res.condition = MAddonsUtils.<ICondition> cloneAddon(this.condition);
		return res;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (super.equals(obj))
		{
			// This cast assumes super.equals has already rejected objects of other types.
			final MSearchAccessor other = (MSearchAccessor) obj;
			return MBeanUtils.<ICondition> eq(this.condition, other.condition);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result += MBeanUtils.computeHashCode(this.condition);
		return result;
	}
	
	@Override
	public void toString(OuterWithLevel out) throws IOException
	{
		out.write(getImplementationId()).write('(').write(source);
		if (condition != null) out.write(", if ").write(condition); //$NON-NLS-1$
		out.write(')');
	}
	
	/**
	 * Getter condition property.
	 * @return Condition used to determine which element of the source should be selected.
	 */
	public ICondition getCondition()
	{
		return condition;
	}
	
	/**
	 * Setter condition property.
	 * @param condition Condition used to determine which element of the source should be selected.
	 */
	public void setCondition(ICondition condition)
	{
		this.condition = condition;
	}
	
	/**
	 * <b>Licence</b><br>
	 * Verification de la date de validite de la licence
	 */
	private static void checkLicence()
	{
		// The end time is compared with currentTimeMillis, so it is in epoch milliseconds. A value
		// of 0 or less means no limit.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
