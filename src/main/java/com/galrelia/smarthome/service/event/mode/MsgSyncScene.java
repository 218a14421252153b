/*
 * Wraps one SceneInfo. The empty constructor leaves it null until setData is called, and the other
 * constructor sets it directly.
 */
package com.galrelia.smarthome.service.event.mode;

import com.galrelia.smarthome.service.model.thing.sitewhere.SceneInfo;

public class MsgSyncScene {
    private SceneInfo data;

    public MsgSyncScene() {
    }

    public MsgSyncScene(SceneInfo data) {
        this.data = data;
    }

    public SceneInfo getData() {
        return data;
    }

    public void setData(SceneInfo data) {
        this.data = data;
    }
}
