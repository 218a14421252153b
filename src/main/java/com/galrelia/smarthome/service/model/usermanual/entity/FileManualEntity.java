/*
 * Flat app-side record of one user manual, filled by the two converters: id, display name, author,
 * status, editor and timestamps as plain strings, plus the image URL list kept as a single JSON
 * array string rather than a collection. toString prints every field for logging.
 */
package com.galrelia.smarthome.service.model.usermanual.entity;

public class FileManualEntity {
    /**
     * Stays 0 when the converter had no manual metadata to copy.
     */
    private int mId;

    private String mFileName;

    private String mCreateBy;


    private String mStatus;

    private String mUpdatedBy;

    /**
     * Kept exactly as the response sent it; no parsing or time zone handling happens here.
     */
    private String mCreatedTime;

    private String mUpdatedTime;

    /**
     * Gson JSON text of the image URL list, for example ["a.png"]; null when the source had no
     * list, so readers must parse it and handle null.
     */
    private String mListImageByJson;

    public int getId() {
        return mId;
    }

    public String getListImageByJson() {
        return mListImageByJson;
    }

    public void setListImageByJson(String mListImageByJson) {
        this.mListImageByJson = mListImageByJson;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getCreateBy() {
        return mCreateBy;
    }

    public void setCreateBy(String createBy) {
        this.mCreateBy = createBy;
    }


    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getUpdatedBy() {
        return mUpdatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.mUpdatedBy = updatedBy;
    }

    public String getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        this.mCreatedTime = createdTime;
    }

    public String getUpdatedTime() {
        return mUpdatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.mUpdatedTime = updatedTime;
    }

    @Override
    public String toString() {
        return "FileManualEntity{" +
                "mId=" + mId +
                ", mFileName='" + mFileName + '\'' +
                ", mCreateBy='" + mCreateBy + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mUpdatedBy='" + mUpdatedBy + '\'' +
                ", mCreatedTime='" + mCreatedTime + '\'' +
                ", mUpdatedTime='" + mUpdatedTime + '\'' +
                ", mListImageByJson='" + mListImageByJson + '\'' +
                '}';
    }
}
