package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Maps a Java field name to the server's snake_case JSON key: a leading underscore is dropped and
 * each capital becomes "_" plus its lower case, so "_splashAd" and "splashAd" both read
 * "splash_ad".
 */
public class BenNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field field) {
        String name = field.getName();
        StringBuilder key = new StringBuilder(name.length() + 4);
        for (int i = name.startsWith("_") ? 1 : 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                key.append('_').append(Character.toLowerCase(c));
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }
}
