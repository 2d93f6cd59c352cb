// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.util.UtilsException;

import java.io.Serializable;

/**
 * A grammar hook told of each object a lexer parser has finished building. It does nothing by
 * default.
 */
public class DefaultObjectCreator implements Serializable {

  private static final long serialVersionUID = 1L;

  public void endOfParse(Object result, LexerParser instanciatedBy) throws UtilsException {
    // Nothing to do by default
  }
}
