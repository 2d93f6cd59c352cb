/*
 * Attaches source-position debug text to each parsed rule object when the parser finishes with it.
 * endOfParse receives the finished result and the LexerParser that built it. When the result is an
 * IMRulesObject with no debug info yet, it turns the marks of the start matcher, the parse span
 * and, if present, the end matcher into line:column pairs. It stores the resulting text on the
 * rule. Syntax validation gets a compact form and any other parse gets a readable block.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.grammar.DefaultObjectCreator;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;

public class MRulesObjectCreator extends DefaultObjectCreator {
	private static final long serialVersionUID = 1L;
	
	@Override 
	public void endOfParse(Object result, LexerParser instanciatedBy) throws UtilsException {
		// Results that are not IMRulesObject instances are left untouched.
		if(result instanceof IMRulesObject) {
			IMRulesObject rule = (IMRulesObject)result;
			StringBuilder sb = new StringBuilder(200);
			// Debug info that is already set is never overwritten here.
			if(rule.getDebugInfo() == null) {
				AdvancedReader source = instanciatedBy.getSource();
				Matcher start = instanciatedBy.resolveStart();
				Matcher end = instanciatedBy.resolveEnd();

				// The compact form is semicolon-separated line:column pairs in a fixed order:
				// start match begin and end, parse begin and end, then end match begin and end.
				// For example, a start match from 3:1 to 3:5 and a parse from 3:1 to 7:2 with no
				// end matcher gives 3:1;3:5;3:1;7:2. RulesetValidator splits this shape on ';' and
				// ':' and uses the first pair.
				if(instanciatedBy.getParsingContext().isSyntaxValidation()) {
					sb.append(source.getLineNumberAtMark(start.getEffectiveStartMark())).append(':').append(source.getColumnNumberAtMark(start.getEffectiveStartMark()));
					sb.append(';').append(source.getLineNumberAtMark(start.getEndMark())).append(':').append(source.getColumnNumberAtMark(start.getEndMark()));
					sb.append(';').append(source.getLineNumberAtMark(instanciatedBy.getEffectiveParseStartMark())).append(':').append(source.getColumnNumberAtMark(instanciatedBy.getEffectiveParseStartMark()));
					sb.append(';').append(source.getLineNumberAtMark(instanciatedBy.getParseEndMark())).append(':').append(source.getColumnNumberAtMark(instanciatedBy.getParseEndMark()));
					// Without an end matcher only four pairs are written, so readers must not
					// assume six.
					if(end != null) {
						sb.append(';').append(source.getLineNumberAtMark(end.getEffectiveStartMark())).append(':').append(source.getColumnNumberAtMark(end.getEffectiveStartMark()));
						sb.append(';').append(source.getLineNumberAtMark(end.getEndMark())).append(':').append(source.getColumnNumberAtMark(end.getEndMark()));
					}
				} else {
					// The readable form lists the same positions inside brackets, one labelled
					// line each.
					sb.append("MRL info (line:column): [");
					sb.append("\n - Start match began (").append(source.getLineNumberAtMark(start.getEffectiveStartMark())).append(':').append(source.getColumnNumberAtMark(start.getEffectiveStartMark())).append(')');
					sb.append("\n - Start match ended (").append(source.getLineNumberAtMark(start.getEndMark())).append(':').append(source.getColumnNumberAtMark(start.getEndMark())).append(')');
					sb.append("\n - Parse began (").append(source.getLineNumberAtMark(instanciatedBy.getEffectiveParseStartMark())).append(':').append(source.getColumnNumberAtMark(instanciatedBy.getEffectiveParseStartMark())).append(')');
					sb.append("\n - Parse ended (").append(source.getLineNumberAtMark(instanciatedBy.getParseEndMark())).append(':').append(source.getColumnNumberAtMark(instanciatedBy.getParseEndMark())).append(')');
					if(end != null) {
						sb.append("\n - End match began (").append(source.getLineNumberAtMark(end.getEffectiveStartMark())).append(':').append(source.getColumnNumberAtMark(end.getEffectiveStartMark())).append(')');
						sb.append("\n - End match ended (").append(source.getLineNumberAtMark(end.getEndMark())).append(':').append(source.getColumnNumberAtMark(end.getEndMark())).append(')');
					}
					sb.append("\n]");
				}
				rule.setDebugInfo(sb.toString());
			}
		}
	}
	
}
