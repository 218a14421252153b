package com.galrelia.smarthome.ui.device.plan.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.plan.OnPlanDeviceListener;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.plan.PlanData;
import com.galrelia.smarthome.service.model.device.plan.PlanValueFactory;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject;
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.device.plan.viewmodel.PlanViewModel;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28, schedule a device: a schedule saved on the detail screen's view model goes to the cloud
 * in UTC with the device's command item, the answer's transaction code is the one the device's
 * schedule_status report carries, and the device's schedule list read back shows it in local time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCloudTest {
    private final TimeZone zone = TimeZone.getDefault();
    private CloudServer cloud;
    private FragmentActivity activity;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        cloud = CloudServer.start(0);
        cloud.addUser("owner@example.com", "secret-1");
        cloud.gateway((topic, message) -> reports.add(topic + " " + message));
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppTokenManager.getInstance().setAccessToken(activity, ApiUtils.getUserServiceOauth2().signInOauth2(
                new Oauth2LoginRequest("owner@example.com", "secret-1", null, "password", "", "", "ANDROID", "en"))
                .execute().body().getAccessToken());
        UserData user = new UserData();
        user.setUsername("owner@example.com");
        UserPreferencesUtils.setUserData(activity, user);
    }

    @After
    public void tearDown() {
        cloud.stop();
        TimeZone.setDefault(zone);
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void savedScheduleReachesTheDeviceAndComesBackInLocalTime() throws Exception {
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        AreaEntity area = new AreaEntity();
        area.setName("Sea house");
        String home = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        AppTokenManager.getInstance().setHomeToken(activity, home);
        Map<?, ?> created = (Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("plug",
                null, "smartplug", null, "", null, "", home, "Plug", null, null, null)).execute().body().getData();
        DeviceEntity plug = new DeviceEntity();
        plug.setDeviceToken((String) created.get("deviceToken"));
        Map<String, List<String>> links = new HashMap<>();
        links.put("command0", Collections.singletonList("plug1_command0"));
        plug.setItemChannelLinkHashMap(new HashMap<>(links));

        ValueScheduleEntity value = PlanValueFactory.Companion.getScheduleValue();
        value.setCommand(new ScheduleObject());
        value.getCommand().setCommand_type(ScheduleObject.Companion.getCOMMAND_CREATE());
        ScheduleEntity schedule = new ScheduleEntity();
        schedule.setTimer("07:30");
        schedule.setDays("1,2,3");
        schedule.setValue(ScheduleEntity.Companion.getVALUE_ON());
        schedule.setChannel("1");
        value.getCommand().setSchedule(schedule);
        PlanViewModel vm = new ViewModelProvider(activity).get(PlanViewModel.class);
        List<Object> answers = new ArrayList<>();
        assertTrue(vm.createNewPlanConfig(activity, value, plug, new ApiResponseListener<BaseResponse<Object>>() {
            @Override public void success(String api, BaseResponse<Object> response) { answers.add(response.getData()); }
            @Override public void error(String api, String error) { answers.add("error " + error); }
            @Override public void failure(String api, String message) { answers.add("failure " + message); }
        }));
        waitFor(() -> !answers.isEmpty());
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("VinIOT/VSMART/" + plug.getDeviceToken() + "/schedule_status "));
        assertTrue(reports.get(0), reports.get(0).contains("plug1_command0_schedule_status")
                && reports.get(0).contains((String) answers.get(0)));

        List<PlanData<ScheduleDataConfig>> lists = new ArrayList<>();
        vm.getAllDeviceSchedules(activity, plug.getDeviceToken(), true, new OnPlanDeviceListener<ScheduleDataConfig>() {
            @Override public void onCompleted(PlanData<ScheduleDataConfig> data) { lists.add(data); }
            @Override public void onError(String api, String message) { }
        });
        waitFor(() -> !lists.isEmpty());
        ScheduleDataConfig read = lists.get(0).getData().get(0);
        assertTrue(read.isSchedule() && read.isActive());
        assertEquals("07:30", read.getConfig().getTimer());
        assertEquals("1,2,3", read.getConfig().getDays());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
