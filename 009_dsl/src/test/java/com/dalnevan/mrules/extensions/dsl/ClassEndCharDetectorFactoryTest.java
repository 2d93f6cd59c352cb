package com.dalnevan.mrules.extensions.dsl;

import static org.junit.Assert.assertEquals;

import com.dalnevan.mrules.extensions.dsl.factory.ClassEndCharDetectorFactory;
import com.dalnevan.util.io.CharDetector;

import org.junit.Test;

/**
 * The end of a class name in rule text, which the import and property completions rest on.
 */
public class ClassEndCharDetectorFactoryTest {

  private static int end(String text) {
    final CharDetector detector = new ClassEndCharDetectorFactory().detector();
    int i = 0;
    while (i < text.length() && !detector.detect(text.charAt(i))) {
      i++;
    }
    return i;
  }

  @Test
  public void classNameEndsAtTheFirstCharOutsideItsSyntax() {
    assertEquals("java.util.List".length(), end("java.util.List<String>"));
    assertEquals("int[][]".length(), end("int[][] x"));
    assertEquals("a.B".length(), end("a.B]"));
    assertEquals("Map$Entry".length(), end("Map$Entry"));
  }
}
