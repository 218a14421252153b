package ralritix.janusclientapi.utils;

import org.webrtc.EglBase;

/** One EGL root context for the whole process, shared by the codecs and the renderers. */
public class EglUtils {
    private static EglBase rootEglBase;

    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }
}
