/*
 * Declares accessors for a shared OkHttp client, Picasso instance and User-Agent string.
 */
package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public interface MediaFeatureProvider {
	OkHttpClient provideOkHttpClient();
	Picasso providePicasso();
	String provideUserAgent();
}
