/*
 * Streams HTTP audio for the player and pulls out ICY now-playing metadata on the way. open()
 * builds the request with makeRequest, runs it synchronously, rejects failed statuses and unwanted
 * content types, then picks the body stream: wrapped in IcyInputStream when icy-metaint is
 * positive, raw otherwise. open() also works out how many bytes read() may return and skips any
 * leading bytes the server did not leave out. The response, stream, ICY flag and byte counters it
 * sets are shared with read(), getResponseHeaders() and close(), so open() must come first and
 * close() last.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An OkHttp {@link HttpDataSource} that asks for ICY metadata ("Icy-MetaData: 1"). When the answer
 * has an icy-metaint, the body is read through {@link IcyInputStream}: the player gets the audio
 * alone and the metadata goes to the listener on the handler's thread.
 */
public class IcyHttpDataSource extends BaseDataSource implements HttpDataSource {

	private final OkHttpClient _client;
	private final String _userAgent;
	@Nullable
	private final Predicate<String> _contentTypePredicate;
	@Nullable
	private final CacheControl _cacheControl;
	private final Handler _metadataHandler;
	private final IcyInputStream.IcyMetadataListener _metadataListener;
	@Nullable
	private final RequestProperties _defaultRequestProperties;
	/**
	 * This source's own headers, set through the HttpDataSource property methods and merged over
	 * the factory defaults in makeRequest.
	 */
	private final RequestProperties _requestProperties = new RequestProperties();

	private DataSpec _dataSpec;
	@Nullable
	private Response _response;
	@Nullable
	private InputStream _stream;
	/**
	 * Set by open(); it decides the stream wrapping, whether icy-metaint is hidden from headers,
	 * and that the length is reported as unknown.
	 */
	private boolean _isIcy;
	/**
	 * C.LENGTH_UNSET means read() passes on whatever the stream gives until it ends.
	 */
	private long _bytesToRead;
	private long _bytesRead;

	/**
	 * @param contentTypePredicate when set, a response whose content type it rejects fails to open
	 */
	public IcyHttpDataSource(OkHttpClient client, String userAgent, @Nullable Predicate<String> contentTypePredicate,
							 @Nullable CacheControl cacheControl, Handler metadataHandler,
							 IcyInputStream.IcyMetadataListener metadataListener,
							 @Nullable RequestProperties defaultRequestProperties) {
		// BaseDataSource(true) marks the source as a network source for its transfer listeners.
		super(true);
		_client = client;
		_userAgent = userAgent;
		_contentTypePredicate = contentTypePredicate;
		_cacheControl = cacheControl;
		_metadataHandler = metadataHandler;
		_metadataListener = metadataListener;
		_defaultRequestProperties = defaultRequestProperties;
	}

	@Nullable
	@Override
	public Uri getUri() {
		// Taken from the request that produced the response, so once OkHttp has followed a
		// redirect this is the final URL, not the one asked for.
		return _response == null ? null : Uri.parse(_response.request().url().toString());
	}

	@Override
	public int getResponseCode() {
		// -1 until open() has received a response.
		return _response == null ? -1 : _response.code();
	}

	/**
	 * Leaves out icy-metaint when the metadata is taken out here, so the player does not look for
	 * it in the audio again.
	 */
	@Override
	public Map<String, List<String>> getResponseHeaders() {
		if (_response == null) {
			return Collections.emptyMap();
		}
		// A case-insensitive map, so the removal below matches the header however the server
		// capitalises it, and callers can look headers up in any case.
		Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.putAll(_response.headers().toMultimap());
		if (_isIcy) {
			headers.remove("icy-metaint");
		}
		return headers;
	}

	@Override
	public void setRequestProperty(String name, String value) {
		_requestProperties.set(name, value);
	}

	@Override
	public void clearRequestProperty(String name) {
		_requestProperties.remove(name);
	}

	@Override
	public void clearAllRequestProperties() {
		_requestProperties.clear();
	}

	@Override
	public long open(DataSpec dataSpec) throws HttpDataSourceException {
		_dataSpec = dataSpec;
		// Counts only the bytes of this open; read() checks it against _bytesToRead.
		_bytesRead = 0;
		transferInitializing(dataSpec);

		Response response;
		try {
			response = _client.newCall(makeRequest(dataSpec)).execute();
		} catch (IOException e) {
			throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec, HttpDataSourceException.TYPE_OPEN);
		}
		_response = response;
		ResponseBody body = response.body();
		int responseCode = response.code();

		// The error body is read before the response is closed so the exception can carry it; a
		// failed read leaves it empty.
		if (!response.isSuccessful()) {
			byte[] errorBody;
			try {
				errorBody = body != null ? body.bytes() : Util.EMPTY_BYTE_ARRAY;
			} catch (IOException e) {
				errorBody = Util.EMPTY_BYTE_ARRAY;
			}
			response.close();
			InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode, response.message(),
					response.headers().toMultimap(), dataSpec, errorBody);
			// 416 (range not satisfiable) gets a position-out-of-range cause, so callers can tell
			// that the requested offset lies past the end of the resource.
			if (responseCode == 416) {
				exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
			}
			throw exception;
		}

		MediaType mediaType = body.contentType();
		// A response without a content type is tested as "".
		String contentType = mediaType != null ? mediaType.toString() : "";
		if (_contentTypePredicate != null && !_contentTypePredicate.apply(contentType)) {
			response.close();
			throw new InvalidContentTypeException(contentType, dataSpec);
		}

		String metaInt = response.header("icy-metaint");
		// For example "icy-metaint: 16000" means 16000 audio bytes between metadata blocks.
		_isIcy = metaInt != null && Integer.parseInt(metaInt.trim()) > 0;
		if (_isIcy) {
			// The listener is called through the handler, so it runs on the handler's thread, not
			// on the thread that reads the audio.
			_stream = new IcyInputStream(body.byteStream(), Integer.parseInt(metaInt.trim()),
					(meta, icecastMap) -> _metadataHandler.post(() -> _metadataListener.onMetadataReceived(meta, icecastMap)));
		} else {
			_stream = body.byteStream();
		}

		// A 200 to a request from a later position means the server ignored the range. With ICY
		// metadata in the body its length is no audio length.
		long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
		// Example: a 200 with Content-Length 1000 to a request at position 200 gives 200 bytes to
		// skip and 800 to read.
		if (dataSpec.length != C.LENGTH_UNSET) {
			_bytesToRead = dataSpec.length;
		} else {
			long contentLength = body.contentLength();
			_bytesToRead = contentLength == -1 || _isIcy ? C.LENGTH_UNSET : contentLength - bytesToSkip;
		}

		transferStarted(dataSpec);
		try {
			// Through IcyInputStream, skip() reads the bytes, so metadata in the skipped part is
			// still taken out; a skip of 0 would loop forever, hence the error.
			while (bytesToSkip > 0) {
				long skipped = _stream.skip(bytesToSkip);
				if (skipped <= 0) {
					throw new IOException("Unable to skip to " + dataSpec.position);
				}
				bytesToSkip -= skipped;
			}
		} catch (IOException e) {
			// Releases the response before the error is rethrown.
			close();
			throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
		}
		return _bytesToRead;
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
		// Example: with 800 bytes to read and 790 read, a request for 4096 is cut to 10, and the
		// next call returns end of input.
		if (_bytesToRead != C.LENGTH_UNSET) {
			long remaining = _bytesToRead - _bytesRead;
			if (remaining == 0) {
				return C.RESULT_END_OF_INPUT;
			}
			// The cast cannot overflow because the minimum is at most readLength, an int.
			readLength = (int) Math.min(readLength, remaining);
		}
		int read;
		try {
			read = _stream.read(buffer, offset, readLength);
		} catch (IOException e) {
			throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
		}
		if (read == -1) {
			return C.RESULT_END_OF_INPUT;
		}
		_bytesRead += read;
		bytesTransferred(read);
		return read;
	}

	@Override
	public void close() {
		// The null check makes a second close() do nothing and pairs transferEnded() with an open
		// that got as far as setting the stream.
		if (_stream != null) {
			_stream = null;
			if (_response != null) {
				_response.close();
			}
			transferEnded();
		}
	}

	private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
		// OkHttp returns null for anything that is not an http or https URL.
		HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
		if (url == null) {
			throw new HttpDataSourceException("Malformed URL", dataSpec, HttpDataSourceException.TYPE_OPEN);
		}
		Request.Builder builder = new Request.Builder().url(url);
		if (_cacheControl != null) {
			builder.cacheControl(_cacheControl);
		}

		// Later sets win: defaults, then this source's properties, then the spec's own headers.
		Map<String, String> headers = new HashMap<>();
		if (_defaultRequestProperties != null) {
			headers.putAll(_defaultRequestProperties.getSnapshot());
		}
		headers.putAll(_requestProperties.getSnapshot());
		headers.putAll(dataSpec.httpRequestHeaders);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}

		// Null when position is 0 and the length is unset; position 100 with no length gives
		// "bytes=100-".
		String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
		if (range != null) {
			builder.header("Range", range);
		}
		if (_userAgent != null) {
			builder.header("User-Agent", _userAgent);
		}
		// Without identity OkHttp would ask for gzip and unzip it, and the byte offsets used for
		// ranges and skipping would no longer match the body.
		if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
			builder.header("Accept-Encoding", "identity");
		}
		// Set last, so a request property of the same name cannot turn ICY metadata off.
		builder.header("Icy-MetaData", "1");

		RequestBody requestBody = null;
		if (dataSpec.httpBody != null) {
			requestBody = RequestBody.create(dataSpec.httpBody, null);
		} else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
			// OkHttp rejects a POST without a body, so an empty one is sent.
			requestBody = RequestBody.create(Util.EMPTY_BYTE_ARRAY, null);
		}
		builder.method(dataSpec.getHttpMethodString(), requestBody);
		return builder.build();
	}
}
