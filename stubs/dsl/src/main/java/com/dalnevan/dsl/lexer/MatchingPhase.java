// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

/**
 * The step of a match that completion is asked for. The stand-in names none.
 */
public enum MatchingPhase {
}
