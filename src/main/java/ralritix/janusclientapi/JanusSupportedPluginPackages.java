/*
 * Plugins a handle can attach to; toString gives the Janus package name sent in the attach
 * request's "plugin" field.
 */
package ralritix.janusclientapi;

public enum JanusSupportedPluginPackages {
    JANUS_VIDEO_ROOM("janus.plugin.videoroom");

    private final String name;

    JanusSupportedPluginPackages(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
