// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

public class HardCodedLexer extends Lexer {
}
