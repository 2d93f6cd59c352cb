/*
 * Adapts Apache Commons Logging to the Log interface and also serves as the factory that
 * LogFactory.createFactory picks when the slf4j classes cannot be loaded but
 * org.apache.commons.logging.LogFactory can. The instance built by the no-argument constructor is
 * the shared factory. LogFactory.getLog then calls createLogger, which wraps a commons logger for
 * the requested name or class in a new instance through the private constructor. Every level check
 * and logging call forwards unchanged to the wrapped logger, including fatal, which commons
 * supports directly.
 */
package com.dalnevan.log;

/**
 * CommonsLog.
 * 
 */
final class CommonsLog extends LogFactory implements Log {

    /** Logger. */
    private final org.apache.commons.logging.Log logger;

    /** Logger name. */
    private final String name;

    /**
     * Used only by createLogger, which passes the same name or class name it used to look up the
     * commons logger, so getName reports that string.
     */
    private CommonsLog(org.apache.commons.logging.Log logger,  String name) {
        super();
        this.logger = logger;
        this.name = name;
    }

    /**
     * Builds the factory instance; its own logger is looked up by this class, so the announcement
     * below is logged under com.dalnevan.log.CommonsLog.
     */
    CommonsLog() {
        super();
        this.logger = org.apache.commons.logging.LogFactory.getLog(this.getClass());
        this.name = getClass().getName();
        info("Using commons logging Log Factory.");
    }


    public final boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public final boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    public final boolean isFatalEnabled() {
        return logger.isFatalEnabled();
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
    public final void fatal(String message) {
        logger.fatal(message);

    }
    public final void fatal(String message, Throwable throwable) {
        logger.fatal(message, throwable);

    }

    public final String getName() {
        return this.name;
    }

    @Override
    protected final Log createLogger(String name) {
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(name), name);
    }

    @Override
    protected final Log createLogger(@SuppressWarnings("rawtypes") Class clazz) {
        // A class-based lookup makes getName report the fully qualified class name, so Foo in
        // package a.b yields "a.b.Foo".
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(clazz), clazz.getName());
    }

}
