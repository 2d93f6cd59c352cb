// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.matcher.MatchResult;

import java.io.Serializable;

/**
 * A grammar hook checking a value read so far: matched, possibly the start of a match, or not.
 */
public interface AdditionalValidator<T> extends Serializable {

  MatchResult validate(T value);
}
