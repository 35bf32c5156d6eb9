/*
 * Authenticated Volley request whose response body Gson turns into an object of the given class,
 * using BenNamingStrategy for field names plus any custom deserializers passed in. Successful
 * parses keep the HTTP cache headers so Volley can cache the response. When the network is
 * unreachable or times out, the error path looks up the cached entry for the URL, parses it with
 * the same code and returns it inside a VolleyErrorWithCachedResponse, so the caller gets both the
 * error and stale data.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {

    private final Gson _gson;
    private final Class<T> _clazz;

    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer<?>> customDeserializers, AuthRequest.AuthInfo authInfo, int httpMethod, String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(authInfo, httpMethod, url, body, listener, errorListener);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingStrategy(new BenNamingStrategy());
        // Each deserializer is registered for the type it reports through getType; an empty list
        // leaves Gson's default mapping.
        for (GsonCustomDeserializer<?> d : customDeserializers) {
            gsonBuilder.registerTypeAdapter(d.getType(), d);
        }
        _gson = gsonBuilder.create();
        _clazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with Volley's default of ISO-8859-1
            // when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Malformed JSON throws JsonSyntaxException, which is returned as a ParseError rather
            // than thrown.
            T parsedObject = _gson.fromJson(json, _clazz);
            return Response.success(parsedObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * On a {@link NoConnectionError} or {@link TimeoutError}, returns the error wrapped
     * with the parsed cached response if one is available.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            // The cache returns null when nothing is stored for this URL, and the original error
            // is then returned unchanged.
            Cache.Entry cachedEntry = getRequestQueue().getCache().get(getUrl());
            if (cachedEntry != null && cachedEntry.data != null) {
                // The cached bytes are replayed as a 200 response, not marked as not-modified and
                // with a network time of 0, so parsing matches live data.
                Response<T> cachedResponse = parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, cachedEntry.data, false, 0, cachedEntry.allResponseHeaders));
                // A cached body that fails to parse or parses to null leaves the original error as
                // the result.
                if (cachedResponse.result != null) {
                    return new VolleyErrorWithCachedResponse(error, cachedResponse.result);
                }
            }
        }
        return error;
    }
}
