// Stand-in for ExoPlayer's extension-okhttp, which no registry serves at the app's ExoPlayer
// version: a factory of HTTP data sources that hand each request on to OkHttp. Only the members
// the app calls.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory _callFactory;
    @Nullable
    private final String _userAgent;
    @Nullable
    private final TransferListener _listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent) {
        this(callFactory, userAgent, null);
    }

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent, @Nullable TransferListener listener) {
        _callFactory = callFactory;
        _userAgent = userAgent;
        _listener = listener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        OkHttpSource source = new OkHttpSource(defaultRequestProperties);
        if (_listener != null) {
            source.addTransferListener(_listener);
        }
        return source;
    }

    private final class OkHttpSource extends BaseDataSource implements HttpDataSource {
        private final RequestProperties _defaultProperties;
        private final RequestProperties _properties = new RequestProperties();
        private DataSpec _dataSpec;
        private Response _response;
        private InputStream _stream;
        private long _bytesLeft;

        OkHttpSource(RequestProperties defaultProperties) {
            super(true);
            _defaultProperties = defaultProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            _dataSpec = dataSpec;
            transferInitializing(dataSpec);
            Map<String, String> headers = new HashMap<>(_defaultProperties.getSnapshot());
            headers.putAll(_properties.getSnapshot());
            headers.putAll(dataSpec.httpRequestHeaders);
            Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
            if (range != null) {
                builder.header("Range", range);
            }
            if (_userAgent != null) {
                builder.header("User-Agent", _userAgent);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                builder.header("Accept-Encoding", "identity");
            }
            RequestBody body = dataSpec.httpBody != null ? RequestBody.create(dataSpec.httpBody, null)
                    : dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST ? RequestBody.create(Util.EMPTY_BYTE_ARRAY, null) : null;
            builder.method(dataSpec.getHttpMethodString(), body);
            try {
                _response = _callFactory.newCall(builder.build()).execute();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            if (!_response.isSuccessful()) {
                int code = _response.code();
                Map<String, List<String>> responseHeaders = _response.headers().toMultimap();
                _response.close();
                // The error body is not read here, and an empty array goes into the exception;
                // ExoPlayer's OkHttpDataSource reads the response body into it.
                throw new InvalidResponseCodeException(code, _response.message(), responseHeaders, dataSpec, Util.EMPTY_BYTE_ARRAY);
            }
            // A 200 to a request from a later position means the server ignored the range.
            long skip = _response.code() == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
            long contentLength = _response.body().contentLength();
            _bytesLeft = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
            _stream = _response.body().byteStream();
            transferStarted(dataSpec);
            try {
                while (skip > 0) {
                    long skipped = _stream.skip(skip);
                    if (skipped <= 0) {
                        throw new IOException("Cannot skip to " + dataSpec.position);
                    }
                    skip -= skipped;
                }
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            return _bytesLeft;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            if (_bytesLeft == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int read;
            try {
                read = _stream.read(buffer, offset, _bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, _bytesLeft));
            } catch (IOException e) {
                throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            if (_bytesLeft != C.LENGTH_UNSET) {
                _bytesLeft -= read;
            }
            bytesTransferred(read);
            return read;
        }

        @Override
        public void close() {
            if (_stream != null) {
                // _response is kept after closing, so getUri, getResponseHeaders and
                // getResponseCode still answer from the last response; ExoPlayer's
                // OkHttpDataSource drops its response on close, after which getUri gives null.
                _stream = null;
                _response.close();
                transferEnded();
            }
        }

        @Nullable
        @Override
        public Uri getUri() {
            return _response == null ? null : Uri.parse(_response.request().url().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
        }

        @Override
        public int getResponseCode() {
            return _response == null ? -1 : _response.code();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            _properties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            _properties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            _properties.clear();
        }
    }
}
