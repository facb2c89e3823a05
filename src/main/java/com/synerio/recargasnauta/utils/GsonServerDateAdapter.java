/*
 * Gson adapter for Date in both directions, registered by JSONUtils; each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads.
 */
package com.synerio.recargasnauta.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes server dates as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A
 * JSON null or an empty text reads as null; any other text that does not parse throws.
 */
public class GsonServerDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull() || json.getAsString().length() == 0) {
            return null;
        }
        try {
            // Locale.US keeps the digits ASCII whatever the device locale. The format is lenient,
            // so a month 13 rolls into the next year, and parse reads only a leading match,
            // ignoring any text after it.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException("Bad server date: " + json.getAsString(), e);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Formats in the same default zone that deserialize reads in, so a round trip keeps the
        // time to the second and drops the milliseconds.
        return new JsonPrimitive(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(src));
    }
}
