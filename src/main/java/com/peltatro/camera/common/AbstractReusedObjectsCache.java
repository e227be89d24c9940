/*
 * Keeps a synchronized list of parked objects; pick removes and returns the first one that the
 * subclass's canReuse accepts for the given arguments, so no two callers receive the same object.
 * If none fits, pick builds a new object with createNewInstance outside the lock.
 */
package com.peltatro.camera.common;

import java.util.ArrayList;

public abstract class AbstractReusedObjectsCache<E> {
    private ArrayList<E> pool = new ArrayList<>();

    public void drain() {
        synchronized (this) {
            pool.clear();
        }
    }

    public synchronized void park(E reusedObj) {
        pool.add(reusedObj);
    }

    public E pick(Object ...args) {
        E result = null;
        synchronized (this) {
            for (int i = 0; i< pool.size(); i++) {
                E obj = pool.get(i);
                if(obj != null && canReuse(obj, args)) {
                    result = obj;
                    pool.remove(i);
                    break;
                }
            }
        }

        if(result == null)
            result = createNewInstance(args);
        return result;
    }

    protected abstract boolean canReuse(E obj, Object... args);

    protected abstract E createNewInstance(Object ...args);
}
