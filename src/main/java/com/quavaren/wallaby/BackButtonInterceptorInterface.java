package com.quavaren.wallaby;

/**
 * Implemented by the host activity: while an interceptor is registered, the back button goes to
 * the one registered last instead of the activity's own back handling.
 */
public interface BackButtonInterceptorInterface {

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }
}
