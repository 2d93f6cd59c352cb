package com.dalnevan.mrules.extensions.spring;

import static com.dalnevan.mrules.Refusal.assertRefused;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A stateless session bean declared in session-beans.xml ends, at getBean, in the engine's licence refusal.
 * Alone in its JVM (the module's tests do not share forks): later uses of the refused engine
 * classes no longer carry the refusal's text.
 */
public class MRuleStatelessSessionFactoryBeanTest {

    @Test
    public void getBeanIsRefused() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("session-beans.xml")) {
            assertRefused(SessionFactoryBeanRulesTest.getBeanFails(context, "statelessSession"));
        }
    }
}
