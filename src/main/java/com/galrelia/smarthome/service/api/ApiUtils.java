/*
 * Builds a Retrofit proxy each time a getter is called, choosing only the base URL and the
 * RetrofitClient factory. The choices are the shared cloud client, a cloud client with a timeout,
 * a client rooted below the cloud URL for cameras, and the OpenHAB or OpenHAB-gateway clients for
 * a URL the caller supplies. The static block runs before any getter body, because Java
 * initializes the class on its first use.
 */
package com.galrelia.smarthome.service.api;

import android.content.Context;

import com.galrelia.smarthome.SmartApplication;

/**
 * Hands out the Retrofit services. The cloud's base URL is a setting: the system property
 * "smarthome.api.url", by default this machine on port 8080. The OpenHAB services take the local
 * gateway's URL from their callers.
 */
public class ApiUtils {
    public static final String API_URL_PROPERTY = "smarthome.api.url";
    private static final String CAMERA_PATH = "v1.0/api/";

    // RetrofitClient reads the home token and the OpenHAB CA through the application.
    static {
        RetrofitClient.initContext(SmartApplication.self());
    }

    public static String getApiUrl() {
        // The value must end in '/', as Retrofit requires of base URLs; without it,
        // getCameraService's concatenation would join 'v1.0' directly after the port.
        return System.getProperty(API_URL_PROPERTY, "http://127.0.0.1:8080/");
    }

    private static <S> S cloud(Class<S> service) {
        // The service interfaces use relative paths such as 'smh/area-services/v1/areas', which
        // Retrofit resolves against this base URL.
        return RetrofitClient.getInstance(getApiUrl()).create(service);
    }

    public static UserService getUserService() {
        return cloud(UserService.class);
    }

    /**
     * Uses the same cloud client and interface as getUserService.
     */
    public static UserService getUserServiceOauth2() {
        return cloud(UserService.class);
    }

    public static AreaService getAreaService() {
        return cloud(AreaService.class);
    }

    public static AreaImageService getAreaImageService() {
        return cloud(AreaImageService.class);
    }

    public static DeviceService getDeviceService() {
        return cloud(DeviceService.class);
    }

    /**
     * @param timeout milliseconds
     */
    public static DeviceService getDeviceServiceTimeout(int timeout) {
        // Integer division turns milliseconds into whole seconds, and Math.max keeps at least 1:
        // 2500 gives 2, while 999 gives 0 and becomes 1.
        return RetrofitClient.getInstanceWithTimeout(getApiUrl(), Math.max(1, timeout / 1000)).create(DeviceService.class);
    }

    public static KTDeviceService getKTDeviceService() {
        return cloud(KTDeviceService.class);
    }

    public static ModeService getModeService() {
        return cloud(ModeService.class);
    }

    public static ModeService getModeServiceOpenHab(String url) {
        // The second argument, false, is the same for every getInstanceOpenHab call in this class.
        return RetrofitClient.getInstanceOpenHab(url, false).create(ModeService.class);
    }

    public static AutomationSceneService getAutomationSceneService() {
        return cloud(AutomationSceneService.class);
    }

    public static AutomationSceneServiceOpenHab getAutomationSceneServiceOpenHab(String url) {
        return RetrofitClient.getInstanceOpenHab(url, false).create(AutomationSceneServiceOpenHab.class);
    }

    public static ChartService getChartService() {
        return cloud(ChartService.class);
    }

    public static ResourceService getResourceService() {
        return cloud(ResourceService.class);
    }

    public static InvitationService getInvitationService() {
        return cloud(InvitationService.class);
    }

    public static OtaService getOtaService() {
        return cloud(OtaService.class);
    }

    public static PlanApiService getPlanService() {
        return cloud(PlanApiService.class);
    }

    public static DeploymentApiService getDeploymentService() {
        return cloud(DeploymentApiService.class);
    }

    public static SmartConfigService getSmartService() {
        return cloud(SmartConfigService.class);
    }

    public static CameraService getCameraService() {
        // The base URL here ends in CAMERA_PATH, so CameraService's relative paths resolve below
        // it rather than below the root that cloud() uses.
        return RetrofitClient.getInstance(getApiUrl() + CAMERA_PATH).create(CameraService.class);
    }

    public static ThingService getThingService(String url) {
        return RetrofitClient.getInstanceOpenHab(url, false).create(ThingService.class);
    }

    public static ThingService getThingServiceAddGW(String url) {
        // Same client factory and interface as getGatewayService below.
        return RetrofitClient.getInstanceOpenHabGw(url).create(ThingService.class);
    }

    public static ThingService getGatewayService(String url) {
        return RetrofitClient.getInstanceOpenHabGw(url).create(ThingService.class);
    }

    /**
     * The OpenHAB and gateway credentials and the weather key are kept out of this source; they
     * are empty here, so the calls that use them go out without them.
     */
    public static String getAuthOpenhab(Context context, Boolean isLegacy) {
        return "";
    }

    public static String getAuthOpenhabGw(Context context) {
        return "";
    }

    public static String getGwUser() {
        return "";
    }

    public static String getKeyOpenWeather() {
        return "";
    }
}
