/*
 * Writes a jar with one class entry under p and one text entry under q, inside a folder whose name
 * holds a '+'. It then checks that listing resources under p that match the class pattern returns
 * only the class entry.
 */
package com.dalnevan.util.classloader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jar listing that the DSL's import completion rests on.
 */
public class ResourceLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aJarWhosePathHoldsAPlusIsListed() throws Exception {
    // The folder name 'a+b' puts a '+' into the jar's path, which is the case this test covers.
    final File jar = new File(tmp.newFolder("a+b"), "x.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("p/A.class"));
      out.closeEntry();
      out.putNextEntry(new JarEntry("q/B.txt"));
      out.closeEntry();
    }
    // The entry q/B.txt is excluded by both the p prefix and the .class pattern.
    assertEquals(Arrays.asList("p/A.class"),
        new ArrayList<String>(ResourceLoader.getAllJarResourceNames("p", ".*\\.class", true, jar.getPath())));
  }
}
