/*
 * Loads a model file from the app assets into a direct buffer and gives it to native code, keeping
 * one handler per asset path. Country codes map to model types, and a model type indexes
 * ASSETS_PATHS. The cache is read and filled under a lock on the map, and a handler is cached only
 * if native init set its handle. finalize releases the native models.
 */
package com.peltatro.anpr.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class AnprModelsHandler {
    // native handle, set by the native layer by name
    private long _D14F;

    public static final int WLPRAPI_MODELS_TYPES_COUNT = 4;

    /**
     * Codes not listed here give type 0, the default models; for example, "KR" maps to 2, which is
     * models_kr.flat.
     */
    public final static HashMap<String,Integer> TYPE_BY_NAME = new HashMap<String,Integer>();

    static {
        TYPE_BY_NAME.put("IR",1);
        TYPE_BY_NAME.put("EG",1);
        TYPE_BY_NAME.put("SA",1);
        TYPE_BY_NAME.put("AE",1);
        TYPE_BY_NAME.put("W1",3);
        TYPE_BY_NAME.put("KP",2);
        TYPE_BY_NAME.put("KR",2);
    }

    public static int getTypeByCountryCode(String countryCode){
        int typeIntValue = 0;

        if (TYPE_BY_NAME.get(countryCode) != null){
            typeIntValue = TYPE_BY_NAME.get(countryCode).intValue();
        }

        return  typeIntValue;
    }

    public static final String ASSETS_PATHS[] = new String[WLPRAPI_MODELS_TYPES_COUNT];

    // assets
    static {
        ASSETS_PATHS[0]="anpr/models.flat";
        ASSETS_PATHS[1]="anpr/models_arabic.flat";
        ASSETS_PATHS[2] = "anpr/models_kr.flat";
        // Type 3, which "W1" maps to, has no asset, so initFromAssets returns null for it.
        ASSETS_PATHS[3] = null;
    }

    /**
     * Entries are never removed, so a cached handler stays reachable and is not finalized.
     */
    private static HashMap<String, AnprModelsHandler> handlersByPath = new HashMap<>();

    private AnprModelsHandler(ByteBuffer modelsBuffer) {
        int r = initNative(modelsBuffer);
        // A failed native init is only logged; callers detect it through isInitialized.
        if (r != 0) {
            DebugUtil.logE("Failed to initialize Core anpr components. Error: "+r);
        }
    }

    public static AnprModelsHandler initFromAssets(Context context, int modelType) {
        if ((modelType < 0) || (modelType >= ASSETS_PATHS.length))
        {
            Log.e(AnprModelsHandler.class.getSimpleName(), "invalid model type");
            return null;
        }

        String assetPath = ASSETS_PATHS[modelType];

        if (assetPath == null){
            Log.e(AnprModelsHandler.class.getSimpleName(), "model not supported");
            return null;
        }

        if (context == null){
            Log.e(AnprModelsHandler.class.getSimpleName(), "Invalid Context");
            return null;
        }

        AnprModelsHandler handler = null;
        // The lock is held during the whole asset read, so two callers asking for the same path
        // cannot both load it.
        synchronized (handlersByPath){
            if (!handlersByPath.containsKey(assetPath)) {
                AssetManager amgr;
                try {
                    amgr = context.getAssets();
                } catch (Exception  e){
                    e.printStackTrace();
                    DebugUtil.logE("Invalid models context");
                    return null;
                }

                if (amgr == null) {
                    DebugUtil.logE("Unable to access models data");
                    return null;
                }

                InputStream modelInStream = null;
                try {
                    modelInStream = amgr.open(assetPath);
                    if (modelInStream != null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // The direct buffer is sized from available(), and the stream is copied
                        // into it in 1 KB chunks.
                        int totalBytes = modelInStream.available();
                        ByteBuffer modelsBuffer = ByteBuffer.allocateDirect(totalBytes);
                        byte[] buffer = new byte[1024];
                        int read = modelInStream.read(buffer);
                        while (read > 0) {
                            modelsBuffer.put(buffer, 0, read);
                            read = modelInStream.read(buffer);
                        }
                        ((Buffer) modelsBuffer).flip();

                        handler = new AnprModelsHandler(modelsBuffer);
                        if (handler.isInitialized()) {
                            DebugUtil.logD("Models data read succeeded. B:" + modelsBuffer.limit() + "; D:" + totalBytes);
                            handlersByPath.put(assetPath, handler);
                        } else {
                            DebugUtil.logE("Models data read fails. B:" + modelsBuffer.limit() + "; D:" + totalBytes);
                            return null;
                        }
                    }
                } catch (IOException e) {
                    // A read failure is logged, and the method then returns null unless a handler
                    // was already built.
                    Log.e("AnprModelsHandler", "Failed to read models data", e);
                } finally {
                    try {
                        if (modelInStream != null)
                            modelInStream.close();
                    } catch (IOException ex) {
                    }
                }
            } else {
                handler = handlersByPath.get(assetPath);
            }
        }
        return handler;
    }

    private native int _a1(ByteBuffer modelsBuffer);
    private native void _a2();

    private int initNative(ByteBuffer modelsBuffer){
        return _a1(modelsBuffer);
    }

    private void releaseNative(){
        _a2();
    }

    @Override
    public void finalize() {
        releaseNative();
    }

    public boolean isInitialized() {
        // A non-zero native handle means native init succeeded.
        return _D14F != 0;
    }
}
