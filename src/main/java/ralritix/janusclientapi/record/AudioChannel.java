package ralritix.janusclientapi.record;

/**
 * Use to represent the channel of audio which get the data.
 */
public enum AudioChannel {
    INPUT, OUTPUT
}
