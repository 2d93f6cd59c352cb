/*
 * Adds a semantic check after a DSL parse. A parsed rule execution set is compiled at LIGHT level,
 * and a validation failure is reported as a DslException. That exception carries a source position
 * when one can be read from the error's debug info.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.AdditionalGrammarValidator;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MStandaloneCompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

public class RulesetValidator implements AdditionalGrammarValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(ParsingContext parsingContext, Object result) throws DslException {
		if(result instanceof IMRuleExecutionSet) {
			//Perform light context compilation to validate the object
			final MStandaloneCompilationContext compilationContext = new MStandaloneCompilationContext((IMRuleExecutionSet)result, CompilationLevel.LIGHT);
			try {
				compilationContext.compile();
			} catch (MRuleValidationException e) {
				String[] lineNumbers = e.getInfoBlock().getRoDebugInfo() == null ? null : e.getInfoBlock().getRoDebugInfo().split(";");
				if(lineNumbers != null && lineNumbers.length > 0) {
					String[] lineColnumber = lineNumbers[0].split(":");
					if(lineColnumber.length >= 2)
						throw new DslException(e.getInfoBlock().getMessageInfo(), Integer.parseInt(lineColnumber[0]), Integer.parseInt(lineColnumber[1]));
				}
				// With no debug info, or no ':' in the first pair, the error is raised without a
				// position.
				throw new DslException(e.getInfoBlock().getMessageInfo());
			}
		}
	}

}
