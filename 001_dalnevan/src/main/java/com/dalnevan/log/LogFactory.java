package com.dalnevan.log;

/**
 * LogFactory.
 *
 */
public abstract class LogFactory {

    /** Instance */
    private static final LogFactory factory = createFactory();

    /**
     * Get a logger.
     * @param clazz the class
     * @return the Log
     */
    public static Log getLog(Class<?> clazz) {
        // The factory is chosen once, when this class loads, so the backend never changes
        // afterwards.
        return factory.createLogger(clazz);
    }

    /**
     * Get a logger.
     * @param name the name
     * @return the Log
     */
    public static Log getLog(String name) {
        return factory.createLogger(name);
    }


    /**
     * Create LogFactory.
     * @return the factory.
     */
    private static LogFactory createFactory() {
        // Backends are tried in order: slf4j, then commons logging, then java.util.logging. The
        // last needs no extra library, so some factory is always chosen.
        LogFactory factory;
        try {
            // does slf4j exist?
            Class.forName("org.slf4j.Logger");
            // The API class alone is not enough; without this second class the catch falls through
            // to commons logging.
            Class.forName("org.slf4j.impl.StaticLoggerBinder");
            factory = new LogOverSlf4j();
        } catch (ClassNotFoundException e) {
            try {
                // does commons loggin exist ?
                Class.forName("org.apache.commons.logging.LogFactory");
                factory = new CommonsLog();
            } catch (ClassNotFoundException ex) {
                factory = new JavaUtilLog();
            }
        }
        return factory;
    }

    protected abstract Log createLogger(Class<?> clazz);

    protected abstract Log createLogger(String name);
}
