/*
 * Reads a map from a source accessor and yields its key set, typed as a Set. The element type is
 * taken from the source map's declared key type unless one was already expected. Like the entries
 * accessor, it checks the embedded licence in a static initializer when the class loads.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.exception.MAccessorException;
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
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Get all keys of a map object.
 */
public class MMapKeysAccessor extends AbstractMapAccessor
{
    /** unique identifier. */
    public static final String KEYS_ID = "MAPKEYS";

    /** Id for serialization. */
    private static final long serialVersionUID = 3774805576531442450L;

    /**
     * Default constructor.
     */
    public MMapKeysAccessor()
    {
        super();
    }

    /**
     * Constructor with the source accessor.
     * 
     * @param readAccessor Source accessor
     */
    public MMapKeysAccessor(final IReadAccessor readAccessor)
    {
        super(readAccessor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.IAccessor#getImplementationId()
     */
    @Override
    public String getImplementationId()
    {
        return KEYS_ID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractMapAccessor#handleMap(java.util.Map)
     */
    @Override
    protected Object handleMap(final Map<?, ?> value)
    {
        // keySet returns the map's backed view, so changes to the map show up in the returned set.
        return value.keySet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#getGenericCollectionType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException
    {
        // The source's generics are consulted only when no element type was set beforehand.
        if (internalExpectedGenericType == null)
        {
            final Class<?>[] generics = getSource().getGenericTypes(ctxt);
            // Exactly two generics are read as key and value, so a Map<String, Integer> source
            // gives String. Any other count falls through.
            if (generics != null && generics.length == 2)
            {
                return generics[0];
            }
        }

        // In the fallthrough case this is still null, so callers get no element type.
        return internalExpectedGenericType;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractMapAccessor#getDefaultType()
     */
    @Override
    protected Class<?> getDefaultType()
    {
        return Set.class;
    }


    /**
     * MRules Runtime Licence.
     */
    private static long __LICENCE_ENDS = 0;
    
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    
    private static void checkLicence()
    {
        // Zero disables expiry; any positive value is an epoch-millisecond deadline.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
    
    static {
        try
        {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            
            // The licence is accepted only if decrypting LC2 with the embedded public key gives
            // the SHA-256 digest of LC1's UTF-8 bytes.
            if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            
            // A string with fewer than five pipe-separated fields causes an index error here,
            // which the generic catch turns into MRE_LICENCE_INVALID.
            final String[] values = LicenceHelper.LC1.split("\\|");
            if(!( values[4].trim().isEmpty()))
                __LICENCE_ENDS = Long.parseLong(values[4]);
            
            // The version field must be exactly "2"; any other value is named in the error.
            if(!__LICENCE_VERSION.equals(values[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
            
            // The optional semicolons sit next to wildcards, so any module list containing "BRE"
            // passes.
            if(!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            
            // Runs last because it needs the expiry parsed above.
            checkLicence();
            
            LicenceHelper.printLicence(values);
            
        }
        catch(final LicenceException le)
        {
            throw le;
        }
        catch(final Exception e)
        {
            // Any other failure, such as a missing algorithm or a bad key, is wrapped as an
            // invalid licence and keeps its cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
