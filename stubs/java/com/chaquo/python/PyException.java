package com.chaquo.python;

/**
 * Stand-in for Chaquopy's PyException (see Python): a Python exception raised into Java.
 */
public class PyException extends RuntimeException {

    public PyException(String message, Throwable cause) {
        super(message, cause);
    }
}
