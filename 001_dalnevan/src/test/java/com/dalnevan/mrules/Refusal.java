package com.dalnevan.mrules;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

import org.junit.function.ThrowingRunnable;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Asserts the licence refusal: a LicenceException with the MRE_LICENCE_INVALID text in the cause
 * chain. The demo modules use it through this module's test jar.
 */
public final class Refusal {

  public static final String TEXT = new MessageInfo(Messages.MRE_LICENCE_INVALID).getMessage();

  private Refusal() {
  }

  public static void assertRefused(Throwable thrown) {
    if (!isRefusal(thrown)) {
      throw new AssertionError("No licence refusal in the cause chain", thrown);
    }
  }

  public static void assertRefused(ThrowingRunnable job) {
    assertRefused(assertThrows(Throwable.class, job));
  }

  /**
   * Runs a job as a user's program does, with classes that no earlier job has initialized: a
   * public static method of a test class, loaded again in a class loader of its own.
   */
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
      assertRefused(e.getCause());
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /**
   * Asserts that demos run through JUnitCore, as a user runs them, failed, each failure with the
   * refusal. The first use of a refused class gets the LicenceException; the JVM answers a later
   * use with a NoClassDefFoundError caused by its record of the first error, which keeps that
   * error's stack but may have lost its text: such a record is accepted when it was thrown where
   * a refusal was.
   */
  public static void assertRefused(Result result) {
    assertTrue("The demos ran without a failure", result.getFailureCount() > 0);
    final Set<StackTraceElement> refused = new HashSet<StackTraceElement>();
    for (final Failure failure : result.getFailures()) {
      final Throwable e = failure.getException();
      if (isRefusal(e)) {
        refused.add(e.getStackTrace()[0]);
      } else {
        assertTrue(failure.getTrace(), e instanceof NoClassDefFoundError && e.getCause() != null
            && refused.contains(e.getCause().getStackTrace()[0]));
      }
    }
  }

  private static boolean isRefusal(Throwable thrown) {
    for (Throwable t = thrown; t != null; t = t.getCause()) {
      // The class is compared by name, as a job may run in a class loader of its own.
      if ((LicenceException.class.getName().equals(t.getClass().getName()) && TEXT.equals(t.getMessage()))
          || (t.getMessage() != null && t.getMessage().contains(LicenceException.class.getName() + ": " + TEXT))) {
        return true;
      }
    }
    return false;
  }
}
