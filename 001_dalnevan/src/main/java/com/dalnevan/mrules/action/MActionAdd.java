/*
 * Adds the value read by a source accessor into the collection reached by a read-write target
 * accessor, converting the value to the collection's generic content type when needed. A static
 * initializer checks the licence data once, when the class loads, and throws a LicenceException if
 * any check fails. compileAction compiles the target for read-write, rejects a target type that is
 * not a collection unless the compilation level is LIGHT, and then compiles the source against the
 * content type. At execution a null target collection is created and stored first, then the
 * element is added and the target's cached data is reset.
 */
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

import javax.crypto.Cipher;

/**
 * This action adds an object into a collection.
 * <ul><li>1. {@link #setTarget(IReadWriteAccessor) target} is the IReadWriteAccessor of the collection in which the add is done.
 * If the collection is null, a new one of the target type is created and set.
 * <li>2. {@link #setSource(IReadAccessor) source} is the IReadAccessor that loads the value to add. 
 * If the value doesn't match the collection's generic content type, it is converted to that type before the add.
 * For instance, an int added into a Collection&lt;Long&gt; is 
 * converted to a Long, then the Long is added to the collection.
 * </ul>
 * @see IReadWriteAccessor
 * @see MActionAddAll
 * @see MActionClear
 */
public class MActionAdd extends AbstractSrcTgtAction<IReadAccessor, IReadWriteAccessor> 
{
	/** Serial version ID */
    private static final long					serialVersionUID	= 948010298088398200L;
    /**
     * Identification name (public information) of this action implementation
     */
    public static final String                  ADD_ID                  = "ADD";
    
    private static final String					__MODULE_NAME			= "BRE";
    private static final String					__LICENCE_VERSION		= "2";
    /**
     * Expiry time in epoch milliseconds, read from the licence record. It stays 0 when that field
     * is blank, and checkLicence skips the expiry test for any value that is not positive.
     */
    private static long							__LICENCE_ENDS			= 0;
    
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
	    	
	    	// LC2, decrypted with the embedded public key, must equal the SHA-256 digest of LC1's
	    	// UTF-8 bytes; otherwise the licence is rejected as invalid.
	    	if (Arrays.equals(mv_pRSA.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
	        {
		    	// LC1 is a pipe-separated record, and field 4 holds the expiry. A record with
		    	// fewer than five fields throws an index exception, which the generic catch below
		    	// reports as an invalid licence.
		    	if (LicenceHelper.LC1.split("\\|")[4].trim().isEmpty()==false)
		    	{
		    		__LICENCE_ENDS = Long.parseLong(LicenceHelper.LC1.split("\\|")[4]);
		    	}
		    	
		        // Field 1 must equal the licence version. The regex accepts the module name
		        // anywhere in field 2, because the semicolons around it are optional.
		        if ((__LICENCE_VERSION.equals(LicenceHelper.LC1.split("\\|")[1]))
		                && (LicenceHelper.LC1.split("\\|")[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")))
		        {
		        	// Expiry is checked only after the version and module checks pass, so a
		        	// mismatched version is reported as a version error even when the licence has
		        	// expired.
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
    		// Rethrown unchanged so that its specific message is not replaced by the generic
    		// invalid-licence message below.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    	}
    }
    
	/**
	 * Source and target are left unset here and are supplied through setTarget and setSource.
	 */
	public MActionAdd() 
	{	}
	
	public MActionAdd(IReadAccessor source, IReadWriteAccessor target) 
	{
		super(source,target);
	}
	
	

	@Override
	protected void compileAction(ICompilationContext ctxt) throws MRuleValidationException 
	{
		try 
		{
			// The target is compiled first because its type and content type are read by the
			// checks below.
			getTarget().compileReadWrite(ctxt, false);
			
			Class mTgtType;
			// The check is skipped at the LIGHT level or when the target type is unknown at
			// compile time (null).
			if(ctxt.getCompilationLevel() != CompilationLevel.LIGHT && (mTgtType = getTarget().getType(ctxt)) != null && !MBeanUtils.isCollectionClass(mTgtType, false))
			{
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
			}
			
			// The source is compiled against the element type; for a Collection<Long> target that
			// is Long.
			getSource().compileRead(ctxt, getTarget().getGenericCollectionType(ctxt));
			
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
		Object						mv_object;
		Class						mv_cTgtType;
		
		try 
		{
			// A non-null value that is not a collection is rejected. A null value falls through to
			// the next branch, which creates a collection.
			if((mv_cTgt = getTarget().get(ctxt, true)) != null && !MBeanUtils.isCollectionInstance(mv_cTgt, false))
			{
				throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED), this);
			}
			else if(mv_cTgt == null)
			{
				mv_cTgtType = getTarget().getType(ctxt);
				// If the target type is unknown, the plain Collection class is instantiated. The
				// new collection is stored through the target so that the add below is visible
				// there.
				mv_cTgt = MBeanUtils.newCollectionInstance(mv_cTgtType == null ? Collection.class : mv_cTgtType);
				getTarget().set(ctxt, mv_cTgt);
			}
			
        	// Conversion happens only for a non-null element that is not already assignable. For
        	// example, an Integer 5 added to a Collection<Long> becomes a Long 5, while a null
        	// element is added unchanged.
        	Class      	contentType		= getTarget().getGenericCollectionType(ctxt);
        	mv_object = getSource().get(ctxt);
        	/* We test that element inserted and target signature are compatible, and cast it */
        	if(contentType != null && mv_object != null && !contentType.isAssignableFrom(mv_object.getClass()))
        	{	
        		mv_object = ConvertUtils.getDefaultInstance().cast(contentType, mv_object);
        	}	
			
			try
            {
	        	((Collection)mv_cTgt).add(mv_object);
            }
            catch (NullPointerException e)
            {
            	// A NullPointerException from add is reported with the collection's class. Any
            	// other exception from add is reported as a failed add.
            	throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_DOESNOT_SUPPORT_NULL, mv_cTgt.getClass()), this, e);
            }
            catch (Exception e)
            {
            	throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_COLLECTION_ADD_FAILED), this, e);
            }
			
			
        	// The message is only built when debug logging is enabled.
        	if(ctxt.isDebugEnabled()) ctxt.debugSub(mv_object + " was added into : " + getTarget());
        	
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
		return ADD_ID;
	}

	/**
	 * Throws once the expiry has passed. For example, with an expiry of 1000 and a current time of
	 * 2000, the licence is reported as expired.
	 */
	private static void checkLicence()
	{
		if(MActionAdd.__LICENCE_ENDS > 0)
		{
			if (MActionAdd.__LICENCE_ENDS < System.currentTimeMillis())
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
		
	}
	
}
