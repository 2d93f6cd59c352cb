/*
 * Turns a property expression string into an IProperty tree built by a pluggable IPropertyFactory.
 * compile trims the expression and splits it at top-level dots and bracket boundaries in
 * splitIntoSimpleComponents. It then hands each piece to handleSimpleComponent, which routes it to
 * the static, strict or getter/setter handler by its leading characters. A component that begins
 * with a bracket wraps the property of the one before it, so compile drops that earlier entry and
 * keeps the wrapper; what remains is returned alone or as a nested property. Bracket and method
 * arguments become integer, string or recursively compiled properties, and a licence check in the
 * static initializer must pass before the shared instance exists.
 */
package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.security.MRulesSecurityException;
import com.dalnevan.util.security.MRulesSecurityManagers;
import com.dalnevan.util.security.MRulesUtilsSecurityManager;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Compiles dotted property expressions into IProperty trees. A leading '!' marks strict field or
 * method access, and "!(package.Class.member)" static field or method access; "(...)" and "[...]"
 * add mapped and indexed access. The properties are built by the factory of createPropertyFactory.
 */
public class PropertyCompiler implements IPropertyCompiler {

    private static final Log log;

    /**
     * Epoch milliseconds taken from the decrypted licence text after its last "###"; it stays 0
     * when there is no such marker, and 0 or a negative value turns the expiry test below off.
     */
    private static long expiry;

	static {
		log = LogFactory.getLog(PropertyCompiler.class.getName());

        // Runs once at class initialization and, because static initializers run in textual order,
        // before the shared instance below is built. A static initializer can only throw unchecked
        // exceptions, so every failure leaves as a LicenceException, the class fails to
        // initialize, and later uses of the class fail as well.
        try {
        	Cipher cipher;

        	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        	cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			String licence;

        	// The decrypted bytes are decoded with the platform default charset, and the resulting
        	// text must start with LicenceHelper.LC1, otherwise the licence is rejected as
        	// invalid.
        	if (!(licence = new String(cipher.doFinal(LicenceHelper.LC2))).startsWith(LicenceHelper.LC1)) {
        		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
        	}

        	int pos;

        	if ((pos = licence.lastIndexOf("###")) >= 0) {
        		// A tail that is not a plain long makes parseLong throw NumberFormatException,
        		// which the generic catch below reports as an invalid licence.
        		expiry = Long.parseLong(licence.substring(pos + 3));
        	}

            // Takes the text between the first and the last '|' of LC1, which must equal "1.x";
            // with fewer than two '|' the substring bounds are out of order, the call throws, and
            // the generic catch reports an invalid licence instead.
            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }

        	if (expiry > 0 && System.currentTimeMillis() > expiry) {
        		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        	}

        	LicenceHelper.printLicence(licence);
        } catch(LicenceException e) {
        	// Rethrown unchanged so the version and expiry messages are not replaced by the
        	// generic invalid-licence message of the next catch.
        	throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
	}

	//---Singleton implementation.---

	private static final IPropertyCompiler instance;

	static {
		instance= new PropertyCompiler();
	}

	/**
	 * Refusal of a static access by the security manager.
	 */
	private static final MessageCode STATIC_ACCESS_FORBIDDEN = new MessageCode.DynamicMessageCode("MRU_SEC_STATIC_ACCESS_FORBIDDEN",
			"Static access {0} is prohibited by security configuration.");

	/**
	 * Builds every compiled property.
	 */
	private final IPropertyFactory factory;

	/**
	 * Protected so subclasses can supply their own factory through createPropertyFactory.
	 */
	protected PropertyCompiler() {
		super();

		// createPropertyFactory is overridable and runs here, before any field initializer of a
		// subclass, so an override must not depend on the subclass's own fields; the factory then
		// stays fixed for the life of this compiler.
		factory = createPropertyFactory();
	}

	public static IPropertyCompiler getInstance() {
		// Returns the one instance built in the static initializer; compile keeps no per-call
		// state in fields, only the final factory.
		return instance;
	}

	//---

	@Override
	public IProperty compile(String expression) throws UtilsException {
		// No security manager is passed, so static access is never checked on this path.
		return compile(expression, false);
	}

	@Override
	public IProperty compile(String expression, boolean noArgProcess) throws UtilsException {
		return compile(expression, noArgProcess, null);
	}

	/**
	 * Compiles under the security manager registered in MRulesSecurityManagers.
	 */
	public IProperty secureCompile(String expression) throws UtilsException {
		// Looks up the manager registered for MRulesUtilsSecurityManager and delegates with it.
		return secureCompile(expression, (MRulesUtilsSecurityManager) MRulesSecurityManagers.get(MRulesUtilsSecurityManager.class));
	}

	/**
	 * Compiles with argument processing, as compile does, but a static access that the security
	 * manager does not authorize throws MRulesSecurityException. A null manager authorizes all.
	 */
	public IProperty secureCompile(String expression, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		return compile(expression, false, securityManager);
	}

	/**
	 * Factory of the compiled properties, created once by the constructor.
	 */
	protected IPropertyFactory createPropertyFactory() {
		return new DefaultPropertyFactory();
	}

	protected IProperty compile(String expression, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		// A null expression compiles like an empty one, giving a simple property named "".
		if (expression == null) {
			expression = "";
		}

		if (log.isDebugEnabled()) {
			log.debug("Compiling property : " + expression);
		}

		List<String> components;

		// Only a blank expression gives an empty list here; separators alone still produce empty
		// components.
		if ((components = splitIntoSimpleComponents(expression)).isEmpty()) {
			log.debug("No component found.");

			//Create the property.
			return factory.getSimplePropertyInstance("");
		}

		if (components.size() == 1) {
			log.debug("Only one component found.");

			// A single component has no predecessor, so a leading bracket, as in "[0]", applies to
			// a simple property named "".
			return handleSimpleComponent(null, components.get(0), noArgProcess, securityManager).property;
		}

		List<IProperty> properties;

		properties = new ArrayList<IProperty>(components.size());

		IPropertyComponent previousComponent;
		//For each handling.
		previousComponent = null;
		for (String component : components) {
			if (log.isDebugEnabled()) {
				log.debug("Found property component: " + component);
			}

			// When the new component begins with a bracket, it already wraps the previous
			// property, so that entry is replaced rather than kept. For "a[0][1]" the components
			// "a[0]" and "[1]" leave one entry, indexed(indexed(a, 0), 1).
			if ((previousComponent = handleSimpleComponent(previousComponent, component, noArgProcess, securityManager)).usesPrevious) {
				//Remove the previous property from the list.
				properties.remove(properties.size() - 1);
			}

			//Append the new property to the list.
			properties.add(previousComponent.property);
		}

		// One remaining entry, as in the example above, is returned without a nested wrapper;
		// "a.b[0]" keeps two entries and becomes nested(a, indexed(b, 0)).
		return properties.size() == 1 ? properties.get(0) : factory.getNestedPropertyInstance(properties);
	}

	//*****************************************************************
	//***** Internal methods. *****************************************
	//*****************************************************************

	protected IPropertyComponent handleSimpleComponent(IPropertyComponent previousComponent, String expression, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		// The "!(" test must come first, because a static component also starts with '!' and would
		// otherwise be read as a strict one.
		if (expression.startsWith("!(")) {
			return handleStaticComponent(previousComponent, expression, noArgProcess, securityManager);
		}

		// The length test keeps charAt from failing on an empty component, such as the one "a..b"
		// produces; that empty text goes on to the getter/setter handler and becomes a simple
		// property named "".
		if (expression.length() > 0 && expression.charAt(0) == '!') {
			return handleStrictComponent(previousComponent, expression, noArgProcess, securityManager);
		}

		return handleGetterSetterComponent(previousComponent, expression, noArgProcess, securityManager);
	}

	/**
	 * "!(package.Class.FIELD)" becomes a static field access and "!(package.Class.method(a, b))" a
	 * static method call; the class name ends at the last '.' before the member.
	 */
	protected IPropertyComponent handleStaticComponent(IPropertyComponent previousComponent, String expression, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		log.debug("Static property.");

		// The security manager is asked before any syntax check, so a forbidden static access
		// fails with MRulesSecurityException even when it is malformed; a null manager allows it.
		if (securityManager != null && !securityManager.isAuthorizeStaticAccess()) {
			throw new MRulesSecurityException(new MessageInfo(STATIC_ACCESS_FORBIDDEN, expression));
		}

		// A static component must end with ')', the bracket that closes its "!(".
		if (expression.charAt(expression.length() - 1) != ')') {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, expression));
		}

		String member;
		int pos, dot;

		// Skipping "!(" and the closing ')'.
		member = expression.substring(2, expression.length() - 1).trim();
		// The first '(' inside the member text separates the qualified name from a method's
		// arguments; without one the component is a field.
		pos = member.indexOf('(');

		String name = pos == -1 ? member : member.substring(0, pos).trim();

		// The class name before the last '.' and the member after it must both be non-empty:
		// "!(java.lang.Integer.MAX_VALUE)" splits at index 17 into "java.lang.Integer" and
		// "MAX_VALUE", while "!(.x)" and "!(a.)" are rejected.
		if ((dot = name.lastIndexOf('.')) <= 0 || dot == name.length() - 1) {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, expression));
		}

		if (pos == -1) {
			log.debug("No argument found: static field access.");

			return new IPropertyComponent(factory.getStaticFieldPropertyInstance(name.substring(0, dot), name.substring(dot + 1)), false);
		}

		// For "!(java.lang.Math.max(1, 2))" the member is "java.lang.Math.max(1, 2)", '(' is at
		// 18, and the name splits into "java.lang.Math" and "max"; parsing from 19 yields the
		// integers 1 and 2. A static component never uses previousComponent, so usesPrevious is
		// false.
		return new IPropertyComponent(factory.getStaticMethodPropertyInstance(name.substring(0, dot), name.substring(dot + 1),
				parseArguments(member, pos + 1, noArgProcess, securityManager)), false);
	}

	protected IPropertyComponent handleStrictComponent(IPropertyComponent previousComponent, String expression, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		log.debug("Strict property.");

		// The search starts at 1 to pass the '!'; with no '(' the component is a strict field
		// named by everything after the '!', so "!count" gives "count".
		int pos;

		//Skipping the '!'.
		if ((pos = expression.indexOf('(', 1)) == -1) {
			//No arguments specified, fields access.
			log.debug("No argument found: field access.");

			return new IPropertyComponent(factory.getStrictFieldPropertyInstance(expression.substring(1)), false);
		}

		// For "!foo(1)" the method name is substring(1, 4) = "foo".
		return new IPropertyComponent(factory.getStrictMethodPropertyInstance(expression.substring(1, pos), parseArguments(expression, pos + 1, noArgProcess, securityManager)), false);
	}

	/**
	 * Parses the arguments that start at argBegin, just past the '(', up to the closing bracket.
	 */
	private IProperty[] parseArguments(String expression, int argBegin, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		// Splits the argument text at top-level commas, adds the last piece at the closing bracket
		// of depth 0, then turns each non-empty piece into a property through parseArgument.
		List<String> arguments;
		int depth, quotes, doubleQuotes;

		arguments = new ArrayList<String>();

		// depth counts open brackets plus an open quote, so commas and brackets inside quotes or
		// nested calls do not split, and a quote of the other kind inside a quoted run is ignored.
		// For "!f('a,b', g(1, 2))" the arguments are 'a,b' and g(1, 2).
		depth = quotes = doubleQuotes = 0;

		for (int i = argBegin; i < expression.length(); i++) {
			switch(expression.charAt(i)) {
			case '"':
				if (quotes == 0) {
					depth += doubleQuotes == 0 ? 1 : -1;
					doubleQuotes = doubleQuotes == 0 ? 1 : 0;
				}
				break;
			case '\'':
				if (doubleQuotes == 0) {
					depth += quotes == 0 ? 1 : -1;
					quotes = quotes == 0 ? 1 : 0;
				}
				break;
			case '(':
			case '[':
				depth++;
				break;
			case ')':
			case ']':
				// A ')' or ']' at depth 0 ends the last argument; the loop does not stop there but
				// runs on to the end of the string.
				if (depth == 0) {
					arguments.add(expression.substring(argBegin, i).trim());
				} else {
					depth--;
				}
				break;
			case ',':
				if (depth == 0) {
					arguments.add(expression.substring(argBegin, i).trim());

					// The next argument begins just after the comma; the trim above removes the
					// surrounding spaces.
					argBegin = i + 1;
				}
				break;
			}
		}

		// Empty pieces are dropped, so "!f()" gets no arguments and "!f(a,,b)" gets two.
		for (int i = arguments.size() - 1; i >= 0; i--) {
			if (arguments.get(i).length() == 0) {
				arguments.remove(i);
			}
		}

		IProperty[] args;

		args = new IProperty[arguments.size()];
		for (int i = 0; i < arguments.size(); i++) {
			// Position 0 with no bracket skipping makes parseArgument read the whole piece: quoted
			// pieces lose their quotes, and unquoted ones become integers or compiled properties.
			args[i] = parseArgument(arguments.get(i), noArgProcess, 0, false, securityManager);
		}

		return args;
	}

	protected IPropertyComponent handleGetterSetterComponent(IPropertyComponent previousComponent, String expression, boolean noArgProcess, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		log.debug("Getter / Setter property.");

		char c;

		// Only the first '(' or '[' counts. The argument runs from just after it to just before
		// the last character, so the component is expected to end with its closing bracket.
		for (int i=0; i<expression.length(); i++) {
			c = expression.charAt(i);
			switch (c) {
			case '(':
				{
					IProperty arg;

					arg = parseArgument(expression, noArgProcess, i, true, securityManager);

					// A bracket at index 0 with a predecessor applies to the previous component's
					// property, and usesPrevious tells compile to replace that property with this
					// one.
					if (i == 0 && previousComponent != null) {
						if (log.isDebugEnabled()) {
							log.debug("This component has a mapped sub property. Property:" + previousComponent + " ; Index: " + arg + '.');
						}

						return new IPropertyComponent(factory.getMappedPropertyInstance(previousComponent.property, arg), true);
					}

					// Otherwise the text before the bracket names a simple property: "b[0]"
					// becomes indexed("b", 0) and "m('k')" becomes mapped("m", "k").
					expression = expression.substring(0, i);

					if (log.isDebugEnabled()) {
						log.debug("This component has a mapped sub property. Property:" + expression + " ; Index: " + arg + '.');
					}

					return new IPropertyComponent(factory.getMappedPropertyInstance(expression, arg), false);
				}
			case '[':
				{
					IProperty arg;

					arg = parseArgument(expression, noArgProcess, i, true, securityManager);

					if (i == 0 && previousComponent != null) {
						if (log.isDebugEnabled()) {
							log.debug("This component has an indexed sub property. Property:" + previousComponent + " ; Index: " + arg + '.');
						}

						return new IPropertyComponent(factory.getIndexedPropertyInstance(previousComponent.property, arg), true);
					}

					expression = expression.substring(0, i);

					if (log.isDebugEnabled()) {
						log.debug("This component has an indexed sub property. Property:" + expression + " ; Index: " + arg + '.');
					}

					return new IPropertyComponent(factory.getIndexedPropertyInstance(expression, arg), false);
				}
			}
		}

		log.debug("No mapped or indexed sub property.");

		// With no bracket anywhere, the whole component, possibly empty, is a simple property
		// name.
		return new IPropertyComponent(factory.getSimplePropertyInstance(expression), false);
	}

	private IProperty parseArgument(String expression, boolean noArgProcess, int pos, boolean skipParenthesis, MRulesUtilsSecurityManager securityManager) throws UtilsException {
		IProperty arg;
		int offset;

		// With skipParenthesis the offset passes the bracket at pos and is also cut from the end,
		// so for "b[0]" with pos 1 the text read is substring(2, 3) = "0".
		offset = skipParenthesis ? 1 : 0;

		// Unquoted arguments are parsed further unless noArgProcess is set.
		if (expression.charAt(pos + offset) != '"' && expression.charAt(pos + offset) != '\'' && !noArgProcess) {
			String number;

			// "[0-9]*" also matches an empty argument, as in "a()", which is then handed to the
			// converter as "".
			if ((number = expression.substring(pos + offset, expression.length() - offset)).matches("[0-9]*")) {
				arg = factory.getIntegerPropertyInstance(ConvertUtils.getDefaultInstance().cast(Integer.class, number));
			} else {
				// Any other text compiles as its own property with the same security manager, so
				// in "a(b.c)" the key is the property b.c, and static access inside arguments is
				// checked too.
				arg = compile(number, false, securityManager);
			}
		} else {
			String text;

			// With noArgProcess only the brackets are cut and the quotes stay part of the text:
			// "a('k')" gives the string 'k' with its quotes.
			if (noArgProcess) {
				text = expression.substring(pos + offset, expression.length() - offset);
			} else {
				// Otherwise the quote characters are cut as well: for "a('key')" this is
				// substring(3, 6) = "key".
				text = expression.substring(pos + 1 + offset, expression.length() - 1 - offset);
			}

			// Digits become an integer even when quoted, so '12' gives 12 and not a string;
			// "[0-9]+" needs at least one digit, so '' stays an empty string.
			if (text.matches("[0-9]+")) {
				arg = factory.getIntegerPropertyInstance(ConvertUtils.getDefaultInstance().cast(Integer.class, text));
			} else {
				arg = factory.getStringPropertyInstance(text);
			}
		}

		return arg;
	}

	/**
	 * Split the simple components of the expression.
	 *
	 * @param expression Expression to split.
	 * @return List containing all the components.
	 * @throws UtilsException Exception thrown if a problem is encountered.
	 */
	protected List<String> splitIntoSimpleComponents(String expression) throws UtilsException {
		// Leading and trailing spaces are dropped first, so a blank expression yields an empty
		// list.
		expression = expression.trim();

		List<String> array;
		int parenthesis, beginIndex;
		char c, prevC;
		boolean separatorNeeded;

		array = new ArrayList<String>();
		parenthesis = beginIndex = 0;
		prevC = ' ';
		separatorNeeded = false;

		// parenthesis tracks bracket depth, and dots, '!' and bracket boundaries only split at
		// depth 0, so "a(b.c)" stays one component.
		for (int i = 0; i < expression.length(); i++) {
			c = expression.charAt(i);

			if (c == '(' || c == '[') {
				// A bracket right after a closing one starts a new component, so "a(x)[1]" splits
				// into "a(x)" and "[1]", which compile then folds into one property.
				if ((prevC == ')' || prevC == ']') && parenthesis == 0) {
					array.add(expression.substring(beginIndex, i).trim());

					beginIndex = i;
				} else if (separatorNeeded && c == '[' && parenthesis == 0) {
					// After a leading '!' a '[' splits off the strict part, so "!items[2]" gives
					// "!items" and "[2]"; a '(' there does not split, which keeps "!f(1)" a method
					// call.
					array.add(expression.substring(beginIndex, i).trim());

					beginIndex = i;
					separatorNeeded = false;
				}
				parenthesis++;
			} else if (c == ')' || c == ']') {
				parenthesis--;
			} else if (c == '.' && parenthesis == 0) {
				// A '.' directly after '!' adds no component and only moves the start past itself.
				if (prevC != '!') {
					array.add(expression.substring(beginIndex, i).trim());
				}
				beginIndex = i + 1;
				separatorNeeded = false;
			} else if (c == '!' && parenthesis == 0) {
				// A first '!' only marks the component as strict; a second one at depth 0 ends the
				// current component, and the new one starts after that '!'.
				if (separatorNeeded) {
					array.add(expression.substring(beginIndex, i).trim());
					beginIndex = i + 1;
					separatorNeeded = false;
				} else {
					separatorNeeded = true;
				}
			}

			prevC = c;
		}

		// Unbalanced brackets leave a non-zero depth, and the expression is rejected.
		if (parenthesis != 0) {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, expression));
		}

		// Text after the last separator becomes the last component; a trailing dot adds nothing,
		// so "a." gives only "a".
		if (beginIndex < expression.length()) {
			array.add(expression.substring(beginIndex).trim());
		}

		return array;
	}

	/**
	 * Builds the properties of a compiled expression. Each method returns a new property.
	 */
	public interface IPropertyFactory {

		IProperty getSimplePropertyInstance(String property) throws UtilsException;

		IProperty getMappedPropertyInstance(String property, IProperty index) throws UtilsException;

		/**
		 * Form used when a component begins with '(' and wraps the property of the component
		 * before it; the IProperty indexed form plays the same role for '['.
		 */
		IProperty getMappedPropertyInstance(IProperty property, IProperty index) throws UtilsException;

		IProperty getIndexedPropertyInstance(String property, IProperty index) throws UtilsException;

		IProperty getIndexedPropertyInstance(IProperty property, IProperty index) throws UtilsException;

		IProperty getStrictFieldPropertyInstance(String field) throws UtilsException;

		IProperty getStaticFieldPropertyInstance(String declaringClass, String field) throws UtilsException;

		IProperty getStrictMethodPropertyInstance(String method, IProperty... args) throws UtilsException;

		IProperty getStaticMethodPropertyInstance(String declaringClass, String method, IProperty... args) throws UtilsException;

		/**
		 * Receives the properties in their order in the expression, starting with the leftmost
		 * component.
		 */
		IProperty getNestedPropertyInstance(List<? extends IProperty> nested) throws UtilsException;

		IProperty getStringPropertyInstance(String string) throws UtilsException;

		IProperty getIntegerPropertyInstance(Integer integer) throws UtilsException;

		<C> IProperty getConstantPropertyInstance(C value, Class<C> clazz) throws UtilsException;
	}

	/**
	 * Factory of the util properties. The String forms of the mapped and indexed instances wrap
	 * the simple property of this factory, so subclasses can override the other forms alone.
	 */
	public static class DefaultPropertyFactory implements IPropertyFactory {

		@Override
		public IProperty getSimplePropertyInstance(String property) throws UtilsException {
			return new SimpleProperty(property);
		}

		@Override
		public IProperty getMappedPropertyInstance(String property, IProperty index) throws UtilsException {
			return getMappedPropertyInstance(getSimplePropertyInstance(property), index);
		}

		@Override
		public IProperty getMappedPropertyInstance(IProperty property, IProperty index) throws UtilsException {
			return new MappedProperty(property, index);
		}

		@Override
		public IProperty getIndexedPropertyInstance(String property, IProperty index) throws UtilsException {
			return getIndexedPropertyInstance(getSimplePropertyInstance(property), index);
		}

		@Override
		public IProperty getIndexedPropertyInstance(IProperty property, IProperty index) throws UtilsException {
			return new IndexedProperty(property, index);
		}

		@Override
		public IProperty getStrictFieldPropertyInstance(String field) throws UtilsException {
			return new StrictFieldProperty(field);
		}

		@Override
		public IProperty getStaticFieldPropertyInstance(String declaringClass, String field) throws UtilsException {
			return new StaticFieldProperty(declaringClass, field);
		}

		@Override
		public IProperty getStrictMethodPropertyInstance(String method, IProperty... args) throws UtilsException {
			return new StrictMethodProperty(method, args);
		}

		@Override
		public IProperty getStaticMethodPropertyInstance(String declaringClass, String method, IProperty... args) throws UtilsException {
			return new StaticMethodProperty(declaringClass, method, args);
		}

		@Override
		public IProperty getNestedPropertyInstance(List<? extends IProperty> nested) throws UtilsException {
			return new NestedProperty(nested);
		}

		@Override
		public IProperty getStringPropertyInstance(String string) throws UtilsException {
			return new StringProperty(string);
		}

		@Override
		public IProperty getIntegerPropertyInstance(Integer integer) throws UtilsException {
			return new IntegerProperty(integer);
		}

		@Override
		public <C> IProperty getConstantPropertyInstance(C value, Class<C> clazz) throws UtilsException {
			return new ConstantProperty<C>(value, clazz);
		}
	}

	/**
	 * Compiled property returned after a call to the handleSimpleComponent
	 * method.<br>
	 * <br>
	 * Used to get both the property and the flag indicating whether the
	 * property uses the last one or not.
	 *
	 */
	public static class IPropertyComponent {
		/**
		 * Property built for the component; when usesPrevious is set, it already contains the
		 * previous component's property.
		 */
		protected IProperty property;

		/**
		 * True only for a component that starts with a bracket and has a predecessor; compile then
		 * removes the previous entry before adding this property.
		 */
		protected boolean usesPrevious;

		public IPropertyComponent(IProperty property, boolean usesPrevious) {
			this.property = property;
			this.usesPrevious = usesPrevious;
		}
	}
}
