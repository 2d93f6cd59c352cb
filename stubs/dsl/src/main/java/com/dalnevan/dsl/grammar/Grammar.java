// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.util.MessageCode.DynamicMessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A grammar of the stand-in: named lexers made of fixed words. A text is made of words separated
 * by white space, and each word must be one of the lexers' words.
 */
public class Grammar implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final DynamicMessageCode UNKNOWN_WORD = new DynamicMessageCode("DSL_UNKNOWN_WORD", "Unknown word: {0}");

  private static final DynamicMessageCode READ_FAILED = new DynamicMessageCode("DSL_READ_FAILED", "The text could not be read.");

  private final String id;

  private final List<Lexer> lexers;

  public Grammar(String id, List<Lexer> lexers) {
    this.id = id;
    this.lexers = lexers;
  }

  public String getId() {
    return id;
  }

  public List<Lexer> getLexers() {
    return lexers;
  }

  /**
   * @return the text read
   * @throws DslException at the first word the grammar does not know
   */
  public Object parse(AdvancedReader source) throws DslException {
    final int start = source.getMark();
    readWords(source, true);
    return new String(source.readFromMark(start));
  }

  /**
   * @throws DslException at the first word the grammar does not know
   */
  public void validate(AdvancedReader source) throws DslException {
    readWords(source, true);
  }

  /**
   * @return the known words that start with the word the text ends with (all of them when the
   *         text ends with white space), each in the group of the first lexer that has it
   */
  public Set<ParsingContext.AutoCompleteResult> autoComplete(AdvancedReader source) throws DslException {
    final String typed = readWords(source, false);
    final Set<ParsingContext.AutoCompleteResult> results = new LinkedHashSet<>();
    for (final Map.Entry<String, String> known : knownWords().entrySet()) {
      if (known.getKey().startsWith(typed)) {
        results.add(new ParsingContext.AutoCompleteResult(known.getValue(), known.getKey(), typed.length()));
      }
    }
    return results;
  }

  /**
   * Reads the source to its end, word by word, checking each word when asked.
   * @return the last word, or "" when the text ends with white space
   */
  private String readWords(AdvancedReader source, boolean check) throws DslException {
    final Map<String, String> known = knownWords();
    final StringBuilder word = new StringBuilder();
    int wordMark = source.getMark();
    try {
      int c;
      while ((c = source.read()) >= 0) {
        if (Character.isWhitespace(c)) {
          if (check) {
            checkWord(known, word, source, wordMark);
          }
          word.setLength(0);
        } else {
          if (word.length() == 0) {
            wordMark = source.getMark() - 1;
          }
          word.append((char) c);
        }
      }
    } catch (IOException e) {
      throw new DslException(new MessageInfo(READ_FAILED), e);
    }
    if (check) {
      checkWord(known, word, source, wordMark);
    }
    return word.toString();
  }

  private void checkWord(Map<String, String> known, StringBuilder word, AdvancedReader source, int wordMark) throws DslException {
    if (word.length() > 0 && !known.containsKey(word.toString())) {
      throw new DslException(new MessageInfo(UNKNOWN_WORD, word.toString()), source.getLineNumberAtMark(wordMark),
          source.getColumnNumberAtMark(wordMark));
    }
  }

  /**
   * @return each word, in the grammar's order, with the name of the first lexer that has it
   */
  private Map<String, String> knownWords() {
    final Map<String, String> known = new LinkedHashMap<>();
    for (final Lexer lexer : lexers) {
      for (final String word : lexer.getWords()) {
        known.putIfAbsent(word, lexer.getName());
      }
    }
    return known;
  }
}
