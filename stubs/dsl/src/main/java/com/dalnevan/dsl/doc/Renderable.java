// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc;

/**
 * An element of a grammar, rendered for the documentation page and for a syntax scheme.
 */
public interface Renderable {

  String render();

  String renderForScheme();
}
