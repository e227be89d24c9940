/*
 * Static, stateless helpers that serialise recognition results to a JSON array or a plate list,
 * and params to a JSON object read by reflection. Each returns a string, even when every entry is
 * skipped.
 */
package com.peltatro.anpr.utils;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.service.AnprParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Text forms of recognition results and parameters, for EXIF tags, the results table and reports.
 * Null input gives an empty list or object.
 */
public class AnprResultsFromatter {

    /**
     * Each non-null result becomes one object with nine keys, in input order.
     */
    public static String getResultsJsonString(AnprResult[] results) {
        JSONArray array = new JSONArray();

        if (results != null) {
            for (AnprResult result : results) {
                // Skipping nulls means array positions need not match input indices.
                if (result == null)
                    continue;

                try {
                    JSONObject item = new JSONObject();
                    item.put("plate", result.getPlate());
                    item.put("country", result.getCountry());
                    // The cast picks the double overload of put.
                    item.put("confidence", (double) result.getConfidence());
                    item.put("x", result.getX());
                    item.put("y", result.getY());
                    item.put("width", result.getWidth());
                    item.put("height", result.getHeight());
                    item.put("timestamp", result.getTimestamp());
                    item.put("frameId", result.getFrameId());
                    array.put(item);
                } catch (JSONException e) {
                    // A result that fails is left out, and the rest are still added.
                    e.printStackTrace();
                }
            }
        }

        return array.toString();
    }

    /**
     * The plates, comma separated.
     */
    public static String getResultsString(AnprResult[] results) {
        StringBuilder builder = new StringBuilder();

        if (results != null) {
            for (AnprResult result : results) {
                if (result == null || result.getPlate() == null)
                    continue;

                // The separator goes only before later plates, so two results give "AB1, CD2".
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(result.getPlate());
            }
        }

        return builder.toString();
    }

    /**
     * The public instance fields of the params, by name.
     */
    public static String getParamsJsonString(AnprParams params) {
        JSONObject object = new JSONObject();

        if (params != null) {
            // getFields also returns inherited public fields, and static ones are skipped so only
            // instance state is written.
            for (Field field : params.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;

                try {
                    object.put(field.getName(), field.get(params));
                } catch (JSONException | IllegalAccessException e) {
                    // A field that cannot be read or stored is left out and the loop continues.
                    e.printStackTrace();
                }
            }
        }

        return object.toString();
    }
}
