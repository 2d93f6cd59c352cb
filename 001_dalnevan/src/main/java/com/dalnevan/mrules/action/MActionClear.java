package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;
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

import javax.crypto.Cipher;

/**
 * This action clears the content of an object, typically a collection, and returns it.
 * <br>If the content of the object can't be cleared, a warning is logged.
 * But if the object targeted refuses the clear operation, then an error will be thrown.
 * <br>If the object targeted is null, then no action will be done.
 * @see MActionAdd
 * @see MActionAddAll
 * @see #setTarget(IReadAccessor) target
 */
@PersistantProperties(properties = {
			@PersistantProperty(property="target")
		})
public class MActionClear extends AbstractBasicAction implements IExecutable.ValueReturning
{
	private static final long serialVersionUID = -6170279159087984571L;
	
    /**
     * Identification name (public information) of this action implementation
     */
	public static final String CLEAR_ID = "CLEAR";
	// The only persisted property, as listed in PersistantProperties. equals, hashCode and clone
	// all rely on it alone.
	private IReadAccessor		target;
	
	private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;
	
    // Runs once at class load. An exception from here makes the class unusable, so
    // LicenceException has to be unchecked.
    static
    {
    	try
    	{
	    	Cipher						mv_pRSA;
	    	KeyFactory					mv_decodeFactory;
	    	X509EncodedKeySpec			mv_x509EncodedKeySpec;
	    	
	    	mv_pRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    	mv_decodeFactory = KeyFactory.getInstance("RSA");
	    	mv_x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
	    	mv_pRSA.init(Cipher.DECRYPT_MODE, mv_decodeFactory.generatePublic(mv_x509EncodedKeySpec));
	    	
	    	// LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of
	    	// the UTF-8 bytes of LC1.
	    	if (Arrays.equals(mv_pRSA.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
	        {
		    	// Field 4 of LC1, split on '|', is the end time in milliseconds. A blank field
		    	// keeps 0, meaning no end. A missing or non-numeric field falls into the generic
		    	// catch.
		    	if (LicenceHelper.LC1.split("\\|")[4].trim().isEmpty()==false)
		    	{
		    		__LICENCE_ENDS = Long.parseLong(LicenceHelper.LC1.split("\\|")[4]);
		    	}
		    	
		        // The end time must be parsed before checkLicence runs. Field 1 must equal the
		        // version exactly. Field 2 passes if it contains the module name anywhere.
		        if ((__LICENCE_VERSION.equals(LicenceHelper.LC1.split("\\|")[1]))
		                && (LicenceHelper.LC1.split("\\|")[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")))
		        {
		        	checkLicence();
		            LicenceHelper.printLicence(LicenceHelper.LC1.split("\\|"));
		        }
		        else if ((__LICENCE_VERSION.equals(LicenceHelper.LC1.split("\\|")[1])) == false)
		        {
		        	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, LicenceHelper.LC1.split("\\|")[1]));
		        }
		        else
		        {
		        	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
		        }
	        }
	        else
	        {
	        	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
	        }
    	}
    	catch (LicenceException e)
    	{
    		// Rethrown so the specific licence message survives.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    	}
    }
	
	/** Constructor */
	public MActionClear()
	{ }
	
	/** Constructor with a target element */
	public MActionClear(IReadAccessor target)
	{
		this.target = target;
	}

	@Override
	protected void compileExecutable(ICompilationContext ctxt)
			throws MRuleValidationException 
	{
		// Rejected at compile time, so execution can call the target without a null check.
		if(target == null)
		{
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "target"), this);
		}
		
		try 
		{
			target.compileRead(ctxt);
		} 
		catch (MRuleValidationException e) 
		{
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION,getName()), this, e);
		}
		
	}
	
	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException
	{
		CostInfo	mv_cInfo;
		/* Here the 1 is for the clear method */
		mv_cInfo = target == null ? new CostInfo(0) : target.getEstimatedReadCost(ctxt);
		mv_cInfo.addEstimatedCost(1);
		return mv_cInfo;
	}

	@Override
	protected IExecutionResult internalExecute(IExecutionContext ctxt)
			throws MActionExecutionException 
	{
		Object mv_object;
		try 
		{
			// Relies on compilation having rejected a null target.
			mv_object = target.get(ctxt);
			
			try
			{
				if(mv_object != null)
				{
					// clearContent returning false means the type has no clear support. That only
					// logs a warning and leaves the cache untouched.
					if(MBeanUtils.clearContent(mv_object))
		        	{	
		        		if(ctxt.isDebugEnabled()) 
		        		{
		        			ctxt.debugSub(target + " was cleared.");
		        		}	
		        		// Reset only after an actual clear, since only then has the content
		        		// changed.
		        		target.resetCachedData(ctxt);
		        	}
		        	else if(ctxt.getLog().isWarnEnabled())
		        	{
		        		ctxt.getLog().warn(MRulesMessages.MRE_CLEAR_UNSUPPORTED.getMessage(mv_object.getClass()));
		        	}
				}
				else
				{
					ctxt.debugSub("null value could not be cleared.");
				}
			}
			catch (UnsupportedOperationException e)
            {
            	// Raised when the object has a clear operation but refuses it, for example an
            	// unmodifiable collection.
            	throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_CLEAR_FAILED, mv_object == null ? "N/A" : mv_object.getClass()), this, e);
            }
			
			// The same object is returned, now emptied, or null when the target was null.
			return ExecutionResultWrapper.wrapForReturnedValue(ExecutionResultState.OK.COND_NA, mv_object);
		} 
		catch (MAccessorException e) 
		{
			throw new MActionExecutionException(e, this);
		}
	}

	@Override
	public String getImplementationId() 
	{
		return CLEAR_ID;
	}
	
	@Override
	public void toString(OuterWithLevel outer) throws IOException 
	{
		outer.write(getImplementationId()).write('(').write(target).write(')');
	}

	@Override
	public MActionClear clone()
	{
		MActionClear clone = (MActionClear)super.clone();
		// Gives the clone its own target through cloneAddon, so the clone doesn't share it with
		// the source action.
		clone.target = MAddonsUtils.cloneAddon(target);
		return clone;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		if(o == this) return true;
		// Exact class comparison: a subclass instance is never equal to an MActionClear.
		if(o == null || this.getClass() != o.getClass()) return false;
		
		MActionClear other = (MActionClear)o;
		
		return MBeanUtils.eq(target,other.target);
	}

	@Override
	public int hashCode() 
	{
		int result = 1;
		
		// Starts from 1, so a null target still hashes consistently with equals.
		result += MBeanUtils.computeHashCode(target);
		
		return result;
	}
	
	

	/** 
	 * Element whose content will be cleared. 
	 * If its content can't be cleared, a warning is logged, 
	 * but if the object targeted refuses the clear operation, then an error will be thrown. 
	 * If the object targeted is null, then no action will be done.
	 */
	public IReadAccessor getTarget() 
	{
		return target;
	}

	/** 
	 * Element whose content will be cleared. 
	 * If its content can't be cleared, a warning is logged, 
	 * but if the object targeted refuses the clear operation, then an error will be thrown. 
	 * If the object targeted is null, then no action will be done.
	 */
	public void setTarget(IReadAccessor target) 
	{
		this.target = target;
	}
	
	private static void checkLicence()
	{
		// 0 or less means no expiry. Otherwise loading fails once the current time is past the
		// end.
		if(MActionClear.__LICENCE_ENDS > 0)
		{
			if (MActionClear.__LICENCE_ENDS < System.currentTimeMillis())
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
