package com.quavaren.wallaby.data;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a weather response with the org.json accessors, which throw JSONException on any missing
 * required key.
 */
public class Weather {

    public final String city;
    public final int weatherId;
    public final String icon;
    public final String description;
    public final int temperature;
    public final int celsius;

    /**
     * Built lazily once and shared by all instances; guarded by WEATHER_MAP_LOCK.
     */
    private static transient volatile SparseArray<String> _weatherIdMap;

    private static final Object WEATHER_MAP_LOCK = new Object();

    public Weather(JSONObject jsonObject) throws JSONException {
        // The value is ignored, but the call still fails construction when "id" is absent or not a
        // number.
        jsonObject.getLong("id");
        city = jsonObject.getString("name");

        JSONArray weather = jsonObject.getJSONArray("weather");
        // Only the first weather entry is used; an empty array throws here.
        JSONObject weatherObject = weather.getJSONObject(0);
        weatherId = weatherObject.getInt("id");
        icon = weatherObject.getString("icon");
        description = weatherObject.getString("description");

        JSONObject main = jsonObject.getJSONObject("main");
        // The incoming temperature is in Kelvin and is converted to both scales once.
        float tempKelvin = (float)main.getDouble("temp");
        temperature = kelvinToFarenheit(tempKelvin);
        celsius = kelvinToCelsius(tempKelvin);
    }

    /**
     * Returns the glyph for weatherId, or an empty string for ids not in the map.
     */
    public String getWeatherString() {
        SparseArray<String> map = _weatherIdMap;
        // Double-checked lazy init: the unlocked read avoids the lock after first build, and the
        // recheck stops two threads both building it.
        if (null == map) {
            //noinspection SynchronizationOnStaticField
            synchronized (WEATHER_MAP_LOCK) {
                map = _weatherIdMap;
                if (null == map) {
                    map = new SparseArray<>(61);
                    // thunderstorm
                    map.put(200, "\uf01e"); // Thunderstorm with light rain
                    map.put(201, "\uf01e"); // Thunderstorm with rain
                    map.put(202, "\uf01e"); // Thunderstorm with heavy rain
                    map.put(210, "\uf016"); // Light thunderstorm
                    map.put(211, "\uf016"); // Thunderstorm
                    map.put(212, "\uf016"); // Heavy thunderstorm
                    map.put(221, "\uf016"); // Ragged thunderstorm
                    map.put(230, "\uf01e"); // Thunderstorm with light drizzle
                    map.put(231, "\uf01e"); // Thunderstorm with drizzle
                    map.put(232, "\uf01e"); // Thunderstorm with heavy drizzle
                    // drizzle
                    map.put(300, "\uf01c"); // Light intensity drizzle
                    map.put(301, "\uf01c"); // Drizzle
                    map.put(302, "\uf019"); // Heavy intensity drizzle
                    map.put(310, "\uf017"); // Light intensity drizzle rain
                    map.put(311, "\uf019"); // Drizzle rain
                    map.put(312, "\uf019"); // Heavy intensity drizzle rain
                    map.put(313, "\uf01a"); // Shower rain and drizzle
                    map.put(314, "\uf019"); // Heavy shower rain and drizzle
                    map.put(321, "\uf01c"); // Shower drizzle
                    // rain
                    map.put(500, "\uf01c"); // Light rain
                    map.put(501, "\uf019"); // Moderate rain
                    map.put(502, "\uf019"); // Heavy intensity rain
                    map.put(503, "\uf019"); // Very heavy rain
                    map.put(504, "\uf019"); // Extreme rain
                    map.put(511, "\uf017"); // Freezing rain
                    map.put(520, "\uf01a"); // Light intensity shower rain
                    map.put(521, "\uf01a"); // Shower rain
                    map.put(522, "\uf01a"); // Heavy intensity shower rain
                    map.put(531, "\uf01d"); // Ragged shower rain
                    // snow
                    map.put(600, "\uf01b"); // Light snow
                    map.put(601, "\uf01b"); // Snow
                    map.put(602, "\uf0b5"); // Heavy snow
                    map.put(611, "\uf017"); // Sleet
                    map.put(612, "\uf017"); // Shower sleet
                    map.put(615, "\uf017"); // Light rain and snow
                    map.put(616, "\uf017"); // Rain and snow
                    map.put(620, "\uf017"); // Light shower snow
                    map.put(621, "\uf01b"); // Shower snow
                    map.put(622, "\uf01b"); // Heavy shower snow
                    // atmosphere
                    map.put(701, "\uf01a"); // Mist
                    map.put(711, "\uf062"); // Smoke
                    map.put(721, "\uf0b6"); // Haze
                    map.put(731, "\uf063"); // Sand, dust whirls
                    map.put(741, "\uf014"); // Fog
                    map.put(761, "\uf063"); // Dust
                    map.put(762, "\uf063"); // Volcanic ash
                    map.put(771, "\uf011"); // Squalls
                    map.put(781, "\uf056"); // Tornado
                    // clear
                    map.put(800, "\uf00d"); // Clear sky
                    // clouds
                    map.put(801, "\uf011"); // Few clouds
                    map.put(802, "\uf011"); // Scattered clouds
                    map.put(803, "\uf012"); // Broken clouds
                    map.put(804, "\uf013"); // Overcast clouds
                    // extreme
                    map.put(900, "\uf056"); // Tornado
                    map.put(901, "\uf01d"); // Tropical storm
                    map.put(902, "\uf073"); // Hurricane
                    map.put(903, "\uf076"); // Cold
                    map.put(904, "\uf072"); // Hot
                    map.put(905, "\uf021"); // Windy
                    map.put(906, "\uf015"); // Hail
                    // additional
                    map.put(957, "\uf050"); // Gale
                    // Published only after every entry is put, so readers never see a partly
                    // filled map.
                    _weatherIdMap = map;
                }
            }
        }
        return map.get(weatherId, "");
    }

    private static int kelvinToFarenheit(float temp) {
        // For example 300 K gives 300*9/5 - 459.67 = 80.33, rounded to 80.
        return Math.round(temp * 9 / 5 - 459.67f);
    }

    private static int kelvinToCelsius(float temp) {
        // For example 300 K gives 26.85, rounded to 27.
        return Math.round(temp - 273.15f);
    }
}
