/*
 * Builds autocomplete suggestions for property expressions in the rules DSL from the text typed
 * since the matcher's start mark. getAutoCompletes picks a path by prefix. "#" lists addon global
 * variables, "$" lists local variables recorded in the parsing context, ":!(" lists static members
 * of a class, and ":" lists members of the read/write base types. A nested path is split at its
 * last dot, and the part before it is compiled with PropertyCompiler and typed against each base
 * type. Candidates are gathered as ACOptionDecorator entries and then turned into AutoComplete
 * objects. Base types come from a thread-local set by autoCompleteWith, or else from parsing
 * context properties.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.autocomplete.AutoComplete;
import com.dalnevan.dsl.autocomplete.AutoCompleteGenerator;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.mrules.addon.DefaultVariablesManager;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.set.LocalImportHolder;
import com.dalnevan.mrules.set.MRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.property.PropertySource;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyAutoCompleteGenerator implements AutoCompleteGenerator {

	public PropertyAutoCompleteGenerator() {
		super();
		// The nested class generator is only used on the static-access path, so it is set to
		// propose class names (not packages) resolved through the ruleset's declared imports.
		gen.setIncludeClasses(true);
		gen.setIncludePackages(false);
		gen.setUseDeclaredImports(true);
	}

	/**
	 * Present only while autoCompleteWith runs on this thread; when set it takes precedence over
	 * the IN/OUT data types stored in the parsing context.
	 */
	private static final ThreadLocal<ReadWriteBaseTypes> TYPES = new ThreadLocal<ReadWriteBaseTypes>();
	/**
	 * "class" is dropped because getClass would otherwise turn into a property named "class" in
	 * extractProperties.
	 */
	private static final Set<String> excludedProperties = new HashSet<String>(Arrays.asList("class"));
	private static final Set<String> excludedFields = new HashSet<String>();
	private static final Set<String> excludedMethods = new HashSet<String>(Arrays.asList("notify", "notifyAll", "wait", "getClass"));

	private String group;
	private String inputOutputLabels;
	/**
	 * Index 0 is used for input-only entries, 1 for output-only and 2 for both, as chosen in
	 * getSubGroupToUse.
	 */
	private String[] inputOutputLabelsArray;
	private String readWriteLabels;
	private String[] readWriteLabelsArray;
	private String propertiesSubGroup;
	private String methodsSubGroup;
	private String fieldsSubGroup;
	private String localVariablesSubGroup;
	private String globalVariablesSubGroup;
	/**
	 * Addon names without their leading '#'; a global addon listed here is left out of the '#'
	 * name proposals, so setKnownGlobals must be called before any '#' or empty-text completion.
	 */
	private HashSet<String> knownGlobals;
	private final ImportAutoCompleteGenerator gen = new ImportAutoCompleteGenerator();

	@Override
	public List<AutoComplete> getAutoCompletes(Matcher matcher) throws DslException {
		ArrayList<AutoComplete> results = new ArrayList<AutoComplete>();

		int startMarkToUse = matcher.getStartMark();
		// The typed text is left-trimmed so that leading blanks do not hide the '#', '$' or ':'
		// markers checked below.
		String alreadyTyped = StringUtils.ltrim(new String(matcher.getSource().readFromMark(startMarkToUse)));

		try {
			// addon global variable access
			if ("".equals(alreadyTyped) || alreadyTyped.startsWith("#")) {
				handleGlobalVariableAccess(matcher.getParsingContext(), results, alreadyTyped);
			}

			// addon local variable access
			if ("".equals(alreadyTyped) || alreadyTyped.startsWith("$")) {
				handleLocalVariableAccess(matcher.getParsingContext(), results, alreadyTyped);
			}

			// The ":!(" test must come before the plain ":" test, because static-access text also
			// starts with ':'.
			if (alreadyTyped.startsWith(":!(")) {
				// static access
				handleStaticAccess(matcher.getParsingContext(), results, alreadyTyped);
			} else if (alreadyTyped.startsWith(":")) {
				// standard property access
				handleStandardPropertyAccess(matcher.getParsingContext(), results, alreadyTyped);
			}

			return results;
		} catch (UtilsException e) {
			// Failures from property type resolution surface as UtilsException and are rewrapped
			// to match the interface's exception type.
			throw new DslException(e);
		}

	}

	@Override
	public List<AutoComplete> getAutoCompletes(LexerParser parser) throws DslException {
		// Returns null, so this generator only produces suggestions through the matcher-based
		// variant.
		return null;
	}

	private void handleStaticAccess(ParsingContext parsingContext, ArrayList<AutoComplete> results, String alreadyTyped) throws UtilsException {
		// check if the (...) is already completed
		int level = 1;
		boolean possible = true; 
		// Scans after ":!(" to see whether the class parenthesis has been closed; any nested '('
		// or '[' before it clears possible, and then nothing is proposed while the parenthesis is
		// still open.
		for (int i = 3; i < alreadyTyped.length() && level > 0; i++) {
			if (alreadyTyped.charAt(i) == '(') {
				level ++;
				possible = false;
			} else if (alreadyTyped.charAt(i) == '[') {
				possible = false;
			} else if (alreadyTyped.charAt(i) == ')') {
				level --;
			}
		}

		// Level 0 means the parenthesis closed, as in ":!(Math.PI).x"; what follows is completed
		// like a normal property path whose base has no known type (noType), so it resolves
		// against an empty PropertySource.
		if (level == 0) {
			// switch to standard autocompletion
			handleStandardPropertyAccess(results, ":", alreadyTyped, new ReadWriteBaseTypes());
		} else if (possible) {
			// we can do static thing
			String staticAccessBegin = alreadyTyped.substring(3);
			MRuleExecutionSet set = (MRuleExecutionSet) parsingContext.getProperty(RulesetListener.CURRENT_RULESET_PROPERTY_KEY);
			MBeanUtils.ImportHolder imports = LocalImportHolder.toImportHolder(set.getImportedClasses(), set.getImportedPackages());
			Class<?> candidate = null;
			String candidateName = null;
			String memberBegin = "";
			// static field/method ?
			try {
				// First the whole text after ":!(" is tried as a class name; if that fails,
				// "Math.ab" is split at its last dot into class "Math" and member start "ab".
				candidateName = staticAccessBegin;
				candidate = MBeanUtils.forName(candidateName, false, imports);
			} catch (Exception e) {
				// try if there is something that could come after, for example start a method name
				int lastDotIdx = staticAccessBegin.lastIndexOf('.');
				// Requiring an index above 0 keeps the class-name part non-empty.
				if (lastDotIdx > 0) {
					try {
						candidateName = staticAccessBegin.substring(0, lastDotIdx);
						candidate = MBeanUtils.forName(candidateName, false, imports);
						memberBegin = staticAccessBegin.substring(lastDotIdx + 1);
					} catch (Exception subE) {
						candidateName = null;
					}
				}
			}
			
			// With no class resolved, class names are proposed instead; only the entries added
			// from prevSz on get the ":!(" prefix, leaving earlier results untouched.
			if (candidate == null) {
				// no class found yet: propose class names
				int prevSz = results.size();
				gen.generateClasses(parsingContext, results, staticAccessBegin);
				
				// add the static prefix
				for (int resIdx = prevSz; resIdx < results.size(); resIdx ++) {
					results.get(resIdx).setContent(":!(" + results.get(resIdx).getContent());
				}
			} else {
				// we know we have a class name
				// propose fields and methods as candidates
				ArrayList<ACOptionDecorator> properties = new ArrayList<PropertyAutoCompleteGenerator.ACOptionDecorator>();
				// Member matching is case-insensitive, and the entries are built already filtered.
				// That is why generateAutoCompletes below is passed filtering=false, which clears
				// the per-entry already-typed filter.
				memberBegin = memberBegin.toLowerCase();
				
				// Fields
				Field[] fields = candidate.getFields();
				for (Field field : fields) {
					if (Modifier.isStatic(field.getModifiers()) && field.getName().toLowerCase().startsWith(memberBegin)) {
						// Only static fields are listed, marked writable when not final; kind 'F'
						// adds no '!' because the ":!(" prefix already carries it.
						properties.add(new ACOptionDecorator(":!(" + candidateName + '.' , field.getName(), true, !Modifier.isFinal(field.getModifiers()), false, false, 'F'));
					}
				}

				// Methods
				Method[] methods = candidate.getMethods();
				for (Method method : methods) {
					if (Modifier.isStatic(method.getModifiers()) && method.getName().toLowerCase().startsWith(memberBegin)) {
						// Static methods get a bare "()" with no argument placeholders, unlike
						// extractMethods; each overload yields its own entry with the same text.
						properties.add(new ACOptionDecorator(":!(" + candidateName + '.' , method.getName() + "()", true, !Modifier.isFinal(method.getModifiers()), false, false, 'M'));
					}
				}
				
				generateAutoCompletes(results, properties, false);
			}
		}
		

	}

	@SuppressWarnings("unchecked")
	private void handleLocalVariableAccess(ParsingContext parsingContext, ArrayList<AutoComplete> results, String alreadyTyped) throws UtilsException {
		// KNOWN_VARIABLES_PROPERTY_KEY
		Map<String, Class<?>> variables = (Map<String, Class<?>>) parsingContext.getProperty(LocalVariableListener.KNOWN_VARIABLES_PROPERTY_KEY);
		if (variables != null) {
			int firstDot = alreadyTyped.indexOf('.');
			int varNameEnd = getVarNameEnd(alreadyTyped, firstDot);
			
			// A negative end means the text has no '.', '(' or '[', so it is still a variable name
			// and is matched case-sensitively against the known names.
			if (varNameEnd < 0) {
				// just the variable name
				ArrayList<ACOptionDecorator> preResults = new ArrayList<ACOptionDecorator>();
				for (String varNameCandidate : variables.keySet()) {
					if (varNameCandidate.startsWith(alreadyTyped)) {
						preResults.add(new ACOptionDecorator("", varNameCandidate, false, false, false, false, 'L'));
					}
				}
				// generate and return
				generateAutoCompletes(results, preResults, true);
			} else if (firstDot >= 0) {
				// can also be a method :(
				// right part : we can analyze
				String varName = alreadyTyped.substring(0, varNameEnd);
				Class<?> varType = variables.get(varName);
				if (varType != null) {
					// assume both IN and OUT bases type are varType
					ReadWriteBaseTypes types = new ReadWriteBaseTypes(varType, varType);
					String prefix = alreadyTyped.substring(0, firstDot + 1);
					handleStandardPropertyAccess(results, prefix, alreadyTyped, types);
				}
			}
		}
	}

	/**
	 * Returns the index of the first character to split the var name and the access to its properties/methods
	 */
	public static int getVarNameEnd(String alreadyTyped) {
		int firstDot = alreadyTyped.indexOf('.');
		return getVarNameEnd(alreadyTyped, firstDot);
	}

	/**
	 * Returns the index of the first character to split the var name and the access to its properties/methods
	 */
	private static int getVarNameEnd(String alreadyTyped, int firstDot) {
		int firstParenth = alreadyTyped.indexOf('(');
		int firstBracket = alreadyTyped.indexOf('[');

		return minFound(firstDot, firstParenth, firstBracket);
	}

	/**
	 * Returns the smallest non-negative index of the three, or -1 when all are absent; negatives
	 * are mapped to Integer.MAX_VALUE so they cannot win the min, e.g. (5, -1, 3) gives 3.
	 */
	private static int minFound(int firstDot, int firstParenth, int firstBracket) {
		if (firstDot < 0 && firstParenth < 0 && firstBracket < 0) {
			return -1;
		} else {
			return Math.min(firstDot < 0? Integer.MAX_VALUE : firstDot, Math.min(firstParenth < 0? Integer.MAX_VALUE : firstParenth, firstBracket < 0? Integer.MAX_VALUE : firstBracket));
		}
	}

	private void handleGlobalVariableAccess(ParsingContext ctxt, ArrayList<AutoComplete> results, String alreadyTyped) throws UtilsException {
		int firstDot = alreadyTyped.indexOf('.');
		// Without a dot only addon names are proposed, matched case-insensitively; "#READBASE" is
		// labelled "Readbase" and its content replaces the whole typed text.
		if (firstDot < 0) {
			for (String addonName : MAddonsFinder.getAddonNames()) {
				if (addonName.startsWith("#") && !knownGlobals.contains(addonName.substring(1))) {
					if (addonName.toUpperCase().startsWith(alreadyTyped.toUpperCase())) {
						AutoComplete ac = new AutoComplete();
						ac.setGroup(group);
						ac.setSubGroup(globalVariablesSubGroup);
						ac.setLabel(Character.toUpperCase(addonName.charAt(1)) + addonName.substring(2).toLowerCase());
						ac.setContent(addonName);
						ac.setOverrideAlreadyTyped(true);
						results.add(ac);
					}
				}
			}
		} else {
			ReadWriteBaseTypes types = null;

			// The read-base accessors expose only the read type from retrieveTypes, and the
			// write-base accessors only the write type, so only the matching side of candidates is
			// generated.
			if (alreadyTyped.startsWith("#ROOTREADBASE.") || alreadyTyped.startsWith("#READBASE.")) {
				ReadWriteBaseTypes alltypes = retrieveTypes(ctxt);
				if (isTypePresent(alltypes)) {
					types = new ReadWriteBaseTypes(alltypes.readBaseType, null);
				}
			} else if (alreadyTyped.startsWith("#ROOTWRITEBASE.") || alreadyTyped.startsWith("#WRITEBASE.")) {
				ReadWriteBaseTypes alltypes = retrieveTypes(ctxt);
				if (isTypePresent(alltypes)) {
					types = new ReadWriteBaseTypes(null, alltypes.writeBaseType);
				}
			} else {
				// Any other global is looked up as an addon class and instantiated to ask for its
				// default type, which then serves as both bases; a failed lookup, instantiation or
				// cast leaves types null and nothing is proposed.
				String varName = alreadyTyped.substring(0, firstDot);
				Class<? extends IAddon> varClass = MAddonsFinder.getAddon(varName);
				if (varClass != null) {
					// let's try to find the default type of this variable accessor
					try {
						DefaultVariablesManager.AbstractVariableAccessor var = (DefaultVariablesManager.AbstractVariableAccessor) MBeanUtils.newInstance(varClass);
						Class<?> defaultType = var.getDefaultType(null);
						types = new ReadWriteBaseTypes(defaultType, defaultType);
					} catch (Exception e) {
						// don't worry
					}
				}
			}

			if (isTypePresent(types)) {
				// The prefix keeps the variable and its dot, e.g. "#READBASE.", so the generated
				// content replaces the full typed text.
				String prefix = alreadyTyped.substring(0, firstDot + 1);
				handleStandardPropertyAccess(results, prefix, alreadyTyped, types);
			}
		}
	}

	private void handleStandardPropertyAccess(ParsingContext ctxt, ArrayList<AutoComplete> results, String alreadyTyped) throws UtilsException {
		ReadWriteBaseTypes types = retrieveTypes(ctxt);
		handleStandardPropertyAccess(results, ":", alreadyTyped, types);
	}

	private void handleStandardPropertyAccess(ArrayList<AutoComplete> results, String prefix, String alreadyTyped, ReadWriteBaseTypes types) throws UtilsException {
		if (isTypePresent(types)) {
			// The dot search starts at the prefix length, so the prefix's own dot is not taken as
			// a path separator.
			int lastDotIdx = StringUtils.lastIndexOf(alreadyTyped, '.', prefix.length());

			if (lastDotIdx < 0) {
				// With no further dot, the text after the prefix is the leaf being typed and the
				// base types are used directly.
				handleSimpleStandardPropertyAccess(results, prefix, alreadyTyped.substring(prefix.length()), types);
			} else {
				// For ":customer.address.ci" the nested part is "customer.address", the leaf is
				// "ci", and the new prefix is ":customer.address.".
				String nestedPart = alreadyTyped.substring(prefix.length(), lastDotIdx);
				String leafPart = alreadyTyped.substring(lastDotIdx + 1);

				IProperty nestedPartProperty = PropertyCompiler.getInstance().compile(nestedPart);
				Class<?> nestedReadType = null;
				Class<?> nestedWriteType = null;
				if (types.getReadBaseType() != null) {
					PropertySource readBaseSource = new PropertySource(types.getReadBaseType());
					try {
						// A path that cannot be typed against the read base leaves nestedReadType
						// null rather than failing the whole completion.
						nestedReadType = nestedPartProperty.getType(readBaseSource);
					} catch (UtilsException e) {
						// don't worry
					}
				}

				if (types.getWriteBaseType() != null) {
					// When both bases are the same class, the read result is reused instead of
					// resolving the path a second time.
					if (MBeanUtils.eq(types.getReadBaseType(), types.getWriteBaseType())) {
						nestedWriteType = nestedReadType;
					} else {
						PropertySource writeBaseSource = new PropertySource(types.getWriteBaseType());
						try {
							nestedWriteType = nestedPartProperty.getType(writeBaseSource);
						} catch (UtilsException e) {
							// don't worry
						}
					}
				}

				// For static access (noType) the path is resolved against an empty PropertySource,
				// which overrides both types found above.
				if (types.noType) {
					PropertySource ps = new PropertySource();
					try {
						nestedReadType = nestedPartProperty.getType(ps);
						nestedWriteType = nestedReadType;
					} catch (UtilsException e) {
						// don't worry
					}
				}

				ReadWriteBaseTypes nestedTypes = new ReadWriteBaseTypes(nestedReadType, nestedWriteType);
				String newPrefix = alreadyTyped.substring(0, lastDotIdx + 1);
				handleSimpleStandardPropertyAccess(results, newPrefix, leafPart, nestedTypes);
			}
		}
	}

	private void handleSimpleStandardPropertyAccess(ArrayList<AutoComplete> results, String prefix, String alreadyTyped, ReadWriteBaseTypes types) {
		// Without '!' the leaf is completed as bean properties; a leading '!' switches to public
		// fields and methods; a '!' anywhere else yields nothing.
		if (alreadyTyped.indexOf('!') < 0) {
			// we can do simple properties
			if (MBeanUtils.eq(types.getReadBaseType(), types.getWriteBaseType())) {
				generateAutoCompletes(results, extractProperties(types.getReadBaseType(), prefix, true, true), true);
			} else {
				// Different bases are listed separately, read side marked input and write side
				// output, so one name may appear twice under different subgroups.
				generateAutoCompletes(results, extractProperties(types.getReadBaseType(), prefix, true, false), true);
				generateAutoCompletes(results, extractProperties(types.getWriteBaseType(), prefix, false, true), true);
			}
		} else if (alreadyTyped.length() > 0 && alreadyTyped.charAt(0) == '!') {
			if (MBeanUtils.eq(types.getReadBaseType(), types.getWriteBaseType())) {
				generateAutoCompletes(results, extractFields(types.getReadBaseType(), prefix, true, true), true);
				generateAutoCompletes(results, extractMethods(types.getReadBaseType(), prefix, true, true), true);
			} else {
				generateAutoCompletes(results, extractFields(types.getReadBaseType(), prefix, true, false), true);
				generateAutoCompletes(results, extractMethods(types.getReadBaseType(), prefix, true, false), true);
				generateAutoCompletes(results, extractFields(types.getWriteBaseType(), prefix, false, true), true);
				generateAutoCompletes(results, extractMethods(types.getWriteBaseType(), prefix, false, true), true);
			}
		}
	}

	private ReadWriteBaseTypes retrieveTypes(ParsingContext ctxt) {
		ReadWriteBaseTypes types = TYPES.get();

		// The context types are used only when the thread-local is unset and at least one of
		// IN/OUT is present; otherwise null is returned and isTypePresent rejects it.
		if (types == null && (ctxt.getProperty(ContextFactoryLexerParserListener.IN_DATA_TYPE_PROPERTY_KEY) != null || ctxt.getProperty(ContextFactoryLexerParserListener.OUT_DATA_TYPE_PROPERTY_KEY) != null)) {
			types = new ReadWriteBaseTypes((Class<?>) ctxt.getProperty(ContextFactoryLexerParserListener.IN_DATA_TYPE_PROPERTY_KEY), (Class<?>) ctxt.getProperty(ContextFactoryLexerParserListener.OUT_DATA_TYPE_PROPERTY_KEY));
		}
		return types;
	}

	private void generateAutoCompletes(ArrayList<AutoComplete> results, Collection<ACOptionDecorator> properties, boolean filtering) {
		for (ACOptionDecorator acod : properties) {
			AutoComplete ac = new AutoComplete();
			ac.setGroup(group);
			ac.setSubGroup(acod.getSubGroupToUse());
			ac.setLabel(acod.getLabelToUse());
			ac.setContent(acod.getContentToUse());
			// Content always carries the full prefix, so it replaces the whole typed text rather
			// than being appended to it.
			ac.setOverrideAlreadyTyped(true);
			if (!filtering) {
				ac.setAlreadyTypedFiltering(null);
			}
			results.add(ac);
		}
	}

	/**
	 * Lists public instance fields, inherited ones included; each is readable, and writable only
	 * when not final.
	 */
	private Collection<ACOptionDecorator> extractFields(Class<?> type, String prefix, boolean in, boolean out) {
		ArrayList<ACOptionDecorator> properties = new ArrayList<PropertyAutoCompleteGenerator.ACOptionDecorator>();
		if (type == null) {
			return properties;
		}

		Field[] fields = type.getFields();
		for (Field field : fields) {
			if (!excludedFields.contains(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
				properties.add(new ACOptionDecorator(prefix, field.getName(), true, !Modifier.isFinal(field.getModifiers()), in, out, 'f'));
			}
		}

		return properties;
	}

	private Collection<ACOptionDecorator> extractMethods(Class<?> type, String prefix, boolean in, boolean out) {
		if (type == null) {
			return new ArrayList<PropertyAutoCompleteGenerator.ACOptionDecorator>();
		}

		// Overloads are collapsed by name and parameter count, so methods that differ only in
		// parameter types give one entry; the HashMap makes the result order unspecified.
		HashMap<String, ACOptionDecorator> dedup = new HashMap<String, PropertyAutoCompleteGenerator.ACOptionDecorator>();
		Method[] methods = type.getMethods();
		for (Method method : methods) {
			if (!excludedMethods.contains(method.getName()) && !Modifier.isStatic(method.getModifiers())) {
				int nbparam = method.getParameterTypes().length;
				String dedupkey = method.getName() + ";" + nbparam;
				if (!dedup.containsKey(dedupkey)) {
					StringBuilder autocomp = new StringBuilder();
					autocomp.append(method.getName()).append('(');
					if (nbparam > 0) {
						for (int i = 0; i < nbparam; i++) {
							// A method with two parameters becomes "substring($argument1,
							// $argument2)"; the setLength below strips the trailing ", ".
							autocomp.append("$argument").append(i + 1).append(", ");
						}
						autocomp.setLength(autocomp.length() - 2);
					}
					autocomp.append(')');

					dedup.put(dedupkey, new ACOptionDecorator(prefix, autocomp.toString(), false, false, in, out, 'm'));
				}
			}
		}

		return dedup.values();
	}

	/**
	 * Derives bean property names from public method names: "getFirstName" gives "firstName" and
	 * "isActive" gives "active"; parameter counts are not checked.
	 */
	private Collection<ACOptionDecorator> extractProperties(Class<?> type, String prefix, boolean in, boolean out) {
		if (type == null) {
			return new ArrayList<PropertyAutoCompleteGenerator.ACOptionDecorator>();
		}

		HashMap<String, ACOptionDecorator> properties = new HashMap<String, PropertyAutoCompleteGenerator.ACOptionDecorator>();
		Method[] methods = type.getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			if ((methodName.startsWith("is") && methodName.length() > 2) || ((methodName.startsWith("get") || methodName.startsWith("set")) && methodName.length() > 3)) {
				String propertyName;
				if (methodName.startsWith("is")) {
					propertyName = methodName.substring(2);
				} else {
					propertyName = methodName.substring(3);
				}
				propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);
				if (!excludedProperties.contains(propertyName)) {
					boolean write = methodName.startsWith("set");
					ACOptionDecorator acd = properties.get(propertyName);

					// A getter and a setter for the same name merge into one entry whose read and
					// write flags are both set.
					if (acd == null) {
						properties.put(propertyName, new ACOptionDecorator(prefix, propertyName, !write, write, in, out, 'P'));
					} else {
						if (write) {
							acd.write = true;
						} else {
							acd.read = true;
						}
					}
				}
			}
		}

		return properties.values();
	}

	private boolean isTypePresent(ReadWriteBaseTypes types) {
		// A noType marker counts as present even though both classes are null, so static-access
		// paths still get completed.
		return types != null && (types.readBaseType != null || types.writeBaseType != null || types.noType);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getInputOutputLabels() {
		return inputOutputLabels;
	}

	public void setInputOutputLabels(String inputOutputLabels) {
		this.inputOutputLabels = inputOutputLabels;
		// The -1 limit keeps trailing empty parts, so "In;Out;" still yields three elements; an
		// empty element suppresses that label.
		this.inputOutputLabelsArray = inputOutputLabels == null? null : inputOutputLabels.split(";", -1);
	}

	public String getReadWriteLabels() {
		return readWriteLabels;
	}

	public void setReadWriteLabels(String readWriteLabels) {
		this.readWriteLabels = readWriteLabels;
		// Same layout as the input/output labels: index 0 readable only, 1 writable only, 2 both.
		this.readWriteLabelsArray = readWriteLabels == null? null : readWriteLabels.split(";", -1);
	}

	public String getPropertiesSubGroup() {
		return propertiesSubGroup;
	}

	public void setPropertiesSubGroup(String propertiesSubGroup) {
		this.propertiesSubGroup = propertiesSubGroup;
	}

	public String getMethodsSubGroup() {
		return methodsSubGroup;
	}

	public void setMethodsSubGroup(String methodsSubGroup) {
		this.methodsSubGroup = methodsSubGroup;
	}

	public String getFieldsSubGroup() {
		return fieldsSubGroup;
	}

	public void setFieldsSubGroup(String fieldsSubGroup) {
		this.fieldsSubGroup = fieldsSubGroup;
	}

	public String getLocalVariablesSubGroup() {
		return localVariablesSubGroup;
	}

	public void setLocalVariablesSubGroup(String localVariablesSubGroup) {
		this.localVariablesSubGroup = localVariablesSubGroup;
	}

	public String getGlobalVariablesSubGroup() {
		return globalVariablesSubGroup;
	}

	public void setGlobalVariablesSubGroup(String globalVariablesSubGroup) {
		this.globalVariablesSubGroup = globalVariablesSubGroup;
	}

	public String getKnownGlobals() {
		return knownGlobals.toString();
	}

	public void setKnownGlobals(String knownGlobals) {
		// split without a limit drops trailing empty parts, and the names are compared without
		// their leading '#'.
		this.knownGlobals = new HashSet<String>(Arrays.asList(knownGlobals.split(";")));
	}

	public String getClassesGroup() {
		return gen.getGroup();
	}

	public void setClassesGroup(String classesGroup) {
		gen.setGroup(classesGroup);
	}

	public String getClassesTooManyResults() {
		return gen.getTooManyResults();
	}

	public void setClassesTooManyResults(String classesTooManyResults) {
		gen.setTooManyResults(classesTooManyResults);
	}

	public int getClassesTooManyResultsLimit() {
		return gen.getTooManyResultsLimit();
	}

	public void setClassesTooManyResultsLimit(int classesTooManyResultsLimit) {
		gen.setTooManyResultsLimit(classesTooManyResultsLimit);
	}

	/**
	 * Sets the base types for this thread only while the handler runs; the finally block clears
	 * them even when the handler throws, so later calls fall back to the parsing context.
	 */
	public static <T> T autoCompleteWith(PropertyAutoCompleteGeneratorHandler<T> handler, Class<?> readBaseType, Class<?> writeBaseType) throws DslException {
		try {
			TYPES.set(new ReadWriteBaseTypes(readBaseType, writeBaseType));
			return handler.launch();
		} finally {
			TYPES.remove();
		}
	}

	public static interface PropertyAutoCompleteGeneratorHandler<T> {
		public T launch() throws DslException;
	}
	
	/**
	 * Immutable pair of read and write base classes; the no-argument constructor builds a noType
	 * marker used after a closed static-access parenthesis.
	 */
	public static final class ReadWriteBaseTypes implements Serializable {
		private static final long serialVersionUID = 1L;
		final Class<?> readBaseType;
		final Class<?> writeBaseType;
		final boolean noType;

		public ReadWriteBaseTypes(Class<?> readBaseType, Class<?> writeBaseType) {
			super();
			this.readBaseType = readBaseType;
			this.writeBaseType = writeBaseType;
			this.noType = false;
		}

		public ReadWriteBaseTypes() {
			super();
			this.readBaseType = null;
			this.writeBaseType = null;
			this.noType = true;
		}

		public Class<?> getReadBaseType() {
			return readBaseType;
		}

		public Class<?> getWriteBaseType() {
			return writeBaseType;
		}
	}

	/**
	 * One candidate before it becomes an AutoComplete; read and write are mutable so
	 * extractProperties can merge getter and setter flags into an existing entry.
	 */
	private class ACOptionDecorator {
		private final String prefix;
		private final String option;
		@SuppressWarnings("hiding")
		private boolean read;
		@SuppressWarnings("hiding")
		private boolean write;
		private final boolean in;
		private final boolean out;
		/**
		 * Upper-case kinds come from static access ('F', 'M') and bean properties ('P'),
		 * lower-case ones from instance members after '!', and 'L' from local variables.
		 */
		private final char type; // P, M, m, L F, f
		
		public ACOptionDecorator(String prefix, String option, boolean read, boolean write, boolean in, boolean out, char type) {
			super();
			this.prefix = prefix;
			this.option = option;
			this.read = read;
			this.write = write;
			this.in = in;
			this.out = out;
			this.type = type;
		}

		public String getExcl() {
			// Instance fields and methods need a '!' between prefix and name to match the
			// "!member" syntax; static entries already have it inside ":!(".
			return type == 'm' || type == 'f' ? "!" : "";
		}

		public String getContentToUse() {
			return prefix + getExcl() + option;
		}

		public String getLabelToUse() {
			int rwidx;
			// With labels "R;W;RW", a property having both getter and setter reads "name (RW)";
			// local variables and methods have neither flag and get no suffix.
			if (read && write) {
				rwidx = 2;
			} else if (write) {
				rwidx = 1;
			} else if (read) {
				rwidx = 0;
			} else {
				rwidx = -1;
			}

			StringBuilder sb = new StringBuilder(option);
			if (rwidx != -1 && !StringUtils.isEmpty(readWriteLabelsArray[rwidx])) {
				sb.append(" (").append(readWriteLabelsArray[rwidx]).append(')');
			}
			return sb.toString();
		}

		public String getSubGroupToUse() {
			StringBuilder sb = new StringBuilder();

			// Kinds with no matching case add no kind subgroup; global variables do not pass
			// through here and use globalVariablesSubGroup directly.
			switch (type) {
				case 'P':
					if (!StringUtils.isEmpty(propertiesSubGroup)) {
						sb.append(propertiesSubGroup).append('/');
					}
					break;
				case 'M':
				case 'm':
					if (!StringUtils.isEmpty(methodsSubGroup)) {
						sb.append(methodsSubGroup).append('/');
					}
					break;
				case 'F':
				case 'f':
					if (!StringUtils.isEmpty(fieldsSubGroup)) {
						sb.append(fieldsSubGroup).append('/');
					}
					break;
				case 'L':
					if (!StringUtils.isEmpty(localVariablesSubGroup)) {
						sb.append(localVariablesSubGroup).append('/');
					}
					break;
			}

			int ioidx;
			// With propertiesSubGroup "Props" and inputOutputLabels "In;Out;Both", an entry with
			// in and out both set yields "Props/Both"; static entries have neither flag and get
			// only their kind.
			if (in && out) {
				ioidx = 2;
			} else if (out) {
				ioidx =  1;
			} else if (in) {
				ioidx =  0;
			} else {
				ioidx = -1;
			}

			if (ioidx != -1 && !StringUtils.isEmpty(inputOutputLabelsArray[ioidx])) {
				sb.append(inputOutputLabelsArray[ioidx]).append('/');
			}

			if (sb.length() > 0) {
				// Removes the trailing '/' added after the last segment; an empty builder gives an
				// empty subgroup.
				sb.setLength(sb.length() - 1);
			}

			return sb.toString();
		}
	}
}
