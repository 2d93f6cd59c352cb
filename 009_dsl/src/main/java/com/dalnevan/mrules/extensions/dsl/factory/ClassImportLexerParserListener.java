/*
 * Adds the local import from each finished parse's result to a set kept in the parsing context
 * under CLASS_IMPORTS. Every parse that shares that context adds to the same set, and an import
 * seen twice is kept once.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.DefaultLexerParserListener;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.mrules.set.LocalImportHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Records each parsed class import in the parsing context.
 *
 */
public class ClassImportLexerParserListener extends DefaultLexerParserListener {
	public static final String CLASS_IMPORTS = "PackageImportLexerParserListener_CLASS_IMPORTS";  //$NON-NLS-1$
	private static final long serialVersionUID = 1L;

	public void endParse(LexerParser parser) throws DslException {
		// The parser's result must be a LocalImportHolder, or this cast fails.
		String localImport = ((LocalImportHolder) parser.getResult()).getLocalImport();
		
		@SuppressWarnings("unchecked")
		Set<String> localImports = (Set<String>) parser.getParsingContext().getProperty(CLASS_IMPORTS);
		
		// The first parse to finish in a context creates and stores the set.
		if(localImports == null){
			localImports = new HashSet<String>();
			parser.getParsingContext().setProperty(CLASS_IMPORTS, localImports);
		}
		
		localImports.add(localImport);
	}
}
