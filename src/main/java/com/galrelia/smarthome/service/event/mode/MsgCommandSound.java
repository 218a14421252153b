/*
 * Pairs two Command values, voice and music. The no-argument constructor leaves both null until
 * the setters fill them, while the other constructor sets both at once.
 */
package com.galrelia.smarthome.service.event.mode;

import com.galrelia.smarthome.service.model.mode.Command;

public class MsgCommandSound {
    private Command voice;
    private Command music;

    public MsgCommandSound() {
    }

    public MsgCommandSound(Command voice, Command music) {
        this.voice = voice;
        this.music = music;
    }

    public Command getVoice() {
        return voice;
    }

    public void setVoice(Command voice) {
        this.voice = voice;
    }

    public Command getMusic() {
        return music;
    }

    public void setMusic(Command music) {
        this.music = music;
    }
}
