package com.dalnevan.mrules.demos.spring;

import com.dalnevan.mrules.Refusal;
import com.dalnevan.mrules.demos.spring.xml.SpringXmlTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the demo through JUnitCore, as a user does: without a licence the engine refuses it.
 */
public class SpringXmlDemoTest {

    @Test
    public void springXmlDemoEndsInTheLicenceRefusal() {
        Refusal.assertRefused(JUnitCore.runClasses(SpringXmlTest.class));
    }
}
