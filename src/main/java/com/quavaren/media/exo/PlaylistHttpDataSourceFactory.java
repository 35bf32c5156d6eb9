package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.OkHttpClient;

/**
 * A {@link com.google.android.exoplayer2.upstream.HttpDataSource.Factory} of
 * {@link PlaylistHttpDataSource} instances, each opening the playlist's items through a new source
 * of the wrapped factory.
 */
public final class PlaylistHttpDataSourceFactory extends HttpDataSource.BaseFactory {

	private final OkHttpClient _client;
	private final String _userAgent;
	private final HttpDataSource.Factory _itemDataSourceFactory;

	public PlaylistHttpDataSourceFactory(OkHttpClient client, String userAgent, HttpDataSource.Factory itemDataSourceFactory) {
		_client = client;
		_userAgent = userAgent;
		_itemDataSourceFactory = itemDataSourceFactory;
	}

	@Override
	protected PlaylistHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
		return new PlaylistHttpDataSource(_client, _userAgent, null, _itemDataSourceFactory.createDataSource(), defaultRequestProperties);
	}
}
