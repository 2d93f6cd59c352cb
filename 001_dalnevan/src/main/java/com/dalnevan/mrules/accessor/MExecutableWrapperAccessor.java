/*
 * Exposes a value-returning IExecutable as a read accessor, with the wrapping itself done by
 * AbstractExecutableWrapperAccessor. The accessor reports its value as never constant and
 * identifies itself as "EXEWRAPPER". Loading the class runs the same licence check as the other
 * accessors, so a failed check makes the class unusable.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/*
 * MExecutableWrapperAccessor
 * ---------------------------
 * Wraps an {@link IExecutable}
  */
 public final class MExecutableWrapperAccessor extends AbstractExecutableWrapperAccessor
 {
     /** Serial version UID for serialization/deserialization purpose */
     private static final long serialVersionUID = 1L;
 
     /** Accessor id */
     public static final String EXEWRAPPER_ID = "EXEWRAPPER";

 		// Licence
 		private static final String __MODULE_NAME = "BRE";
 		private static final String __LICENCE_VERSION = "2";
 		/**
 		 * Zero means no end date. It is set from field 4 of LC1 only when that field is not blank.
 		 */
 		private static long __LICENCE_ENDS = 0;
 		static 
 		{
 			try
 			{
 		        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
 		    
 		        c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
 		        byte[] lcDec = c.doFinal(LicenceHelper.LC2);
 		        
 		        // -- Doit avoir attribute dans LC1.key1 digest avec SHA-256
 		        MessageDigest digest = MessageDigest.getInstance("SHA-256");
 		        byte[] dig = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
 				// If the decrypted LC2 differs from the SHA-256 digest of LC1, the two values do
 				// not belong together and class loading stops.
 				if (!Arrays.equals(lcDec, dig))
 					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
 				
 				// A non-numeric field 4 makes Long.parseLong throw NumberFormatException, which
 				// the final catch turns into an invalid-licence error.
 				String[] lic = LicenceHelper.LC1.split("\\|");
 				
 				// Date de fin OK
 				if (!lic[4].trim().isEmpty())
 					__LICENCE_ENDS = Long.parseLong(lic[4]);
 				
 				// Bonne version licence
 				if (!__LICENCE_VERSION.equals(lic[1]))
 					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
 	
 				// Module dans la licence
 				if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
 					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
 				
 				// Verify licence
 				checkLicence();
 				// Print licence
 				LicenceHelper.printLicence(lic);
 			}
 			catch (LicenceException le){
 				throw le;
 			}
 			catch (Exception e){
 				// Wraps any other failure, such as an unknown algorithm or a malformed key, and
 				// keeps it as the cause.
 				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
 			}
 		}
     
     /**
      * Default constructor for Beanification needs
      */
     public MExecutableWrapperAccessor()
     {
 
     }
 
     /**
      * Constructor
      * @param executable to wrap
      */
     public MExecutableWrapperAccessor(IExecutable.ValueReturning executable)
     {
        super(executable);
     }
 
     /**
      * Returns <code>false</code>
      */
     @Override
     public final boolean isConstantValue()
     {
         // Fixed at false regardless of which executable is wrapped.
         return false;
     }
 
     /**
      * Returns the implementation id ("EXEWRAPPER")
      */
     @Override
     public final String getImplementationId()
     {
         return EXEWRAPPER_ID;
     }
 
 	private static void checkLicence()
 	{
 		// This is called only from the static initializer, so the expiry is compared against the
 		// clock once, when the class loads.
 		if ((__LICENCE_ENDS > 0L) && 
     			(System.currentTimeMillis() > __LICENCE_ENDS))
 			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
 	}}
