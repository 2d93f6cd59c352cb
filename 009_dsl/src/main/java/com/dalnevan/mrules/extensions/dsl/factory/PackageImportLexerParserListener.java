/*
 * At the end of each parse, takes the local import from the parse result and adds it to a set
 * stored in the parsing context under PACKAGE_IMPORTS, creating the set on first use. Several
 * parses sharing one context therefore collect their imports together.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.DefaultLexerParserListener;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.mrules.set.LocalImportHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves imports of a source file and add it to the current ParsingContext
 * properties.
 */
public class PackageImportLexerParserListener extends DefaultLexerParserListener {

    public final static String PACKAGE_IMPORTS = "PackageImportLexerParserListener_PACKAGE_IMPORTS";

    private static final long serialVersionUID = 1L;

    @Override
    public void endParse(final LexerParser parser) throws DslException {
        // The parse result must be a LocalImportHolder, or this cast throws.
        final String localImport = ((LocalImportHolder) parser.getResult()).getLocalImport();
        @SuppressWarnings("unchecked")
        Set<String> localImports = (Set<String>) parser.getParsingContext().getProperty(PACKAGE_IMPORTS);
        if (localImports == null) {
            localImports = new HashSet<>();
            parser.getParsingContext().setProperty(PACKAGE_IMPORTS, localImports);
        }
        // The set keeps one copy of each import, however many parses report it.
        localImports.add(localImport);
    }
}
