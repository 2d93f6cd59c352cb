/*
 * Message constants whose code and text are filled in when the class loads: the static block hands
 * the class to MessageCode.initMessages, which names each constant after its field and reads its
 * text from the bundle under the key massa.utils.FIELD_NAME. A constant with no key in the bundle
 * keeps a null text, so its message is its field name. A missing bundle makes the class fail to
 * initialize.
 */
package com.dalnevan.util;

/**
 * Messages of the util layer and of the licence checks. Their texts are in the bundle
 * com/dalnevan/mrules/MessageCode, beside those of the engine.
 */
public final class Messages {

    /**
     * Licence check messages; for example, this one gets the code MRE_LICENCE_EXPIRED and the text
     * under massa.utils.MRE_LICENCE_EXPIRED.
     */
    public static final MessageCode MRE_LICENCE_EXPIRED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_LICENCE_FULL_NEEDED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_LICENCE_INVALID = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_LICENCE_MODULE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_LICENCE_VERSION = new MessageCode.MessageCodeFromField();

    /**
     * Util layer messages for class handling, conversion, reflective access, regular expressions
     * and the security manager.
     */
    public static final MessageCode MRU_CLASS_INCOMPATIBLE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_CLASS_INITIALIZATION = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_CLASS_INSTANTIATION = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_CONV_IMPOSSIBLE_TO_CONVERT = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_ERROR_ON_FIELD_ACCESS = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_ERROR_ON_METHOD_ACCESS = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_ERROR_ON_PROPERTY_ACCESS = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_ERROR_ON_PROPERTY_COMPILATION = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_IMPOSSIBLE_CAST = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_IMPOSSIBLE_TO_SET_STRICT = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_INITIALIZATION_ERROR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_INVALID_REGEXP = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRU_SEC_IMMUTABLE_MANAGER = new MessageCode.MessageCodeFromField();

    /**
     * XML reading messages.
     */
    public static final MessageCode XML_EXPECTED_ATTR = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_READING_FAILED = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_UNEXPECTED_TEXT_NODE = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_UNKNOWN_NODE_NAME = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_UNKNOWN_NODE_PROPERTY = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_UNSUPPORTED_NODE_TYPE = new MessageCode.MessageCodeFromField();

    static {
        // The block must follow the constant declarations: static initializers run in text order,
        // and initMessages skips any field that is still null.
        try {
            MessageCode.initMessages(Messages.class, "com/dalnevan/mrules/MessageCode", "massa.utils");
        } catch (final UtilsException e) {
            // A static block cannot throw a checked exception, so the failure is wrapped; the
            // class is then unusable in this class loader.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Messages() {
    }
}
