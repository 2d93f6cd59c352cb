/*
 * Verifies the embedded licence once, when the class loads, and gives rule objects shared logging
 * around execution and compilation. The static block checks an RSA signature over
 * LicenceHelper.LC1 and then reads its pipe-separated fields for version, module list and expiry.
 * Any failure throws LicenceException, so the class cannot initialise. debugEntering and
 * debugExiting write to the execution context only when its debug flag is on. enterCompile and
 * exitCompile bracket a compilation, use debugCompile for the header line, and add a property dump
 * at trace level.
 */
package com.dalnevan.mrules.base;

import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.ObjOut;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Base implementation of {@link IMRulesObject}, providing debug logging helpers for execution and compilation.
 */
public abstract class AbstractMRulesUtilities implements IMRulesObject {

    private static final long serialVersionUID = -898201006092701631L;
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry read from field 4 of the licence, on the same millisecond scale as
     * System.currentTimeMillis; 0 means no expiry, and checkLicence skips the test in that case.
     */
    private static long __LICENCE_ENDS;
    static {
        __LICENCE_ENDS = 0;
        try {
            // LC2 is decrypted with the public key and must equal the SHA-256 digest of LC1's
            // UTF-8 bytes; a mismatch rejects the licence before any field is read.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Index 1 is the version, 2 the module list and 4 the expiry; fewer than five fields
            // throws ArrayIndexOutOfBoundsException, which the generic catch reports as
            // MRE_LICENCE_INVALID.
            String[] parts = LicenceHelper.LC1.split("\\|");
            // A blank expiry leaves __LICENCE_ENDS at 0; a non-numeric one makes parseLong throw,
            // which is also reported as invalid.
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!__LICENCE_VERSION.equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            // Both separators in the pattern are optional, so any module list containing the text
            // BRE matches, e.g. 'X;BRE;Y' or just 'BRE'.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Runs after __LICENCE_ENDS is assigned, so the expiry test sees the parsed value.
            checkLicence();
            LicenceHelper.printLicence(parts);
        } catch (LicenceException e) {
            throw e;
        } catch(Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * getClass().getSimpleName() names the concrete subclass, e.g. 'Entering Foo.'; nothing is
     * built when debug is off.
     */
    public void debugEntering(IExecutionContext ctxt) {
        if (ctxt.isDebugEnabled()) {
            ctxt.debugEntering(new StringBuilder("Entering ").append(getClass().getSimpleName()).append('.').toString());
        }
    }

    /**
     * Delegates with a null result, so no result text is appended.
     */
    public void debugExiting(IExecutionContext ctxt) {
        debugExiting(ctxt, null);
    }

    /**
     * A null result gives 'Exiting Foo.', otherwise 'Exiting Foo with result : <value>.' using the
     * value's toString.
     */
    public void debugExiting(IExecutionContext ctxt, Object result) {
        if (ctxt.isDebugEnabled()) {
            String resultMsg = "";
            if (result != null) {
                resultMsg = new StringBuilder(" with result : ").append(result).toString();
            }
            ctxt.debugExiting(new StringBuilder("Exiting ").append(getClass().getSimpleName()).append(resultMsg).append('.').toString());
        }
    }

    protected void enterCompile(ICompilationContext ctxt, String compileType) {
        if (ctxt.getLog().isDebugEnabled()) {
            debugCompile(ctxt, "Beginning", compileType);
            if (ctxt.getLog().isTraceEnabled()) {
                // If the persistent properties cannot be read, the MRuleInternalException is
                // swallowed and only the trace dump is lost; compilation is not interrupted.
                try {
                    // Builds '{', then one '\n\tkey: class - value,' per entry and a closing
                    // '\n}'; a null value is written as 'null,' so getClass is never called on
                    // null.
                    StringBuilder b = new StringBuilder("{");
                    for (Map.Entry<String, Object> e : MAddonsUtils.getPersistantPropertiesValues(this, true).entrySet()) {
                        b.append("\n\t").append(e.getKey()).append(": ");
                        if (e.getValue() == null) {
                            b.append("null,");
                        } else {
                            b.append(e.getValue().getClass()).append(" - ").append(e.getValue()).append(',');
                        }
                    }
                    b.append("\n}");
                    ctxt.getLog().trace(new StringBuilder(getClass().getSimpleName()).append("'s persistant properties are ").append(b).toString());
                } catch (MRuleInternalException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * At trace level this dumps the whole object through ObjOut.toString(this, 1), unlike
     * enterCompile, which lists only persistent properties.
     */
    protected void exitCompile(ICompilationContext ctxt, String compileType) {
        if (ctxt.getLog().isDebugEnabled()) {
            debugCompile(ctxt, "Ending", compileType);
            if (ctxt.getLog().isTraceEnabled()) {
                ctxt.getLog().trace(new StringBuilder(getClass().getSimpleName()).append("'s properties are ").append(ObjOut.toString(this, 1)).toString());
            }
        }
    }

    /**
     * Null parts are omitted; e.g. compileType 'expr', name 'r1' and no debug info give 'Ending
     * compilation (expr) of Foo r1.'
     */
    private void debugCompile(ICompilationContext ctxt, String beginningOrEnding, String compileType) {
        StringBuilder b = new StringBuilder().append(beginningOrEnding).append(" compilation ");
        if (compileType != null) {
            b.append('(').append(compileType).append(')');
        }
        b.append(" of ").append(getClass().getSimpleName());
        if (getName() != null) {
            b.append(' ').append(getName());
        }
        if (getDebugInfo() != null) {
            b.append(" - debug info: ").append(getDebugInfo());
        }
        b.append('.');
        ctxt.getLog().debug(b.toString());
    }

    /**
     * The superclass here is Object, and IMRulesObject extends Cloneable, so the
     * CloneNotSupportedException branch is not reached; the copy is shallow.
     */
    @Override
    public AbstractMRulesUtilities clone() {
        try {
            return (AbstractMRulesUtilities) super.clone();
        } catch (CloneNotSupportedException e) {
            return (null);
        }
    }

    /**
     * Fails only when the expiry is positive and already past; an expiry of 0 or below disables
     * the check.
     */
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
