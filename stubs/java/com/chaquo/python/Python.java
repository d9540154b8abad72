package com.chaquo.python;

import org.python.core.Options;
import org.python.core.PySystemState;
import org.python.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Chaquopy's Python class (Chaquopy needs Android's native Python, which a JVM host
 * lacks): runs the project's Python modules (src/main/python, copied onto the class path) in
 * Jython 2.7, with only the members the app calls.
 */
public class Python {

    /** The platform Python runs on; AndroidPlatform is the only one. */
    public abstract static class Platform {
    }

    /** Python code runs one call at a time, as under Chaquopy's global interpreter lock. */
    static final Object LOCK = new Object();
    private static Python instance;
    private final Map<String, PyObject> modules = new HashMap<>();

    private Python() {
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        Properties properties = new Properties();
        properties.setProperty("python.import.site", "false");
        properties.setProperty("python.cachedir.skip", "true");
        // Modules are compiled in memory only: no console$py.class is written beside the caller.
        Options.dont_write_bytecode = true;
        PySystemState.initialize(System.getProperties(), properties, new String[0], Python.class.getClassLoader());
        instance = new Python();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    public PyObject getModule(String name) {
        synchronized (LOCK) {
            PyObject module = modules.get(name);
            if (module == null) {
                try (InputStream source = Python.class.getClassLoader().getResourceAsStream(name + ".py")) {
                    if (source == null) {
                        throw new PyException("ModuleNotFoundError: No module named '" + name + "'", null);
                    }
                    module = new PyObject(imp.createFromSource(name, source, name + ".py"));
                } catch (IOException | org.python.core.PyException e) {
                    throw new PyException(e.toString(), e);
                }
                modules.put(name, module);
            }
            return module;
        }
    }
}
