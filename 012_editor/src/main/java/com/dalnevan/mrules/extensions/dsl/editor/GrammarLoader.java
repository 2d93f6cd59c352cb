package com.dalnevan.mrules.extensions.dsl.editor;

/**
 * Loads grammars into the GrammarRepository when the editor starts. The class named by the
 * grammar.loader.class property is instantiated and run before the grammars of grammars.to.load.
 */
public interface GrammarLoader {

  void load();
}
