package com.dalnevan.mrules.factory.xml;

import com.dalnevan.mrules.exception.IMRulesException;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * XML configuration exception.
 */
public class XMLMConfigurationException extends MConfigurationException {

    /**
     * Id.
     */
    private static final long serialVersionUID = 901650426383040142L;

    /**
     * The line where data cannot be interpreted.
     */
    private final Integer line;

    /**
     * @param e The inner utils exception.
     */
    public XMLMConfigurationException(UtilsException e) {
        this(e, null);
    }

    /**
     * @param e The inner utils exception.
     * @param line The line where exception occurs.
     */
    public XMLMConfigurationException(UtilsException e, Integer line) {
        // Reuses the message info of the utils exception and keeps that exception as the cause.
        this(e.getMessageInfo(), line, e);
    }

    /**
     * @param e The inner MRules exception.
     */
    public XMLMConfigurationException(IMRulesException e) {
        this(e, null);
    }

    /**
     * @param e The inner MRules exception.
     * @param line The line where exception occurs.
     */
    public XMLMConfigurationException(IMRulesException e, Integer line) {
        super(e);
        this.line = line;
        // The line is added to the message only when an info block with message info exists.
        if ((getInfoBlock() != null) && (getInfoBlock().getMessageInfo() != null)) {
            getInfoBlock().getMessageInfo().addLineNumber(line);
        }
    }

    /**
     * @param messageInfo The message informations.
     */
    public XMLMConfigurationException(MessageInfo messageInfo) {
        this(messageInfo, null, null);
    }

    /**
     * @param messageInfo The message informations.
     * @param e The inner exception.
     */
    public XMLMConfigurationException(MessageInfo messageInfo, Exception e) {
        this(messageInfo, null, e);
    }

    /**
     * @param messageInfo The message informations.
     * @param line The line where exception occurs.
     */
    public XMLMConfigurationException(MessageInfo messageInfo, Integer line) {
        this(messageInfo, line, null);
    }

    /**
     * @param messageInfo The message informations.
     * @param line The line where exception occurs.
     * @param e The inner exception.
     */
    public XMLMConfigurationException(MessageInfo messageInfo, Integer line, Exception e) {
        // The line is attached to the message info before it reaches the superclass. Constructors
        // without a line pass null.
        super(messageInfo.addLineNumber(line), e);
        this.line = line;
    }

    /**
     * @return the line where the exception occurs.
     */
    public Integer getLine() {
        // Null when the exception was raised without position information.
        return line;
    }

    /**
     * Licence
     */
    private static long licenceExpiry = 0;
    static {
        // This repeats the factory's check and runs when this class is loaded, so loading this
        // exception alone triggers it. A failure makes the class unusable through
        // ExceptionInInitializerError.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            String key = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
            PublicKey pu = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(key.toCharArray())));
            cipher.init(Cipher.DECRYPT_MODE, pu);
            String retour = new String(cipher.doFinal(LicenceHelper.LC2));

            if (!retour.startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            int indexOf = retour.lastIndexOf("###");
            if (indexOf >= 0) {
                licenceExpiry = Long.parseLong(retour.substring(indexOf + 3));
            }
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }

            if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
            }

            if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
            LicenceHelper.printLicence(retour);
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
