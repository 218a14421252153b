/*
 * Gives screens image icons as LiveData by delegating to one ImageRepository created from the
 * Application. Separate reads return all icons, or the room, scene or automation lists. The only
 * write is a bulk sync.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.area.ImageRepository;
import com.galrelia.smarthome.service.model.area.ImageIcon;

import java.util.List;

public class ImageIconViewModel extends AndroidViewModel {
    private ImageRepository mImageRepository;
    public ImageIconViewModel(@NonNull Application application) {
        super(application);
        mImageRepository = new ImageRepository(application);
    }

    public LiveData<List<ImageIcon>> getImageIconAll() {
        return mImageRepository.getImageIconAll();
    }

    public LiveData<List<ImageIcon>> getListImageRoom() {
        return mImageRepository.getListImageRoom();
    }

    public LiveData<List<ImageIcon>> getListImageScene() {
        return mImageRepository.getListImageScene();
    }

    public LiveData<List<ImageIcon>> getListImageAuto() {
        return mImageRepository.getListImageAuto();
    }

    /**
     * Looks up a single icon by its image token.
     */
    public LiveData<ImageIcon> getImageIcon(String imageToken) {
        return mImageRepository.getImageIcon(imageToken);
    }

    /**
     * The only write here; it passes the whole new list to syncImageIcons.
     */
    public void syncImageIcons(List<ImageIcon> newData) {
        mImageRepository.syncImageIcons(newData);
    }
}
