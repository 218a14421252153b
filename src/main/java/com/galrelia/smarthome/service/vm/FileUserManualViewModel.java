/*
 * Gives screens read and bulk-insert access to user manual file records through one
 * FileUserManualRepository created from the Application. A record is looked up by document name as
 * LiveData.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.usermanual.FileUserManualRepository;
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;

import java.util.List;

public class FileUserManualViewModel extends AndroidViewModel {
    private FileUserManualRepository mFileUserManualRepository;

    public FileUserManualViewModel(@NonNull Application application) {
        super(application);
        mFileUserManualRepository = new FileUserManualRepository(application);
    }

    public LiveData<FileManualEntity> getFileUserManualByNameDocument(String nameDocument) {
        return mFileUserManualRepository.getFileManualEntityByNameDocument(nameDocument);
    }

    /**
     * Inserts the whole list in one repository call; nothing is returned.
     */
    public void insertAll(List<FileManualEntity> fileManualEntities) {
        mFileUserManualRepository.insertAll(fileManualEntities);
    }
}
