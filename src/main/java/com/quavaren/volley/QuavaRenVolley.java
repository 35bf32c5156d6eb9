package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley set-up shared by the app: request queues whose network is OkHttp, with a disk cache, and
 * one in-memory bitmap cache for the whole process.
 */
public final class QuavaRenVolley {

    private static final int DISK_CACHE_BYTES = 10 * 1024 * 1024;

    private static final OkHttpClient _client = new OkHttpClient();
    private static ImageLoader.ImageCache _sharedImageCache;

    private QuavaRenVolley() {
    }

    /**
     * Creates and starts a queue with a disk cache in the app's cache dir ("volley", as Volley's
     * own default) and a network that sends the requests through OkHttp.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, DISK_CACHE_BYTES), new OkHttpNetwork());
        queue.start();
        return queue;
    }

    /**
     * The bitmap cache all image loaders share: an LRU cache sized to an eighth of the heap.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            _sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return _sharedImageCache;
    }

    /**
     * The key ImageLoader stores a bitmap under for these request parameters, for looking an
     * image up in the shared cache without loading it.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }

    /**
     * Volley network on OkHttp, for the methods the app sends (GET, POST, PUT). Volley's own
     * BaseHttpStack is not used: it links against org.apache.http, which only a device has. It
     * sends no conditional requests, so an expired cache entry is fetched again in full. Timeouts
     * are retried as the request's retry policy allows; 4xx answers give a ClientError, other
     * failed answers a ServerError, and no answer a NoConnectionError.
     */
    private static class OkHttpNetwork implements Network {

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            while (true) {
                long start = SystemClock.elapsedRealtime();
                try (Response response = newCall(request).execute()) {
                    List<Header> headers = new ArrayList<>();
                    for (int i = 0; i < response.headers().size(); i++) {
                        headers.add(new Header(response.headers().name(i), response.headers().value(i)));
                    }
                    ResponseBody body = response.body();
                    NetworkResponse networkResponse = new NetworkResponse(response.code(), body == null ? new byte[0] : body.bytes(), false, SystemClock.elapsedRealtime() - start, headers);
                    if (response.isSuccessful()) {
                        return networkResponse;
                    }
                    throw response.code() >= 400 && response.code() < 500 ? new ClientError(networkResponse) : new ServerError(networkResponse);
                } catch (SocketTimeoutException e) {
                    request.getRetryPolicy().retry(new TimeoutError());
                } catch (IOException e) {
                    throw new NoConnectionError(e);
                }
            }
        }

        private static Call newCall(Request<?> request) throws AuthFailureError {
            int timeout = request.getTimeoutMs();
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
            byte[] body = request.getBody();
            RequestBody requestBody = RequestBody.create(body == null ? new byte[0] : body, MediaType.parse(request.getBodyContentType()));
            switch (request.getMethod()) {
                case Request.Method.POST:
                    builder.post(requestBody);
                    break;
                case Request.Method.PUT:
                    builder.put(requestBody);
                    break;
                default:
                    builder.get();
            }
            return client.newCall(builder.build());
        }
    }
}
