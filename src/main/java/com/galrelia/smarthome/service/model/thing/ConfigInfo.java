/*
 * Plain value holder for a thing's configuration: hardware id, ir type and model, parent uid and
 * item name. All are strings set together by the constructor and changeable through setters.
 * ThingInfo carries one as its configuration field.
 */
package com.galrelia.smarthome.service.model.thing;

public class ConfigInfo {
    /**
     * None of these fields has a SerializedName, so reflection-based mapping, Gson included, uses
     * the underscore names exactly as written.
     */
    private String hardwareid;
    private String ir_type;
    private String ir_model;
    private String parent_uid;
    private String item_name;

    /**
     * Takes the five values in field order and checks none of them, so any may be null.
     */
    public ConfigInfo(final String hardwareid, final String ir_type,
                      final String ir_model, final String parent_uid,
                      final String item_name) {
        this.hardwareid = hardwareid;
        this.ir_type = ir_type;
        this.ir_model = ir_model;
        this.parent_uid = parent_uid;
        this.item_name = item_name;
    }

    public String getHardwareid() {
        return hardwareid;
    }

    public void setHardwareid(String hardwareid) {
        this.hardwareid = hardwareid;
    }

    public String getIr_type() {
        return ir_type;
    }

    public void setIr_type(String ir_type) {
        this.ir_type = ir_type;
    }

    public String getIr_model() {
        return ir_model;
    }

    public void setIr_model(String ir_model) {
        this.ir_model = ir_model;
    }

    public String getParent_uid() {
        return parent_uid;
    }

    public void setParent_uid(String parent_uid) {
        this.parent_uid = parent_uid;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }
}
