/*
 * Collects the local variables seen while parsing in auto-complete mode, storing each name with an
 * optional type in a map held as a parsing-context property. Property accessors flagged as local
 * variables add their name with no type. For-each blocks add their index variable as Integer and
 * their element variable, typed BigDecimal for the numeric loop. The map is created on first
 * insert and shared by every callback on the same parsing context, so a repeated name keeps the
 * type of the latest entry.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.mrules.accessor.MPropertyAccessor;
import com.dalnevan.mrules.executable.MForEach;
import com.dalnevan.mrules.executable.MForEachNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a list of all local variables found.
 */
public class LocalVariableListener extends ObjectLexer.DefaultObjectLexerListener {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which the name-to-type map is stored in the parsing context properties, so other
     * code can read the collected variables.
     */
    public static final String KNOWN_VARIABLES_PROPERTY_KEY = "KNOWN_VARIABLES_PROPERTY_KEY";

    @Override
    public void afterStartMatch(final LexerParser parser, final Matcher startMatcher, final Object result) throws IOException {
        // Only accessors followed by more source are recorded; an accessor at the very end of the
        // input is skipped.
        if (parser.getParsingContext().isAutoComplete() && result instanceof MPropertyAccessor
                && ((MPropertyAccessor) result).isLocalVar() && !parser.getSource().isAtEnd()) {
            // Local var
            final String property = ((MPropertyAccessor) result).getProperty();
            // A negative end means the whole property is the name; otherwise only the prefix is
            // kept, so an end of 3 keeps the first three characters.
            final int varNameEnd = PropertyAutoCompleteGenerator.getVarNameEnd(property);
            final String varName;
            if (varNameEnd < 0) {
                varName = property;
            } else {
                varName = property.substring(0, varNameEnd);
            }

            addVariable(parser, varName, null);
        }
    }

    @Override
    public void afterBlock(final LexerParser parser, final LexerBlock block, final Object result) {
        if (parser.getParsingContext().isAutoComplete()) {
            if (result instanceof MForEach) {
                addVariable(parser, ((MForEach) result).getIndexVarName(), Integer.class);
                addVariable(parser, ((MForEach) result).getVarName(), null);
            }
            // The two checks are independent, so for a result that is both kinds, the BigDecimal
            // type from this branch replaces the null element type set above.
            if (result instanceof MForEachNumber) {
                addVariable(parser, ((MForEachNumber) result).getIndexVarName(), Integer.class);
                addVariable(parser, ((MForEachNumber) result).getVarName(), BigDecimal.class);
            }
        }
    }

    /**
     * Null names are skipped, and a null type records the name with its type unknown.
     */
    private void addVariable(final LexerParser parser, final String varName, final Class<?> type) {
        if (varName != null) {
            getVariablesMap(parser).put(varName, type);
        }
    }

    private Map<String, Class<?>> getVariablesMap(final LexerParser parser) {
        @SuppressWarnings("unchecked")
        Map<String, Class<?>> variables = (Map<String, Class<?>>) parser.getParsingContext().getProperty(
                KNOWN_VARIABLES_PROPERTY_KEY);
        // The map is created and stored only when absent, so all later calls on this context add
        // to the same map.
        if (variables == null) {
            variables = new HashMap<String, Class<?>>();
            parser.getParsingContext().setProperty(KNOWN_VARIABLES_PROPERTY_KEY, variables);
        }
        return variables;
    }
}
