package com.dalnevan.mrules.factory.xml;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.factory.AbstractRuleExecutionSetFactory;
import com.dalnevan.mrules.operator.evaluation.IEvaluationOperator;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.mrules.util.out.Outer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.PositionalXMLReader;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.XMLUtilsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Abstract implementation of the {@link IRuleExecutionSetXMLFactory} interface.<br>
 * <br>
 * It provides convenient <code>read</code> and <code>write</code> methods using DOM.
 *
 * @see com.dalnevan.mrules.factory.xml.IRuleExecutionSetXMLFactory
 */
public abstract class AbstractXMLFactory extends AbstractRuleExecutionSetFactory implements
    IRuleExecutionSetXMLFactory {

  /** Name of the root node */
  protected static final String NODE_RULES = "rules";

  private static final Set<String> IGNORED_ATTR = new HashSet<String>(Arrays.asList("class", "implem"));

  private static final Log LOG = LogFactory.getLog(AbstractXMLFactory.class.getName());

  /**
   * Current indentation depth for writing, kept across calls on this instance. It returns to its
   * start value only if every open is matched by a close.
   */
  protected int level = 0;

  public AbstractXMLFactory() {
  }

  /**
   * Creates a new XML factory with the given compilation level for the built objects
   *
   * @param level the compilation level for the built objects
   */
  public AbstractXMLFactory( final CompilationLevel level ) {
    super(level);
  }

  /**
   * Creates a new XML factory with the given compilation context for the built objects
   *
   * @param context the compilation context for the built objects
   */
  public AbstractXMLFactory( final ICompilationContext context ) {
    super(context);
  }

  /**
   * This method is not supported by this factory - Unsupported method.
   */

  public IMRuleExecutionSet read( final Object reader ) throws XMLMConfigurationException {
    // Generic Object input is rejected; use the InputSource, InputStream, Reader or Node
    // overloads.
    throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  /**
   * This method is not supported by this factory - Unsupported method.
   */

  public IMRuleExecutionSet read( final Serializable serializable ) throws XMLMConfigurationException {
    throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  public IMRuleExecutionSet read( final InputStream stream ) throws XMLMConfigurationException {
    return read(new InputSource(stream));
  }

  public IMRuleExecutionSet read( final Reader reader ) throws XMLMConfigurationException {
    return read(new InputSource(reader));
  }

  public IMRuleExecutionSet read( final InputSource source ) throws XMLMConfigurationException {
    /* (1) The XML string is parsed by the DOM parser. */
    Document doc = null;
    try {
      // Any parse failure, whatever its type, is reported as XML_READING_FAILED with the cause
      // attached. The positional reader records the line numbers used in later error messages.
      doc = PositionalXMLReader.readXML(source);
    } catch (Exception xpe) {
      throw new XMLMConfigurationException(new MessageInfo(Messages.XML_READING_FAILED), xpe);
    }
    return read(doc);
  }

  public IMRuleExecutionSet read( final Node doc ) throws XMLMConfigurationException {
    Node root = doc;
    MainRuleFactory mainRuleFactory = getMainRuleFactory();
    /* (2) The rules node is looked up and read. */
    try {
      // if the given node is not the rules node, its first child element is used
      if (!NODE_RULES.equals(root.getNodeName())) {
        // When given a Document, its first element child is taken as the candidate root.
        root = PositionalXMLReader.nextElement(doc.getFirstChild(), false);
      }
    } catch (XMLUtilsException e) {
      // The line number from the reader error is kept so configuration errors point into the
      // source.
      throw new XMLMConfigurationException(e.getMessageInfo(), e.getLine(), e);
    }

    // Whether found directly or as the first element, the root must be named "rules"; otherwise
    // the error reports the name actually found and its line.
    if (!NODE_RULES.equals(root.getNodeName())) {
      throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_EXPECTED_NODE,
          NODE_RULES, root.getNodeName()), (Integer) root.getUserData("lineNumber"));
    }
    // The set is built first and compiled only afterwards, so compilation sees the fully read
    // structure.
    final IMRuleExecutionSet rs = mainRuleFactory.read(root);
    // The guard avoids building the string form of the whole set when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("New instance has been built :\n" + rs);
    }

    // Validation and configuration failures from compilation are both rewrapped, so callers of
    // read only see XMLMConfigurationException.
    try {
      compile(rs);
    } catch (MRuleValidationException bve) {
      throw new XMLMConfigurationException(bve);
    } catch (MConfigurationException ce) {
      throw new XMLMConfigurationException(ce);
    }
    return rs;
  }

  public void write( final Writer writer, final IMRuleExecutionSet rs )
      throws MConfigurationException, IOException {
    write(new Outer(writer), rs);
  }

  public void write( final OutputStream os, final IMRuleExecutionSet rs )
      throws MConfigurationException, IOException {
    write(new Outer(os), rs);
  }

  public void write( final OutputStream os, final IMRuleExecutionSet rs, final String encoding )
      throws MConfigurationException, IOException {
    // A null encoding is the platform's, as in Outer, and the declaration names it.
    writeRules(new Outer(os, encoding), rs, encoding == null ? Charset.defaultCharset().name() : encoding);
  }

  public void write( final Outer writer, final IMRuleExecutionSet rs )
      throws XMLMConfigurationException, IOException {
    writeRules(writer, rs, "UTF-8");
  }

  private void writeRules( final Outer writer, final IMRuleExecutionSet rs, final String encoding )
      throws XMLMConfigurationException, IOException {
    MainRuleFactory mainRuleFactory = getMainRuleFactory();
    // The XML declaration and a blank line come before the root element written by the main rule
    // factory.
    writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n\n");
    mainRuleFactory.write(writer, rs);
  }

  /**
   * return the Main-rules factory.
   *
   * @return the main rule factory
   */
  protected abstract MainRuleFactory getMainRuleFactory();

  /**
   * Set an object's debug info and name and returns the rule name.
   *
   * @param node          the current Node
   * @param object        the object
   * @param nameMandatory if <code>true</code>, the ruleName is mandatory
   * @return the rule name
   * @throws XMLMConfigurationException if name is mandatory and missing.
   */
  protected String handleRuleEngineObject( final Node node, final IMRulesObject object,
                                           final boolean nameMandatory )
      throws XMLMConfigurationException {
    updateDebugInfos(node, object);
    String ruleName;
    try {
      ruleName = PositionalXMLReader.getAttrData(node, "name", nameMandatory);
    } catch (XMLUtilsException e) {
      throw new XMLMConfigurationException(e.getMessageInfo(), e.getLine(), e);
    }
    // A blank name is stored as null, so an absent and an empty "name" attribute give the same
    // object state.
    if (StringUtils.isEmpty(ruleName)) {
      ruleName = null;
    }
    object.setName(ruleName);
    return ruleName;
  }

  /**
   * Update the debug info of an object with the line number of the given XML Node.
   *
   * @param node   the node corresponding to the object
   * @param object the object
   */
  protected void updateDebugInfos( final Node node, final IMRulesObject object ) {
    // The debug info grows by one line per call, e.g. "XML Line Number : 12". Earlier info is kept
    // above it.
    String debugInfo = "XML Line Number : " + node.getUserData("lineNumber");
    if (object.getDebugInfo() != null) {
      debugInfo = object.getDebugInfo() + '\n' + debugInfo;
    }
    object.setDebugInfo(debugInfo);
  }

  /**
   * Returns the {@link ILogicalOperator} defined by the node, or <code>null</code> if no operator is set.<br>
   * operator attribute is declared mandatory.
   *
   * @param node the current node
   * @return the {@link ILogicalOperator} defined by the node, or <code>null</code> if no operator is set.
   * @throws XMLMConfigurationException if an operator is found but does not match any known configuration.
   */
  protected ILogicalOperator getLogicalOperator( final Node node ) throws XMLMConfigurationException {
    return getLogicalOperator(node, true);
  }

  /**
   * Returns the {@link ILogicalOperator} defined by the node, or <code>null</code> if no operator is set.
   *
   * @param node      the current node
   * @param mandatory if true, operator is mandatory.
   * @return the {@link ILogicalOperator} defined by the node, or <code>null</code> if no operator is set.
   * @throws XMLMConfigurationException if an operator is found but does not match any known configuration.
   */
  protected ILogicalOperator getLogicalOperator( final Node node, final boolean mandatory )
      throws XMLMConfigurationException {
    String operator = null;
    try {
      operator = PositionalXMLReader.getAttrData(node, "operator", mandatory);
      // With mandatory false, a missing or empty "operator" gives null instead of an error.
      if (StringUtils.isEmpty(operator)) {
        return null;
      }

      return MAddonsUtils.getLogicalOperator(operator);
    } catch (UtilsException mpe) {
      // If the attribute read itself failed, operator is still null in this message.
      throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_PARSE_UNKNOWN_OPERATOR, operator),
          (Integer) node.getUserData("lineNumber"), mpe);
    }
  }

  /**
   * Returns the {@link IEvaluationOperator} defined by the node, or <code>null</code> if no operator is set.<br>
   * operator attribute is declared mandatory.
   *
   * @param node the current node
   * @return the {@link IEvaluationOperator} defined by the node, or <code>null</code> if no operator is set.
   * @throws XMLMConfigurationException if an operator is found but does not match any known configuration.
   */
  protected IEvaluationOperator getEvaluationOperator( final Node node ) throws XMLMConfigurationException {
    return getEvaluationOperator(node, true);
  }

  /**
   * Returns the {@link IEvaluationOperator} defined by the node, or <code>null</code> if no operator is set.
   *
   * @param node      the current node
   * @param mandatory if true, operator is mandatory.
   * @return the {@link IEvaluationOperator} defined by the node, or <code>null</code> if no operator is set.
   * @throws XMLMConfigurationException if an operator is found but does not match any known configuration.
   */
  protected IEvaluationOperator getEvaluationOperator( final Node node, final boolean mandatory )
      throws XMLMConfigurationException {
    String operator = null;
    try {
      operator = PositionalXMLReader.getAttrData(node, "operator", mandatory);
      if (StringUtils.isEmpty(operator)) {
        return null;
      }

      return MAddonsUtils.getEvaluationOperator(operator);
    } catch (UtilsException mpe) {
      throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_PARSE_UNKNOWN_OPERATOR, operator),
          (Integer) node.getUserData("lineNumber"), mpe);
    }
  }

  /**
   * Auto set the attributes of the Node to the context object
   *
   * @param node          the current node
   * @param currentObject the object currently mapped by the node
   * @throws XMLUtilsException if a problem occurs while setting an attribute value on the object
   */
  protected void autoSetFromAttributes( final Node node, final Object currentObject )
      throws XMLUtilsException {
    // Attribute names can be aliases of the object's persistent properties; the alias map comes
    // from the object's own registration.
    Map aliases = MAddonsUtils.getPersistantProperties(currentObject).getAliases();
    PositionalXMLReader.autoSetFromAttributes(node, currentObject, IGNORED_ATTR, aliases);
  }

  /**
   * Auto-set the children of the Node to the context object
   *
   * @param node          the current node
   * @param currentObject the object currently mapped by the node
   * @throws XMLUtilsException if a problem occurs while setting a child value on the object
   */
  protected void autoSetFromChildren( final Node node, final Object currentObject )
      throws XMLUtilsException {
    PositionalXMLReader.autoSetFromChildren(node, currentObject, null, MAddonsUtils
        .getPersistantProperties(currentObject).getAliases());
  }

  /* ***********************************************
   *
   *     Marshalling methods
   *
   * *********************************************** */

  /**
   * Startup an open node. Writes n spaces, the openning token (less than) and the node name.
   * must be followed by {@link #finishOpenNode(com.dalnevan.mrules.util.out.Outer)}
   *
   * @param nodeName the node name
   * @param out      the Outer
   * @throws IOException if an I/O Error occurs
   */
  protected void startOpenNode( final Outer out, final String nodeName ) throws IOException {
    // Indentation is written before level rises, so attributes follow on the same line. Balance
    // this either with finishCloseNode, or with finishOpenNode followed by closeNode.
    out.write(getSpaces() + '<' + nodeName);
    level++;
  }

  /**
   * terminate an open node. write the closing token (greater than), followed with a carriage return
   *
   * @param out the Outer
   * @throws IOException if an I/O Error occurs
   */
  protected void finishOpenNode( final Outer out ) throws IOException {
    // This does not change level; the matching closeNode brings it back down.
    out.write(">\n");
  }

  /**
   * terminate an open node. write the closing token (greater than), potentially followed by a carriage return
   *
   * @param out              the Outer
   * @param addCarriageReturn if <code>true</code> a carriage return will be written.
   * @throws IOException if an I/O Error occurs
   */
  protected void finishOpenNode( final Outer out, final boolean addCarriageReturn ) throws IOException {
    out.write(">");
    if (addCarriageReturn) {
      out.write("\n");
    }
  }

  /**
   * terminate an open node as an empty node. write the self-closing token (slash, greater than),
   * followed with a carriage return
   *
   * @param out the Outer
   * @throws IOException if an I/O Error occurs
   */
  protected void finishCloseNode( final Outer out ) throws IOException {
    // The self-closing form ends the element here, so level comes back down immediately.
    out.write(" />\n");
    level--;
  }

  /**
   * Write a node opening.
   * <br><warning><strong>The opening node MUST be closed in a balanced state !!!</strong></warning>
   *
   * @param out      the Outer stream
   * @param nodeName the node name to write
   * @throws IOException if an I/O Error occurs
   */
  protected void openNode( final Outer out, final String nodeName ) throws IOException {
    openNode(out, nodeName, true);
  }

  /**
   * Write a node opening.
   * <br><warning><strong>The opening node MUST be closed in a balanced state !!!</strong></warning>
   *
   * @param out            the Outer stream
   * @param nodeName       the node name to write
   * @param lineTerminated if <code>true</code> a carriage return will be written.
   * @throws IOException if an I/O Error occurs
   */
  protected void openNode( final Outer out, final String nodeName, final boolean lineTerminated )
      throws IOException {
    // Indentation is based on level before the increment; children are indented one step deeper.
    out.write(getSpaces()).write("<").write(nodeName).write(">");
    if (lineTerminated) {
      out.write("\n");
    }
    level++;
  }

  /**
   * Write a complete empty node as following : <nodeName></nodeName>
   *
   * @param out      the {@link Outer} stream
   * @param nodeName the node name
   * @throws IOException if an I/O Error occurs
   */
  protected void writeNode( final Outer out, final String nodeName ) throws IOException {
    writeNode(out, nodeName, null);
  }

  /**
   * Write a complete node as following : <nodeName>nodeValue</nodeName>
   *
   * @param out       the {@link Outer} stream
   * @param nodeName  the node name
   * @param nodeValue the node value
   * @throws IOException if an I/O Error occurs
   */
  protected void writeNode( final Outer out, final String nodeName, String nodeValue )
      throws IOException {
    // A null or empty value still produces an open/close pair, e.g. "<a></a>", never a
    // self-closing tag.
    if (StringUtils.isEmpty(nodeValue)) {
      nodeValue = "";
    }
    // With lineTerminated false and writeSpaces false the element stays on one line. At level 1
    // this gives "    <name>value</name>\n".
    openNode(out, nodeName, false);
    out.write(StringUtils.escapeXml(nodeValue));
    closeNode(out, nodeName, false);
  }

  /**
   * Write a complete node as following : <nodeName attrName="attrValue">nodeValue</nodeName>
   *
   * @param out       the {@link Outer} stream
   * @param nodeName  the node name
   * @param nodeValue the node value
   * @param attrName  the attribute name
   * @param attrValue the attribute value
   * @throws IOException if an I/O Error occurs
   */
  protected void writeNode( final Outer out, final String nodeName, String nodeValue,
                            final String attrName, String attrValue )
      throws IOException {
    if (StringUtils.isEmpty(nodeValue)) {
      nodeValue = "";
    }
    startOpenNode(out, nodeName);
    if (!StringUtils.isEmpty(attrName)) {
      // Once an attribute name is given, it is always written, with an empty value if none is
      // supplied.
      if (StringUtils.isEmpty(attrValue)) {
        attrValue = "";
      }
      writeAttribute(out, attrName, attrValue);
    }
    finishOpenNode(out, false);
    out.write(StringUtils.escapeXml(nodeValue));
    closeNode(out, nodeName, false);
  }

  /**
   * Write a complete node as following : <nodeName attrName="attrValue">nodeValue</nodeName>
   *
   * @param out       the {@link Outer} stream
   * @param nodeName  the node name
   * @param nodeValue the node value
   * @param attrs     the attributes
   * @throws IOException if an I/O Error occurs
   */
  protected void writeNode( final Outer out, final String nodeName, String nodeValue,
                            final Map<String, String> attrs ) throws IOException {
    if (StringUtils.isEmpty(nodeValue)) {
      nodeValue = "";
    }
    startOpenNode(out, nodeName);
    if (attrs != null && !attrs.isEmpty()) {
      // Attributes are written in the map's iteration order.
      for (Map.Entry<String, String> attr : attrs.entrySet()) {
        writeAttribute(out, attr.getKey(), attr.getValue());
      }
    }
    finishOpenNode(out, false);
    out.write(StringUtils.escapeXml(nodeValue));
    closeNode(out, nodeName, false);
  }

  /**
   * Writes an Xml attribute. FORMAT el="attrValue"
   *
   * @param out       the Outer stream
   * @param attrName  the name of attribute
   * @param attrValue the value of attribute
   * @throws IOException if an I/O Error occurs
   */
  protected void writeAttribute( final Outer out, final String attrName, final String attrValue )
      throws IOException {
    // The value is XML-escaped; the name is written as given.
    out.write(" ").write(attrName).write("=\"").write(StringUtils.escapeXml(attrValue)).write("\"");
  }

  /**
   * Write a node closing.
   *
   * @param out      the Outer stream
   * @param nodeName the node name to write
   * @throws IOException if an I/O Error occurs
   */
  protected void closeNode( final Outer out, final String nodeName ) throws IOException {
    closeNode(out, nodeName, true);
  }

  /**
   * Write a node closing.
   *
   * @param out         the Outer stream
   * @param nodeName    the node name to write
   * @param writeSpaces if <code>true</code> the indentation is written before the closing token.
   * @throws IOException if an I/O Error occurs
   */
  protected void closeNode( final Outer out, final String nodeName, final boolean writeSpaces )
      throws IOException {
    // Decrementing before indenting aligns the closing tag with its opening tag. Opening at level
    // 1 writes 4 spaces and moves to 2; closing moves back to 1 and writes the same 4 spaces.
    level--;
    if (writeSpaces) {
      out.write(getSpaces());
    }
    out.write("</").write(nodeName).write(">\n");
  }

  public String getSpaces() {
    // Four spaces per level, e.g. level 2 gives 8 spaces.
    return MRulesUtils.getSpaces(4 * level);
  }

  /**
   * Supplied by subclasses: reads and writes the content of the "rules" root element.
   */
  protected interface MainRuleFactory {

    IMRuleExecutionSet read( Node nodeRules ) throws XMLMConfigurationException;

    void write( Outer out, IMRuleExecutionSet rs ) throws XMLMConfigurationException, IOException;
  }

  /*
  * Licence check: the embedded licence key must be correctly signed, have the expected version,
  * include the BRE module and not be expired.
  */
  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;

  static {
    // This runs once, when the class is loaded. Any exception thrown here escapes the static
    // initializer, so loading the class fails and no factory of this type can be used.
    try {
      final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      final KeyFactory factory = KeyFactory.getInstance("RSA");
      final PublicKey key = factory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
      c.init(Cipher.DECRYPT_MODE, key);

      // Decrypting LC2 with the embedded public key must give exactly the SHA-256 digest of LC1's
      // UTF-8 bytes. If LC1 is edited, the digests no longer match and loading fails.
      final byte[] result = c.doFinal(LicenceHelper.LC2);
      final byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(result, hash)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is a '|'-separated record. Field 1 is the version, field 2 the module list and field 4
      // the end time in epoch milliseconds. With fewer than five fields the indexing throws, and
      // that is reported as an invalid licence below.
      final String[] licence = LicenceHelper.LC1.split("\\|");
      // A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as "no expiry".
      if (!licence[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(licence[4]);
      }
      if (!__LICENCE_VERSION.equals(licence[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
      }
      // The module field must contain "BRE", with optional ';' separators around it, e.g.
      // "XYZ;BRE".
      if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      // The expiry is checked only after the signature, version and module checks have passed.
      checkLicence();
      LicenceHelper.printLicence(licence);
    } catch (LicenceException lce) {
      throw lce;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * An end time of 0 or less means no expiry. Otherwise the licence is rejected once the current
   * time passes it.
   */
  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
