package com.elvevik.fenvolin.log;

/**
 * 日志接口，ConsoleLogger与FileLogger实现
 */
public interface ILogger {
    void v(String msg);

    void v(String msg, Throwable t);

    void d(String msg);

    void d(String msg, Throwable t);

    void i(String msg);

    void i(String msg, Throwable t);

    void w(String msg);

    void w(String msg, Throwable t);

    void e(String msg);

    void e(String msg, Throwable t);

    /**
     * 销毁日志
     */
    void destroy();
}
