package com.quavaren.media.exo;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * A {@link com.google.android.exoplayer2.upstream.HttpDataSource.Factory} that produces
 * {@link IcyHttpDataSource} instances.
 */
public final class IcyHttpDataSourceFactory extends com.google.android.exoplayer2.upstream.HttpDataSource.BaseFactory {

	/**
	 * Every data source this factory creates shares these values, so all sources use one client
	 * and one metadata listener.
	 */
	private final OkHttpClient client;
	private final String userAgent;
	private final TransferListener transferListener;
	private final CacheControl cacheControl;
	private final Handler _handler;
	private final IcyInputStream.IcyMetadataListener _metadataListener;

	/**
	 * @param client OkHttpClient for all connections.
	 * @param userAgent The User-Agent string that should be used.
	 */
	public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener listener,
									Handler metadataHandler, IcyInputStream.IcyMetadataListener metadataListener) {
		// Without a CacheControl, no Cache-Control header is set on the requests.
		this(client, userAgent, listener, null, metadataHandler, metadataListener);
	}

	/**
	 * @param client OkHttpClient for all connections.
	 * @param userAgent The User-Agent string that should be used.
	 * @param listener An optional listener.
	 * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
	 */
	public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener listener,
									CacheControl cacheControl, Handler metadataHandler,
									IcyInputStream.IcyMetadataListener metadataListener) {
		this.client = client;
		this.userAgent = userAgent;
		this.transferListener = listener;
		this.cacheControl = cacheControl;
		_handler = metadataHandler;
		_metadataListener = metadataListener;
	}

	/**
	 * Each call returns a new source; the transfer listener, when set, is attached to every one.
	 */
	@Override
	protected IcyHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
		IcyHttpDataSource dataSource = new IcyHttpDataSource(client, userAgent, null, cacheControl,
		_handler, _metadataListener, defaultRequestProperties);
		if (transferListener != null) {
			dataSource.addTransferListener(transferListener);
		}
		return dataSource;
	}

}
