package com.dalnevan.mrules.builder;

import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.factory.xml.IRuleExecutionSetXMLFactory;
import com.dalnevan.mrules.factory.xml.XMLMConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * 
 * This implementation of IRuleEngineConfigHolder reads the rule execution set from xml. The
 * parameter {@link CustomProperties#xmlconfigholder_xmlfile} is the xml file name (a file:/// path
 * or a resource retrieved by the classloader) and {@link CustomProperties#xmlconfigholder_xmlcontent}
 * is the xml as text. Exactly one of them must be set.
 *
 */
public class XmlRuleEngineConfigHolder extends AbstractRuleEngineConfigHolder {

    /** The xml file name or url. */
    private String xmlfile;

    /** The xml content. */
    private String xmlcontent;

    /**
     * Instantiates a new XmlRuleEngineConfigHolder.
     */
    public XmlRuleEngineConfigHolder() {
        super();
    }

    /**
     * Instantiates a new XMLRuleEngineConfigHolder with parameters.
     * 
     * @param parameters
     *            the parameters
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    public XmlRuleEngineConfigHolder(Map<String, String> parameters) throws MConfigurationException {
        super();
        init(parameters);
    }

    /**
     * Inits the from parameters:
     * <ul>
     * <li>{@link CustomProperties#xmlconfigholder_xmlfile}</li>
     * <li>{@link CustomProperties#xmlconfigholder_xmlcontent}</li>
     * </ul>
     * 
     * @param parameters
     *            the parameters
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    @Override
    public void init(Map<String, String> parameters) throws MConfigurationException {
        super.init(parameters);
        // parameters must not be null; MRulesBuilder always passes a non-null map.
        xmlfile = parameters.get(CustomProperties.xmlconfigholder_xmlfile.getLabel());
        xmlcontent = parameters.get(CustomProperties.xmlconfigholder_xmlcontent.getLabel());
        // Exactly one source is allowed. Both set or both empty make the XOR true and throw.
        if (!StringUtils.isEmpty(xmlfile) ^ StringUtils.isEmpty(xmlcontent)) {
            throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_ONE_OF_TWO_PARAM,
                    CustomProperties.xmlconfigholder_xmlfile.getLabel(), CustomProperties.xmlconfigholder_xmlcontent.getLabel()
                    , xmlfile == null ? "0" : "2"));
        }
        // An empty content counts as missing, so the file is read.
        if (StringUtils.isEmpty(xmlcontent)) {
            xmlcontent = null;
        }
    }

    /**
     * Gets a hash from MD5 of the xml content.
     * 
     * @return the hash
     * 
     * @throws XMLMConfigurationException
     *             the XML mrule configuration exception
     */
    @Override
    public String getConfigHash() throws XMLMConfigurationException {
        // Reading the content also stores it in xmlcontent, so later builds parse that stored text
        // rather than the file.
        return StringUtils.getMD5(getXmlContent());
    }

    /**
     * Builds the IMRuleExecutionSet using the factory created.
     * 
     * @return the i m rule execution set
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    @Override
    public IMRuleExecutionSet build() throws MConfigurationException {
        InputSource is = null;
        try {
            is = getXmlInputSource();
            return getFactory().read(is);
        } finally {
            if (is != null) {
                try {
                    // Both streams are closed because the source can carry either. A failure while
                    // closing is ignored so it cannot replace the build result or its exception.
                    if (is.getByteStream() != null) {
                        is.getByteStream().close();
                    }
                    if (is.getCharacterStream() != null) {
                        is.getCharacterStream().close();
                    }
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Gets the factory.
     * 
     * @return the factory
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    @Override
    public IRuleExecutionSetXMLFactory getFactory() throws MConfigurationException {
        // The factory configured for this holder must be an IRuleExecutionSetXMLFactory, otherwise
        // this cast throws ClassCastException.
        return (IRuleExecutionSetXMLFactory) (super.getFactory());
    }

    /**
     * Gets the xml content (in memory if the value is set, otherwise from file).
     * 
     * @return the xml content
     * 
     * @throws XMLMConfigurationException
     *             the XML mrule configuration exception
     */
    protected String getXmlContent() throws XMLMConfigurationException {
        try {
            // In-memory or previously read text is returned first; only otherwise is the file
            // read.
            if (xmlcontent != null) {
                return xmlcontent;
            }
            InputSource source = buildXmlInputSource();
            if (source.getCharacterStream() != null) {
                xmlcontent = MRulesUtils.getContent(source.getCharacterStream());
            } else {
                xmlcontent = MRulesUtils.getContent(source.getByteStream());
            }
            return xmlcontent;
        } catch (IOException e) {
            throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND), e);
        }
    }

    /**
     * Gets source from xmlfile or xmlcontent parameters.
     * 
     * @return the xml input source
     * 
     * @throws XMLMConfigurationException
     *             the XML mrule configuration exception
     */
    protected InputSource getXmlInputSource() throws XMLMConfigurationException {
        // Once getXmlContent has run, xmlcontent is filled from the file, so this returns a reader
        // over that text instead of reopening the file.
        if (xmlcontent != null) {
            return new InputSource(new StringReader(xmlcontent));
        } else {
            return buildXmlInputSource();
        }
    }

    /**
     * Build an InputSource from xmlfile or xmlcontent parameters.
     * 
     * @return the input source
     * 
     * @throws XMLMConfigurationException
     *             the XML mrule configuration exception
     */
    protected InputSource buildXmlInputSource() throws XMLMConfigurationException {
        return new InputSource(getFileInputStream());
    }

    /**
     * Gets a file input stream from xmlfile or xmlcontent parameters.
     * 
     * @return the file input stream
     * 
     * @throws XMLMConfigurationException
     *             the XML mrule configuration exception
     */
    private InputStream getFileInputStream() throws XMLMConfigurationException {
        InputStream is;
        if (xmlcontent != null) {
            try {
                is = new ByteArrayInputStream(xmlcontent.getBytes(Charset.defaultCharset().name()));
            } catch (UnsupportedEncodingException e) {
                // The platform default charset always exists, so this is treated as an internal
                // error rather than a configuration one.
                throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CHARSET",
                        "Unexpected charset exception.")), e);
            }
        } else {
            if (xmlfile.startsWith("file:///")) {
                File f = new File(xmlfile.replaceFirst("file:///", File.separatorChar == '/' ? "/" : ""));
                try {
                    is = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND, xmlfile), e);
                }
            } else {
                is = ResourceLoader.getResourceAsStream(xmlfile);
            }
            // A null stream from the resource lookup is reported the same way as a missing file.
            if (is == null) {
                throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND, xmlfile));
            }
        }
        return is;
    }
}
