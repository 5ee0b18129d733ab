package com.google.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds one value under a kind: 3 an AvfFile, 5 the service, 6 the bigdataDB database, 7 the
 * started VirtualMachine. Built without arguments it holds a list that add and remove guard.
 */
public final class a_2 {
    public final int kind;
    public Object b;

    public a_2() {
        this(0, new ArrayList<>());
    }

    public a_2(int kind, Object b) {
        this.kind = kind;
        this.b = b;
    }

    public synchronized void add(Object item) {
        ((Collection) b).add(item);
    }

    public synchronized void remove(Object item) {
        ((Collection) b).remove(item);
    }
}
