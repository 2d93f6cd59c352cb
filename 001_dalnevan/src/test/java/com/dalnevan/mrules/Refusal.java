package com.dalnevan.mrules;

import static org.junit.Assert.fail;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Runs a job as a user's program does, with classes that no earlier job has initialized: a
 * public static method of a test class, loaded again in a class loader of its own. Asserts that
 * it ends in the licence refusal, a LicenceException with the MRE_LICENCE_INVALID text in the
 * cause chain.
 */
public final class Refusal {

  public static final String TEXT = new MessageInfo(Messages.MRE_LICENCE_INVALID).getMessage();

  private Refusal() {
  }

  public static void assertRefused(Class<?> owner, String job) throws Exception {
    final String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    final URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    final Thread thread = Thread.currentThread();
    final ClassLoader previous = thread.getContextClassLoader();
    try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
      thread.setContextClassLoader(loader);
      loader.loadClass(owner.getName()).getMethod(job).invoke(null);
      fail(job + " was not refused");
    } catch (InvocationTargetException e) {
      for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
        if (LicenceException.class.getName().equals(t.getClass().getName()) && TEXT.equals(t.getMessage())) {
          return;
        }
      }
      throw new AssertionError(job + " failed without the licence refusal", e.getCause());
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
