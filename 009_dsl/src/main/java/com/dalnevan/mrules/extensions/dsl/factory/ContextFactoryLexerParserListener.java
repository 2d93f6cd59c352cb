package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.DefaultLexerParserListener;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * À la fin de l'analyse, cette instance instancie le IContext associé à la fabrique de contexte analysée et enregistre le type du verbe de
 * lecture et du verbe d'écriture dans le contexte d'analyse.
 * <P>
 */

public class ContextFactoryLexerParserListener extends DefaultLexerParserListener {

  /** La clé permettant d'accéder au type de donnée correspondant à l'objet à évaluer pour ce contexte d'analyse. */
  public static final String IN_DATA_TYPE_PROPERTY_KEY = "ContextFactoryLexerParserListener_IN_DATA_TYPE_PROPERTY_KEY";

  /** La clé permettant d'accéder au type de donnée correspondant aéléments contenus dans les listes auxquelles on affecte des valeurs pour ce contexte d'analyse. */
  public static final String OUT_DATA_TYPE_PROPERTY_KEY = "ContextFactoryLexerParserListener_OUT_DATA_TYPE_PROPERTY_KEY";

  private static final Log LOG = LogFactory.getLog(ContextFactoryLexerParserListener.class);

  private static final long serialVersionUID = 1L;

  /**
   * Runs once the context factory has been parsed. It links the factory to the execution set
   * stored under "CURRENT_RULESET_PROPERTY_KEY", builds a STANDARD compilation context and records
   * its read and write base types for later parsing steps.
   */
  @Override
  public void endParse(LexerParser parser) throws DslException {
    try {
      IContextFactory contextFactory = (IContextFactory) parser.getResult();
      contextFactory.setExecutionSet((IMRuleExecutionSet) parser.getParsingContext().getProperty(RulesetListener.CURRENT_RULESET_PROPERTY_KEY));

      IContext ctxt = contextFactory.getCompilationContext(CompilationLevel.STANDARD);

      // These two properties are set only when the context was built. Only MConfigurationException
      // is caught; any other exception still propagates.
      parser.getParsingContext().setProperty(IN_DATA_TYPE_PROPERTY_KEY, ctxt.getReadBaseType());
      parser.getParsingContext().setProperty(OUT_DATA_TYPE_PROPERTY_KEY, ctxt.getWriteBaseType());
    } catch (MConfigurationException e) {
      // L'exception n'est pas propagée
      if (!parser.getParsingContext().isAutoComplete() && !parser.getParsingContext().isSyntaxValidation()) {
        // Hors auto complétion et validation syntaxique, l'erreur est journalisée.
        LOG.warn("Could not instanciate context with factory: " + parser.getResult(), e);
      }
    }
  }

}
