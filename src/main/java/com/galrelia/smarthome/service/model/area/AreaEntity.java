/*
 * Holds one area record as mapped by Gson: a parent area, a type token, metadata and a gateway id,
 * plus three local fields with no Gson annotations. The parent is kept both as a nested AreaEntity
 * and as a token string. getParentAreaToken refreshes that string from the nested object, and
 * getAreaTypeToken derives home or room from the string and caches it. clone makes a copy by
 * writing the object to JSON and reading it back.
 */
package com.galrelia.smarthome.service.model.area;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.utils.LogUtils;

import java.io.Serializable;

public class AreaEntity implements Serializable {

    @Expose
    @SerializedName("parentAreaId")
    private String parentAreaId;

    @Expose
    @SerializedName("areaTypeId")
    private String areaTypeId;

    /**
     * Starts as an empty string, and setToken cannot replace it with null or an empty value.
     */
    @Expose
    @SerializedName("token")
    private String token = "";

    @Expose
    @SerializedName("name")
    private String name = "";

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName("bounds")
    private String bounds;

    @Expose
    @SerializedName("gatewayId")
    private String gatewayId;

    @Expose
    @SerializedName("metadata")
    private MetaData metadata;

    /**
     * The full parent object, serialized by Gson field by field, so clone builds a new parent
     * chain instead of sharing the old one.
     */
    @Expose
    @SerializedName("parentArea")
    private AreaEntity parentArea;

    /**
     * Stored copy of the parent's token. getParentAreaToken overwrites it whenever parentArea is
     * non-null, so a value from setParentAreaToken only lasts while no parent object is set.
     */
    @Expose
    @SerializedName("parentAreaToken")
    private String parentAreaToken;

    @Expose
    @SerializedName("cityId")
    private String cityId;

    @SerializedName("demo")
    private boolean demo;

    /**
     * action, areaTypeToken and isChecked have no Gson annotations; a plain Gson still maps them
     * under their field names.
     */
    private String action;

    private String areaTypeToken;

    private boolean isChecked;

    public AreaEntity getParentArea() {
        return parentArea;
    }

    public void setParentArea(AreaEntity parentArea) {
        this.parentArea = parentArea;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Null or empty input is ignored and the previous token is kept; for example, setToken("")
        // after setToken("a1") leaves "a1".
        if (TextUtils.isEmpty(token)) return;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBounds() {
        return bounds;
    }

    public void setBounds(String bounds) {
        this.bounds = bounds;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public String getAreaTypeId() {
        return areaTypeId;
    }

    public void setAreaTypeId(String areaTypeId) {
        this.areaTypeId = areaTypeId;
    }

    public String getParentAreaId() {
        return parentAreaId;
    }

    public void setParentAreaId(String parentAreaId) {
        this.parentAreaId = parentAreaId;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getParentAreaToken() {
        // Side effect: the parent's token is copied into the field, which getAreaTypeToken reads
        // later.
        if (parentArea != null) {
            parentAreaToken = parentArea.getToken();
        }
        return parentAreaToken;
    }

    public void setParentAreaToken(String parentAreaToken) {
        this.parentAreaToken = parentAreaToken;
    }

    public String getAreaTypeToken() {
        // Derived once and then cached. With no type token set, an empty parentAreaToken field
        // gives home and a non-empty one gives room. It reads the field rather than
        // getParentAreaToken, so a parent known only through parentArea counts only after
        // getParentAreaToken has run. Once cached, later changes to the parent do not change the
        // result.
        if (TextUtils.isEmpty(areaTypeToken)) {
            if (TextUtils.isEmpty(parentAreaToken)) {
                areaTypeToken = ParamsConstant.AREA_TYPE_TOKEN_HOME;
            } else {
                areaTypeToken = ParamsConstant.AREA_TYPE_TOKEN_ROOM;
            }
        }
        return areaTypeToken;
    }

    public void setAreaTypeToken(String areaTypeToken) {
        this.areaTypeToken = areaTypeToken;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    @Override
    public AreaEntity clone() {
        Gson json = new Gson();
        // Copies deeply through a JSON round trip. If Gson throws, the failure is logged and this
        // same instance is returned, so a caller that changes the result then changes the
        // original.
        try {
            return json.fromJson(json.toJson(this), AreaEntity.class);
        } catch (Exception e) {
            LogUtils.e("AreaEntity clone fail, return current instance");
            return this;
        }
    }

}
