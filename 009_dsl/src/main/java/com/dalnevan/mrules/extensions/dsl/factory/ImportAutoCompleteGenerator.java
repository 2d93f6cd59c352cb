/*
 * Proposes completions for package and class names from an index that is built once, when first
 * used, from all `.class` resources visible to the classloader and from the JDK's own classes.
 * `generate` runs the package search first and runs the class search only if that search did not
 * end because of the limit. Imports declared in the parsing context, plus global imports, are
 * offered first as short class names and recorded so the index scan does not offer them again.
 * Every proposal goes through `addResult`, which stops at `tooManyResultsLimit` and then appends
 * one disabled `tooManyResults` entry. The group, flags, label and limit are set through the
 * setters before use; the limit defaults to 0, which makes the first addition produce only the
 * marker.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.autocomplete.AutoComplete;
import com.dalnevan.dsl.autocomplete.AutoCompleteGenerator;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.classloader.ResourceLoader;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cette classe gère l'autocomplétion à partir de noms de packages et de classes.
 * <P>
 */
public class ImportAutoCompleteGenerator implements AutoCompleteGenerator {

  private static final Log LOG = LogFactory.getLog(ImportAutoCompleteGenerator.class.getName());

  private String group;
  private boolean includeClasses;
  private boolean includePackages;
  private boolean useDeclaredImports;
  private String tooManyResults;
  private int tooManyResultsLimit;

  /**
   * The JVM runs this static initializer once, on first access, for example through `load()`. The
   * two maps it fills are shared by all instances and are only read afterwards.
   */
  private final static class InternalDataHolder {

    /**
     * The key is the lowercase simple name, e.g. "hashmap" -> {java.util.HashMap}. A class without
     * a package keeps its name unchanged as the key, because lowercasing only happens when a dot
     * is found.
     */
    private static final Map<String, Set<ClassDesc>> allClasses = new HashMap<String, Set<ClassDesc>>();
    /**
     * The key is the lowercase last package segment, e.g. "util" -> {java.util, java.util.jar's
     * parent java.util, ...}; several packages can share one key.
     */
    private static final Map<String, Set<PackageDesc>> allPackages = new HashMap<String, Set<PackageDesc>>();

    public static void load() {
      // On ne fait rien, ca permet d'appeler la méthode load et de faire l'initialisation de la classe sans en utiliser une autre.
    }

    static {
      LOG.info("Initializing classes and packages autocompletion system.");
      Collection<String> results;
      try {
        // Names come back as slash-separated paths ending in ".class". On failure the index is
        // simply built without them.
        results = ResourceLoader.getMatchingResourceNames("", ".*\\.class", true);
      } catch (Exception e) {
        LOG.warn("Accessible classes could not be discovered. Classes / packages autocompletion might not work correctly.", e);
        results = new ArrayList<String>();
      }

      Collection<String> resultsRt = new ArrayList<String>();
      try {
        // The URL of Object.class shows how the JDK is packaged: a "jar" URL means a runtime jar,
        // a "jrt" URL means the module image, where only java.base is scanned. With any other
        // protocol `resultsRt` stays empty; a null URL throws, and the catch below handles it.
        URL rt = ClassLoader.getSystemResource("java/lang/Object.class");

        if ("jar".equals(rt.getProtocol())) {
          // For a jar URL the path looks like "file:/x/rt.jar!/java/lang/Object.class";
          // substring(5) drops "file:" and the part before "!" is the jar path, URL-decoded below.
          String[] jarPathes = rt.getPath().substring(5).split("!");
          resultsRt = ResourceLoader.getAllJarResourceNames("java", ".*\\.class", true, URLDecoder.decode(jarPathes[0], "UTF-8"));
        }

        if ("jrt".equals(rt.getProtocol())) {
          resultsRt = ResourceLoader.getAllJrtResourceNames(".*\\.class", true, "modules", new String[] { "java.base" });
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Accessibles classes retrieved. " + (results.size() + resultsRt.size()) + " candidates found.");
        }

      } catch (Exception e) {
        LOG.warn("System classes could not be discovered. Classes / packages autocompletion might not work correctly.", e);
      }

      try {
        // Index 0 of each array counts the classes newly added and index 1 the packages, so
        // duplicates across the two sources are not counted twice.
        int[] nb = handleInitResources(results);
        int[] nbRt = handleInitResources(resultsRt);

        if (LOG.isDebugEnabled()) {
          LOG.debug("End of initialization of classes and packages autocompletion system. " + (nb[0] + nbRt[0]) + " classes and " + (nb[1] + nbRt[1]) + " packages discovered.");
        } else {
          LOG.info("End of initialization of classes and packages autocompletion system.");
        }

      } catch (Exception e) {
        LOG.warn("Impossible to initialize correctly classes / packages autocompletion.", e);
      }
    }

    private static int[] handleInitResources(Collection<String> results) {
      int[] nb = new int[2];
      Set<PackageDesc> packageDescs;
      Set<ClassDesc> classDescs;

      if (results != null) {

        for (String result : results) {
          // Drops the 6 characters of ".class" and turns '/' into '.', e.g.
          // "java/util/HashMap.class" -> "java.util.HashMap".
          String fullClazzName = result.substring(0, result.length() - 6).replace('/', '.');

          String clazzPackage = "";
          String clazzName = fullClazzName;
          int lastDotIndex = fullClazzName.lastIndexOf('.');
          if (lastDotIndex >= 0) {
            clazzPackage = fullClazzName.substring(0, lastDotIndex);
            clazzName = fullClazzName.substring(lastDotIndex + 1).toLowerCase();
          }

          // Skips names with a '$' followed by a digit, such as "map$1"; named nested classes like
          // "map$entry" are kept.
          if (!anonymousClassesPattern.matcher(clazzName).find()) {
            classDescs = allClasses.get(clazzName);
            if (classDescs == null) {
              classDescs = new HashSet<ClassDesc>();
              allClasses.put(clazzName, classDescs);
            }
            // `add` returns false when an equal fullName is already present, so a class found by
            // both scans is stored and counted once.
            if (classDescs.add(new ClassDesc(fullClazzName, clazzPackage))) {
              nb[0]++;
            }

            // Une classe est contenue dans un package
            if (fullClazzName.length() != clazzName.length()) {

              String fullPackageName = fullClazzName.substring(0, lastDotIndex);
              // Only the last segment becomes the key, e.g. "java.util" -> "util", so typing "uti"
              // can find it without a dot.
              String packageName = fullPackageName.substring(fullPackageName.lastIndexOf('.') + 1).toLowerCase();
              packageDescs = allPackages.get(packageName);
              if (packageDescs == null) {
                packageDescs = new HashSet<PackageDesc>();
                allPackages.put(packageName, packageDescs);
              }
              if (packageDescs.add(new PackageDesc(fullPackageName))) {
                nb[1]++;
              }
            }
          }
        }

      }

      return nb;
    }

  }

  private static final Pattern anonymousClassesPattern = Pattern.compile("\\$[0-9]");

  /**
   * Equality is on fullName only. `hashCode` is the name length, which stays consistent with
   * `equals` because equal names have equal lengths.
   */
  private static class Desc {
    public final String fullName;

    public Desc(String fullName) {
      this.fullName = fullName;
    }

    public boolean equals(Object o) {
      return o instanceof Desc && ((Desc) o).fullName.equals(this.fullName);
    }

    public int hashCode() {
      return fullName.length();
    }
  }

  /**
   * `fullPackage` is compared with imported package names; `lowerFullName` supports prefix
   * matching on the qualified name.
   */
  private final static class ClassDesc extends Desc {
    public final String fullPackage;
    public final String lowerFullName;

    public ClassDesc(String fullName, String fullPackage) {
      super(fullName);
      this.fullPackage = fullPackage;
      this.lowerFullName = fullName.toLowerCase();
    }
  }

  private final static class PackageDesc extends Desc {
    public final String lowerFullName;

    public PackageDesc(String fullName) {
      super(fullName);
      this.lowerFullName = fullName.toLowerCase();
    }
  }

  /**
   * Permet de charger les classes en mémoire. Peut être pratique pour des raisons de performance (on met en cache).
   */
  public static void load() {
    InternalDataHolder.load();
  }

  /**
   * The typed text is taken from the matcher's start mark and is not trimmed, unlike the parser
   * variant below.
   */
  public List<AutoComplete> getAutoCompletes(Matcher matcher) throws DslException {
    int startMarkToUse = matcher.getStartMark();
    String alreadyTyped = new String(matcher.getSource().readFromMark(startMarkToUse));
    return generate(matcher.getParsingContext(), alreadyTyped, startMarkToUse);
  }

  public List<AutoComplete> getAutoCompletes(LexerParser parser) throws DslException {
    int startMarkToUse = parser.getEffectiveParseStartMark();
    String alreadyTyped = new String(parser.getSource().readFromMark(startMarkToUse)).trim();
    return generate(parser.getParsingContext(), alreadyTyped, startMarkToUse);
  }

  /**
   * `next` becomes false when the package search hit the limit or found no text, so class search
   * is then skipped.
   */
  List<AutoComplete> generate(ParsingContext parsingContext, String alreadyTyped, int startMarkToUse) {

    ArrayList<AutoComplete> results = new ArrayList<AutoComplete>();

    boolean next = true;

    if (includePackages) {
      next &= generatePackages(parsingContext, results, alreadyTyped);
    }

    if (next && includeClasses) {
      generateClasses(parsingContext, results, alreadyTyped);
    }

    return results;

  }

  /**
   * Returns false when the limit was reached or nothing was typed, which tells `generate` to stop.
   */
  boolean generatePackages(ParsingContext parsingContext, ArrayList<AutoComplete> results, String alreadyTyped) {

    if (!StringUtils.isEmpty(alreadyTyped)) {
      String lowerAlreadyTyped = alreadyTyped.toLowerCase();

      // Si le point n'a pas été renseigné on effectue une recherche avec le filtre saisi
      if (lowerAlreadyTyped.indexOf('.') < 0) {
        for (Map.Entry<String, Set<PackageDesc>> s : InternalDataHolder.allPackages.entrySet()) {
          if (s.getKey().startsWith(lowerAlreadyTyped)) {
            for (PackageDesc packageDesc : s.getValue()) {
              if (!addResult(results, packageDesc.fullName, packageDesc.fullName)) {
                // Limite de résultats atteinte
                return false;
              }
            }
          }
        }
      }

      // On effectue une recherche autour des packages avec le filtre saisi
      Set<String> packageNames = new HashSet<String>();

      for (Set<PackageDesc> ss : InternalDataHolder.allPackages.values()) {
        for (PackageDesc s : ss) {
          if (s.lowerFullName.startsWith(lowerAlreadyTyped)) {
            // The +1 skips a dot right after the typed text, so completion extends by one whole
            // segment. Example: typed "java" (length 4) with "java.util.concurrent": the first dot
            // from index 5 is at 9, giving "java.util".
            int idx = s.lowerFullName.indexOf('.', lowerAlreadyTyped.length() + 1);
            if (idx < 0) {
              packageNames.add(s.fullName);
            } else {
              packageNames.add(s.fullName.substring(0, idx));
            }
          }
        }
      }

      for (String s : packageNames) {
        if (!addResult(results, s, s)) {
          // Limite de résultats atteinte
          return false;
        }
      }

      return true;
    }

    // With no text typed only the disabled marker is added, and false is returned.
    return addTooManyResult(results);

  }

  /**
   * Imports are handled first so their short names land in `retainedLocalClassImports`. The scan
   * then adds every class whose simple name starts with the text, unless that name was already
   * offered. Otherwise it matches the qualified name, e.g. "java.util.h" -> java.util.HashMap.
   */
  boolean generateClasses(ParsingContext parsingContext, ArrayList<AutoComplete> results, String alreadyTyped) {

    if (!StringUtils.isEmpty(alreadyTyped)) {
      String lowerAlreadyTyped = alreadyTyped.toLowerCase();

      Set<String> retainedLocalClassImports = new HashSet<String>();

      if (!handleImports(parsingContext, results, lowerAlreadyTyped, retainedLocalClassImports)) {
        // Limite de résultats atteinte
        return false;
      }

      // On effectue une recherche autour des classes avec le filtre saisi
      for (Map.Entry<String, Set<ClassDesc>> s : InternalDataHolder.allClasses.entrySet()) {

        if (s.getKey().startsWith(lowerAlreadyTyped) && !retainedLocalClassImports.contains(s.getKey())) {

          for (ClassDesc classDesc : s.getValue()) {
            if (!addResult(results, classDesc.fullName, classDesc.fullName)) {
              // Limite de résultats atteinte
              return false;
            }
          }

        } else {

          for (ClassDesc classDesc : s.getValue()) {
            if (classDesc.lowerFullName.startsWith(lowerAlreadyTyped)) {
              if (!addResult(results, classDesc.fullName, classDesc.fullName)) {
                // Limite de résultats atteinte
                return false;
              }
            }
          }
        }
      }

      return true;
    }

    return addTooManyResult(results);
  }

  private boolean handleImports(ParsingContext parsingContext, ArrayList<AutoComplete> results, String lowerAlreadyTyped, Set<String> retainedLocalClassImports) {
    if (useDeclaredImports) {

      // The code takes the part after the last dot, so each entry is handled as a qualified class
      // name. A missing property gives null, which the helper skips.
      Set<String> localClassImports = (Set<String>) parsingContext.getProperty(ClassImportLexerParserListener.CLASS_IMPORTS);
      if (!handleClassImports(results, lowerAlreadyTyped, retainedLocalClassImports, localClassImports)) {
        // Limite de résultats atteinte
        return false;
      }

      Set<String> localPackageImports = (Set<String>) parsingContext.getProperty(PackageImportLexerParserListener.PACKAGE_IMPORTS);
      if (!handlePackageImports(results, lowerAlreadyTyped, retainedLocalClassImports, localPackageImports)) {
        // Limite de résultats atteinte
        return false;
      }

      // Les imports globaux surdéfinis
      Set<String> globalPackageImports = MBeanUtils.getImportedPackage();
      if (!handlePackageImports(results, lowerAlreadyTyped, retainedLocalClassImports, globalPackageImports)) {
        // Limite de résultats atteinte
        return false;
      }

    }
    return true;
  }

  /**
   * Proposes the short name of each imported class matching the prefix. It records the lowercase
   * form so later steps skip that simple name.
   */
  private boolean handleClassImports(ArrayList<AutoComplete> results, String lowerAlreadyTyped, Set<String> retainedLocalClassImports, Set<String> localClassImports) {
    if (localClassImports != null) {
      for (String localClassImport : localClassImports) {
        String localClassImportShort = localClassImport.substring(localClassImport.lastIndexOf('.') + 1);
        String localClassImportShortLower = localClassImportShort.toLowerCase();
        if (localClassImportShortLower.startsWith(lowerAlreadyTyped)) {
          // pour éviter les doublons
          retainedLocalClassImports.add(localClassImportShortLower);
          if (!addResult(results, localClassImportShort, localClassImportShort)) {
            // Limite de résultats atteinte
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * For each indexed simple name matching the prefix, and each imported package, the first class
   * found in that package is offered by its short name. The retained set keeps local and global
   * package imports from proposing the same short name twice.
   */
  private boolean handlePackageImports(ArrayList<AutoComplete> results, String lowerAlreadyTyped, Set<String> retainedLocalClassImports, Set<String> localPackageImports) {
    if (localPackageImports != null) {
      for (Map.Entry<String, Set<ClassDesc>> clazz : InternalDataHolder.allClasses.entrySet()) {
        if (clazz.getKey().startsWith(lowerAlreadyTyped)) {
          for (String localPackageImport : localPackageImports) {
            for (ClassDesc classDesc : clazz.getValue()) {
              if (classDesc.fullPackage.equals(localPackageImport)) {
                String localClassImportShort = classDesc.fullName.substring(classDesc.fullName.lastIndexOf('.') + 1);
                String localClassImportShortLower = localClassImportShort.toLowerCase();
                // If the name was already retained, `add` returns false and `addResult` is not
                // called.
                if (retainedLocalClassImports.add(localClassImportShortLower)
                    && !addResult(results, localClassImportShort, localClassImportShort)) {
                  // Limite de résultats atteinte
                  return false;
                }
                break;
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Below the limit an entry is added. At exactly the limit the marker is appended, giving limit+1
   * entries, and false is returned; past it only false is returned. Example with limit 2:
   * additions 1 and 2 are kept, and the 3rd adds the marker.
   */
  private boolean addResult(ArrayList<AutoComplete> results, String label, String content) {
    if (results.size() < tooManyResultsLimit) {
      AutoComplete ac = new AutoComplete();
      ac.setGroup(group);
      ac.setLabel(label);
      ac.setContent(content);
      ac.setOverrideAlreadyTyped(true);
      ac.setAlreadyTypedFiltering(null);
      results.add(ac);
    } else if (results.size() == tooManyResultsLimit) {
      return addTooManyResult(results);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Always returns false, so every caller stops adding once the marker is in place; the entry is
   * disabled and has empty content.
   */
  private boolean addTooManyResult(ArrayList<AutoComplete> results) {
    AutoComplete ac;
    ac = new AutoComplete();
    ac.setGroup(group);
    ac.setLabel(tooManyResults);
    ac.setContent("");
    ac.setDisabled(true);
    ac.setAlreadyTypedFiltering(null);
    results.add(ac);
    return false;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public boolean isIncludeClasses() {
    return includeClasses;
  }

  public void setIncludeClasses(boolean includeClasses) {
    this.includeClasses = includeClasses;
  }

  public boolean isIncludePackages() {
    return includePackages;
  }

  public void setIncludePackages(boolean includePackages) {
    this.includePackages = includePackages;
  }

  public boolean isUseDeclaredImports() {
    return useDeclaredImports;
  }

  public void setUseDeclaredImports(boolean useDeclaredImports) {
    this.useDeclaredImports = useDeclaredImports;
  }

  public String getTooManyResults() {
    return tooManyResults;
  }

  public void setTooManyResults(String tooManyResults) {
    this.tooManyResults = tooManyResults;
  }

  public int getTooManyResultsLimit() {
    return tooManyResultsLimit;
  }

  public void setTooManyResultsLimit(int tooManyResultsLimit) {
    this.tooManyResultsLimit = tooManyResultsLimit;
  }

}
