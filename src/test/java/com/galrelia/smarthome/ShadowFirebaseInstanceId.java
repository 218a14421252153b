package com.galrelia.smarthome;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.Metadata;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase instance ids: no Firebase server can be had, so every token request fails
 * here, on this machine, as it does on a device without Play services; the app goes on without a
 * push token. Tests that reach a Firebase call name it in @Config(shadows = ...).
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;

    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor tasks, Executor files,
            Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseInstanceId.class, new Class<?>[] {FirebaseApp.class,
                    Metadata.class, Executor.class, Executor.class, Provider.class, Provider.class,
                    FirebaseInstallationsApi.class}, new Object[] {null, null, null, null, null, null, null});
        }
        return instance;
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    /** No token was ever given, so there is nothing to delete. */
    @Implementation
    protected void deleteInstanceId() {
    }
}
