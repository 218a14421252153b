/*
 * Event holding one Boolean lifecycle flag set by the constructor or setter; being boxed, it may
 * be null.
 */
package com.galrelia.smarthome.service.event;

public class AppLifeCycleMessage {

    private Boolean isInForeGround;

    public AppLifeCycleMessage(Boolean onCreate) {
        this.isInForeGround = onCreate;
    }

    public Boolean getAppLifeCycleState() {
        return isInForeGround;
    }

    public void setAppLifeCycleState(Boolean onCreate) {
        this.isInForeGround = onCreate;
    }
}
