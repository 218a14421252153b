/*
 * Pairs two Command values, curtain1 and curtain2. There is no empty constructor, so both are
 * given at creation, though either may be null and either can be replaced later.
 */
package com.galrelia.smarthome.service.event.mode;

import com.galrelia.smarthome.service.model.mode.Command;

public class MsgCurtainTwoLayer {
    private Command curtain1;
    private Command curtain2;

    public MsgCurtainTwoLayer(Command curtain1, Command curtain2) {
        this.curtain1 = curtain1;
        this.curtain2 = curtain2;
    }

    public Command getCurtain1() {
        return curtain1;
    }

    public void setCurtain1(Command curtain1) {
        this.curtain1 = curtain1;
    }

    public Command getCurtain2() {
        return curtain2;
    }

    public void setCurtain2(Command curtain2) {
        this.curtain2 = curtain2;
    }
}
