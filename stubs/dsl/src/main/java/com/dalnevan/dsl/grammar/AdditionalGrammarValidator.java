// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * A grammar hook checking the result of a whole parse.
 */
public interface AdditionalGrammarValidator extends Serializable {

  void validate(ParsingContext parsingContext, Object result) throws DslException;
}
