/*
 * Hands out one SimpleLogger per name and caches it in a concurrent map, so repeated lookups
 * return the same instance. SimpleLogger.init runs once for each factory constructed.
 */
package logging;

import logapi.Logger2;
import logapi.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CachingLoggerFactory implements LoggerFactory {

    ConcurrentMap loggers = new ConcurrentHashMap();

    public CachingLoggerFactory() {
        SimpleLogger.init();
    }

    @Override
    public Logger2 getLogger(String name) {
        // A cache hit returns without allocating. On a miss, putIfAbsent decides the winner: if
        // two threads race, both get back the logger that was stored first, and the other new
        // instance is discarded.
        Logger2 logger = (Logger2) loggers.get(name);
        if (logger != null) {
            return logger;
        }

        SimpleLogger loggerNew = new SimpleLogger(name);
        logger = (Logger2) loggers.putIfAbsent(name, loggerNew);
        if (logger == null) {
            logger = loggerNew;
        }

        return logger;
    }

}
