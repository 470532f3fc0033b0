/*
 * Holds one eagerly built CachingLoggerFactory behind a static singleton, with its class name
 * taken from the class literal. Callers reach the factory through getInstance and then getFactory.
 */
package logging;

import logapi.LoggerFactory;

public class LoggerFactoryHolder {

    private static final LoggerFactoryHolder INSTANCE = new LoggerFactoryHolder();

    public static String VERSION = "1.6.99";

    private static final String FACTORY_CLASS_NAME = CachingLoggerFactory.class.getName();

    /**
     * Created once when the holder class initializes, so every caller shares the same logger
     * cache.
     */
    private final LoggerFactory factory = new CachingLoggerFactory();

    private LoggerFactoryHolder() {
    }

    public static final LoggerFactoryHolder getInstance() {
        return INSTANCE;
    }

    public LoggerFactory getFactory() {
        return factory;
    }

    public String getFactoryClassName() {
        return FACTORY_CLASS_NAME;
    }
}
