package com.dalnevan.mrules.demos.spring;

import com.dalnevan.mrules.Refusal;
import com.dalnevan.mrules.demos.spring.ann.SpringAnnTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the demo through JUnitCore, as a user does: without a licence the engine refuses it.
 */
public class SpringAnnDemoTest {

    @Test
    public void springAnnDemoEndsInTheLicenceRefusal() {
        Refusal.assertRefused(JUnitCore.runClasses(SpringAnnTest.class));
    }
}
