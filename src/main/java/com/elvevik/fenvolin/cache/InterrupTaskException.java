/*
 * Checked exception with no fields or message of its own.
 */
package com.elvevik.fenvolin.cache;

public class InterrupTaskException extends Exception {
    private static final long serialVersionUID = 1L;
}
