/*
 * Routes every property read, write and type lookup on an arbitrary bean through a property
 * expression compiler obtained from ConfigDiscovery. Each static method compiles the property
 * string and evaluates it against a fresh PropertySource wrapping the bean. Class initialization
 * first loads the discovered configuration, then verifies an RSA-signed licence and fails the
 * whole class if the licence is invalid, of the wrong version or expired, so none of the methods
 * can run without a passing check. safeSet adds type conversion through ConvertUtils before doing
 * the same write as set.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * A collection of static utility methods dealing with properties
 */
public class PropertyUtils {
    /**
     * The default instance of this class
     */
    private static final PropertyUtils defaultInstance = new PropertyUtils();
    /**
     * Licence expiry time in milliseconds, 0 when the licence never expires
     */
    private static long licenceExpiry;

    // Verifies the licence signature, version and expiry.
    static {
        // Runs before the licence check and, because calling a static method triggers class
        // initialization first, before any getPropertyCompiler lookup in the methods below.
        ConfigDiscovery.load();
        licenceExpiry = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            // Decryption with the embedded public key fails unless LC2 matches that key; the bytes
            // are turned into text with the platform default charset, and that text must then
            // start with LC1.
            String licence = new String(cipher.doFinal(LicenceHelper.LC2));
            if (!licence.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The expiry is the number after the last '###', so a text ending in '###5000' gives
            // 5000; text that is not a valid long makes parseLong throw, and the generic catch
            // reports that as MRE_LICENCE_INVALID.
            int expiryIndex = licence.lastIndexOf("###");
            if (expiryIndex >= 0) {
                licenceExpiry = Long.parseLong(licence.substring(expiryIndex + 3));
            }
            // Takes the part of LC1 between its first and last '|', so 'a|1.x|b' yields '1.x'; an
            // LC1 with fewer than two '|' makes substring throw, which is reported as an invalid
            // licence rather than a version error.
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1,
                    LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }
            // Zero means no expiry, so the clock is only compared when a positive value was
            // parsed.
            if (licenceExpiry > 0L && System.currentTimeMillis() > licenceExpiry) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
            LicenceHelper.printLicence(licence);
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Protected constructor
     */
    protected PropertyUtils() {
    }

    /**
     * Returns the default instance of this class
     * @return the default instance of this class
     */
    public static PropertyUtils getDefaultInstance() {
        return defaultInstance;
    }

    public static boolean isReadable(Object bean, String property) throws UtilsException {
        if (property == null || property.length() == 0) {
            // An empty or null path refers to the bean itself, which always counts as readable.
            return true;
        }
        return ConfigDiscovery.getPropertyCompiler().compile(property).isReadable(new PropertySource(bean));
    }

    public static boolean isWriteable(Object bean, String property) throws UtilsException {
        if (property == null || property.length() == 0) {
            // The bean itself cannot be replaced through an empty path, so it is reported as not
            // writeable.
            return false;
        }
        return ConfigDiscovery.getPropertyCompiler().compile(property).isWriteable(new PropertySource(bean));
    }

    public static Object get(Object bean, String property) throws UtilsException {
        if (property == null || property.length() == 0) {
            // An empty path returns the bean unchanged without touching the compiler.
            return bean;
        }
        return ConfigDiscovery.getPropertyCompiler().compile(property).get(new PropertySource(bean));
    }

    public static Object set(Object bean, String property, Object value) throws UtilsException {
        return ConfigDiscovery.getPropertyCompiler().compile(property).set(new PropertySource(bean), value);
    }

    public static Object safeSet(Object bean, String property, Object value) throws UtilsException {
        // Null values skip conversion and are set as given. Otherwise the value is first cast to
        // the collection element type when the property has one, then to the property type if it
        // is still not assignable. The path is therefore compiled for both lookups and once more
        // for the final set.
        if (value != null) {
            Class type = getType(bean, property);
            Class generic;

            if ((generic = getGenericCollectionType(bean, property)) != null) {
                if (!generic.isAssignableFrom(value.getClass())) {
                    // convert to the collection's element type
                    value = ConvertUtils.getDefaultInstance().cast(generic, value);
                }
            }

            if (type != null && !type.isAssignableFrom(value.getClass())) {
                // convert to the property type
                value = ConvertUtils.getDefaultInstance().cast(type, value);
            }
        }

        return ConfigDiscovery.getPropertyCompiler().compile(property).set(new PropertySource(bean), value);
    }

    public static Class<?> getType(Object bean, String property) throws UtilsException {
        if (property == null || property.length() == 0) {
            // With no path the type is the bean's runtime class, or null for a null bean.
            return bean != null ? bean.getClass() : null;
        }
        return ConfigDiscovery.getPropertyCompiler().compile(property).getType(new PropertySource(bean));
    }

    public static Class<?> getGenericCollectionType(Object bean, String property) throws UtilsException {
        if (property == null || property.length() == 0) {
            return null;
        }
        return ConfigDiscovery.getPropertyCompiler().compile(property).getGenericCollectionType(new PropertySource(bean));
    }
}
