/*
 * Starts a Spring test context from SpringAnnConfig, injects both rule execution sets by bean name
 * and runs each one once.
 */
package com.dalnevan.mrules.demos.spring.ann;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The runner builds the context before the test method runs, so an exception in either bean method
 * fails the test before any rules execute.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes={SpringAnnConfig.class})
public class SpringAnnTest {


    // Both beans share the type IMRuleExecutionSet, so each field needs @Qualifier; without it
    // autowiring is ambiguous and the context fails to start.
    @Autowired
    @Qualifier("annRuleEngine")
    protected  IMRuleExecutionSet annRuleEngine;

    @Autowired
    @Qualifier("factRuleEngine")
    protected IMRuleExecutionSet factRuleEngine;

    @Test
    public void springAnnDemo() throws MConfigurationException, MExecutionException, IOException {

        // Each line asks the set's context factory for an execution context and executes it; the
        // annotation-loaded set runs before the factory-bean one.
        annRuleEngine.getContextFactory().getExecutionContext().execute();
        factRuleEngine.getContextFactory().getExecutionContext().execute();
    }
}
