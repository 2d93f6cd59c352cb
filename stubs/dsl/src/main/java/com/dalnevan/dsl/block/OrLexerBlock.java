// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.block;

public class OrLexerBlock extends LexerBlock {
}
