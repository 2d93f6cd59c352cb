package com.dalnevan.mrules.factory.xml;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.MFormatAccessor;
import com.dalnevan.mrules.action.MActionPrintF;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantPropertiesTable;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.callable.Call;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.MIndex;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.convert.AddonConverter;
import com.dalnevan.mrules.util.out.Outer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.PositionalXMLReader;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.XMLUtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.PropertyUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This factory uses addons classes modeling to transfer data between Java Classes and XML Data.<br>
 * <br>
 * Addon classes must follow coding schema defines in MAddon concept.<br>
 * <br>
 * Using this canonical representation, it's very easy to develop new inner addon class.<br>
 * <br>
 * This implementation uses ConvertUtils to deserialized raw string value to non string class.
 * 
 * @see MAddon
 * @see MAddonsUtils
 */
public class RichXMLFactory extends AbstractXMLFactory {

	/**
	 * Attribute naming an addon's implementation. It selects the sub-factory and class, and is
	 * never mapped to a property.
	 */
	private static final String IMPLEM_ATTR = "implem"; //$NON-NLS-1$

	/**
	 * This factory interface is used here to implements MAddon modeling.
	 * 
	 * @param <A> Addon Type
	 */
	public static interface RichSubFactory<A> {

		/**
		 * Read an addon from an node.
		 * 
		 * @param node main node
		 * @return a addon from a node implementation
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		public A read(Node node) throws XMLMConfigurationException;

		/**
		 * Write an addon to the output.
		 * 
		 * @param os Output
		 * @param addon Addon to write
		 * @param nodeName Name of the node to write
		 * @throws XMLMConfigurationException When XML writing error occurs.
		 * @throws IOException When IO error occurs
		 */
		public void write(Outer os, A addon, String nodeName) throws XMLMConfigurationException, IOException;

		/**
		 * Returns the addon implementation Id from readed or wrote node
		 * 
		 * @return Implementation Id of addon
		 */
		public String getImplementationId();
	}

	/**
	 * Default sub-factory, registered under a null id. It maps child nodes and attributes onto
	 * persistent properties by alias or property name.
	 */
	public class GenericAddon<A extends IAddon> implements RichSubFactory<A> {

		protected static final String CLASS_ATTR = "class"; //$NON-NLS-1$

		/**
		 * {@inheritDoc}
		 */
		@Override
		public A read(Node mainNode) throws XMLMConfigurationException {
			try {
				String addonImplem = PositionalXMLReader.getAttrData(mainNode, IMPLEM_ATTR, true);
				// The addon class is looked up by the upper-cased id, but getFromAddon picks the
				// sub-factory with the raw attribute value.
				Class<?> clazz = MAddonsFinder.getAddon(addonImplem.toUpperCase());
				if (clazz == null) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.MRE_UNKNOWN_ADDON_IMPLEM, addonImplem), (Integer) mainNode
							.getUserData("lineNumber")); //$NON-NLS-1$
				}
				@SuppressWarnings("unchecked")
				A action = (A) MBeanUtils.newInstance(clazz);

				// Lecture des sous-noeuds
				handleReadChildNodes(mainNode, action);

				// Lecture des attributs
				handleReadAttributes(mainNode, action);

				return action;
			}
			catch (UtilsException e) {
				throw new XMLMConfigurationException(e, (Integer) mainNode.getUserData("lineNumber")); //$NON-NLS-1$
			}
		}

		/**
		 * Builds all child nodes.
		 * 
		 * @param mainNode Main node
		 * @param addon Addon to fill-in
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		protected void handleReadChildNodes(Node mainNode, A addon) throws XMLMConfigurationException {

			try {
				Node node = PositionalXMLReader.nextElement(mainNode.getFirstChild(), false);
				while (node != null) {
					handleReadNode(addon, node);
					node = PositionalXMLReader.nextElement(node, true);
				}
			}
			catch (XMLUtilsException e) {
				throw new XMLMConfigurationException(e.getMessageInfo(), e.getLine(), e);
			}
		}

		/**
		 * Builds all attributes.
		 * 
		 * @param mainNode Main node
		 * @param addon Addon to fill-in
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		protected void handleReadAttributes(Node mainNode, A addon) throws XMLMConfigurationException {
			NamedNodeMap nna = mainNode.getAttributes();

			if (nna != null) {
				for (int i = 0; i < nna.getLength(); i++) {
					handleReadAttr(addon, mainNode, nna.item(i));
				}
			}
		}

		/**
		 * Create and add specific child node.
		 * 
		 * @param addon Action class
		 * @param node Node to parse
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		protected void handleReadNode(A addon, Node node) throws XMLMConfigurationException {
			try {
				// A name with no declared alias is used unchanged as the property name. Unknown
				// names then fail in injectIntoProperty.
				String propertyName = propertyNameFromAlias(addon, node.getNodeName());
				injectIntoProperty(addon, node, propertyName);
			}
			catch (UtilsException e) {
				throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, addon.getImplementationId(), node
						.getNodeName()), (Integer) node.getUserData("lineNumber"), e); //$NON-NLS-1$

			}
		}

		/**
		 * Injects data into indicated property of target object.
		 * 
		 * @param target Target object
		 * @param node Node
		 * @param propertyName Property name
		 * @throws UtilsException When property does not exists or does not match value.
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		protected void injectIntoProperty(Object target, Node node, String propertyName) throws UtilsException, XMLMConfigurationException {
			Class<?> propertyClass = PropertyUtils.getType(target, propertyName);

			// The property type is unknown, so the node matches no property. The error names the
			// addon id when there is one, otherwise the class name.
			if (propertyClass == null) {
				Object objectId = target instanceof IAddon ? ((IAddon) target).getImplementationId() : target.getClass().getName();
				throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, objectId, node.getNodeName()), (Integer) node
						.getUserData("lineNumber")); //$NON-NLS-1$
			}
			else if (PositionalXMLReader.hasAttribute(node, IMPLEM_ATTR) && !Collection.class.isAssignableFrom(propertyClass)) {
				try {
					PropertyUtils.safeSet(target, propertyName, getFromAddon(node));
				}
				catch (UtilsException e) {
					Object objectId = target instanceof IAddon ? ((IAddon) target).getImplementationId() : target.getClass().getName();
					throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, objectId, node.getNodeName()),
							(Integer) node.getUserData("lineNumber"), e); //$NON-NLS-1$
				}
			}
			else {
				// Text content is trimmed before conversion. Surrounding whitespace in XML values
				// is never kept.
				String value = node.getTextContent();
				if (value != null) {
					value = value.trim();
				}

				// Each matching child node adds exactly one element. The existing collection is
				// reused, created when null, and set back after every addition.
				if (Collection.class.isAssignableFrom(propertyClass)) {
					Collection<Object> co = (Collection<Object>) PropertyUtils.get(target, propertyName);

					if (co == null) {
						co = MBeanUtils.newCollectionInstance(propertyClass);
					}

					// Lecture du sous-type s'il est déterminable par le générique
					Class<?> genericClass = PropertyUtils.getGenericCollectionType(target, propertyName);
					if (genericClass != null) {
						if (!IAddon.class.isAssignableFrom(genericClass)) {
							// Element types that have persistent properties, or that cannot be
							// built from a string, are read from the node's own attributes and
							// children. Other types are converted from the trimmed text.
							if (MAddonsUtils.hasPersistantProperties(genericClass)
									|| ConvertUtils.isConvertible(String.class, genericClass) == false) {
								co.add(readPersistantObject(node, genericClass));
							}
							else {
								co.add(ConvertUtils.getDefaultInstance().cast(genericClass, value));
							}
						}
						else {
							// si le type de la donnée est Addon alors typer les
							// données
							Object o = getFromAddon(node);

							co.add(ConvertUtils.getDefaultInstance().cast(genericClass, o));
						}
					}
					else {
						// Rattachement à la collection
						co.add(value);
					}

					PropertyUtils.set(target, propertyName, co);
				}
				else if (propertyClass.isAssignableFrom(Collection.class)) {
					// Regard sur l'existant !
					Object old = PropertyUtils.get(target, propertyName);

					if (old == null) {
						// S'il n'y a pas d'existant, l'injection des données en
						// fonction du typage de la donnée
						PropertyUtils.set(target, propertyName, ConvertUtils.getDefaultInstance().cast(propertyClass, value));
					}
					// Si l'instance en place est du type Collection
					else if (Collection.class.isAssignableFrom(old.getClass())) {
						// Rattachement à la collection
						((Collection) old).add(value);
					}
					else {
						Collection c = MBeanUtils.newCollectionInstance(Collection.class);
						c.add(old);
						c.add(value);

						PropertyUtils.set(target, propertyName, c);
					}
				}
				else if (MAddonsUtils.hasPersistantProperties(propertyClass)) {
					PropertyUtils.set(target, propertyName, readPersistantObject(node, propertyClass));
				}
				else {
					// Format standard (XML mono valué)
					PropertyUtils.set(target, propertyName, ConvertUtils.getDefaultInstance().cast(propertyClass, value));
				}
			}
		}

		/**
		 * Get the value of persistant property object.
		 * 
		 * @param node XML node
		 * @param objectClass Object class, attributes must annoted with Alias annotation
		 * @return persistant object instance
		 * @throws UtilsException When node does not exists.
		 * @throws XMLMConfigurationException When XML read error occurs.
		 */
		protected Object readPersistantObject(Node node, Class<?> objectClass) throws UtilsException, XMLMConfigurationException {
			Object target = MBeanUtils.newInstance(objectClass);
			// Unlike addons, persistent objects take their attributes first and their child nodes
			// second. A child node therefore overrides an attribute for the same property.
			autoSetFromAttributes(node, target);

			// Hydratation de l'objet depuis les noeuds
			Node childNode = PositionalXMLReader.nextElement(node.getFirstChild(), false);
			while (childNode != null) {
				String aliasName = childNode.getNodeName();
				PersistantPropertyInfo propertyInfo = MAddonsUtils.getPersistantProperties(target).getPropertyFromAliasOrName(aliasName);
				if (propertyInfo == null) {
					throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, target.getClass().getName(), aliasName),
							(Integer) childNode.getUserData("lineNumber")); //$NON-NLS-1$
				}
				String propertyName = propertyInfo.getProperty();

				Class<?> propertyClass = PropertyUtils.getType(target, propertyName);
				// Addon-typed properties are read as nested addons and assigned directly.
				// Everything else recurses through injectIntoProperty.
				if (IAddon.class.isAssignableFrom(propertyClass)) {
					PropertyUtils.set(target, propertyName, getFromAddon(childNode));
				}
				else {
					injectIntoProperty(target, childNode, propertyName);
				}

				childNode = PositionalXMLReader.nextElement(childNode, true);
			}
			return target;
		}

		/**
		 * Retrieve the propertyName from aliasName. If the alias is not valid then return the same alias (handled as property name).
		 * 
		 * @param addon Addon to fill-in
		 * @param aliasName Alias name
		 * @return Property name
		 */
		private String propertyNameFromAlias(A addon, String aliasName) {
			PersistantPropertyInfo propAttr = MAddonsUtils.getPersistantProperties(addon).getPropertyFromAlias(aliasName);
			if (propAttr == null) {
				return aliasName;
			}
			else {
				return propAttr.getProperty();
			}
		}

		/**
		 * Create and add specific attribute.
		 * 
		 * @param addon Addon to fill-in
		 * @param node Node to parse
		 * @param attr Attribute
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		protected void handleReadAttr(A addon, Node node, Node attr) throws XMLMConfigurationException {
			try {
				String name = attr.getNodeName();
				// The class and implem attributes select the implementation and are never treated
				// as properties.
				if (!CLASS_ATTR.equals(name) && !IMPLEM_ATTR.equals(name)) {
					String value = attr.getNodeValue();
					Object object = PropertyUtils.safeSet(addon, propertyNameFromAlias(addon, attr.getNodeName()), value);
					// A value that turned into an engine object is passed on for post-processing,
					// just like nested addons.
					if (object instanceof IMRulesObject) {
						handleRuleEngineObject(attr, (IMRulesObject) object, false);
					}
				}
			}
			catch (UtilsException e) {
				throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, addon.getImplementationId(), attr.getNodeName()),
						(Integer) node.getUserData("lineNumber"), e); //$NON-NLS-1$

			}
		}

		/**
		 * Writes the addon as a "rules" node.
		 */
		public void write(Outer os, A addon) throws XMLMConfigurationException, IOException {
			write(os, addon, "rules"); //$NON-NLS-1$
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(Outer os, A addon, String nodeName) throws XMLMConfigurationException, IOException {

			startOpenNode(os, nodeName);
			writeAttribute(os, IMPLEM_ATTR, addon.getImplementationId());

			// Attributes must all be written before the start tag is closed. Properties rendered
			// as child nodes are collected here and written afterwards. LinkedHashMap keeps them
			// in declaration order.
			Map<PersistantPropertyInfo, Object> deferredNodes = new LinkedHashMap<PersistantPropertyInfo, Object>();

			Collection<PersistantPropertyInfo> infos = MAddonsUtils.getPersistantProperties(addon).getProperties();
			for (PersistantPropertyInfo property : infos) {
				try {
					Object value = MAddonsUtils.unwrap(PropertyUtils.get(addon, property.getProperty()));
					// The two checks run separately, not as if/else. Subclasses may answer true to
					// both. CALL and FORMAT then write convertible arguments as attributes and the
					// rest as child nodes.
					if (isWriteAsNode(property, value)) {
						deferredNodes.put(property, value);
					}
					if (isWriteAsAttribute(property, value)) {
						handleWriteAttribute(os, addon, property, value, property.getDefaultValue());
					}
				}
				catch (MRuleInternalException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, property), e);
				}
				catch (UtilsException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, property), e);
				}
			}

			if (deferredNodes.isEmpty()) {
				// With no child nodes the element is self-closed only when the hook returns true.
				// If the hook returns false, nothing here closes the element.
				if (beforeCloseNoChild(os, addon, nodeName)) {
					finishCloseNode(os);
				}
			}
			else {
				finishOpenNode(os);
				// These hooks run only on this branch. Children they add appear only when at least
				// one property is written as a node.
				beforeWriteChildren(os, addon, nodeName, deferredNodes);
				for (Map.Entry<PersistantPropertyInfo, Object> entry : deferredNodes.entrySet()) {
					handleWriteNode(os, addon, entry.getKey(), entry.getValue());
				}
				afterWriteChildren(os, addon, nodeName, deferredNodes);

				closeNode(os, nodeName);
			}
		}

		/**
		 * Called when there is no child to write. Default behavior prints a simple closing tag.
		 * 
		 * @param os Base document
		 * @param addon Addon to write
		 * @param nodeName Alias of the node
		 * @return If some data are writen in this method then return <code>false</code>. Otherwise, return <code>true</code>.
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws IOException When IO error occurs
		 */
		public boolean beforeCloseNoChild(Outer os, A addon, String nodeName) throws XMLMConfigurationException, IOException {
			return true;
		}

		/**
		 * Called before listing deferred nodes so users can write additional children.
		 * 
		 * @param os Base document
		 * @param addon Addon to write
		 * @param nodeName Alias of the node
		 * @param persistantProperties Persistent properties associated to their values: PropertyAttribut, Object to return value from
		 *            PropertyName
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws IOException When IO error occurs
		 */
		public void beforeWriteChildren(Outer os, A addon, String nodeName, Map<PersistantPropertyInfo, Object> persistantProperties)
				throws XMLMConfigurationException, IOException {
		}

		/**
		 * Called after listing deferred nodes so users can write additional children.
		 * 
		 * @param os Base document
		 * @param addon Addon to write
		 * @param nodeName Alias of the node
		 * @param persistantProperties Persistent properties associated to their values: PropertyAttribut, Object to return value from
		 *            PropertyName
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws IOException When IO error occurs
		 */
		public void afterWriteChildren(Outer os, A addon, String nodeName, Map<PersistantPropertyInfo, Object> persistantProperties)
				throws XMLMConfigurationException, IOException {
		}

		/**
		 * Check if property must be write as an attribute.
		 * 
		 * @param property Property information
		 * @param propertyValue Value
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws MRuleInternalException When an addon cannot be inspected
		 */
		protected boolean isWriteAsAttribute(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			return isWriteAsNode(property, propertyValue) == false;
		}

		/**
		 * Check if property must be write as an child node.
		 * 
		 * @param property Property information
		 * @param propertyValue Value
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws MRuleInternalException When an addon cannot be inspected
		 */
		protected boolean isWriteAsNode(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			// Null values are never written as nodes, and the attribute writer skips null, so a
			// null property produces no output.
			if (propertyValue != null) {
				if (propertyValue instanceof IAddon) {
					return AddonConverter.isConvertibleToString(MAddonsUtils.unwrap((IAddon) propertyValue)) == false;
				}
				else if (Collection.class.isAssignableFrom(propertyValue.getClass())) {
					// Only a one-element collection can go to an attribute, and only when that
					// element is a string-convertible addon. Empty collections always take the
					// node path, so handleWriteAttribute never sees an empty collection.
					if (((Collection) propertyValue).size() > 1) {
						return true;
					}
					else if (((Collection) propertyValue).isEmpty()) {
						return true;
					}
					else {
						Object o = ((Collection) propertyValue).iterator().next();

						// Si c'est une action BRE convertible alors interne noeud
						if (o instanceof IAddon && AddonConverter.isConvertibleToString(MAddonsUtils.unwrap((IAddon) o))) {
							return false;
						}
						else {
							return true;
						}
					}
				}
				else if (MAddonsUtils.hasPersistantProperties(propertyValue.getClass())) {
					// An object with persistent properties becomes a node unless ConvertUtils can
					// turn it into a single string.
					return ConvertUtils.isHandled(propertyValue.getClass()) == false;
				}
			}
			return false;
		}

		/**
		 * Write an Node as XML in output file
		 * 
		 * @param os Base document
		 * @param addon Addon to write
		 * @param property Property information
		 * @param propertyValue Value
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws IOException When IO error occurs
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void handleWriteNode(Outer os, A addon, PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException,
				IOException {
			if (propertyValue != null) {
				if (propertyValue instanceof IAddon) {
					getAddonFactory((IAddon) propertyValue).write(os, (IAddon) propertyValue, property.getAlias());
				}
				else if (MAddonsUtils.hasPersistantProperties(propertyValue.getClass())) {
					writePersistantObject(os, property.getAlias(), propertyValue);
				}
				else {
					try {
						// Collections of addons are written one element per addon, each by the
						// sub-factory registered for its id. This branch casts the value to List.
						Class clazz = PropertyUtils.getGenericCollectionType(addon, property.getProperty());
						if (clazz != null && IAddon.class.isAssignableFrom(clazz)) {
							writeAddonList(os, clazz, (List<? extends IAddon>) propertyValue, property.getAlias());
						}
						else if (MAddonsUtils.hasPersistantProperties(clazz)) {
							for (Object v : (Collection) propertyValue) {
								if (v != null) {
									writePersistantObject(os, property.getAlias(), v);
								}
							}
						}
						else if (Collection.class.isAssignableFrom(propertyValue.getClass())) {
							// One element per entry. Null entries become empty elements, so they
							// read back as empty strings, not null.
							for (Object o : (Collection) propertyValue) {
								writeNode(os, property.getAlias(),
										o == null ? "" : ConvertUtils.getDefaultInstance().toString(o)); //$NON-NLS-1$
							}
						}
						else {
							writeNode(os, property.getAlias(), ConvertUtils.getDefaultInstance().toString(propertyValue));
						}
					}
					catch (UtilsException e) {
						throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, property.getAlias()), e);
					}
				}
			}
		}

		public void writePersistantObject(Outer os, String nodeName, Object propertyValue) throws XMLMConfigurationException, IOException {

			PersistantPropertiesTable ppt = MAddonsUtils.getPersistantProperties(propertyValue);
			Map<String, Object> deferredNodes = new LinkedHashMap<String, Object>();
			startOpenNode(os, nodeName);
			// An object without persistent properties is written as the element's text content
			// instead of as attributes.
			if (!ppt.hasProperty()) {
				finishOpenNode(os);
				if (ConvertUtils.isConvertible(propertyValue.getClass(), String.class)) {
					try {
						os.write(ConvertUtils.getDefaultInstance().cast(String.class, propertyValue));
					}
					catch (UtilsException e) {
						throw new XMLMConfigurationException(e);
					}
				}
				else {
					os.write(propertyValue.toString());
				}
				closeNode(os, nodeName);
				return;
			}
			for (PersistantPropertyInfo property : ppt.getProperties()) {
				try {
					final Object oProperty = PropertyUtils.get(propertyValue, property.getProperty());
					if (oProperty != null) {
						if (isWriteAsNode(property, oProperty)) {
							deferredNodes.put(property.getAlias(), oProperty);
						}
						else {
							String spv = ConvertUtils.getDefaultInstance().toString(oProperty);
							if (spv.equals(property.getDefaultValue()) == false) {
								writeAttribute(os, property.getAlias(), spv);
							}
						}
					}
				}
				catch (UtilsException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, nodeName), e);
				}
				catch (MRuleInternalException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, nodeName), e);
				}
			}
			if (deferredNodes.isEmpty()) {
				finishCloseNode(os);
			}
			else {
				finishOpenNode(os);
				for (Map.Entry<String, Object> entry : deferredNodes.entrySet()) {
					// Nested addons found here are written with this same sub-factory, not the one
					// registered for their id.
					if (entry.getValue() instanceof IAddon) {
						@SuppressWarnings("unchecked")
						A subAddon = (A) MAddonsUtils.unwrap(entry.getValue());
						write(os, subAddon, entry.getKey());
					}
					else if (MBeanUtils.isCollectionInstance(entry.getValue(), false)) {
						for (Object value : (Collection<?>) entry.getValue()) {
							if (value instanceof IAddon) {
								@SuppressWarnings("unchecked")
								A subAddon = (A) MAddonsUtils.unwrap(value);
								write(os, subAddon, entry.getKey());
							}
							else {
								writePersistantObject(os, entry.getKey(), value);
							}
						}
					}
					else {
						writePersistantObject(os, entry.getKey(), entry.getValue());
					}
				}
				closeNode(os, nodeName);
			}
		}

		/**
		 * Write an attribute as XML in output file
		 * 
		 * @param os Base document
		 * @param addon Addon to write
		 * @param property Property information
		 * @param propertyValue Value
		 * @param defValue Default value
		 * @throws XMLMConfigurationException When XML writing error occurs
		 * @throws IOException When IO error occurs
		 */
		protected void handleWriteAttribute(Outer os, A addon, PersistantPropertyInfo property, Object propertyValue, String defValue)
				throws XMLMConfigurationException, IOException {
			if (propertyValue != null) {
				String spv;
				// Only one-element collections reach here, so the first element is the whole
				// value.
				if (propertyValue instanceof Collection) {
					spv = ConvertUtils.getDefaultInstance().toString(((Collection) propertyValue).iterator().next());
				}
				else {
					spv = ConvertUtils.getDefaultInstance().toString(propertyValue);
				}
				// A value whose string form equals the declared default is omitted. On reading
				// back, the property keeps its default.
				if (spv.equals(defValue) == false) {
					writeAttribute(os, property.getAlias(), spv);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getImplementationId() {
			return null;
		}
	}

	/**
	 * GenericAddon extension targeting the 'CALL' addon.
	 * 
	 * @param <A> Addon Type
	 */
	public class CALLAddon<A extends IAddon> extends GenericAddon<A> {

		private static final String ARG_NODE = "arguments"; //$NON-NLS-1$

		/**
		 * Create and add Call specific attribute. <br>
		 * Arguments are stored as attribute.
		 * 
		 * @param addon Call addon
		 * @param node Node to parse
		 * @param attr Attribute
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		@Override
		protected void handleReadAttr(A addon, Node node, Node attr) throws XMLMConfigurationException {
			// Arguments and declared properties are stored on the unwrapped Call, which is also
			// what gets passed to the superclass.
			Call call = (Call) MAddonsUtils.unwrap(addon);
			String name = attr.getNodeName();

			if (CLASS_ATTR.equals(name) || IMPLEM_ATTR.equals(name)) {// Les attributs de nommage technique ne sont pas lus
			}
			else if (MAddonsUtils.getPersistantProperties(call).getPropertyFromAliasOrName(name) == null) {
				try {
					String value = attr.getNodeValue();
					IReadAccessor ia = ConvertUtils.getDefaultInstance().cast(IReadAccessor.class, value);
					handleRuleEngineObject(attr, ia, false);

					Call.Argument ca = new Call.Argument(name, ia);
					if (call.getArguments() == null) {
						call.setArguments(new ArrayList<>());
					}
					((List) call.getArguments()).add(ca);
				}
				catch (UtilsException e) {
					throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, call.getImplementationId(), attr.getNodeName()),
							(Integer) node.getUserData("lineNumber"), e); //$NON-NLS-1$
				}
			}
			// il ne s'agit pas d'une argument alors c'est un déclaration de
			// propriété
			else {
				super.handleReadAttr((A) call, node, attr);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isWriteAsAttribute(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			// Non-null arguments always go through the attribute path. handleWriteAttribute then
			// writes only the arguments that fit in an attribute.
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				return true;
			}
			else {
				return super.isWriteAsAttribute(property, propertyValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isWriteAsNode(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				boolean convertible = true;
				Collection<Call.Argument> lArguments = (Collection<Call.Argument>) propertyValue;
				for (Call.Argument argument : lArguments) {
					// The property is passed as null because the generic check depends only on the
					// value.
					if (super.isWriteAsNode(null, argument.getValue())) {
						convertible = false;
						break;
					}
				}
				// The arguments become a node when any single argument needs one.
				// writePersistantObject then skips the arguments already written as attributes, so
				// none is written twice.
				return convertible == false;
			}
			else {
				return super.isWriteAsNode(property, propertyValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleWriteAttribute(Outer os, A addon, PersistantPropertyInfo property, Object propertyValue, String defValue)
				throws XMLMConfigurationException, IOException {
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				try {
					Collection<Call.Argument> lArguments = (Collection<Call.Argument>) propertyValue;
					for (Call.Argument argument : lArguments) {
						if (super.isWriteAsNode(null, argument.getValue()) == false) {
							writeAttribute(os, argument.getName(), ConvertUtils.getDefaultInstance().toString(argument.getValue()));
						}
					}
				}
				catch (MRuleInternalException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, property), e);
				}
			}
			else {
				super.handleWriteAttribute(os, addon, property, propertyValue, defValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writePersistantObject(Outer os, String objectId, Object instance) throws XMLMConfigurationException, IOException {
			try {
				// Arguments that fit in an attribute were already written by handleWriteAttribute
				// and are skipped here.
				if (instance instanceof Call.Argument == false || super.isWriteAsNode(null, ((Call.Argument) instance).getValue())) {
					super.writePersistantObject(os, objectId, instance);
				}
			}
			catch (MRuleInternalException e) {
				throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, objectId), e);
			}
		}

		/**
		 * Returns "CALL", the addon implementation Id.
		 */
		@Override
		public String getImplementationId() {
			return "CALL"; //$NON-NLS-1$
		}
	}

	/**
	 * GenericAddon extension targeting the 'FORMAT' addon.
	 * 
	 * @param <A> Addon Type
	 */
	public class FORMATAddon<A extends IAddon> extends GenericAddon<A> {

		private static final String ARG_NODE = "arguments"; //$NON-NLS-1$

		/**
		 * Create and add FORMAT specific attribute. <br>
		 * Arguments are stored as attribute.
		 * 
		 * @param addon Addon
		 * @param node Node to parse
		 * @param attr Attribute
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		@Override
		protected void handleReadAttr(A addon, Node node, Node attr) throws XMLMConfigurationException {
			String name = attr.getNodeName();
			if (CLASS_ATTR.equals(name) || IMPLEM_ATTR.equals(name)) {// Les attributs de nommage technique ne sont pas lus

			}
			else {
				// L'attribut est-il une déclaration de propriété
				PersistantPropertyInfo property = MAddonsUtils.getPersistantProperties(addon).getPropertyFromAliasOrName(name);
				// An attribute that matches no declared property becomes a format argument. The
				// list is created on first use by getArguments.
				if (property == null) {
					try {
						String value = attr.getNodeValue();
						IReadAccessor ia = ConvertUtils.getDefaultInstance().cast(IReadAccessor.class, value);
						handleRuleEngineObject(attr, ia, false);

						// Subclasses override these two hooks to store their own argument type on
						// their own addon class.
						MFormatAccessor.Argument fa = newArgumentInstance(name, ia);
						((List) getArguments(addon)).add(fa);
					}
					catch (UtilsException e) {
						throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNKNOWN_NODE_PROPERTY, addon.getImplementationId(), attr
								.getNodeName()), (Integer) node.getUserData("lineNumber"), e); //$NON-NLS-1$
					}
				}
				// il ne s'agit pas d'une argument alors c'est un déclaration de
				// propriété
				else {
					super.handleReadAttr(addon, node, attr);
				}
			}
		}

		/**
		 * Creates a new argument.
		 * 
		 * @param name Argument name
		 * @param ia Argument value accessor
		 * @return New argument
		 */
		protected MFormatAccessor.Argument newArgumentInstance(String name, IReadAccessor ia) {
			return new MFormatAccessor.Argument(name, ia);
		}

		/**
		 * Retrieves argument list.
		 * 
		 * @param addon Addon
		 * @return Argument list
		 */
		protected List<? extends MFormatAccessor.Argument> getArguments(A addon) {
			MFormatAccessor fa = (MFormatAccessor) MAddonsUtils.unwrap(addon);
			if (fa.getArguments() == null) {
				fa.setArguments(new ArrayList<>());
			}
			return fa.getArguments();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isWriteAsAttribute(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				return true;
			}
			else {
				return super.isWriteAsAttribute(property, propertyValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isWriteAsNode(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				boolean convertible = true;
				Collection<MFormatAccessor.Argument> lArguments = (Collection<MFormatAccessor.Argument>) propertyValue;
				for (MFormatAccessor.Argument argument : lArguments) {
					if (super.isWriteAsNode(null, argument.getValue())) {
						convertible = false;
						break;
					}
				}
				return convertible == false;
			}
			else {
				return super.isWriteAsNode(property, propertyValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleWriteAttribute(Outer os, A addon, PersistantPropertyInfo property, Object propertyValue, String defValue)
				throws XMLMConfigurationException, IOException {
			if (propertyValue != null && ARG_NODE.equals(property.getProperty())) {
				try {
					Collection<MFormatAccessor.Argument> lArguments = (Collection<MFormatAccessor.Argument>) propertyValue;
					for (MFormatAccessor.Argument argument : lArguments) {
						if (super.isWriteAsNode(null, argument.getValue()) == false) {
							writeAttribute(os, argument.getName(), ConvertUtils.getDefaultInstance().toString(argument.getValue()));
						}
					}
				}
				catch (MRuleInternalException e) {
					throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, property), e);
				}
			}
			else {
				super.handleWriteAttribute(os, addon, property, propertyValue, defValue);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writePersistantObject(Outer os, String objectId, Object instance) throws XMLMConfigurationException, IOException {
			try {
				if (instance instanceof MFormatAccessor.Argument == false || super.isWriteAsNode(null, ((MFormatAccessor.Argument) instance).getValue())) {
					super.writePersistantObject(os, objectId, instance);
				}
			}
			catch (MRuleInternalException e) {
				throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_PROPERTY_RENDERING, objectId), e);
			}
		}

		/**
		 * Returns "FORMAT", the addon implementation Id.
		 */
		@Override
		public String getImplementationId() {
			return "FORMAT"; //$NON-NLS-1$
		}
	}

	/**
	 * FORMATAddon extension targeting the 'PRINTF' addon.
	 * 
	 * @param <A> Addon Type
	 */
	public class PRINTFAddon<A extends IAddon> extends FORMATAddon<A> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected MFormatAccessor.Argument newArgumentInstance(String name, IReadAccessor ia) {
			return new MActionPrintF.Argument(name, ia);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected List<? extends MActionPrintF.Argument> getArguments(A addon) {
			MActionPrintF fa = (MActionPrintF) MAddonsUtils.unwrap(addon);
			if (fa.getArguments() == null) {
				fa.setArguments(new ArrayList<>());
			}
			return fa.getArguments();
		}

		/**
		 * Returns "PRINTF", the addon implementation Id.
		 */
		@Override
		public String getImplementationId() {
			return "PRINTF"; //$NON-NLS-1$
		}
	}

	/**
	 * GenericAddon extension targeting the 'INDEX' addon.
	 * 
	 * @param <A> Addon Type
	 */
	public class INDEXAddon extends GenericAddon<MIndex> {

		private static final String THEN_NODE = "then"; //$NON-NLS-1$
		private static final String VALUE_NODE = "value"; //$NON-NLS-1$
		private static final String REDIRECT_NODE = "redirect"; //$NON-NLS-1$
		private static final String INDEX_NODE = "index"; //$NON-NLS-1$

		/**
		 * Reads an 'index' child node into the index map of the addon. <br>
		 * Other nodes are handled as standard properties.
		 * 
		 * @param addon Index addon
		 * @param node Node to parse
		 * @throws XMLMConfigurationException When XML parsing error occurs.
		 */
		@Override
		protected void handleReadNode(MIndex addon, Node node) throws XMLMConfigurationException {
			if (INDEX_NODE.equals(node.getNodeName())) {
				try {
					Map<Object, MIndex.IndexAction> index = addon.getIndex();

					if (index == null) {
						index = new LinkedHashMap<Object, MIndex.IndexAction>();
						addon.setIndex(index);
					}

					Node child = PositionalXMLReader.nextElement(node.getFirstChild(), false);
					Node valueNode = node.getAttributes().getNamedItem(VALUE_NODE);
					Node redirectNode = node.getAttributes().getNamedItem(REDIRECT_NODE);
					// Values from value and redirect attributes are kept untrimmed. Child nodes of
					// the same name override them and are trimmed.
					String value = valueNode == null ? null : valueNode.getTextContent();
					String redirect = redirectNode == null ? null : redirectNode.getTextContent();
					List<IExecutable> actions = null;

					while (child != null) {

						if (VALUE_NODE.equals(child.getNodeName())) {
							value = child.getTextContent();
							if (value != null) {
								value = value.trim();
							}
						}
						else if (REDIRECT_NODE.equals(child.getNodeName())) {
							redirect = child.getTextContent();
							if (redirect != null) {
								redirect = redirect.trim();
							}
						}
						else if (THEN_NODE.equals(child.getNodeName())) {
							if (actions == null) {
								actions = new ArrayList<IExecutable>();
							}

							// Each "then" child is read as an addon and must be executable. Its
							// order is kept. actions stays null when there is none.
							IExecutable action = (IExecutable) getFromAddon(child);
							actions.add(action);
						}
						child = PositionalXMLReader.nextElement(child, true);
					}

					MIndex.IndexAction indexAction = new MIndex.IndexAction();
					indexAction.setRedirect(redirect);
					indexAction.setActions(actions);

					// A missing value is a legal null key. A repeated value raises an error, but
					// only after the new entry has replaced the earlier one in the map.
					MIndex.IndexAction oldAction = index.put(value, indexAction);
					if (oldAction != null) {
						throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_DUPLICATE_INDEX_VALUE, value == null ? "<null>" : value), //$NON-NLS-1$
								(Integer) node.getUserData("lineNumber")); //$NON-NLS-1$
					}
				}
				catch (XMLUtilsException e) {
					throw new XMLMConfigurationException(e.getMessageInfo(), e.getLine(), e);
				}
			}
			else {
				super.handleReadNode(addon, node);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isWriteAsNode(PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException, MRuleInternalException {
			// The index property always renders as child nodes, never as an attribute.
			if (INDEX_NODE.equals(property.getProperty()) || super.isWriteAsNode(property, propertyValue)) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleWriteNode(Outer os, MIndex action, PersistantPropertyInfo property, Object propertyValue) throws XMLMConfigurationException,
				IOException {
			if (INDEX_NODE.equals(property.getAlias())) {

				if (propertyValue != null) {
					Map<?, MIndex.IndexAction> lEntries = (Map<?, MIndex.IndexAction>) propertyValue;
					for (Map.Entry<?, MIndex.IndexAction> entry : lEntries.entrySet()) {
						startOpenNode(os, INDEX_NODE);

						// A null key writes no value attribute and is read back as a null key.
						// Other keys are written as strings and read back as strings.
						if (entry.getKey() != null) {
							writeAttribute(os, VALUE_NODE, ConvertUtils.getDefaultInstance().toString(entry.getKey()));
						}
						if (entry.getValue().getRedirect() != null) {
							writeAttribute(os, REDIRECT_NODE, ConvertUtils.getDefaultInstance().toString(entry.getValue().getRedirect()));
						}
						// An entry without actions is self-closed. Reading it back gives a null
						// action list.
						if (entry.getValue().getActions() == null || entry.getValue().getActions().isEmpty()) {
							finishCloseNode(os);
						}
						else {
							finishOpenNode(os);
							writeAddonList(os, IExecutable.class, entry.getValue().getActions(), THEN_NODE);
							closeNode(os, INDEX_NODE);
						}
					}
				}
			}
			else {
				super.handleWriteNode(os, action, property, propertyValue);
			}
		}

		/**
		 * Returns "INDEX", the addon implementation Id.
		 */
		@Override
		public String getImplementationId() {
			return "INDEX"; //$NON-NLS-1$
		}

	}

	/**
	 * GenericAddon extension targeting abstract rule execution set deserialization.
	 */
	public class MainRuleFactoryImpl extends GenericAddon<IMRuleExecutionSet> implements AbstractXMLFactory.MainRuleFactory {

		private static final String PROPERTIES_NODE = "properties"; //$NON-NLS-1$

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IMRuleExecutionSet read(Node mainNode) throws XMLMConfigurationException {
			IMRuleExecutionSet entry = super.read(mainNode);
			// The root set is post-processed with true, while nested addons use false.
			handleRuleEngineObject(mainNode, entry, true);
			return entry;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleReadNode(IMRuleExecutionSet addon, Node node) throws XMLMConfigurationException {
			if (PROPERTIES_NODE.equals(node.getNodeName())) {
				try {
					Node propertyNode = PositionalXMLReader.nextElement(node.getFirstChild(), false);
					while (propertyNode != null) {
						// Each child element becomes one set property: its name is the key and its
						// untrimmed text is the value.
						addon.setProperty(propertyNode.getNodeName(), propertyNode.getTextContent());
						propertyNode = PositionalXMLReader.nextElement(propertyNode, true);
					}
				}
				catch (XMLUtilsException e) {
					throw new XMLMConfigurationException(e.getMessageInfo(), e.getLine(), e);
				}
			}
			else {
				super.handleReadNode(addon, node);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void beforeWriteChildren(Outer os, IMRuleExecutionSet addon, String nodeName, Map<PersistantPropertyInfo, Object> persistantProperties)
				throws XMLMConfigurationException, IOException {

			if (addon.hasProperties()) {
				openNode(os, PROPERTIES_NODE);
				for (Map.Entry<?, ?> entry : addon.getProperties().entrySet()) {
					// Null property values are written as empty elements and read back as empty
					// strings.
					writeNode(os, entry.getKey().toString(), entry.getValue() == null ? "" : entry.getValue().toString()); //$NON-NLS-1$
				}
				closeNode(os, PROPERTIES_NODE);
			}
		}

		/**
		 * Returns "ABSTRACTRULEEXECUTIONSET", the addon implementation Id.
		 */
		@Override
		public String getImplementationId() {
			return "ABSTRACTRULEEXECUTIONSET"; //$NON-NLS-1$
		}
	}

	/** Registered addons */
	private final Map<String, RichSubFactory<?>> addons = new HashMap<String, RichSubFactory<?>>();

	/**
	 * Every constructor registers the inner sub-factories after the superclass constructor has
	 * finished.
	 */
	public RichXMLFactory() throws MConfigurationException {
		super();
		registerAddons();

	}

	public RichXMLFactory(CompilationLevel compilationLevel) throws MConfigurationException {
		super(compilationLevel);
		registerAddons();
	}

	public RichXMLFactory(ICompilationContext compilationContext) throws MConfigurationException {
		super(compilationContext);
		registerAddons();
	}

	/**
	 * Register addons.
	 * 
	 * @throws MConfigurationException When an inner addon cannot be instantiated
	 */
	@SuppressWarnings("unchecked")
	protected void registerAddons() throws MConfigurationException {
		// getClasses returns public member classes, including inherited ones. A subclass of this
		// factory therefore registers its own public sub-factories as well as these. The order is
		// not defined, so two classes with the same id would make the winner unpredictable.
		Class<?>[] classes = getClass().getClasses();
		for (Class<?> class1 : classes) {
			// Only concrete RichSubFactory implementations can be instantiated. Interfaces and
			// abstract classes are skipped, not reported.
			if (class1.isInterface() == false && Modifier.isAbstract(class1.getModifiers()) == false && RichSubFactory.class.isAssignableFrom(class1)) {
				Class<? extends RichSubFactory<?>> clazz = (Class<? extends RichSubFactory<?>>) class1;
				registerAddon(clazz);
			}
		}
	}

	/**
	 * Register a single inner addon.
	 * 
	 * @param clazz Inner class of this factory
	 * @throws MConfigurationException When the inner addon cannot be instantiated
	 */
	public void registerAddon(Class<? extends RichSubFactory<?>> clazz) throws MConfigurationException {
		try {
			// Member classes here are non-static, so each constructor takes the enclosing factory
			// as its hidden first parameter. That is why this passes only "this". Each registered
			// inner class needs its first public constructor to take nothing else, or newInstance
			// fails with IllegalArgumentException.
			RichSubFactory<?> rsf = (RichSubFactory<?>) clazz.getConstructors()[0].newInstance(this);
			registerAddon(rsf);
		}
		catch (InstantiationException e) {
			throw new MConfigurationException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
		}
		catch (IllegalAccessException e) {
			throw new MConfigurationException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
		}
		catch (IllegalArgumentException e) {
			throw new MConfigurationException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
		}
		catch (InvocationTargetException e) {
			throw new MConfigurationException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
		}
	}

	/**
	 * Register addons within Map.
	 * 
	 * @param addon Sub-factory to register under its implementation Id
	 */
	public void registerAddon(RichSubFactory<?> addon) {
		// A second factory with the same implementation id replaces the first. GenericAddon
		// reports a null id, so it sits under the null key, which HashMap accepts, and serves as
		// the fallback.
		addons.put(addon.getImplementationId(), addon);
	}

	/**
	 * Retrieves addon from node (i.e.: compute class and read inner action)
	 * 
	 * @param e Main node of an addon
	 * @return Deserialized addon
	 * @throws XMLMConfigurationException When XML parsing error occurs
	 */
	@SuppressWarnings("unchecked")
	protected <A extends IAddon> A getFromAddon(Node e) throws XMLMConfigurationException {
		try {
			RichSubFactory<A> addonFactory = (RichSubFactory<A>) getAddonFactory(PositionalXMLReader.getAttrData(e, IMPLEM_ATTR, true));
			A addonCall = addonFactory.read(e);
			handleRuleEngineObject(e, addonCall, false);
			return addonCall;
		}
		catch (XMLUtilsException exn) {
			throw new XMLMConfigurationException(exn.getMessageInfo(), exn.getLine(), exn);
		}
	}

	@SuppressWarnings("unchecked")
	protected <A extends IAddon> RichSubFactory<A> getAddonFactory(A addon) {
		// The sub-factory is chosen by the addon's own implementation id.
		return (RichSubFactory<A>) getAddonFactory(addon.getImplementationId());
	}

	@SuppressWarnings("unchecked")
	protected <A extends IAddon> RichSubFactory<A> getAddonFactory(String implem) {
		// Ids with no dedicated sub-factory fall back to the generic one under the null key. The
		// lookup is case-sensitive: an unknown or differently cased id gets generic handling.
		RichSubFactory<A> addonFactory = (RichSubFactory<A>) addons.get(implem);
		if (addonFactory == null) {
			// Default XMLFactory
			addonFactory = (RichSubFactory<A>) addons.get(null);
		}
		return addonFactory;
	}

	protected <A extends IAddon> void writeAddonList(Outer os, Class<A> clazz, List<? extends A> addonsList, String beginNode)
			throws XMLMConfigurationException, IOException {

		if (addonsList != null && !addonsList.isEmpty()) {
			for (IAddon addon : addonsList) {
				// Null entries are skipped. Each addon is unwrapped and written by the sub-factory
				// for its id, under the given element name.
				if (addon != null) {
					@SuppressWarnings("unchecked")
					A actionCall = (A) MAddonsUtils.unwrap(addon);
					RichSubFactory<A> addonFactory = getAddonFactory(actionCall);
					addonFactory.write(os, actionCall, beginNode);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MainRuleFactory getMainRuleFactory() {
		return new MainRuleFactoryImpl();
	}

	/** LicenceHelper propriété du module */
	private static final String __MODULE_NAME = "BRE";
	/** LicenceHelper propriété de la version de la LicenceHelper */
	private static final String __LICENCE_VERSION = "2";
	/** LicenceHelper Propriété de la validité de la LicenceHelper */
	private static long __LICENCE_ENDS = 0;

	static {
		// This runs once, when the class is loaded. Any failure escapes the static initializer, so
		// the class cannot be initialized and the factory cannot be used.
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			// The signed value must decrypt, with the embedded public key, to the SHA-256 digest
			// of LC1's UTF-8 bytes. Otherwise the licence is rejected.
			if (Arrays.equals(c.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				// LC1 is split on '|' and must have at least five fields. Fewer fields or a
				// non-numeric field 4 raise exceptions, which are reported as an invalid licence.
				String[] lLC1 = LicenceHelper.LC1.split("\\|");
				// A blank field 4 leaves the end at 0, which checkLicence treats as no expiry.
				if (lLC1[4].trim().isEmpty() == false) {
					__LICENCE_ENDS = Long.parseLong(lLC1[4]);
				}
				// Field 1 must equal the supported licence version. Field 2 must mention this
				// module.
				if (__LICENCE_VERSION.equals(lLC1[1]) == false) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lLC1[1]));
				}
				else if (lLC1[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*") == false) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				}

				checkLicence();

				LicenceHelper.printLicence(lLC1);
			}
			else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		}
		catch (LicenceException e) {
			// Specific licence errors are rethrown unchanged, so they keep their message instead
			// of becoming a generic invalid licence.
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Checks license validity.
	 * 
	 * @throws LicenceException When the licence has expired
	 */
	private static void checkLicence() {
		// The end value is in epoch milliseconds. Zero or negative never expires. With an end of
		// 1000, time 1000 is still valid and 1001 is expired.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
