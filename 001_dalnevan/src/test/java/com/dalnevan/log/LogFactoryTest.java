package com.dalnevan.log;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * LogFactory takes slf4j when it is bound, else commons logging, else java.util.logging.
 */
public class LogFactoryTest {

  @Test
  public void commonsLoggingIsTakenWhenSlf4jIsNotBound() {
    // The test class path holds slf4j-api without a binding, and commons logging.
    final Log log = LogFactory.getLog(LogFactoryTest.class);
    assertEquals(CommonsLog.class, log.getClass());
    assertEquals(LogFactoryTest.class.getName(), log.getName());
  }

  @Test
  public void javaUtilLoggingIsTakenWithNeitherLibrary() throws Exception {
    // The engine's classes alone, in a loader that doesn't see the test class path.
    final URL classes = LogFactory.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
      final Object log = loader.loadClass(LogFactory.class.getName()).getMethod("getLog", String.class).invoke(null, "isolated");
      assertEquals(JavaUtilLog.class.getName(), log.getClass().getName());
    }
  }
}
