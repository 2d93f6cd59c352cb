package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.KeyFactory;
import java.security.PrivilegedAction;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * This implementation uses <code>Field</code> reflection to provide field access on an object.
 */
public class ReflectionFieldAccessor implements IFieldAccessor {
    /**
     * Common <code>Log</code> instance.
     */
    private static final Log log = LogFactory.getLog(ReflectionFieldAccessor.class.getName());
    /**
     * The field to access.
     */
    private final Field field;
    /**
     * Licence expiry time in milliseconds, 0 when the licence never expires.
     */
    private static long licenceExpiry;

    // Verifies the licence signature, version and expiry.
    static {
        // Any exception leaving this block fails initialisation of this class, and every later use
        // of the class then fails too.
        licenceExpiry = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            String licence = new String(cipher.doFinal(LicenceHelper.LC2));
            // The decrypted text must begin with LC1, so the version test below can read LC1
            // directly.
            if (!licence.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The expiry is the text after the last "###"; "x###2000" gives 2000. Without the
            // marker it stays 0, which means it never expires.
            int expiryIndex = licence.lastIndexOf("###");
            if (expiryIndex >= 0) {
                licenceExpiry = Long.parseLong(licence.substring(expiryIndex + 3));
            }
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1,
                    LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }
            // The check passes up to and including the expiry millisecond.
            if (licenceExpiry > 0L && System.currentTimeMillis() > licenceExpiry) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
            LicenceHelper.printLicence(licence);
        } catch (LicenceException e) {
            // Rethrown unchanged so the generic catch below does not replace its specific message.
            throw e;
        } catch (Exception e) {
            // Any other failure, including a malformed expiry number, is reported as an invalid
            // licence with the cause kept.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Creates a new field accessor for the given field, which will attempt to set the given field as accessible.
     * @param field Field to be accessed
     */
    public ReflectionFieldAccessor(final Field field) {
        this.field = field;
        // Failure to make the field accessible is not fatal and is only logged at debug level.
        // Access to a non-public field may then fail later in get or set.
        try {
            AccessController.doPrivileged(new PrivilegedAction() {
                public final Object run() {
                    field.setAccessible(true);
                    return null;
                }
            });
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to set field accessible: " + field + '.', e);
            }
        }
    }

    /**
     * Returns the object's field specified in the constructor.
     * @param object The object to get the field data from.
     * @return object's field specified in the constructor.
     */
    public Object get(Object object) throws UtilsException {
        try {
            // Any reflection failure is wrapped in a PropertyException naming the field and the
            // object's class.
            return field.get(object);
        } catch (Exception e) {
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, field.getName(), object.getClass().getName()), e);
        }
    }

    /**
     * Sets the object's field specified in the constructor.
     * @param object The object to set the field data on.
     * @param value  new field value
     */
    public void set(Object object, Object value) throws UtilsException {
        try {
            // Type mismatches are not converted here; Field.set's own exception is wrapped like in
            // get.
            field.set(object, value);
        } catch (Exception e) {
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, field.getName(), object.getClass().getName()), e);
        }
    }

    /**
     * Returns the <code>Field</code> associated with this <code>IFieldAccessor</code>.
     */
    public Field getField() {
        return field;
    }

    /**
     * Returns a hash code for this <code>ReflectionFieldAccessor</code>.
     */
    public int hashCode() {
        return field.hashCode();
    }

    /**
     * Compares two field accessors for equality of content of the backing fields.
     */
    public boolean equals(Object obj) {
        // Only the same concrete class compares equal, so a subclass instance never equals this
        // one.
        if (obj == this) {
            return true;
        }
        else if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        // Equality depends only on the backing field, matching hashCode.
        return MBeanUtils.eq(field, ((ReflectionFieldAccessor) obj).field);
    }

    public String toString() {
        return "Field Accessor for: " + field;
    }
}
