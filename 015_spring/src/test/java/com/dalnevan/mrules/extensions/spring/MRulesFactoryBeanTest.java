package com.dalnevan.mrules.extensions.spring;

import static com.dalnevan.mrules.Refusal.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A rule set bean declared in rule-set-beans.xml, as a Spring application declares it. Alone in
 * its JVM (the module's tests do not share forks): later uses of the refused engine classes no
 * longer carry the refusal's text.
 */
public class MRulesFactoryBeanTest {

    @Test
    public void ruleSetBeanIsFoundByTypeAndRefusedAtGetBean() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("rule-set-beans.xml")) {
            // What an @Autowired IMRuleExecutionSet field is matched against.
            assertArrayEquals(new String[] {"ruleEngine"}, context.getBeanNamesForType(IMRuleExecutionSet.class));

            BeanCreationException e = assertThrows(BeanCreationException.class, () -> context.getBean("ruleEngine"));
            assertEquals("ruleEngine", e.getBeanName());
            assertRefused(e);
        }
    }
}
