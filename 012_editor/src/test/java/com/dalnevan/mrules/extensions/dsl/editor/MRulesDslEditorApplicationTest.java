/*
 * Starts the whole Spring Boot editor application with grammars.to.load set to grammar/demo. It
 * checks that startup alone registered the DEMO grammar in GrammarRepository and that the grammar
 * is readable under the en locale.
 */
package com.dalnevan.mrules.extensions.dsl.editor;

import com.dalnevan.dsl.grammar.GrammarRepository;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The editor application started on the DSL stand-in's small grammar (grammar/demo.grammar).
 */
public class MRulesDslEditorApplicationTest {

  @Test
  public void theListenerLoadsTheGrammarsToLoad() {
    // Port 0 lets the embedded server take any free port.
    final ConfigurableApplicationContext context = SpringApplication.run(MRulesDslEditorApplication.class, "--server.port=0",
        "--grammars.to.load=grammar/demo");
    try {
      Assert.assertTrue(GrammarRepository.listGrammarIds().contains("DEMO"));
      Assert.assertEquals("DEMO", GrammarRepository.getFromId("DEMO", "en").getId());
    } finally {
      // Closing in finally shuts the application down even when an assertion fails.
      context.close();
    }
  }
}
