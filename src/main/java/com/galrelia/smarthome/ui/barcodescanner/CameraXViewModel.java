/*
 * Gives screens the CameraX ProcessCameraProvider as LiveData, requesting it only on the first
 * call and publishing it once its future completes. Later calls return the same LiveData. If the
 * future fails, the error is logged and the LiveData never receives a value.
 */
package com.galrelia.smarthome.ui.barcodescanner;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public final class CameraXViewModel extends AndroidViewModel {
  private static final String TAG = "CameraXViewModel";

  private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

  public CameraXViewModel(@NonNull Application application) {
    super(application);
  }

  public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
    // Lazy creation means only one provider request is made for the life of this ViewModel.
    if (cameraProviderLiveData == null) {
      cameraProviderLiveData = new MutableLiveData<>();
      ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
          ProcessCameraProvider.getInstance(getApplication());
      // The listener runs on the main executor, which is what allows setValue rather than
      // postValue.
      cameraProviderFuture.addListener(
          () -> {
            try {
              // By the time the listener runs the future is done, so get returns without blocking.
              cameraProviderLiveData.setValue(cameraProviderFuture.get());
            } catch (ExecutionException | InterruptedException e) {
              Log.e(TAG, "Unhandled exception", e);
            }
          },
          ContextCompat.getMainExecutor(getApplication()));
    }
    return cameraProviderLiveData;
  }
}
