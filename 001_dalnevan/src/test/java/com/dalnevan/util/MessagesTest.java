/*
 * Checks that message codes take their text from the bundle and format their arguments, that a
 * dynamic code's text is shown as is, that addLineNumber appends the line, and that the project's
 * Base64 matches the JDK encoder and decodes its own output.
 */
package com.dalnevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.util.MessageCode.DynamicMessageCode;

import java.util.Random;

import org.junit.Test;

/**
 * Message texts from the bundle, and the Base64 decoding the licence checks rest on.
 */
public class MessagesTest {

  @Test
  public void codesTakeTheirTextFromTheBundleAndFormatTheirArguments() {
    assertEquals("No valid licence found.", new MessageInfo(Messages.MRE_LICENCE_INVALID).getMessage());
    assertEquals("The licence does not cover module DSL.", new MessageInfo(Messages.MRE_LICENCE_MODULE, "DSL").getMessage());
    assertEquals("Unsupported rule session type: 7.", new MessageInfo(MRulesMessages.MRE_UNSUPPORTED_SESSION_TYPE, 7).getMessage());
  }

  @Test
  public void dynamicTextIsShownAsIsAndTheLineIsAdded() {
    // The braces are not treated as a placeholder: a dynamic text comes back unchanged.
    assertEquals("Cloning {x} failed.", new MessageInfo(new DynamicMessageCode("CLONE_FAILURE", "Cloning {x} failed.")).getMessage());
    assertEquals("Unsupported rule session type: 7. (line 12)",
        new MessageInfo(MRulesMessages.MRE_UNSUPPORTED_SESSION_TYPE, 7).addLineNumber(12).getMessage());
  }

  @Test
  public void base64DecodesWhatItEncodes() {
    final Random random = new Random(42);
    // Lengths 0 to 39 cover every length modulo 3, and so every padding case. The fixed seed gives
    // the same bytes on each run.
    for (int length = 0; length < 40; length++) {
      final byte[] bytes = new byte[length];
      random.nextBytes(bytes);
      final char[] encoded = Base64.encode(bytes);
      assertEquals(java.util.Base64.getEncoder().encodeToString(bytes), new String(encoded));
      assertArrayEquals(bytes, Base64.decode(encoded));
    }
  }
}
