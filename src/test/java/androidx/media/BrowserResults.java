package androidx.media;

import java.util.function.Consumer;

/**
 * For the tests: a browser service result whose sent value goes to a consumer, as a media
 * client's subscription would receive it (Result's constructor is package private).
 */
public final class BrowserResults {

    private BrowserResults() {
    }

    public static <T> MediaBrowserServiceCompat.Result<T> to(Consumer<T> consumer) {
        return new MediaBrowserServiceCompat.Result<T>("test") {
            @Override
            void onResultSent(T result) {
                consumer.accept(result);
            }
        };
    }
}
