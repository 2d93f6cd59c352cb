/*
 * Adapts SLF4J to the Log interface and is the first choice of LogFactory.createFactory, used when
 * both org.slf4j.Logger and org.slf4j.impl.StaticLoggerBinder can be loaded. The no-argument
 * instance is the shared factory, and createLogger wraps an SLF4J logger for each requested name
 * or class in a new instance. Most calls forward directly. SLF4J has no fatal level, so fatal is
 * written at error level, tagged with the FATAL marker from MarkerHolder and prefixed with
 * "[FATAL] ".
 */
package com.dalnevan.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Slf4j Adapter on Log interface.
 *
 */
final class LogOverSlf4j extends LogFactory implements Log {

    /** Logger. */
    private final Logger logger;

    /** Logger name. */
    private final String name;

    private LogOverSlf4j(Logger logger, String name) {
        super();
        this.logger = logger;
        this.name = name;
    }

    /**
     * Builds the factory instance; the announcement goes through the info method below to a logger
     * looked up by this class.
     */
    LogOverSlf4j() {
        super();
        logger = LoggerFactory.getLogger(this.getClass());
        this.name = getClass().getName();
        info("Using slf4j Log Factory.");
    }


    public final boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public final boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /**
     * Fatal output is written at error level, so fatal is enabled exactly when error is.
     */
    public final boolean isFatalEnabled() {
        return logger.isErrorEnabled();
    }

    public final boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public final boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public final boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public final void trace(String message) {
        logger.trace(message);
    }

    public final void trace(String message, Throwable throwable) {
        logger.trace(message, throwable);
    }

    public final void debug(String message) {
        logger.debug(message);
    }

    public final void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    public final void info(String message) {
        logger.info(message);
    }

    public final void info(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    public final void warn(String message) {
        logger.warn(message);

    }
    public final void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);

    }
    public final void error(String message) {
        logger.error(message);

    }
    public final void error(String message, Throwable throwable) {
        logger.error(message, throwable);

    }
    /**
     * The check avoids building the prefixed string when error is off; fatal("disk full") becomes
     * an error entry "[FATAL] disk full" carrying the FATAL marker, which backends can filter on.
     */
    public final void fatal(String message) {
        if (logger.isErrorEnabled()) {
            logger.error(MarkerHolder.FATAL_MARKER, "[FATAL] " + message);
        }

    }
    public final void fatal(String message, Throwable throwable) {
        if (logger.isErrorEnabled()) {
            logger.error(MarkerHolder.FATAL_MARKER, "[FATAL] " + message, throwable);
        }

    }

    public final String getName() {
        return this.name;
    }

    @Override
    protected final Log createLogger(String name) {
        return new LogOverSlf4j(LoggerFactory.getLogger(name), name);
    }

    @Override
    protected final Log createLogger(@SuppressWarnings("rawtypes") Class clazz) {
        // Here getName reports the fully qualified class name, while the SLF4J logger is obtained
        // from the class itself.
        return new LogOverSlf4j(LoggerFactory.getLogger(clazz), clazz.getName());
    }

    /**
     * Keeps the marker in a nested class so that MarkerFactory is called only when FATAL_MARKER is
     * first accessed, such as by the first fatal call that passes the error check, and not when
     * the factory is created.
     */
    static public final class MarkerHolder {
        public static final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

        private MarkerHolder() {
        }
    }
}
