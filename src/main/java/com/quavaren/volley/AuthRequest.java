package com.quavaren.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request to the Wallaby API, authenticated by headers built from its AuthInfo:
 * <ul>
 * <li>X-Wallaby-Key: the app's API key</li>
 * <li>X-Wallaby-Installation: the installation id</li>
 * <li>X-Wallaby-App: the app name</li>
 * <li>X-Wallaby-Version: the app's version name</li>
 * <li>X-Wallaby-Library: library name and version as "name/version"</li>
 * <li>X-Wallaby-Signature: lower-case hex HMAC-SHA256, keyed with the secret (UTF-8), of
 * key + installationId + the full request URL (UTF-8).</li>
 * </ul>
 * The secret itself is never sent. The body, if any, is sent as UTF-8 JSON.
 */
public abstract class AuthRequest<T> extends Request<T> {

    private final AuthInfo _authInfo;
    private final String _body;
    private final Response.Listener<T> _listener;
    private RequestQueue _requestQueue;

    protected AuthRequest(AuthInfo authInfo, int method, String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
        _body = body;
        _listener = listener;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    /**
     * The queue this request was added to, null before it is added.
     */
    protected RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Wallaby-Key", _authInfo._key);
        headers.put("X-Wallaby-Installation", _authInfo._installationId);
        headers.put("X-Wallaby-App", _authInfo._appName);
        headers.put("X-Wallaby-Version", _authInfo._versionName);
        headers.put("X-Wallaby-Library", _authInfo._libraryName + "/" + _authInfo._libraryVersion);
        headers.put("X-Wallaby-Signature", sign(_authInfo._secret, _authInfo._key + _authInfo._installationId + getUrl()));
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return _body == null ? null : _body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    /**
     * Lower-case hex HMAC-SHA256 of the message, keyed with the secret.
     */
    private static String sign(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The credentials and identity of the calling app.
     */
    public static class AuthInfo {

        private final String _key;
        private final String _secret;
        private final String _installationId;
        private final String _appName;
        private final String _versionName;
        private final String _libraryName;
        private final String _libraryVersion;

        public AuthInfo(String key, String secret, String installationId, String appName, String versionName, String libraryName, String libraryVersion) {
            _key = key;
            _secret = secret;
            _installationId = installationId;
            _appName = appName;
            _versionName = versionName;
            _libraryName = libraryName;
            _libraryVersion = libraryVersion;
        }
    }
}
