/*
 * Checks configuration rules that fail at getBean with a BeanCreationException whose cause is an
 * engine exception. The cases are a JNDI name together with a URI, a JNDI name on a typed session,
 * and a session without a type. One context from session-beans.xml is shared by the tests of the
 * class. getBeanFails is also used by the per-type session tests to reach the cause.
 */
package com.dalnevan.mrules.extensions.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleSessionTypeUnsupportedException;
import com.dalnevan.util.MessageInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The rules a session bean applies before the engine builds anything, on beans declared in
 * session-beans.xml and taken with getBean.
 */
public class SessionFactoryBeanRulesTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void setUp() {
        // The context must start without error, so the failing beans are only built when getBean
        // asks for them.
        context = new ClassPathXmlApplicationContext("session-beans.xml");
    }

    @AfterClass
    public static void tearDown() {
        context.close();
    }

    static Throwable getBeanFails(ClassPathXmlApplicationContext context, String name) {
        // assertThrows fails the test if getBean succeeds. Checking the bean name ties the failure
        // to the requested bean rather than to another one.
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> context.getBean(name));
        assertEquals(name, e.getBeanName());
        // The engine's exception is the direct cause and is returned for the callers' type and
        // message checks.
        return e.getCause();
    }

    @Test
    public void jndiNameWithUriIsRejected() {
        Throwable cause = getBeanFails(context, "jndiAndUriSession");
        assertTrue(String.valueOf(cause), cause instanceof MConfigurationException);
        // Building the same MessageInfo yields the expected text without repeating it here.
        assertEquals(new MessageInfo(MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS).getMessage(), cause.getMessage());
    }

    @Test
    public void jndiNameOnATypedSessionIsRejected() {
        Throwable cause = getBeanFails(context, "jndiStatefulSession");
        assertTrue(String.valueOf(cause), cause instanceof MConfigurationException);
        assertEquals(new MessageInfo(MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS).getMessage(), cause.getMessage());
    }

    @Test
    public void sessionWithoutTypeIsRejected() {
        Throwable cause = getBeanFails(context, "untypedSession");
        assertTrue(String.valueOf(cause), cause instanceof MRuleSessionTypeUnsupportedException);
        // An absent type is passed into the message as the text null.
        assertEquals(new MessageInfo(MRulesMessages.MRE_UNSUPPORTED_SESSION_TYPE, "null").getMessage(), cause.getMessage());
    }
}
