/*
 * Declares the rule engine's message codes as public static constants, all built by the same
 * no-argument MessageCodeFromField constructor, so within this class only the field tells two
 * codes apart. Once the last field is initialised, the static block passes the class to
 * MessageCode.initMessages with two fixed strings. A UtilsException from that call stops the class
 * from loading. Other classes raise errors by wrapping one of these constants and its arguments in
 * a MessageInfo, as the accessors below do.
 */
package com.dalnevan.mrules;

import com.dalnevan.util.MessageCode;
import com.dalnevan.util.UtilsException;

/**
 * Messages générés par le moteur de règles.
 */
public final class MRulesMessages {

    // Techniques

    public static final MessageCode MRE_UNEXPECTED_TECHNICAL = new MessageCode.MessageCodeFromField();
    /**
     * Groups such as this technical one exist only in the source comments: every constant has one
     * type and one construction, so nothing at runtime marks which group a code belongs to.
     */
    public static final MessageCode MRE_UNSUPPORTED_SESSION_TYPE = new MessageCode.MessageCodeFromField();

    // Compilation
    public static final MessageCode MRE_NO_OPERATOR_DEFINED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NO_RULE_DEFINED = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRE_IMPOSSIBLE_TO_COMPILE_ACTION = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_IMPOSSIBLE_TO_COMPILE_ACCESSOR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_READ_ONLY_ACCESSOR = new MessageCode.MessageCodeFromField();
    /**
     * Raised with no arguments by the condition wrapper accessor when it is asked to compile as a
     * collection, because that accessor only produces a single value.
     */
    public static final MessageCode MRE_VALUE_ONLY_ACCESSOR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_COLLECTION_ONLY_ACCESSOR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_COLLECTION_EXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_MAP_EXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_MAP_CLASS_EXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_MAP_ENTRY_EXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_CLEAR_UNSUPPORTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ISEMPTY_UNSUPPORTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_SIZE_UNSUPPORTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NO_OPERATOR_IMPL = new MessageCode.MessageCodeFromField();
    /**
     * Raised at compile time by both wrapper accessors with one argument, the name of the property
     * that is still null: "condition" or "executable".
     */
    public static final MessageCode MRE_NULL_PARAMETER = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_TOO_MUCH_SOURCES = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NOT_NULL_REFERENCE_VALUE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NULL_REFERENCE_VALUE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NULL_INTO_PRIMITIVE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_SET_OPERATOR_ON_COLLECTION = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRE_NULL_COMPILE_CLASSES = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_UNKNOWN_SOURCE_TYPE = new MessageCode.MessageCodeFromField();

    // Evaluation valeurs, collections, maps, compareurs

    public static final MessageCode MRE_FLOW_CONTROL_FAILED = new MessageCode.MessageCodeFromField();
    /**
     * Field order inside a group follows the source only; every constant is declared above the
     * static block, so all of them already exist when initMessages runs.
     */
    public static final MessageCode MRE_FLOW_CONTROL_UNKNOWN = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_COLLECTION_SIZE_DIFFER = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_DECIMALS_MANDATORY = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_INCORRECT_VALUE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ITERATION_OPERATOR_EXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ITERATION_OPERATOR_UNEXPECTED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ENDINDEX_BEGININDEX = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_INDEX_OUT_OF_BOUNDS = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_COLLECTION_DOESNOT_SUPPORT_NULL = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_COLLECTION_ADD_FAILED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_CLEAR_FAILED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_SORT_FAILED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_INFINITE_FOREACHNUMBER = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRE_INVALID_CONTEXT_FACTORY = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_PARSE_UNKNOWN_OPERATOR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_NEW_INSTANCE_IMPOSSIBLE = new MessageCode.MessageCodeFromField();

    // Utilitaires
    public static final MessageCode MRE_ADDONS_INITIALIZATION_ERROR = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ADDONS_CONFLICT = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_UNKNOWN_ADDON_IMPLEM = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_ADDON_TO_STRING = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_STRING_TO_ADDON = new MessageCode.MessageCodeFromField();

    // Etape xml
    public static final MessageCode XML_EXPECTED_NODE = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_DUPLICATE_INDEX_VALUE = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_SF_INCOMPATIBLE = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_MULTIPLE_SUBNODES = new MessageCode.MessageCodeFromField();
    public static final MessageCode XML_PROPERTY_RENDERING = new MessageCode.MessageCodeFromField();

    // Etape ser
    public static final MessageCode MRE_SER_SERIALIZATION = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_SER_DESERIALIZATION = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRE_COMPILATION_MISSING = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_BUILDER_REQUESTED_PARAMETER = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_BUILDER_INSTANCE_ALREADY_INITIALIZED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_BUILDER_ONE_OF_TWO_PARAM = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_BUILDER_FILE_NOT_FOUND = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_BUILDER_UNSUPPORTED_METHOD = new MessageCode.MessageCodeFromField();

    // factory
    public static final MessageCode MRE_SESSION_IS_RELEASED = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_INVALID_HANDLE = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_CDI_JNDI_NOT_FOUND = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_CDI_JNDI_INCOMPATIBLE_PARAMS = new MessageCode.MessageCodeFromField();

    // runtime

    public static final MessageCode MRE_NAT_ERROR = new MessageCode.MessageCodeFromField();
    /**
     * Any code added to this or any other group must also be declared above the static block, so
     * that it exists before initMessages is called.
     */
    public static final MessageCode MRE_CALLABLE_NAME = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_CALLABLE_NOT_FOUND = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRE_RETURN_PARENT = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_RETURN_LAST_STATEMENT = new MessageCode.MessageCodeFromField();

    // Sécurité
    public static final MessageCode MRE_SEC_EXEC_COMPILE_FORBIDDEN = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_SEC_EXEC_RUN_FORBIDDEN = new MessageCode.MessageCodeFromField();
    public static final MessageCode MRE_LOCAL_VARIABLE_REQUIRED = new MessageCode.MessageCodeFromField();

    // jmx
    public static final MessageCode MRE_JMX_INCOMPATIBLE_NAME = new MessageCode.MessageCodeFromField();

    static {
        // This block must stay below all the fields: static field initialisers and static blocks
        // run in source order, so placed earlier it would call initMessages while every constant
        // was still null.
        try {
            // Receives the class object itself plus a slash-separated path and a second name; any
            // failure inside initMessages surfaces here as UtilsException.
            MessageCode.initMessages(MRulesMessages.class, "com/dalnevan/mrules/MessageCode", "massa.ruleengine");
        } catch (final UtilsException e) {
            // ExceptionInInitializerError makes initialisation of MRulesMessages fail; the JVM
            // then reports any later use of the class as NoClassDefFoundError, so one failed setup
            // leaves none of the codes reachable.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Private and empty, so code outside this class cannot create instances; only the static
     * constants are used.
     */
    private MRulesMessages() {
    }

}
