/*
 * Holds a single mutable reference that can be read with value() and replaced with set().
 */
package com.peltatro.anpr.api.types;

public class Container<E> {
    private E mObj;

    public Container(E obj) {
        mObj = obj;
    }

    public void set(E obj) {
        mObj = obj;
    }

    public E value() {
        return mObj;
    }
}
