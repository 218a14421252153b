package com.galrelia.smarthome.service.model.device.door;

/**
 * One state a sensor reported (name and value) and when it was received.
 */
public class Content {
    private String name;
    private String value;
    private String receivedDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

    /**
     * The reading's name without its item prefix ("gw1_temperature" gives "temperature"), shown
     * through the string resource of that name when the app has one.
     */
    public String convertNametoLabel(android.content.Context context) {
        String label = name == null ? "" : name.substring(name.lastIndexOf('_') + 1);
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        return id == 0 ? label : context.getString(id);
    }

    public String convertNametoUnit(android.content.Context context) {
        return value;
    }
}
