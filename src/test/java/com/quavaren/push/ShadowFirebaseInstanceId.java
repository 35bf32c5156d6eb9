/*
 * Replaces FirebaseInstanceId under Robolectric, so the app's token request ends at once with a
 * fixed token. getInstance builds an instance through Shadow.newInstance, with a null for each of
 * the seven constructor arguments. The empty shadow constructor runs in place of the real one, so
 * those nulls are never used. getInstanceId answers a task that has already completed.
 */
package com.quavaren.push;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Instance ID in the test host (robolectric.properties), since Firebase's
 * servers cannot be had: the instance answers a fixed token, and no FirebaseApp is needed.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    /**
     * Public, so PushTest can compare it with the token the server recorded.
     */
    public static final String TOKEN = "stand-in-firebase-token";

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        // The Metadata parameter type is loaded by name through Firebase's class loader, and new
        // Object[7] supplies a null for each of the seven parameters.
        return Shadow.newInstance(FirebaseInstanceId.class,
                new Class<?>[]{FirebaseApp.class, ReflectionHelpers.loadClass(FirebaseInstanceId.class.getClassLoader(), "com.google.firebase.iid.Metadata"), Executor.class, Executor.class, Provider.class, Provider.class, FirebaseInstallationsApi.class},
                new Object[7]);
    }

    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName("com.google.firebase.iid.Metadata") Object metadata, Executor rpcExecutor,
            Executor fileExecutor, Provider<?> userAgentPublisher, Provider<?> heartBeatInfo, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        // Tasks.forResult gives a task that has already completed, so callers receive the result
        // without waiting.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "stand-in-instance-id";
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
