/*
 * Holds a URI and a lazily created map of arbitrary properties for a rule execution set, exposed
 * as a javax.rules RuleExecutionSetMetadata. Readers treat a missing map as empty, while
 * setProperty and getProperties create it first. clone gives the copy its own map. When the class
 * loads, it runs the same licence check as AbstractMRulesUtilities and fails to initialise if the
 * signature, version, module or expiry test fails.
 */
package com.dalnevan.mrules.base;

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
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.rules.RuleExecutionSetMetadata;

public class MRuleExecutionSetMetadata extends AbstractMRulesObject implements RuleExecutionSetMetadata {

    private static final long serialVersionUID = 6665567177867511844L;
    private String uri;
    /**
     * Stays null until the first setProperty or getProperties call, so metadata with no properties
     * carries no map.
     */
    private HashMap<Object, Object> properties;
    
    public String getUri() {
        return (this.uri);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    
    public Object getProperty(Object key) {
        if (this.properties == null) {
            return (null);
        }
        return (this.properties.get(key));
    }

    public void setProperty(Object key, Object value) {
        if (this.properties == null) {
            initProperties();
        }
        this.properties.put(key, value);
    }
    
    public void removeProperty(Object key) {
        if (this.properties == null) {
            return;
        }
        this.properties.remove(key);
    }
    
    /**
     * Returns the live map rather than a copy, so changes made through it affect this object; on
     * empty metadata it creates the map first.
     */
    public Map<Object,Object> getProperties() {
        if (this.properties == null) {
            initProperties();
        }
        return (this.properties);
    }
    
    public boolean hasProperty(Object key) {
        if (this.properties == null) {
            return (false);
        }
        return (this.properties.containsKey(key));
    }
    
    /**
     * False both when the map was never created and when every entry has since been removed.
     */
    public boolean hasProperties() {
        if (this.properties != null && this.properties.size()>0) {
            return (true);
        }
        return (false);
    }
    
    /**
     * The null check is repeated under the lock, so two callers arriving together create only one
     * map.
     */
    private synchronized void initProperties() {
        if (this.properties == null) {
            this.properties = new HashMap<Object, Object>();
        }
    }

    /**
     * HashMap.clone copies the entries but not the keys or values, so the copy can add or remove
     * properties independently while sharing the property objects.
     */
    @Override
    public MRuleExecutionSetMetadata clone() {
        MRuleExecutionSetMetadata obj = (MRuleExecutionSetMetadata) super.clone();
        if (this.properties != null) {
            obj.properties = (HashMap<Object, Object>) this.properties.clone();
        }
        return (obj);
    }

    /**
     * Duplicates the constants of AbstractMRulesUtilities; this class reads them in its own static
     * initialiser.
     */
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS;
    static {
        __LICENCE_ENDS = 0;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Field 1 must equal version 2, field 2 must contain BRE, and a non-blank field 4 sets
            // the expiry; missing fields or a bad number end in MRE_LICENCE_INVALID.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!__LICENCE_VERSION.equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(parts);
        } catch (LicenceException e) {
            throw e;
        } catch(Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Only a positive expiry earlier than the current time fails; with the default of 0 the
     * licence never expires.
     */
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
