/*
 * One selectable mode entry, with an id kept by BaseModel, an int resource, a name, an active
 * flag, and optional title and command strings. Each of the four constructors fills a different
 * subset of these fields, and the setters can change any field later.
 */
package com.galrelia.smarthome.service.model;

public class ModeAirInfo extends BaseModel {
    private int resId;
    private String modeName;

    /**
     * Defaults to false, so the three-argument constructor builds an inactive mode.
     */
    private boolean active = false;

    /**
     * Set only by the five-argument constructor that takes a command; otherwise null until
     * setCommand is called.
     */
    private String command;

    /**
     * Set only by the constructor that takes a title; otherwise null until setTitle is called.
     */
    private String title;

    public ModeAirInfo(long id, int resId, String modeName) {
        super(id);
        this.resId = resId;
        this.modeName = modeName;
    }

    public ModeAirInfo(long id, int resId, String title, boolean active, String modeName) {
        super(id);
        this.resId = resId;
        this.active = active;
        this.modeName = modeName;
        this.title = title;
    }

    public ModeAirInfo(long id, int resId, boolean active, String modeName) {
        super(id);
        this.resId = resId;
        this.active = active;
        this.modeName = modeName;
    }

    public ModeAirInfo(long id, int resId, boolean active, String modeName, String command) {
        super(id);
        this.resId = resId;
        this.active = active;
        this.modeName = modeName;
        this.command = command;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
