/*
 * Starts the Spring Boot editor application and fills the grammar repository once the servlet
 * context is up. Two optional properties drive the loading. The first names a grammar loader
 * class, which is instantiated and run first. The second lists grammar entries separated by comma,
 * semicolon or pipe, and these are then loaded one by one. Any exception during loading is logged
 * and swallowed, so the application still starts.
 */
package com.dalnevan.mrules.extensions.dsl.editor;

import com.dalnevan.dsl.grammar.GrammarRepository;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.StringUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class MRulesDslEditorApplication {

  private static final Log LOG = LogFactory.getLog(MRulesDslEditorApplication.class.getName());

  /**
   * Becomes null when the property is absent; the check before use also skips an empty value.
   */
  @Value("${grammar.loader.class:#{null}}")
  private String grammarLoaderClass;

  @Value("${grammars.to.load:#{null}}")
  private String grammarsToLoad;

  /**
   * Main method.
   *
   * @param args
   */
  public static void main(final String[] args) {
    SpringApplication.run(MRulesDslEditorApplication.class, args);
  }

  @Bean
  protected ServletContextListener listener() {
    return new ServletContextListener() {

      @Override
      public void contextInitialized(final ServletContextEvent sce) {
        LOG.info("ServletContext initialized");

        try {
          LOG.info("Loading grammars");

          if (grammarLoaderClass != null && !StringUtils.isEmpty(grammarLoaderClass)) {
            LOG.info("Executing grammar loader : " + grammarLoaderClass);
            final GrammarLoader gl = MBeanUtils.newInstance(grammarLoaderClass, GrammarLoader.class);
            gl.load();
          }

          // Runs after the loader class, so both sources can add grammars in the same startup.
          if (grammarsToLoad != null && !StringUtils.isEmpty(grammarsToLoad)) {
            LOG.info("Loading specified grammars : " + grammarsToLoad);
            // For example "rules/fr/main;base" splits into "rules/fr/main" and "base".
            final String[] grammars = grammarsToLoad.split("[,;|]");
            for (final String grammar : grammars) {
              // The part before the last slash becomes the first argument and the rest the second,
              // so "rules/fr/main" gives ("rules/fr", "main"); an entry without a slash gets "" as
              // first argument.
              final int last = grammar.lastIndexOf('/');
              if (last < 0) {
                GrammarRepository.loadGrammar("", grammar);
              } else {
                GrammarRepository.loadGrammar(grammar.substring(0, last), grammar.substring(last + 1));
              }
            }
          }

          LOG.info("Grammars loaded");
        } catch (final Exception e) {
          // A failure stops the remaining entries from being loaded but does not stop startup.
          LOG.error("Failed to load grammars", e);
        }
      }

      @Override
      public void contextDestroyed(final ServletContextEvent sce) {
        LOG.info("ServletContext destroyed");
      }
    };
  }
}
