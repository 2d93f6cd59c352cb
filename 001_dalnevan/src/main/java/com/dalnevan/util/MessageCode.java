package com.dalnevan.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message code and its text. The text is a MessageFormat pattern, formatted with the arguments
 * of the message; a code without text shows its code.
 */
public abstract class MessageCode implements Serializable {

  private static final long serialVersionUID = 1L;

  private String code;

  private String text;

  protected MessageCode(String code, String text) {
    this.code = code;
    this.text = text;
  }

  public String getMessage(Object... args) {
    final String pattern = text == null ? code : text;
    // A pattern is formatted only when arguments are given, so a dynamic text is shown as is.
    if (args == null || args.length == 0) {
      return pattern;
    }
    return MessageFormat.format(pattern, args);
  }

  public String getErrorCode() {
    return code;
  }

  /**
   * Names each {@link MessageCodeFromField} constant of the holder after its field and reads its
   * text from the bundle, under the key prefix.FIELD_NAME.
   * @param holder the class declaring the constants
   * @param bundleBaseName the bundle, as a resource path without extension
   * @param prefix the prefix of the holder's keys in the bundle
   * @throws UtilsException when the bundle can't be read
   */
  public static void initMessages(Class<?> holder, String bundleBaseName, String prefix) throws UtilsException {
    final ResourceBundle bundle;
    try {
      bundle = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(), holder.getClassLoader());
    } catch (MissingResourceException e) {
      throw new UtilsException(new MessageInfo(new DynamicMessageCode("MISSING_BUNDLE", "Message bundle " + bundleBaseName + " not found")), e);
    }
    for (final Field field : holder.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && MessageCode.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          final Object value = field.get(null);
          if (value instanceof MessageCodeFromField) {
            final MessageCode messageCode = (MessageCode) value;
            final String key = prefix + "." + field.getName();
            messageCode.code = field.getName();
            messageCode.text = bundle.containsKey(key) ? bundle.getString(key) : null;
          }
        } catch (IllegalAccessException e) {
          throw new UtilsException(new MessageInfo(new DynamicMessageCode("MESSAGE_FIELD", "Can't read " + field)), e);
        }
      }
    }
  }

  /** A code named after the constant that holds it, with its text from a bundle. */
  public static class MessageCodeFromField extends MessageCode {
    private static final long serialVersionUID = 1L;

    public MessageCodeFromField() {
      super(null, null);
    }
  }

  /** A code and text given when the message is made. */
  public static class DynamicMessageCode extends MessageCode {
    private static final long serialVersionUID = 1L;

    public DynamicMessageCode(String code, String text) {
      super(code, text);
    }
  }
}
