/*
 * Writes log messages to the Android system log under a fixed tag and puts the logger's name in
 * brackets before each message. Each level method checks the shared LoggerFactory.loggable flag
 * when it is called, so changing that flag also affects loggers already handed out. The Throwable
 * variants pass the exception on, so the system log records its stack trace.
 */
package com.elvevik.fenvolin.log;

import android.util.Log;

final class ConsoleLogger implements ILogger {

    private String tag;
    private String name;

    /**
     * Constructor for create a ConsoleLogger.
     * @param tag The tag used for the output.
     * @param name The logger's name. It will be output when log.
     */
    public ConsoleLogger(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }
    
    @Override
    public void v(String msg) {
        // The message becomes "[name]msg" with no space, so name "star" and message "ok" are
        // logged as "[star]ok".
        if (LoggerFactory.loggable)
            Log.v(tag, "[" + name + "]" + msg);
    }

    @Override
    public void v(String msg, Throwable t) {
        if (LoggerFactory.loggable)
            Log.v(tag, "[" + name + "]" + msg, t);
    }

    @Override
    public void d(String msg) {
        if (LoggerFactory.loggable)
            Log.d(tag, "[" + name + "]" + msg);
    }

    @Override
    public void d(String msg, Throwable t) {
        if (LoggerFactory.loggable)
            Log.d(tag, "[" + name + "]" + msg, t);
    }

    @Override
    public void i(String msg) {
        if (LoggerFactory.loggable)
            Log.i(tag, "[" + name + "]" + msg);
    }

    @Override
    public void i(String msg, Throwable t) {
        if (LoggerFactory.loggable)
            Log.i(tag, "[" + name + "]" + msg, t);
    }

    @Override
    public void w(String msg) {
        if (LoggerFactory.loggable)
            Log.w(tag, "[" + name + "]" + msg);
    }

    @Override
    public void w(String msg, Throwable t) {
        if (LoggerFactory.loggable)
            Log.w(tag, "[" + name + "]" + msg, t);
    }

    @Override
    public void e(String msg) {
        if (LoggerFactory.loggable)
            Log.e(tag, "[" + name + "]" + msg);
    }

    @Override
    public void e(String msg, Throwable t) {
        if (LoggerFactory.loggable)
            Log.e(tag, "[" + name + "]" + msg, t);
    }

	/**
	 * This logger holds no resources, so there is nothing to release.
	 */
	@Override
	public void destroy() {
	}

}
