/*
 * Holds the process-wide property compiler and property access cache, and fills them at class
 * initialization from every mrules-utils.xml resource that ResourceLoader finds.
 * collectConfigNodes reads each file, checks its root and sorts the roots by ascending priority.
 * discoverConfig groups their child elements by name, and registerDiscoveredNodes consumes the
 * known names, so where only one entry is used the highest-priority one wins. A second static
 * block decrypts licence data and checks it, throwing LicenceException on failure, and reload
 * repeats the configuration pass from the defaults.
 */
package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.IConverter;
import com.dalnevan.util.property.IPropertyAccessCache;
import com.dalnevan.util.property.IPropertyCompiler;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.ReflectionPropertyAccessCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Default configuration discovery facility.<br>
 * Reads the configuration xml files and holds the property compiler
 * and property access cache.
 */
public class ConfigDiscovery {

  protected ConfigDiscovery() {}

  /**
   * Triggers the class initialization.
   */
  public static void load() {}

  /**
   * Declared before the static blocks so it is already set when initialize logs. Static members
   * initialize in textual order, so if this moved below them it would still be null there.
   */
  private static final Log log = LogFactory.getLog(ConfigDiscovery.class);

  public static final String NODE_MAIN = "mrulesconfig";

  public static final String NODE_IMPORT = "import";

  public static final String NODE_PROPERTY_COMPILER = "propertyCompiler";

  public static final String NODE_PROPERTY_ACCESS_CACHE = "propertyAccessCache";

  public static final String NODE_CONVERTER = "converter";

  public static final String NODE_PROPERTY = "property";

  /**
   * These are null only until initialize registers the defaults; later assignments go through the
   * two register methods.
   */
  private static IPropertyCompiler propertyCompiler;

  private static IPropertyAccessCache propertyAccessCache;

  static {
    // A discovery failure aborts class loading. The checked UtilsException becomes
    // ExceptionInInitializerError, and runtime exceptions propagate unchanged after logging.
    try {
      initialize();
    }
    catch (UtilsException e) {
      log.fatal("Error in configuration discovery.", e);
      throw new ExceptionInInitializerError(e);
    }
    catch (RuntimeException e) {
      log.fatal("Error in configuration discovery.", e);
      throw e;
    }

  }

  /**
   * By textual order this initializer runs after the discovery block and before the licence block.
   * A value of 0 means no expiry was found.
   */
  private static long expiryTime = 0L;
  static {

    try {
      // //////////////////////////////////////////////////////////////////////////////////////////////
      // Configure Cipher to decrypt licence
      Cipher cipher =
          Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // The embedded public key is X.509 key-spec bytes stored as Base64 text, which this
      // package's Base64.decode turns back into bytes.
      X509EncodedKeySpec x509kspec =
          new X509EncodedKeySpec(
              Base64.decode(
              "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()));
      KeyFactory x509KeyFactory =
          KeyFactory.getInstance("RSA");
      PublicKey kspub = x509KeyFactory.generatePublic(x509kspec);
      cipher.init(Cipher.DECRYPT_MODE, kspub);
      // //////////////////////////////////////////////////////////////////////////////////////////////
      // Get licence
      String str = new String(cipher.doFinal(LicenceHelper.LC2));
      if (!str.startsWith(LicenceHelper.LC1)) throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_INVALID));
      int i = str.lastIndexOf("###");
      // Text after the last "###" is parsed as epoch milliseconds. A non-numeric value throws
      // NumberFormatException, and the generic catch reports it as MRE_LICENCE_INVALID.
      if (i >= 0) expiryTime = Long.parseLong(str.substring(i + 3));
      // The part of LC1 between its first and last '|' must be exactly "1.x"; for example,
      // "a|1.x|b" passes.
      if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1
          .indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_VERSION));
      // An expiry of 0, left when no "###" is present, skips the date check.
      if (expiryTime > 0 && System.currentTimeMillis() > expiryTime) throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      LicenceHelper.printLicence(str);
    }
    catch (LicenceException e) {
      // Rethrown unchanged so its specific message survives; LicenceException must be unchecked to
      // leave a static initializer. Any other exception, including cipher or key errors, is
      // reported as an invalid licence.
      throw e;
    }
    catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),
          e);
    }
  }

  /**
   * Resets the compiler and cache to their defaults, then rereads every configuration file;
   * synchronized so two reloads don't interleave. A checked failure is rethrown as
   * ExceptionInInitializerError and can leave whatever registerDiscoveredNodes had already
   * registered.
   */
  public static synchronized void reload() {
    try {
      initialize();
    }
    catch (UtilsException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Returns the property compiler.
   */
  public static IPropertyCompiler getPropertyCompiler() {
    return propertyCompiler;
  }

  /**
   * Returns the property access cache.
   */
  public static IPropertyAccessCache getPropertyAccessCache() {
    return propertyAccessCache;
  }

  /**
   * Returns the name of the configuration file.
   */
  protected String getFileName() {
    // collectConfigNodes appends ".xml" and ".dtd" to this base name. initialize always uses a
    // plain ConfigDiscovery, so an override only affects subclass instances that call
    // discoverConfig.
    return "mrules-utils";
  }

  private static void initialize() throws UtilsException {
    // Registering the defaults first means the compiler and cache revert to them unless a file
    // overrides them.
    registerPropertyCompiler(null);
    registerPropertyAccessCache(null);
    new ConfigDiscovery().discoverConfig(Messages.MRU_INITIALIZATION_ERROR);
  }

  protected final void discoverConfig(MessageCode messageCode)
      throws UtilsException {
    try {
      // collect the main nodes of all configuration files
      ArrayList<Node> aNodes = collectConfigNodes();

      // Groups child elements from all files by element name. Because aNodes is sorted by
      // ascending priority, each list runs from lowest to highest priority; two files at
      // priorities 1 and 5 that each declare propertyCompiler give [p1, p5].
      HashMap<String, ArrayList<Node>> configNodes =
          new HashMap<String, ArrayList<Node>>();
      Iterator<Node> i = aNodes.iterator();
      while (i.hasNext()) {
        Node mainNode = i.next();
        Node configNode =
            PositionalXMLReader.nextElement(mainNode.getFirstChild(), false);
        while (configNode != null) {
          ArrayList<Node> confNodeList =
              configNodes.get(configNode.getNodeName());
          if (confNodeList == null) {
            confNodeList = new ArrayList<Node>();
            configNodes.put(configNode.getNodeName(), confNodeList);
          }
          configNode.setUserData("PRIORITY_KEY",
              mainNode.getUserData("PRIORITY_KEY"), null);
          confNodeList.add(configNode);
          configNode =
              PositionalXMLReader.nextElement(configNode, true);
        }
      }

      // registerDiscoveredNodes must remove every name it handles from the map, because whatever
      // remains counts as unknown.
      registerDiscoveredNodes(configNodes);

      // Only the first leftover name in HashMap order is reported, with its line number. The catch
      // below wraps this, like any other failure, in a UtilsException carrying messageCode.
      if (!configNodes.isEmpty()) {
        Node configNode = configNodes.values().iterator().next().get(0);
        throw new XMLUtilsException(new MessageInfo(
            Messages.XML_UNKNOWN_NODE_NAME, NODE_MAIN, configNode
                .getNodeName()), (Integer) configNode.getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME));
      }

    }
    catch (Exception e) {
      throw new UtilsException(new MessageInfo(messageCode), e);
    }
  }

  private ArrayList<Node> collectConfigNodes() throws IOException,
      XMLUtilsException {
    ArrayList<Node> aNodes = new ArrayList<Node>();
    // Every resource with this name is read, while a single DTD lookup serves all of them. If no
    // file is found the list is empty and the defaults stay.
    Enumeration eConfig =
        ResourceLoader.getResources(getFileName() + ".xml");
    final URL dtdURL =
        ResourceLoader.getResource(getFileName() + ".dtd");
    while (eConfig.hasMoreElements()) {
      final URL configURL = (URL) eConfig.nextElement();
      Document document = readXmlDocument(dtdURL, configURL);
      Node mainNode =
          PositionalXMLReader.nextElement(document.getFirstChild(), false);
      // The first element of each file must be mrulesconfig; any other root fails with its line
      // number.
      if (!NODE_MAIN.equals(mainNode.getNodeName())) { throw new XMLUtilsException(
          new MessageInfo(Messages.XML_UNSUPPORTED_NODE_TYPE, mainNode
              .getNodeName()), (Integer) mainNode.getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME)); }

      Integer priority;
      try {
        // The priority attribute on the root must parse as an Integer: "10" works, while "high"
        // fails with XML_EXPECTED_ATTR.
        priority =
            Integer.valueOf(PositionalXMLReader.getAttrData(mainNode, "priority", true));

      }
      catch (NumberFormatException e) {
        throw new XMLUtilsException(new MessageInfo(
            Messages.XML_EXPECTED_ATTR, "priority (Integer)"), (Integer) mainNode
            .getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME));
      }
      mainNode.setUserData("PRIORITY_KEY", priority, null);
      aNodes.add(mainNode);
    }

    // Sorts ascending. Collections.sort is stable, so files with equal priority keep the order in
    // which ResourceLoader returned them.
    Collections.sort(aNodes, new PriorityComparator());
    return aNodes;
  }

  private static Document readXmlDocument(final URL dtdURL, final URL configURL)
      throws XMLUtilsException {
    try {
      InputStream is = configURL.openStream();
      try {
        // The resolver answers every external entity request with the local DTD resource and keeps
        // the requested public id, so validation does not depend on the system id written in the
        // file.
        return PositionalXMLReader.readXML(new InputSource(is), new EntityResolver() {

            public final InputSource resolveEntity(String publicId,
                String systemId) throws java.io.IOException {
              InputSource source = new InputSource(dtdURL.openStream());
              source.setPublicId(publicId);
              source.setSystemId(dtdURL.toExternalForm());
              return source;
            }
          });
      }
      finally {
        // Closes the stream whether parsing succeeds or throws. Any error, including one from the
        // resolver, is wrapped as XML_READING_FAILED.
        is.close();
      }
    }
    catch (Exception e) {
      throw new XMLUtilsException(new MessageInfo(
          Messages.XML_READING_FAILED), e);
    }
  }

  protected void registerDiscoveredNodes(Map<String, ArrayList<Node>> configNodes) throws UtilsException {
    // Find and set property compiler
    IPropertyCompiler fcNew = null;
    // Only the last node is used, which comes from the highest-priority file. Its class attribute
    // names a class whose static getInstance supplies the compiler.
    ArrayList<Node> aConfigNodes =
        configNodes.remove(ConfigDiscovery.NODE_PROPERTY_COMPILER);
    if (aConfigNodes != null && !aConfigNodes.isEmpty()) {
      Node curNode = aConfigNodes.get(aConfigNodes.size() - 1);
      String sValue =
          PositionalXMLReader.getAttrData(curNode, "class", true);
      fcNew =
          (IPropertyCompiler) MBeanUtils.staticCall(MBeanUtils.forName(sValue, false),
              "getInstance");
    }
    // Registered before the converter section, whose properties are set through
    // getPropertyCompiler().
    if (fcNew != null) ConfigDiscovery.registerPropertyCompiler(fcNew);

    // Find and set property access cache
    IPropertyAccessCache fcNew2 = null;
    ArrayList<Node> aConfigNodes2 =
        configNodes.remove(ConfigDiscovery.NODE_PROPERTY_ACCESS_CACHE);
    if (aConfigNodes2 != null && !aConfigNodes2.isEmpty()) {
      Node curNode = aConfigNodes2.get(aConfigNodes2.size() - 1);
      String sValue =
          PositionalXMLReader.getAttrData(curNode, "class", true);
      fcNew2 =
          (IPropertyAccessCache) MBeanUtils.staticCall(MBeanUtils.forName(
              sValue, false), "getInstance");
    }
    if (fcNew2 != null) ConfigDiscovery.registerPropertyAccessCache(fcNew2);

    // Import packages
    aConfigNodes = configNodes.remove(ConfigDiscovery.NODE_IMPORT);
    // Unlike the compiler and cache, every import node counts, and they are registered in
    // ascending priority order.
    if (aConfigNodes != null) {
      Iterator<Node> iter = aConfigNodes.iterator();
      while (iter.hasNext()) {
        Node curNode = iter.next();
        String sPackage = PositionalXMLReader.getAttrData(curNode, "package", true);
        MBeanUtils.registerImportedPackage(sPackage);
      }
    }

    // Find and set converter
    aConfigNodes = configNodes.remove(ConfigDiscovery.NODE_CONVERTER);
    if (aConfigNodes != null) {
      Iterator<Node> iter = aConfigNodes.iterator();
      while (iter.hasNext()) {
        Node curNode = iter.next();
        String sValue = PositionalXMLReader.getAttrData(curNode, "class", true);
        // Each converter node yields a new instance, and fortype is optional.
        IConverter converter = (IConverter) MBeanUtils.newInstance(sValue, IConverter.class);
        sValue = PositionalXMLReader.getAttrData(curNode, "fortype", false);
        Node configNode = PositionalXMLReader.nextElement(curNode.getFirstChild(), false);
        while (configNode != null) {
          // Only property children are allowed. Each child's name attribute is compiled into a
          // property path, and its text content is set on the converter through it.
          if (!ConfigDiscovery.NODE_PROPERTY.equals(configNode.getNodeName())) { throw new UtilsException(
              new MessageInfo(Messages.XML_UNKNOWN_NODE_NAME, NODE_CONVERTER, configNode
                  .getNodeName())); }
          String sAttr = PositionalXMLReader.getAttrData(configNode, "name", true);
          String propVal = configNode.getTextContent();
          try {
            getPropertyCompiler().compile(sAttr).set(
                new PropertySource(converter), propVal);
          }
          catch (Exception e) {
            // Wraps any failure with the property name and the converter class for the message.
            throw new UtilsException(new MessageInfo(
                Messages.MRU_ERROR_ON_PROPERTY_ACCESS, sAttr, converter
                    .getClass().getName()), e);
          }
          configNode = PositionalXMLReader.nextElement(configNode, true);
        }
        // An absent or empty fortype registers the converter without an explicit type; otherwise
        // the named class is loaded and used as the key.
        if (sValue != null && !StringUtils.isEmpty(sValue)) {
          ConvertUtils.getDefaultInstance().registerConverter(converter,
              MBeanUtils.forName(sValue, false));
        }
        else {
          ConvertUtils.getDefaultInstance().registerConverter(converter);
        }
      }
    }
  }

  /**
   * Register property compiler, if null uses the default property compiler instance.
   */
  public static void registerPropertyCompiler(IPropertyCompiler pa) {
    // Null selects PropertyCompiler.getInstance(); the log line records whether a default or an
    // override was set.
    IPropertyCompiler compiler = pa == null ? PropertyCompiler.getInstance() : pa;
    if (log.isInfoEnabled()) {
      if (pa == null)
        log.info("Setting default Property Compiler: " + compiler.getClass());
      else
        log.info("Overriding Property Compiler: " + compiler.getClass());
    }
    propertyCompiler = compiler;
  }

  /**
   * Register property access cache, if null uses the default property access cache instance.
   */
  public static void registerPropertyAccessCache(IPropertyAccessCache pc) {
    // Null selects ReflectionPropertyAccessCache.getInstance(), mirroring
    // registerPropertyCompiler.
    IPropertyAccessCache cache = pc == null ? ReflectionPropertyAccessCache.getInstance() : pc;
    if (log.isInfoEnabled()) {
      if (pc == null)
        log.info("Setting default Property Access Cache: " + cache.getClass());
      else
        log.info("Overriding Property Access Cache: " + cache.getClass());
    }
    propertyAccessCache = cache;
  }

  /**
   * Orders root nodes by ascending PRIORITY_KEY, the Integer set in collectConfigNodes; every node
   * it compares must carry that value.
   */
  static final class PriorityComparator implements Serializable, Comparator {

    private static final long serialVersionUID = 1L;

    private PriorityComparator() {
    }

    public final int compare(Object obj, Object obj1) {
      Node n1 = (Node) obj;
      Node n2 = (Node) obj1;
      Integer i1 = (Integer) n1.getUserData("PRIORITY_KEY");
      Integer i2 = (Integer) n2.getUserData("PRIORITY_KEY");
      return i1.compareTo(i2);
    }
  }
}
