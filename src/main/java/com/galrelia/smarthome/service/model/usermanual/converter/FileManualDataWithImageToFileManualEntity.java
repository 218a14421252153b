/*
 * Builds a FileManualEntity from one item of UserManualResponseWithImage: the manual's metadata
 * comes from the nested userManual object, and the image URL list is stored as one JSON string.
 */
package com.galrelia.smarthome.service.model.usermanual.converter;

import android.util.Log;

import com.google.gson.Gson;
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;
import com.galrelia.smarthome.service.model.usermanual.response.FileManualDataContainer;

public class FileManualDataWithImageToFileManualEntity implements IConverter<FileManualDataContainer, FileManualEntity> {
    @Override
    public FileManualEntity connverter(FileManualDataContainer source) {
        Log.d("FileManualEntity", "connverter " + source.toString());
        FileManualEntity target = new FileManualEntity();
        // Without userManual the entity keeps its defaults: id 0 and null text fields.
        if (source.fileManualDataWithImage != null) {
            // The boxed id unboxes here, so a userManual without an id throws
            // NullPointerException.
            target.setId(source.fileManualDataWithImage.id);
            target.setFileName(source.fileManualDataWithImage.fileName);
            target.setCreateBy(source.fileManualDataWithImage.createdBy);
            target.setStatus(source.fileManualDataWithImage.status);
            target.setUpdatedBy(source.fileManualDataWithImage.updatedBy);
            target.setCreatedTime(source.fileManualDataWithImage.createdTime);
            target.setUpdatedTime(source.fileManualDataWithImage.updatedTime);
        }
        // The list is re-encoded with a plain Gson, so ["a.png","b.png"] becomes that same text
        // and an empty list becomes "[]"; a missing list leaves the field null.
        if (source.mListImage != null) {
            Gson gson = new Gson();
            String data = gson.toJson(source.mListImage);
            target.setListImageByJson(data);
        }
        return target;
    }

}
