/*
 * Pools ARGB_8888 bitmaps for the base reuse cache, matched by the width and height passed to
 * pick, and recycles them when the pool is cleared.
 */
package com.peltatro.anpr.cache;

import android.graphics.Bitmap;

import com.peltatro.anpr.common.AbstractReusedObjectsCache;
import com.peltatro.camera.util.DebugUtil;

public class BitmapReuseCache extends AbstractReusedObjectsCache<Bitmap>{

    @Override
    protected boolean canReuse(Bitmap candidate, Object... requestParams) {
        int width = (int)requestParams[0];
        int height = (int)requestParams[1];

        return candidate.getWidth() == width && candidate.getHeight() == height;
    }

    @Override
    protected Bitmap createNewInstance(Object... requestParams) {
        int width = (int)requestParams[0];
        int height = (int)requestParams[1];
        Bitmap created = null;
        try {
            created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }catch(OutOfMemoryError e){
            DebugUtil.logE(String.format("Failed to allocate bitmap %dx%d", width,height));
        }
        return created;
    }

    @Override
    protected void onDestroy(Bitmap o) {
        if(null != o){
            o.recycle();
        }
    }
}
