package com.dalnevan.mrules.extensions.dsl.bre.editor;

import static com.dalnevan.mrules.Refusal.assertRefused;

import org.junit.Test;

/**
 * The editor's loader of the MRULES-BRE grammar reaches the licence-checked engine first.
 */
public class GrammarLoaderImplTest {

  @Test
  public void loadEndsInTheLicenceRefusal() {
    assertRefused(() -> new GrammarLoaderImpl().load());
  }
}
