package com.peltatro.anpr.common;

import java.util.ArrayList;

/**
 * Thread-safe pool where park returns objects and pick reuses a matching one or creates a new one
 * outside the lock.
 */
public abstract class AbstractReusedObjectsCache<E> {
    private ArrayList<E> pool = new ArrayList<>();

    protected void onDestroy(E obj){}

    protected abstract boolean canReuse(E candidate, Object... requestParams);

    protected abstract E createNewInstance(Object... requestParams);

    public void clearAll(){
        // The size check runs unlocked, so a concurrent pick may empty the pool between check and
        // remove; the pool is checked again under the lock.
        while(pool.size() > 0){
            E t;
            synchronized (this) {
                if (pool.isEmpty())
                    break;
                t = pool.remove(0);
            }
            // Destroy runs outside the lock so slow cleanup never blocks park or pick.
            onDestroy(t);
        }
    }

    public synchronized void park(E obj){
        pool.add(obj);
    }

    public E pick(Object... requestParams){
        E picked = null;
        synchronized (this) {
            // First match wins; canReuse may mutate the candidate, as the buffer cache does.
            for (int i = 0; i < pool.size(); i++) {
                picked = pool.get(i);
                if (null != picked && canReuse(picked, requestParams)) {
                    pool.remove(i);
                    break;
                }
                // Reset so a failed last candidate is not returned.
                picked = null;
            }
        }
        if(null == picked){
            // Creation happens outside the lock and may return null, as BitmapReuseCache does on
            // allocation failure.
            picked = createNewInstance(requestParams);
        }
        return picked;
    }
}
