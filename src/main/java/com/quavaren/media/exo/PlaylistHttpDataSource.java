/*
 * Wraps another HttpDataSource so that a playlist URL is turned into stream URLs before playback
 * starts. On the first open() it either takes the URI itself as the only entry, or downloads it
 * with OkHttp, parses it as PLS or M3U by Content-Type or file extension, and stores the entries.
 * Each open() then tries the entries in order on the wrapped source and returns the first one that
 * opens. Request properties set here are mirrored onto the wrapped source, and reads, closes and
 * response details all come from it. The entry list and index persist across calls, so later opens
 * resume at the current entry.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlaylistHttpDataSource extends BaseDataSource implements HttpDataSource {

	private static final String TAG = PlaylistHttpDataSource.class.getSimpleName();

	/**
	 * Captures the text after the equals sign in PLS entries such as File1=a.mp3, matched
	 * case-insensitively; Title and Length lines do not match and are ignored.
	 */
	private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);

	private static final String[] MIME_TYPE_PLS = { "audio/x-scpls", };
	private static final String[] MIME_TYPE_M3U = { "audio/x-mpegurl", "audio/mpegurl",
													"application/x-mpegurl",
													"application/mpegurl", };

	private final HttpDataSource _wrappedDataSource;
	private final RequestProperties _defaultRequestProperties;
	/**
	 * Properties set on this instance; makeRequest applies them after _defaultRequestProperties,
	 * so for a name set in both, this value wins.
	 */
	private final RequestProperties _requestProperties;

	private final OkHttpClient _okHttpClient;
	private final CacheControl _cacheControl;
	private final String _userAgent;
	
	/**
	 * Last spec passed to open(); makeDataSpec copies every field except the URI from it onto each
	 * playlist entry.
	 */
	private DataSpec _dataSpec;

	/**
	 * Resolved stream URLs and the index of the one in use; INDEX_UNSET means the playlist has not
	 * been resolved yet, and only then does open() fetch or classify it.
	 */
	private final List<String> _playlistItems;
	private int _currentItem = C.INDEX_UNSET;

	/**
	 * Case-sensitive suffix test on the whole URL, so a.pls matches but a.pls?id=1 and A.PLS do
	 * not.
	 */
	public static boolean inferIsPlaylist(String url) {
		return url != null &&
			   (url.endsWith(".pls") || url.endsWith(".m3u"));
	}

	public PlaylistHttpDataSource(final OkHttpClient client, final String userAgent,
	                              final CacheControl cacheControl, final HttpDataSource wrappedDataSource,
	                              final RequestProperties defaultRequestProperties) {
		// True marks this as a network source for BaseDataSource.
		super(true);
		_okHttpClient = Assertions.checkNotNull(client);
		_userAgent = userAgent;
		_cacheControl = cacheControl;
		_defaultRequestProperties = defaultRequestProperties;
		_requestProperties = new RequestProperties();
		_wrappedDataSource = Assertions.checkNotNull(wrappedDataSource);
		_playlistItems = new ArrayList<>();
	}

	@Override
	public Uri getUri() {
		return _wrappedDataSource.getUri();
	}

	@Override
	public Map<String, List<String>> getResponseHeaders() {
		return _wrappedDataSource.getResponseHeaders();
	}

	/**
	 * Stored locally for the playlist request and passed on at once so stream requests carry the
	 * same header.
	 */
	@Override
	public void setRequestProperty(String name, String value) {
		Assertions.checkNotNull(name);
		Assertions.checkNotNull(value);
		_requestProperties.set(name, value);
		_wrappedDataSource.setRequestProperty(name, value);
	}

	@Override
	public void clearRequestProperty(String name) {
		_requestProperties.remove(name);
		_wrappedDataSource.clearRequestProperty(name);
	}

	@Override
	public void clearAllRequestProperties() {
		_requestProperties.clear();
		_wrappedDataSource.clearAllRequestProperties();
	}

	@Override
	public int getResponseCode() {
		return _wrappedDataSource.getResponseCode();
	}

	/**
	 * Drains the reader in 8192-char chunks and re-encodes the text with the platform default
	 * charset; used only to attach the body of a failed response to its exception.
	 */
	private static byte[] readerToByteArray(Reader reader) throws IOException {
		final int bufferSize = 8192;
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();

		int numRead;
		while((numRead = reader.read(buffer, 0, buffer.length)) != -1) {
			out.append(buffer, 0, numRead);
		}

		return out.toString().getBytes();
	}

	@Override
	public long open(DataSpec dataSpec) throws HttpDataSourceException {
		// Kept so makeDataSpec can copy the caller's position, length, headers and flags onto each
		// entry.
		_dataSpec = dataSpec;

		if (_currentItem == C.INDEX_UNSET) {
			// A last path segment that ExoPlayer already classes as HLS is handed on as the only
			// entry, without downloading or parsing it here.
			if (Util.inferContentType(dataSpec.uri.getLastPathSegment()) ==
					C.TYPE_HLS) {

				_playlistItems.add(dataSpec.uri.toString());
				_currentItem = 0;
			} else {

				// fetch the playlist itself
				Request request = makeRequest(dataSpec);

				Response response;
				ResponseBody responseBody;
				Reader playlistReader;
				try {
					response = _okHttpClient.newCall(request).execute();
					responseBody = response.body();
					if (responseBody == null) {
						throw new IOException("Empty response body.");
					}
					playlistReader = responseBody.charStream();
				} catch (IOException e) {
					throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
							e, dataSpec, HttpDataSourceException.TYPE_OPEN);
				}

				final int responseCode = response.code();

				// A non-2xx answer becomes an InvalidResponseCodeException carrying code, message,
				// headers and body; the body is read before it is closed.
				if (!response.isSuccessful()) {
					byte[] errorResponseBody;
					try {
						Assertions.checkNotNull(playlistReader);
						errorResponseBody = readerToByteArray(playlistReader);
					} catch (IOException e) {
						throw new HttpDataSourceException("Error reading non-2xx response body", e,
								dataSpec, HttpDataSourceException.TYPE_OPEN);
					}
					Map<String, List<String>> headers = response.headers().toMultimap();
					responseBody.close();
					InvalidResponseCodeException exception = new InvalidResponseCodeException(
							responseCode, response.message(), headers, dataSpec, errorResponseBody);
					if (responseCode == 416) {
						// position out of range
						exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
					}
					throw exception;
				}

				// TYPE_SS stands for PLS and TYPE_HLS for M3U here; any other value falls to the
				// default branch.
				int fileType = inferType(dataSpec, responseBody.contentType());
				switch (fileType) {
					case C.TYPE_SS:
						try {
							parsePls(playlistReader);
							_currentItem = 0;
						} catch (IOException e) {
							responseBody.close();
							throw new HttpDataSourceException("Error while parsing pls playlist: " + dataSpec.uri.toString(),
									e, dataSpec, HttpDataSourceException.TYPE_OPEN);
						}
						responseBody.close();
						break;
					case C.TYPE_HLS:
						try {
							parseM3u(playlistReader);
							_currentItem = 0;
						} catch (IOException e) {
							responseBody.close();
							throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri.toString(),
									e, dataSpec, HttpDataSourceException.TYPE_OPEN);
						}
						responseBody.close();
						break;
					default:
						// An unrecognised body is discarded and the original URI is tried as a
						// plain stream.
						responseBody.close();
						Log.d(TAG, "Unknown playlist format at " + dataSpec.uri.toString() + ", will try to open as stream.");
						_playlistItems.add(dataSpec.uri.toString());
						_currentItem = 0;
				}
			}

		}

		// try each playlist item in turn until one opens
		while (_currentItem < _playlistItems.size()) {
			try {
				// With three entries where the first fails, the second one's open result is
				// returned and _currentItem is left at 1.
				DataSpec currentSpec = makeDataSpec();
				return _wrappedDataSource.open(currentSpec);
			} catch (HttpDataSourceException e) {
				Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), e);

				// The index is never moved back, so an entry that failed is not retried by later
				// open() calls on this instance.
				_currentItem++;
			}
		}

		// we failed to open any playlist items, give up
		throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri.toString(),
				dataSpec, HttpDataSourceException.TYPE_OPEN);
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
		return _wrappedDataSource.read(buffer, offset, readLength);
	}

	@Override
	public void close() throws HttpDataSourceException {
		// The entry list and index are left as they are, so a later open() reconnects to the
		// current entry without fetching the playlist again.
		_wrappedDataSource.close();
	}

	/**
	 * Builds the playlist request from the spec's URL, cache control, headers, User-Agent and
	 * method; as a side effect it copies each header onto the wrapped source.
	 */
	private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
		HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
		if (url == null) {
			throw new HttpDataSourceException("Malformed URL", dataSpec, HttpDataSourceException.TYPE_OPEN);
		} else {
			Request.Builder builder = new Request.Builder();
			builder = builder.url(url);
			if (_cacheControl != null) {
				builder.cacheControl(_cacheControl);
			}

			if (_defaultRequestProperties != null) {
				for (Map.Entry<String, String> requestProperty : _defaultRequestProperties.getSnapshot().entrySet()) {
					builder.header(requestProperty.getKey(), requestProperty.getValue());
					_wrappedDataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
				}
			}

			// Request.Builder.header replaces any earlier value, so these override a default with
			// the same name.
			for (Map.Entry<String, String> requestProperty : _requestProperties.getSnapshot().entrySet()) {
				builder.header(requestProperty.getKey(), requestProperty.getValue());
				_wrappedDataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
			}

			if (_userAgent != null) {
				builder.addHeader("User-Agent", _userAgent);
			}

			RequestBody requestBody = null;
			if (dataSpec.httpBody != null) {
				requestBody = RequestBody.create(dataSpec.httpBody, null);
			} else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
				requestBody = RequestBody.create(Util.EMPTY_BYTE_ARRAY, null);
			}

			builder.method(dataSpec.getHttpMethodString(), requestBody);

			return builder.build();
		}
	}

	/**
	 * Returns null before the playlist is resolved; open() calls it only after _currentItem has
	 * been set.
	 */
	private DataSpec makeDataSpec() {
		if (_currentItem == C.INDEX_UNSET) {
			return null;
		}

		DataSpec.Builder builder = new DataSpec.Builder();

		builder.setUri(Uri.parse(_playlistItems.get(_currentItem)));
		builder.setUriPositionOffset(_dataSpec.uriPositionOffset);
		builder.setHttpMethod(_dataSpec.httpMethod);
		builder.setHttpBody( _dataSpec.httpBody);
		builder.setHttpRequestHeaders( _dataSpec.httpRequestHeaders);
		builder.setPosition( _dataSpec.position);
		builder.setLength(_dataSpec.length);
		builder.setKey(_dataSpec.key);
		builder.setFlags( _dataSpec.flags);
		builder.setCustomData(_dataSpec.customData);

		return builder.build();
	}

	private void parsePls(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);

		String line;
		while((line = br.readLine()) != null) {
			Matcher matcher = PATTERN_PLS.matcher(line);
			if (matcher.matches()) {
				_playlistItems.add(matcher.group(1));
			}
		}
	}

	/**
	 * Keeps every non-empty line not starting with #, verbatim; directives such as #EXTINF are
	 * skipped and relative entries stay unresolved.
	 */
	private void parseM3u(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);

		String line;
		while((line = br.readLine()) != null) {
			if (line.length() > 0 && !line.startsWith("#")) {
				_playlistItems.add(line);
			}
		}
	}

	/**
	 * Content-Type takes priority and only type/subtype is compared, so audio/x-mpegurl;
	 * charset=utf-8 still gives TYPE_HLS. Without a listed type, the case-sensitive extension of
	 * the last path segment decides.
	 */
	private static int inferType(DataSpec dataSpec, MediaType contentType) {
		if (contentType != null) {
			final String contentMimeType = contentType.type() + "/" + contentType.subtype();

			for (String mimeType : MIME_TYPE_PLS) {
				if (mimeType.equals(contentMimeType)) {
					return C.TYPE_SS;
				}
			}

			for (String mimeType : MIME_TYPE_M3U) {
				if (mimeType.equals(contentMimeType)) {
					return C.TYPE_HLS;
				}
			}
		}

		final String uriPlaylistPath = dataSpec.uri.getLastPathSegment();

		// 3: unknown playlist format
		if (uriPlaylistPath == null) {
			return 3;
		}

		if (uriPlaylistPath.endsWith(".pls")) {
			return C.TYPE_SS;
		}

		if (uriPlaylistPath.endsWith(".m3u")) {
			return C.TYPE_HLS;
		}

		return 3;
	}

}
