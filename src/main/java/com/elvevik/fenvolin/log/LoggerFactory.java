/*
 * Hands out loggers cached by name and picks console or file output from a shared log type. All
 * output is gated by the public loggable flag, which starts false, so nothing is written until it
 * is set. Changing the type clears the cache so later lookups build loggers of the new type;
 * loggers that callers already hold keep their old type.
 */
package com.elvevik.fenvolin.log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LoggerFactory {
    public static final String TAG = "elvevik";

    private static final boolean flurrylogenable = true;

    private static Map<String, ILogger> loggerMap = null;

    public static final int LOGTYPE_CONSOLE = 0;
    public static final int LOGTYPE_FILE = 1;
    private static int logtype = LOGTYPE_CONSOLE;
    
    public static boolean loggable = false;

    private LoggerFactory() {
    }

    public static ILogger getDefaultLogger() {
        return getLogger("star");
    }
    
    public static int getLogType(){
    	return logtype;
    }
    
    public static synchronized void setLogType(int type){
    	logtype = type;
    	loggerMap.clear();
    }

    static {
        loggerMap = new HashMap<String, ILogger>();
    }
    
    /**
     * The cache key is the name only, and a logger is built with whatever type is current at its
     * first lookup.
     */
    public static synchronized ILogger getLogger(String name) {
        ILogger slogger = loggerMap.get(name);
        if (slogger == null) {
        	slogger = getExecuteLogger(logtype, TAG, name);
            loggerMap.put(name, slogger);
        }
        return slogger;
    }

    /**
     * Because the lookup uses only the name, a later call with the same name but a different tag
     * returns the logger made with the first tag.
     */
    public static synchronized ILogger getLogger(String tag, String name) {
        ILogger slogger = loggerMap.get(name);
        if (slogger == null) {
            slogger = getExecuteLogger(logtype, tag, name);
            loggerMap.put(name, slogger);
        }
        return slogger;
    }
    
    /**
     * 销毁所有的log
     */
    public static synchronized void destroy(){
      // Calls destroy() on every cached logger and then forgets them, so the next getLogger call
      // creates fresh ones.
      Collection<ILogger> list = loggerMap.values();
      Iterator<ILogger> iterator = list.iterator();
      while(iterator.hasNext()){
    	  ILogger logger = iterator.next();
    	  logger.destroy();
      }
      loggerMap.clear();
    }
    
    /**
     * Any value other than LOGTYPE_FILE yields a ConsoleLogger.
     */
    private static ILogger getExecuteLogger(int logtype,String tag,String name){
    	ILogger logger = null;
        switch(logtype){
        case LOGTYPE_CONSOLE:
         	logger = new ConsoleLogger(tag, name);
         	break;
        case LOGTYPE_FILE:
        	logger = new FileLogger(tag, name);
         	break;
        default:
        	logger = new ConsoleLogger(tag, name);
         	break;
         	
        }
        return logger;
    }

    public static void sendFlurryData(String event) {
    }

    public static void sendFlurryData(int event) {
    }

}
