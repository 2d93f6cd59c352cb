// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.matcher;

/**
 * The answer of a matcher for the text read so far.
 */
public enum MatchResult {
  /** The text read so far matches. */
  MATCHED,
  /** The text read so far may be the start of a match. */
  PARTIAL_MATCHED,
  /** The text read so far can't match. */
  NOT_MATCHED
}
