package com.norvenia.photolab.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Gson adapters for booleans stored as 0/1. Callers keep one shared instance of each. */
public class JsonUtils {
    /** 1 (or any non-zero number) and true read as true; 0 and false as false. */
    public static class IntToBooleanDeserializer implements JsonDeserializer<Boolean> {
        public static IntToBooleanDeserializer instance;

        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) return null;
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return p.getAsInt() != 0;
            String s = p.getAsString();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
    }

    /** true is written as 1, false as 0. */
    public static class BooleanToIntSerializer implements JsonSerializer<Boolean> {
        public static BooleanToIntSerializer instance;

        @Override
        public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Boolean.TRUE.equals(src) ? 1 : 0);
        }
    }
}
