/*
 * Builds a Spring context from an XML file on the classpath, fetches the rule set bean by name,
 * runs it once and then closes the context.
 */
package com.dalnevan.mrules.demos.spring.xml;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.set.IMruleExecutionSet;

import java.io.IOException;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringXmlTest {

    @Test
    public void springXmlDemo() throws MConfigurationException, MExecutionException, IOException {

        ClassPathXmlApplicationContext context =
                new ClassPathXmlApplicationContext("spring-context.xml");
        // getBean by name returns Object, hence the cast.
        IMruleExecutionSet ruleset = (IMruleExecutionSet) context.getBean("ruleEngine");
        ruleset.getContextFactory().getExecutionContext().execute();

        context.close();
    }
}
