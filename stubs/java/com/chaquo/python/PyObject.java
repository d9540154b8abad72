package com.chaquo.python;

import org.python.core.Py;

/**
 * Stand-in for Chaquopy's PyObject (see Python): wraps a Jython object.
 */
public class PyObject {

    private final org.python.core.PyObject object;

    PyObject(org.python.core.PyObject object) {
        this.object = object;
    }

    /** Calls the attribute with the given arguments; None comes back as null. */
    public PyObject callAttr(String key, Object... args) {
        org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = Py.java2py(args[i]);
        }
        synchronized (Python.LOCK) {
            try {
                org.python.core.PyObject result = object.__getattr__(key).__call__(pyArgs);
                return result == Py.None ? null : new PyObject(result);
            } catch (org.python.core.PyException e) {
                throw new PyException(e.toString(), e);
            }
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
