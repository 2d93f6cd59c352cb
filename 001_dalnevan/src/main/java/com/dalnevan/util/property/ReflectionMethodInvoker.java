/*
 * Wraps one reflected Method so callers can invoke it on a bean with zero, one, two or any number
 * of arguments. The one- and two-argument forms ask the IArrayProvider to pack their arguments
 * into an array, and every form ends in the varargs invoke. The constructor tries once, inside a
 * privileged action, to lift Java access checks on the method; a failure there is only logged at
 * debug level, so an inaccessible method shows up later as a PropertyException from invoke.
 * Loading the class first runs the same licence check as PropertyUtils, and a failed check stops
 * the class from initializing.
 */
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

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.KeyFactory;
import java.security.PrivilegedAction;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * This implementation uses <code>Method</code> reflection to provide method access on an object.
 */
public class ReflectionMethodInvoker implements IMethodInvoker {
    /**
     * Common <code>Log</code> instance.
     */
    private static final Log log = LogFactory.getLog(ReflectionMethodInvoker.class.getName());
    /**
     * The method to invoke.
     */
    private final Method method;
    /**
     * Licence expiry time in milliseconds, 0 when the licence never expires.
     */
    private static long licenceExpiry;

    // Verifies the licence signature, version and expiry.
    static {
        // Starts at zero so that a licence without a '###' suffix is treated as never expiring.
        licenceExpiry = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            // The decrypted text must begin with LC1, tying the signed licence to the embedded LC1
            // value.
            String licence = new String(cipher.doFinal(LicenceHelper.LC2));
            if (!licence.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            int expiryIndex = licence.lastIndexOf("###");
            if (expiryIndex >= 0) {
                licenceExpiry = Long.parseLong(licence.substring(expiryIndex + 3));
            }
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1,
                    LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }
            if (licenceExpiry > 0L && System.currentTimeMillis() > licenceExpiry) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
            LicenceHelper.printLicence(licence);
        } catch (LicenceException e) {
            // Rethrown as is so the specific version or expiry message is not replaced by the
            // generic invalid-licence one.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Creates a new method invoker for the given method, which will attempt to set the given method as accessible.
     * @param method Method to be invoked
     */
    public ReflectionMethodInvoker(final Method method) {
        this.method = method;
        try {
            // setAccessible can be refused by the runtime's access rules; running it as a
            // privileged action uses this class's own permissions, and any exception is caught so
            // construction itself never fails.
            AccessController.doPrivileged(new PrivilegedAction() {
                public final Object run() {
                    method.setAccessible(true);
                    return null;
                }
            });
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to set method accessible: " + method + '.', e);
            }
        }
    }

    public Object invoke(IArrayProvider provider, Object bean) throws UtilsException {
        // The null resolves to the Object... overload, because Object[] is more specific than
        // Object, and Method.invoke accepts a null argument array for a method with no parameters.
        return invoke(provider, bean, null);
    }

    public Object invoke(IArrayProvider provider, Object bean, Object argument1) throws UtilsException {
        return invoke(provider, bean, provider.getArray(argument1));
    }

    public Object invoke(IArrayProvider provider, Object bean, Object argument1, Object argument2) throws UtilsException {
        return invoke(provider, bean, provider.getArray(argument1, argument2));
    }

    public Object invoke(IArrayProvider provider, Object bean, Object... args) throws UtilsException {
        try {
            // Any reflective failure, including an exception thrown by the target method itself
            // (which reflection wraps in InvocationTargetException), is rethrown as a
            // PropertyException naming the method and the bean's class.
            return method.invoke(bean, args);
        } catch (Exception e) {
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method.getName(), bean.getClass().getName()), e);
        }
    }

    public Method getMethod() {
        return method;
    }

    public Class<?>[] getParameterTypes() {
        // Method.getParameterTypes returns a new array on each call, so callers can modify it
        // without affecting the method.
        return method.getParameterTypes();
    }

    /**
     * Returns a hash code for this <code>ReflectionMethodInvoker</code>.
     */
    public int hashCode() {
        return method.hashCode();
    }

    /**
     * Compares two method invokers for equality of content of the backing methods.
     */
    public boolean equals(Object obj) {
        // Only instances of exactly this class can compare equal, so a subclass wrapping the same
        // method does not.
        if (obj == this) {
            return true;
        }
        else if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        return MBeanUtils.eq(method, ((ReflectionMethodInvoker) obj).method);
    }

    public String toString() {
        return "Method invoker for: " + method;
    }
}
