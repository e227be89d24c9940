/*
 * Pools direct ByteBuffers for the base reuse cache, reusing any buffer at least as large as the
 * requested capacity.
 */
package com.peltatro.anpr.cache;

import com.peltatro.anpr.common.AbstractReusedObjectsCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferReuseCache extends AbstractReusedObjectsCache<ByteBuffer> {
    @Override
    protected boolean canReuse(ByteBuffer candidate, Object... requestParams) {
        int capacity = (int)requestParams[0];
        // A larger buffer passes after rewind and limit, so the caller sees exactly the requested
        // bytes: a 4096-byte buffer picked for 3000 gets position 0 and limit 3000.
        if(candidate.capacity() < capacity){
            return false;
        }else{
            ((Buffer) candidate).rewind();
            ((Buffer) candidate).limit(capacity);
        }
        return true;
    }

    @Override
    protected ByteBuffer createNewInstance(Object... requestParams) {
        int capacity = (int)requestParams[0];
        return ByteBuffer.allocateDirect(capacity);
    }
}
