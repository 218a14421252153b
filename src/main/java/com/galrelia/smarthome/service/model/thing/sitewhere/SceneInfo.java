/*
 * Pairs an action string with a scene payload whose shape is left open.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SceneInfo {
    @SerializedName("action")
    @Expose
    private String action;

    /**
     * Typed Object, so Gson decodes the JSON here into generic values such as maps, lists, strings
     * and doubles, and the caller must convert them.
     */
    @SerializedName("scene")
    @Expose
    private Object scene;


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }


    public Object getScene() {
        return scene;
    }

    public void setScene(final Object scene) {
        this.scene = scene;
    }
}
