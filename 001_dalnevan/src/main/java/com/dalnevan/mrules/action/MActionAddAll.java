package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.IReadWriteAccessor;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * This action adds every element of a value into a collection.
 * <ul><li>1. {@link #setTarget(IReadWriteAccessor) target} is the IReadWriteAccessor of the collection in which the add is done.
 * If the collection is null, a new one of the target type is created and set.
 * <li>2. {@link #setSource(IReadAccessor) source} is the IReadAccessor that loads the value whose elements are added. 
 * Each element that doesn't match the collection's generic content type is converted to that type before the add.
 * For instance, an int added into a Collection&lt;Long&gt; is 
 * converted to a Long, then the Long is added to the collection.
 * </ul>
 * @see IReadWriteAccessor
 * @see MActionAdd
 * @see MActionClear
 */
public class MActionAddAll extends AbstractSrcTgtAction<IReadAccessor, IReadWriteAccessor> 
{
	/** Serial version ID */
    private static final long					serialVersionUID	= 948010298088398200L;
    /**
     * Identification name (public information) of this action implementation
     */
    public static final String                  ADDALL_ID                  = "ADDALL";
    
    private static final String					__MODULE_NAME			= "BRE";
    private static final String					__LICENCE_VERSION		= "2";
    private static long							__LICENCE_ENDS			= 0;
    
    /**
     * Runs once at class load. Any exception leaving this block makes loading fail, so the action
     * can't be used. LicenceException must be unchecked for this to compile.
     */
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
	    	// the UTF-8 bytes of LC1. Otherwise MRE_LICENCE_INVALID is thrown.
	    	if (Arrays.equals(mv_pRSA.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
	        {
		    	// Field 4 of the '|'-separated LC1 is the end time in milliseconds. A blank field
		    	// keeps 0, meaning no end. A missing or non-numeric field ends in the generic
		    	// catch below.
		    	if (LicenceHelper.LC1.split("\\|")[4].trim().isEmpty()==false)
		    	{
		    		__LICENCE_ENDS = Long.parseLong(LicenceHelper.LC1.split("\\|")[4]);
		    	}
		    	
		        // Must come after the end time is parsed, because checkLicence reads it. Field 1
		        // must match the version exactly. Field 2 passes if it contains the module name
		        // anywhere. A version mismatch takes priority over a missing module.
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
    		// Keeps the specific licence message instead of wrapping it as invalid.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    	}
    }
    
	public MActionAddAll() 
	{	}
	
	public MActionAddAll(IReadAccessor source, IReadWriteAccessor target) 
	{
		super(source,target);
	}
	
	

	@Override
	protected void compileAction(ICompilationContext ctxt) throws MRuleValidationException 
	{
		try 
		{
			getTarget().compileReadWrite(ctxt, false);
			
			Class mTgtType;
			// Skipped at LIGHT level or when the target type is unknown.
			if(ctxt.getCompilationLevel() != CompilationLevel.LIGHT && (mTgtType = getTarget().getType(ctxt)) != null && !MBeanUtils.isCollectionClass(mTgtType, false))
			{
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
			}
			
        	// An iterated source yields elements, so its own type is the element type. Otherwise
        	// the source value is a container, and the element type is passed as its generic type.
        	if(getSource().isShouldIterate())
        	{
        		/* The source is iterated: it is compiled against the collection content type */
        		getSource().compileRead(ctxt, getTarget().getGenericCollectionType(ctxt));
        	}
        	else
        	{
        		/* The source is read as is: the collection content type is given as its generic type */
        		getSource().compileRead(ctxt, null, getTarget().getGenericCollectionType(ctxt));
        	}	
			
		} 
		catch (MAccessorException e) 
		{
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION,getName()), this, e);
		}	
	}
	
	@Override
	protected IExecutionResult internalExecute(IExecutionContext ctxt)
			throws MActionExecutionException 
	{
		Object 						mv_cTgt;
		Iterator						mv_source;
		Object						mv_object;
		Class						mv_cTgtType;
		
		try 
		{
			// A non-collection value is an error. A null value leads to a new collection being
			// created.
			if((mv_cTgt = getTarget().get(ctxt, true)) != null && !MBeanUtils.isCollectionInstance(mv_cTgt, false))
			{
				throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
			}
			else if(mv_cTgt == null)
			{
				mv_cTgtType = getTarget().getType(ctxt);
				// The new collection is set on the target before any element is added, so it is
				// kept even if the source turns out empty.
				mv_cTgt = MBeanUtils.newCollectionInstance(mv_cTgtType == null ? Collection.class : mv_cTgtType);
				getTarget().set(ctxt, mv_cTgt);
			}
			
        	Class      	contentType		= getTarget().getGenericCollectionType(ctxt);
        	// Reads the source once; every element comes from this single iterator.
        	mv_source = MRulesUtils.getIterator(getSource().get(ctxt), true);
			
			while(mv_source.hasNext())
			{
				/* Elements are dropped one by one into the target collection. */
	        	mv_object = mv_source.next();
	        	
	        	/* We test that element inserted and target signature are compatible, and cast it */
	        	if(contentType != null && mv_object != null && !contentType.isAssignableFrom(mv_object.getClass()))
	        	{	
	        		// Each element is converted on its own, and only when it isn't already of the
	        		// element type. For example, Integer 3 into a Collection<Long> becomes Long 3.
	        		// Null elements pass unconverted.
	        		mv_object = ConvertUtils.getDefaultInstance().cast(contentType, mv_object);
	        	}	
				
				// If one element fails, the ones already added stay in the collection. The cache
				// reset below is skipped in that case.
				try
                {
		        	((Collection)mv_cTgt).add(mv_object);
                }
                catch (NullPointerException e)
                {
                	// Thrown when the collection refuses a null element.
                	throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_DOESNOT_SUPPORT_NULL, mv_cTgt.getClass()), this, e);
                }
                catch (Exception e)
                {
                	throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_ADD_FAILED), this, e);
                }
				
				
	        	if(ctxt.isDebugEnabled()) ctxt.debugSub(mv_object + " was added into : " + getTarget());
			}
			/* The target content changed: its cached data is reset */
        	getTarget().resetCachedData(ctxt);
		} 
		catch (MAccessorException e) 
		{
			throw new MActionExecutionException(e, this);
		}
        catch (UtilsException e)
        {
        	throw new MActionExecutionException(e, this);
        }	
		
        return ExecutionResultState.OK.COND_NA;
	}

	@Override
	public String getImplementationId() 
	{
		return ADDALL_ID;
	}
	
	
	
	/**
	 * 0 or less means no expiry. Otherwise loading fails once the current time is past the end.
	 */
	private static void checkLicence()
	{
		if(MActionAddAll.__LICENCE_ENDS > 0)
		{
			if (MActionAddAll.__LICENCE_ENDS < System.currentTimeMillis())
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
	
}
