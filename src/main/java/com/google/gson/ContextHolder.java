package com.google.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds one value under a kind: 3 an AvfFile, 5 the service, 6 the bigdataDB database, 7 the
 * started VirtualMachine. Built without arguments it holds a list that add and remove guard.
 */
public final class ContextHolder {
    public final int kind;
    public Object value;

    public ContextHolder() {
        this(0, new ArrayList<>());
    }

    public ContextHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public synchronized void add(Object item) {
        ((Collection) value).add(item);
    }

    public synchronized void remove(Object item) {
        ((Collection) value).remove(item);
    }
}
