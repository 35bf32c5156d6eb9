package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

/**
 * A Gson deserializer that names the type it builds, so GsonAuthRequest can register it.
 */
public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {

    Type getType();
}
