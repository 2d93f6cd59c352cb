/*
 * Maps the Log interface onto java.util.logging and is the factory LogFactory.createFactory falls
 * back to when neither the slf4j classes nor the commons-logging class load. The no-argument
 * instance acts as the shared factory, and createLogger builds a separate instance for each
 * requested name through create and the private constructor. Trace maps to FINEST, debug to FINE,
 * info to INFO and warn to WARNING. Error and fatal both map to SEVERE, and fatal messages are
 * marked only by a "[FATAL] " prefix.
 */
package com.dalnevan.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java util logging Log.
 * 
 */
final class JavaUtilLog extends LogFactory implements Log {

    /** Logger. */
    private final Logger logger;

    /** Name. */
    private final String name;

    /**
     * Builds the factory instance and logs the announcement at INFO through a JUL logger named
     * com.dalnevan.log.JavaUtilLog.
     */
    JavaUtilLog() {
        super();
        logger = Logger.getLogger(this.getClass().getName());
        this.name = getClass().getName();
        logger.info("Using Default java.util.logging Log Factory.");
    }

    private JavaUtilLog(String name) {
        super();
        logger = Logger.getLogger(name);
        this.name = name;
    }

    private static JavaUtilLog create(String name) {
        return new JavaUtilLog(name);
    }

    public final boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public final boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }


    public final boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }


    public final boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }


    public final boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }


    /**
     * JUL has no fatal level, so fatal shares SEVERE with error, and this check and isErrorEnabled
     * always return the same answer.
     */
    public final boolean isFatalEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }


    public final void trace(String message) {
        logger.finest(message);
    }

    public final void trace(String message, Throwable throwable) {
        logger.log(Level.FINEST, message, throwable);
    }

    public final void debug(String message) {
        logger.fine(message);
    }

    public final void debug(String message, Throwable throwable) {
        logger.log(Level.FINE, message, throwable);
    }

    public final void info(String message) {
        logger.info(message);
    }

    public final void info(String message, Throwable throwable) {
        logger.log(Level.INFO, message, throwable);
    }

    public final void warn(String message) {
        logger.warning(message);

    }

    public final void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);

    }

    public final void error(String message) {
        logger.severe(message);
    }

    public final void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    /**
     * The explicit check skips building the prefixed string when SEVERE is off; for example,
     * fatal("disk full") logs "[FATAL] disk full" at SEVERE.
     */
    public final void fatal(String message) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe("[FATAL] " + message);
        }
    }

    public final void fatal(String message, Throwable throwable) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "[FATAL] " + message, throwable);
        }
    }

    public final String getName() {
        return this.name;
    }

    @Override
    protected final Log createLogger(String name) {
        return create(name);
    }

    @Override
    protected final Log createLogger(@SuppressWarnings("rawtypes") Class clazz) {
        // Class lookups use the fully qualified class name, so getLog(Foo.class) and
        // getLog("a.b.Foo") for Foo in package a.b reach the same named JUL Logger.
        return create(clazz.getName());
    }

}
