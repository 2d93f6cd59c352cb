// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.autocomplete;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;

import java.util.List;

/**
 * A grammar hook proposing completions for the text a matcher or a lexer parser has read.
 */
public interface AutoCompleteGenerator {

  List<AutoComplete> getAutoCompletes(Matcher matcher) throws DslException;

  List<AutoComplete> getAutoCompletes(LexerParser parser) throws DslException;
}
