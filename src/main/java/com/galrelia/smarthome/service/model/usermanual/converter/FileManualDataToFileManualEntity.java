/*
 * Copies a FileManualData, the item type of UserManualResponseWithPdf, field by field into a new
 * FileManualEntity; the image JSON stays null.
 */
package com.galrelia.smarthome.service.model.usermanual.converter;

import android.util.Log;

import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;
import com.galrelia.smarthome.service.model.usermanual.response.FileManualData;

public class FileManualDataToFileManualEntity implements IConverter<FileManualData, FileManualEntity> {
    @Override
    public FileManualEntity connverter(FileManualData source) {
        // A null source throws NullPointerException here; FileManualData has no toString override,
        // so the log shows only its class name and hash.
        Log.d("FileManualEntity", "source " + source.toString());
        FileManualEntity target = new FileManualEntity();
        // The Integer id unboxes into an int, so a response item without an id throws
        // NullPointerException.
        target.setId(source.id);
        target.setFileName(source.fileName);
        target.setCreateBy(source.createdBy);
        target.setStatus(source.status);
        target.setUpdatedBy(source.updatedBy);
        target.setCreatedTime(source.createdTime);
        target.setUpdatedTime(source.updatedTime);
        return target;
    }
}
