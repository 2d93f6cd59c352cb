/*
 * Reads a map from a source accessor and yields its entry set, typed as a Set whose elements are
 * Map.Entry. Compilation rejects any requested element type other than Map.Entry before running
 * the parent's checks. A static initializer checks an embedded licence when the class is loaded,
 * so the class can only be used if that check passes.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Get all enties (with their keys and values) of a map object.
 */
public class MMapEntriesAccessor extends AbstractMapAccessor
{
    /** unique identifier. */
    public static final String ENTRIES_ID = "MAPENTRIES";

    /** Id for serialization. */
    private static final long serialVersionUID = 3774805576531442450L;

    /**
     * Default constructor.
     */
    public MMapEntriesAccessor()
    {
        super();
    }

    /**
     * Constructor with the source accessor.
     * 
     * @param readAccessor Source accessor
     */
    public MMapEntriesAccessor(final IReadAccessor readAccessor)
    {
        super(readAccessor);
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractReadAccessor#compileCollection(com.dalnevan.mrules.context.compile.ICompilationContext, java.lang.Class, java.lang.Class)
     */
    @Override
    public <G, C extends Collection<G>> void compileCollection(final ICompilationContext ctxt, final Class<C> expectedType, final Class<G> expectedGenericType)
            throws MRuleValidationException
    {
        // A null element type means no constraint and passes; asking for, say, String elements
        // fails with MRE_MAP_ENTRY_EXPECTED naming "source".
        if (expectedGenericType != null && !expectedGenericType.equals(Map.Entry.class))
        {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_MAP_ENTRY_EXPECTED, "source"), this);
        }

        // The parent checks run only after the element type check, so a wrong element type is
        // reported first.
        super.compileCollection(ctxt, expectedType, expectedGenericType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.IAccessor#getImplementationId()
     */
    @Override
    public String getImplementationId()
    {
        return ENTRIES_ID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.AbstractMapAccessor#handleMap(java.util.Map)
     */
    @Override
    protected Object handleMap(final Map<?, ?> value)
    {
        // entrySet returns the map's own backed view, so later changes to the map show up in the
        // result.
        return value.entrySet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.accessor.IReadAccessor#getGenericCollectionType(com.dalnevan.mrules.context.IContext)
     */
    @Override
    public Class<?> getGenericCollectionType(final IContext ctxt) throws MAccessorException
    {
        // The element type is fixed and ignores the context, whatever generics the source map
        // declares.
        return Map.Entry.class;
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
        // An end value of zero means the licence never expires; otherwise it is compared in epoch
        // milliseconds against the current clock.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
    
    static {
        try
        {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The embedded public key is used to decrypt the signature value LC2 in the next step.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            
            // Decrypting LC2 must give exactly the SHA-256 digest of LC1's UTF-8 bytes, so any
            // change to LC1 makes this comparison fail.
            if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            
            // Fields are pipe-separated; index 1 is the version, 2 the module list and 4 the
            // expiry. If LC1 has fewer than five fields, the index error lands in the generic
            // catch and is reported as an invalid licence.
            final String[] values = LicenceHelper.LC1.split("\\|");
            // The expiry is parsed before the version and module checks so that checkLicence can
            // use it below; a non-numeric value also ends up as an invalid licence.
            if(!( values[4].trim().isEmpty()))
                __LICENCE_ENDS = Long.parseLong(values[4]);
            
            if(!__LICENCE_VERSION.equals(values[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
            
            // The module list passes when it contains "BRE", for example "CORE;BRE;X".
            if(!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            
            checkLicence();
            
            LicenceHelper.printLicence(values);
            
        }
        catch(final LicenceException le)
        {
            // Licence errors are rethrown as they are, so their specific message is not replaced
            // by the generic invalid one.
            throw le;
        }
        catch(final Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
