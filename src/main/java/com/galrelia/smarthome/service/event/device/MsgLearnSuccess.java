/*
 * Event reporting whether a learn step succeeded; the constructor always overwrites the false
 * initializer.
 */
package com.galrelia.smarthome.service.event.device;

public class MsgLearnSuccess {

    private boolean learnSuccess = false;


    public MsgLearnSuccess(boolean isSuccess){
        this.learnSuccess = isSuccess;
    }

    public boolean isLearnSuccess() {
        return learnSuccess;
    }

    public void setLearnSuccess(boolean learnSuccess) {
        this.learnSuccess = learnSuccess;
    }
}
