/*
 * On every start match, stores the matched result in the parsing context under
 * CURRENT_RULESET_PROPERTY_KEY, replacing any earlier value, so the property holds the result of
 * the most recent start match.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.matcher.Matcher;

import java.io.IOException;

/**
 * Keeps the current ruleset.
 */
public class RulesetListener extends ObjectLexer.DefaultObjectLexerListener {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_RULESET_PROPERTY_KEY = "CURRENT_RULESET_PROPERTY_KEY";

    @Override
    public void afterStartMatch(LexerParser parser, Matcher startMatcher, Object result) throws IOException {
        // Unlike the local variable listener, this runs whether or not auto-complete is on and for
        // any result type.
        parser.getParsingContext().setProperty(CURRENT_RULESET_PROPERTY_KEY, result);
    }
}
