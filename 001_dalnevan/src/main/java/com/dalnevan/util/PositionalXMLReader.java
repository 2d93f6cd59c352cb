/*
 * Builds a W3C DOM from a SAX parse so that every element, attribute and text node carries the
 * source line number under the user-data key "lineNumber", then copies attribute and child-element
 * values onto Java objects as properties. readXML drives PositionalHandler, which keeps a stack of
 * open elements and a text buffer and attaches each element to its parent only when its end tag
 * arrives. nextElement, getAttrData and the autoSet methods read those line numbers back so that
 * XMLUtilsException can name the failing line. The static block must pass its licence check before
 * any of this can run, because the class fails to initialise otherwise.
 */
package com.dalnevan.util;

import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.PropertyUtils;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PositionalXMLReader {

	/**
	 * Matches a dash and the one character after it, so normalizeNodeName can replace the pair
	 * with that character in upper case.
	 */
	private static final Pattern DASH_PATTERN = Pattern.compile("-(.)");
	public static final String LINE_NUMBER_KEY_NAME = "lineNumber";

	// Clause d'auto-expiration
	private static long licenceExpiry = 0;

	static {

		// Decrypts LC2 with the embedded public key and requires the text to begin with LC1. Any
		// digits after the last "###" are read as an expiry in epoch milliseconds, and zero means
		// no expiry. The part of LC1 between its first and last '|' must equal "1.x". Every other
		// exception is wrapped as LicenceException, so a failure here stops the class from
		// initialising.
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()));
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			String lc2decryptedFull = new String(cipher.doFinal(LicenceHelper.LC2));
			if (!lc2decryptedFull.startsWith(LicenceHelper.LC1))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			int idx;
			if ((idx = lc2decryptedFull.lastIndexOf("###")) >= 0)
				licenceExpiry = Long.parseLong(lc2decryptedFull.substring(idx + 3));

			String p = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1
					.lastIndexOf('|'));
			if (!"1.x".equals(p))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry)
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			LicenceHelper.printLicence(lc2decryptedFull);
		}
		catch (LicenceException e) {
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private PositionalXMLReader() {

	}

	public static Document readXML(InputSource inp) throws IOException, SAXException {
		return readXML(inp, null);
	}

	/**
	 * A fresh stack and buffer are made on each call, so concurrent calls share no parse state. A
	 * null lookup makes every external entity resolve to empty content.
	 */
	public static Document readXML(InputSource source, EntityResolver lookup) throws IOException, SAXException {

		final Stack<Element> elementStack = new Stack<Element>();
		final StringBuilder textBuffer = new StringBuilder();

		SAXParser saxParser;
		Document document;
		try {
			saxParser = SAXParserFactory.newInstance().newSAXParser();
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (final ParserConfigurationException e) {
			// Factory configuration failures are rethrown as SAXException, so callers handle only
			// the two declared exception types.
			throw new SAXException("Can't create SAX parser / DOM builder.", e);
		}

		final DefaultHandler handler = new PositionalHandler(elementStack, lookup, document, textBuffer);
		saxParser.parse(source, handler);

		return document;
	}

	/**
	 * Returns the first element at or after start, or after start when first is true, or null if
	 * none remains. Whitespace-only text is skipped. For example, siblings "\n  " then <a/> yield
	 * <a/>. Non-blank text or CDATA throws with the line recorded on that text node.
	 */
	public static Node nextElement(final Node start, final boolean first) throws XMLUtilsException {
		Node node = start;
		if (node == null)
			return null;

		if (first)
			node = node.getNextSibling();

		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			if ((node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
					&& node.getNodeValue().trim().length() > 0)
				throw new XMLUtilsException(new MessageInfo(Messages.XML_UNEXPECTED_TEXT_NODE),
						(Integer) node.getUserData(LINE_NUMBER_KEY_NAME));
			node = node.getNextSibling();
		}
		return node;
	}

	/**
	 * False for a null node or a node type without an attribute map, as well as for a missing
	 * attribute.
	 */
	public static boolean hasAttribute(final Node node, final String name) {
		if (node == null || node.getAttributes() == null || node.getAttributes().getNamedItem(name) == null)
			return false;
		else
			return true;
	}

	/**
	 * A missing attribute or a null node returns null unless required is set. In that case it
	 * throws, and the line number is null when the node itself is null.
	 */
	public static String getAttrData(final Node node, final String name, final boolean required)
			throws XMLUtilsException {
		Node nodeAttr;
		if (node == null || node.getAttributes() == null
				|| (nodeAttr = node.getAttributes().getNamedItem(name)) == null) {
			if (required)
				throw new XMLUtilsException(new MessageInfo(Messages.XML_EXPECTED_ATTR, name),
						node == null ? null : (Integer) node.getUserData(LINE_NUMBER_KEY_NAME));
			else
				return null;
		} else
			return nodeAttr.getNodeValue();
	}

	public static String getAttrData(final Node node, final String name) throws XMLUtilsException {
		return getAttrData(node, name, false);
	}

	/**
	 * Attributes whose property is not writeable on target are silently skipped. A name the
	 * property compiler rejects fails with the element's line.
	 */
	public static void autoSafeSetFromAttributes(final Node node, final Object target, final Set<String> exclude)
			throws XMLUtilsException {
		final NamedNodeMap attrs = node.getAttributes();
		Node attr;
		String nodeName;
		String dashScanNodeName;
		IProperty prop;

		for (int i = 0; i < attrs.getLength(); i++) {
			attr = attrs.item(i);
			nodeName = attr.getNodeName();

			// Converts a dashed name to camel case, so "max-value" looks for property "maxValue".
			dashScanNodeName = normalizeNodeName(nodeName);

			try {
				prop = ConfigDiscovery.getPropertyCompiler().compile(dashScanNodeName);
				// Exclusion accepts either the raw attribute name or its camel-cased form.
				if (exclude != null && (exclude.contains(nodeName) || exclude.contains(dashScanNodeName)))
					continue;
				final PropertySource targetSource = new PropertySource(target);

				if (prop.isWriteable(targetSource)) {
					prop.set(targetSource, attr.getNodeValue());
				}
			}
			catch (final UtilsException e2) {
				throw new XMLUtilsException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, node.getNodeName(),
						nodeName), (Integer) node.getUserData(LINE_NUMBER_KEY_NAME), e2);
			}
		}
	}

	/**
	 * Every attribute not excluded must be set on target; any failure, including an unknown
	 * property, becomes XMLUtilsException with the element's line. Exclusion matches either the
	 * raw or the camel-cased name. An attribute named after an alias sets the aliased property.
	 */
	public static void autoSetFromAttributes(final Node node, final Object target, final Set<String> exclude,
			final Map<String, String> aliases) throws XMLUtilsException {
		final NamedNodeMap attrs = node.getAttributes();
		Node attr;
		String nodeName;
		String dashScanNodeName;
		String nodeValue;

		for (int i = 0; i < attrs.getLength(); i++) {
			attr = attrs.item(i);
			nodeName = attr.getNodeName();

			dashScanNodeName = normalizeNodeName(nodeName);

			if (exclude != null && (exclude.contains(nodeName) || exclude.contains(dashScanNodeName)))
				continue;
			// Aliases are looked up by the camel-cased name, after exclusion has already been
			// checked.
			if (aliases != null && aliases.containsKey(dashScanNodeName))
				dashScanNodeName = aliases.get(dashScanNodeName);

			nodeValue = attr.getNodeValue();

			try {
				PropertyUtils.set(target, dashScanNodeName, nodeValue);
			}
			catch (final Exception e2) {
				throw new XMLUtilsException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, node.getNodeName(),
						nodeName), (Integer) node.getUserData(LINE_NUMBER_KEY_NAME), e2);
			}
		}
	}

	/**
	 * Same as the four-argument form with no aliases.
	 */
	public static void autoSetFromChildren(final Node parent, final Object target, final Set<String> exclude)
			throws XMLUtilsException {
		autoSetFromChildren(parent, target, exclude, null);
	}

	/**
	 * As {@link #autoSetFromChildren(Node, Object, Set)}; a child named after an alias sets the
	 * aliased property.
	 */
	public static void autoSetFromChildren(final Node parent, final Object target, final Set<String> exclude,
			final Map<String, String> aliases) throws XMLUtilsException {
		Node node = parent;
		String nodeName;
		String dashScanNodeName;
		String nodeValue;
		IProperty prop;
		Object collectionElement;

		// Starts at the first element child. Non-blank text directly under parent raises
		// XMLUtilsException here.
		node = nextElement(node.getFirstChild(), false);

		while (node != null) {
			nodeName = node.getNodeName();

			dashScanNodeName = normalizeNodeName(nodeName);

			if (exclude == null || (!exclude.contains(nodeName) && !exclude.contains(dashScanNodeName))) {
				if (aliases != null && aliases.containsKey(dashScanNodeName))
					dashScanNodeName = aliases.get(dashScanNodeName);
				// getTextContent joins all descendant text, so a child with nested elements passes
				// their combined text.
				nodeValue = node.getTextContent();

				try {
					prop = ConfigDiscovery.getPropertyCompiler().compile(dashScanNodeName);

					final PropertySource targetSource = new PropertySource(target);

					// Collection-typed properties are appended to rather than replaced, so
					// repeated children such as two <item> elements each add one entry. The
					// element is converted to the collection's generic type when it is known, and
					// is kept as a raw String otherwise.
					if (Collection.class.isAssignableFrom(prop.getType(targetSource))) {
						final Class<?> c = prop.getGenericCollectionType(targetSource);
						if (c == null)
							collectionElement = nodeValue;
						else
							collectionElement = ConvertUtils.getDefaultInstance().convert(c, nodeValue);
						((Collection<Object>) prop.get(targetSource, true)).add(collectionElement);
					}
					else
						prop.set(targetSource, nodeValue);
				}
				catch (final Exception e2) {
					// The exception reports the parent's line, not the child's.
					throw new XMLUtilsException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY,
							parent.getNodeName(), nodeName), (Integer) parent.getUserData(LINE_NUMBER_KEY_NAME), e2);
				}
			}

			// first=true moves past the current child before searching.
			node = nextElement(node, true);
		}
	}

	/**
	 * Each dash and its following character become that character in upper case. For example,
	 * "a-b-c" becomes "aBC". A trailing dash has no following character and stays.
	 */
	public static String normalizeNodeName(final String nodeName) {
		final Matcher dashMatcher = DASH_PATTERN.matcher(nodeName);
		final StringBuffer dashNodeName = new StringBuffer();
		while (dashMatcher.find()) {
			dashMatcher.appendReplacement(dashNodeName, Character.toString(Character.toUpperCase(dashMatcher.group()
					.charAt(1))));
		}
		dashMatcher.appendTail(dashNodeName);
		return dashNodeName.toString();
	}

	/**
	 * SAX callback that builds the DOM. Each start tag pushes an element, each end tag pops it and
	 * appends it to the new top of the stack or to the document, and text is buffered until the
	 * next tag.
	 */
	public static class PositionalHandler extends DefaultHandler {

		private final Stack<Element> elementStack;
		private final EntityResolver entityResolver;
		private final Document document;
		private Locator locator;
		private final StringBuilder textBuffer;
		/**
		 * Line where the current buffered text began. It is null while the buffer is empty.
		 */
		private Integer textLineNumber = null;

		public PositionalHandler(final Stack<Element> elementStack, final EntityResolver entityResolver,
				final Document document, final StringBuilder textBuffer) {
			this.elementStack = elementStack;
			this.entityResolver = entityResolver;
			this.document = document;
			this.textBuffer = textBuffer;
		}

		/** Resolve the entity */
		@Override
		public InputSource resolveEntity(final String publicId, final String systemId)
				throws IOException, SAXException {
			// With no resolver, or when the resolver returns null, the entity is resolved to empty
			// content instead of being read from its system id.
			InputSource resolved = null;
			if (this.entityResolver != null)
				resolved = this.entityResolver.resolveEntity(publicId, systemId);
			if (resolved == null)
				resolved = new InputSource(new StringReader(""));
			return resolved;
		}

		/** Set the locator */
		@Override
		public void setDocumentLocator(final Locator locator) {
			this.locator = locator;
		}

		/** Handle the opening tag of an element */
		@Override
		public void startElement(final String namespaceURI, final String localName, final String qualifiedName,
				final Attributes attributes) throws SAXException {

			// Pending text must be attached before this element is created, or it would end up
			// after the element in the parent.
			flushText();

			final Element element = this.document.createElement(qualifiedName);
			for (int i = 0; i < attributes.getLength(); i++) {
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			// Attributes get the same line as their element, namely the line the parser reports
			// for the start-tag event.
			final Integer lineNumber = this.locator.getLineNumber();
			element.setUserData(LINE_NUMBER_KEY_NAME, lineNumber, null);

			final NamedNodeMap attr = element.getAttributes();
			for (int i = 0; i < attr.getLength(); i++) {
				attr.item(i).setUserData(LINE_NUMBER_KEY_NAME, lineNumber, null);
			}
			this.elementStack.push(element);
		}

		/** Handle the closing tag of an element */
		@Override
		public void endElement(final String namespaceURI, final String localName, final String qualifiedName) {
			// Flushing before the pop sends trailing text to the closing element rather than to
			// its parent.
			flushText();
			final Element ele = this.elementStack.pop();

			// An empty stack after the pop means this was the root element, which therefore
			// becomes the document's child.
			if (this.elementStack.isEmpty()) {
				this.document.appendChild(ele);
			}
			else {
				final Element parent = this.elementStack.peek();
				parent.appendChild(ele);
			}
		}

		/** Handle a piece of non-markup */
		@Override
		public void characters(final char ch[], final int start, final int length) throws SAXException {
			// Only the first chunk sets the line, because SAX may split one text run across
			// several calls.
			if (this.textLineNumber == null) {
				this.textLineNumber = this.locator.getLineNumber();
			}
			this.textBuffer.append(ch, start, length);
		}

		/** Handle any pending text */
		private void flushText() {
			// Runs of text from several characters calls become one Text node, stamped with the
			// line of their first chunk. The buffer and line are then reset for the next run.
			if (this.textBuffer.length() > 0) {
				final Element parent = this.elementStack.peek();
				final Text node = this.document.createTextNode(this.textBuffer.toString());
				node.setUserData(LINE_NUMBER_KEY_NAME, this.textLineNumber, null);
				this.textLineNumber = null;
				parent.appendChild(node);
				this.textBuffer.delete(0, this.textBuffer.length());
			}
		}
	}
}
