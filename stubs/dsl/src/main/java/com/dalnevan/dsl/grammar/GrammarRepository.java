// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.util.MessageCode.DynamicMessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The grammars loaded, by id and locale.
 * <p>
 * A grammar file of the stand-in is a UTF-8 class path resource named &lt;name&gt;.grammar. Each
 * line holds words separated by white space; blank lines and lines starting with '#' are skipped:
 * <ul>
 * <li>"grammar &lt;id&gt;": the grammar's id (required);</li>
 * <li>"locale &lt;locale&gt;": its locale (optional);</li>
 * <li>"lexer &lt;name&gt; &lt;word&gt;...": a lexer and the fixed words it accepts.</li>
 * </ul>
 */
public final class GrammarRepository {

  private static final String EXTENSION = ".grammar";

  private static final DynamicMessageCode NOT_FOUND = new DynamicMessageCode("DSL_GRAMMAR_NOT_FOUND", "Grammar file not found: {0}");

  private static final DynamicMessageCode BAD_LINE = new DynamicMessageCode("DSL_GRAMMAR_BAD_LINE", "Unexpected line in grammar file {0}");

  private static final DynamicMessageCode NO_ID = new DynamicMessageCode("DSL_GRAMMAR_NO_ID", "No grammar id in grammar file {0}");

  /** Grammars by id, then by locale (null for none), in loading order. */
  private static final Map<String, Map<String, Grammar>> GRAMMARS = new LinkedHashMap<>();

  private GrammarRepository() {
  }

  /**
   * Loads folder/name.grammar from the class path; a grammar loaded again under the same id and
   * locale replaces the former one.
   * @param folder the resource folder, "" for the root
   */
  public static void loadGrammar(String folder, String name) throws IOException, DslException {
    final String path = (folder.isEmpty() ? "" : folder + "/") + name + EXTENSION;
    final InputStream in = ResourceLoader.getResourceAsStream(path);
    if (in == null) {
      throw new DslException(new MessageInfo(NOT_FOUND, path));
    }
    String id = null;
    String locale = null;
    final List<Lexer> lexers = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      int lineNumber = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        final String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
          continue;
        }
        final String[] parts = trimmed.split("\\s+");
        if ("grammar".equals(parts[0]) && parts.length == 2) {
          id = parts[1];
        } else if ("locale".equals(parts[0]) && parts.length == 2) {
          locale = parts[1];
        } else if ("lexer".equals(parts[0]) && parts.length > 2) {
          lexers.add(new Lexer(parts[1], new ArrayList<>(Arrays.asList(parts).subList(2, parts.length))));
        } else {
          throw new DslException(new MessageInfo(BAD_LINE, path), lineNumber, 1);
        }
      }
    }
    if (id == null) {
      throw new DslException(new MessageInfo(NO_ID, path));
    }
    synchronized (GRAMMARS) {
      GRAMMARS.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(locale, new Grammar(id, lexers));
    }
  }

  /**
   * @param locale the locale wanted, or null
   * @return the grammar of that id and locale, else the first one loaded with that id, else null
   */
  public static Grammar getFromId(String id, String locale) {
    synchronized (GRAMMARS) {
      final Map<String, Grammar> byLocale = GRAMMARS.get(id);
      if (byLocale == null) {
        return null;
      }
      final Grammar grammar = byLocale.get(locale);
      return grammar != null ? grammar : byLocale.values().iterator().next();
    }
  }

  public static List<String> listGrammarIds() {
    synchronized (GRAMMARS) {
      return new ArrayList<>(GRAMMARS.keySet());
    }
  }

  /**
   * @return the locales the grammar was loaded with (null for none), empty for an unknown id
   */
  public static List<String> listGrammarLocales(String id) {
    synchronized (GRAMMARS) {
      final Map<String, Grammar> byLocale = GRAMMARS.get(id);
      return byLocale == null ? Collections.<String>emptyList() : new ArrayList<>(byLocale.keySet());
    }
  }
}
