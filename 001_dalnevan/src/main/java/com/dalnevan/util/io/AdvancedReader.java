package com.dalnevan.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that keeps every character it has read, so that text can be read again from a mark
 * and a mark can be turned into a line and a column. A mark is the number of characters read
 * before a position: 0 is the start of the text.
 */
public class AdvancedReader {

  private final Reader reader;

  /** Every character read from the underlying reader, including one read ahead by isAtEnd. */
  private final StringBuilder buffer = new StringBuilder();

  /** The number of characters handed out by read. */
  private int mark;

  /** No character is handed out past this mark; negative means no limit. */
  private int maxReadLen = -1;

  public AdvancedReader(Reader reader) {
    this.reader = reader;
  }

  /**
   * Ends the text after maxReadLen characters, e.g. at the caret of an editor.
   */
  public void setMaxReadLen(int maxReadLen) {
    this.maxReadLen = maxReadLen;
  }

  /**
   * @return the next character, or -1 at the end of the text or at the read limit
   */
  public int read() throws IOException {
    if (isAtEnd()) {
      return -1;
    }
    return buffer.charAt(mark++);
  }

  /**
   * @return true when read would return -1
   */
  public boolean isAtEnd() throws IOException {
    if (maxReadLen >= 0 && mark >= maxReadLen) {
      return true;
    }
    if (mark < buffer.length()) {
      return false;
    }
    final int c = reader.read();
    if (c < 0) {
      return true;
    }
    buffer.append((char) c);
    return false;
  }

  /**
   * @return the current mark: the number of characters read so far
   */
  public int getMark() {
    return mark;
  }

  /**
   * @return the characters read from the given mark up to the current one
   */
  public char[] readFromMark(int fromMark) {
    return buffer.substring(fromMark, mark).toCharArray();
  }

  /**
   * @return the 1-based line of the character at the mark
   */
  public int getLineNumberAtMark(int atMark) {
    int line = 1;
    final int end = Math.min(atMark, buffer.length());
    for (int i = 0; i < end; i++) {
      if (buffer.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  /**
   * @return the 1-based column of the character at the mark
   */
  public int getColumnNumberAtMark(int atMark) {
    final int end = Math.min(atMark, buffer.length());
    // lastIndexOf gives -1 on the first line, so its first character is in column 1.
    return atMark - buffer.lastIndexOf("\n", end - 1);
  }
}
