/*
 * Gson conversion helpers: every call builds a new Gson with the server date adapter, so no Gson
 * instance is shared or cached.
 */
package com.synerio.recargasnauta.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Both conversions use GsonServerDateAdapter, so dates written by object2json read back with
 * json2object.
 */
public class JSONUtils {

    /**
     * True for the JSON null marker, i.e. the text "null", and for null itself.
     */
    public static boolean isNull(String s) {
        // Case-sensitive: "NULL" and "" both give false.
        return s == null || "null".equals(s);
    }

    public static String object2json(Object o) {
        return gson().toJson(o);
    }

    public static <T> T json2object(String json, Class<T> cls) {
        // Gson returns null for a null or empty json text.
        return gson().fromJson(json, cls);
    }

    private static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonServerDateAdapter())
                .create();
    }
}
