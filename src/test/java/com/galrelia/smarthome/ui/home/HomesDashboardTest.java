package com.galrelia.smarthome.ui.home;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.area.AppDatabase;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.mode.FavSceneCreate;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.chart.TemperatureChartFragment;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.dashboard.DashboardFragment;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.sensor.env.EnvironmentSensorFragment;
import com.galrelia.smarthome.ui.setting.SettingsFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeAdapter;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the start of a signed-in owner, against the cloud stand-in and mosquitto: picking a
 * home, adding a home, the dashboard's favourite device with the state that arrives by MQTT, and adding
 * a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class HomesDashboardTest {
    private static final String USER = "owner@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private Executor callbacks;
    private String bearer;
    private String home;
    private final List<ActivityController<DashboardActivity>> started = new ArrayList<>();

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @Before
    public void setUp() throws Exception {
        // The homes' database outlives a test in one sandbox: each test starts on an empty one.
        AppDatabase.destroyInstance();
        context.deleteDatabase("smart-home-db");
        // Built now on this test's files, it is not rebuilt by the last test's late callers on theirs.
        AppDatabase.getAppDatabase(context);
        // PreferencesUtiles keeps the first SharedPreferences it is given for the whole run.
        PreferencesUtiles.getSp(context).edit().clear().commit();
        cloud = CloudServer.start(0);
        home = ownerWithHome(cloud, USER, "secret").getToken();
        callbacks = Wait.callbacksOnMainThread();
        String token = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, "secret", null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        bearer = "Bearer " + token;
        AppTokenManager.getInstance().setAccessToken(context, token);
        AppTokenManager.getInstance().setIdToken(context, token);
        AppTokenManager.getInstance().setCustomerToken(context, USER);
        AppTokenManager.getInstance().setAccountLoginComplete(context);
    }

    @After
    public void tearDown() throws Exception {
        // A screen left alive keeps its EventBus subscriptions into the next test.
        started.forEach(ActivityController::destroy);
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(context).edit().clear().commit();
    }

    /**
     * With two homes and none chosen the start lists both; the one tapped opens on the dashboard. The other,
     * switched to from SET › My homes, reloads the dashboard for it, whose SET › My homes then opens again.
     */
    @Test
    public void pickingAHomeOpensTheDashboardForIt() throws Exception {
        AreaEntity area = new AreaEntity();
        area.setName("Town flat");
        String town = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        DashboardActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.list_my_home) != null);
        RecyclerView homes = activity.findViewById(R.id.list_my_home);
        waitFor(() -> homes.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Touch.tap(item(homes, 1));

        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment);
        assertEquals(town, AppTokenManager.getInstance().getHomeToken(context));
        TextView name = dashboard(activity).requireView().findViewById(R.id.home_name);
        waitFor(() -> "Town flat".contentEquals(name.getText()));

        SettingMyHomeFragment myHomes = myHomes(activity);
        RecyclerView choice = myHomes.requireView().findViewById(R.id.list_my_home);
        SettingMyHomeAdapter rows = (SettingMyHomeAdapter) choice.getAdapter();
        waitFor(() -> rows.getItemCount() == 3); // the two homes and the add-home card
        Touch.tap(item(choice, "Sea house".equals(rows.getItem(0).getName()) ? 0 : 1));
        Touch.tap(myHomes.requireView().findViewById(R.id.change_home_setting_frag_btn_change));
        waitFor(() -> home.equals(AppTokenManager.getInstance().getHomeToken(context)) && !name.isAttachedToWindow());
        TextView current = myHomes(activity).requireView().findViewById(R.id.txt_home_name);
        waitFor(() -> "Sea house".contentEquals(current.getText()));
    }

    /** A home added on the add-home screen appears in the home list. */
    @Test
    public void createdHomeAppearsInTheHomeList() {
        AppTokenManager.getInstance().setHomeToken(context, home);
        DashboardActivity activity = start();
        SettingMyHomeFragment settings = new SettingMyHomeFragment();
        activity.addFragment(settings);
        waitFor(() -> settings.getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Touch.tap(settings.requireView().findViewById(R.id.my_home_setting_frag_iv_add_home));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AddHomeFragment);
        Fragment add = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> add.getView() != null);

        Touch.type(add.requireView().findViewById(R.id.edt_home_name), "Beach hut");
        Touch.tap(add.requireView().findViewById(R.id.btn_create_home));
        String added = activity.getString(R.string.home_added);
        waitFor(() -> alert(added) != null);
        Touch.tap(alert(added).findViewById(R.id.init_dialog_btnLeft));

        RecyclerView homes = settings.requireView().findViewById(R.id.list_my_home);
        SettingMyHomeAdapter list = (SettingMyHomeAdapter) homes.getAdapter();
        waitFor(() -> IntStream.range(0, list.getItemCount()).anyMatch(i -> "Beach hut".equals(list.getItem(i).getName())));
    }

    /**
     * The current home, edited from the home settings, gets a city from the picker of the provinces the cloud
     * lists and a new name, which the dashboard's header then shows.
     */
    @Test
    public void homeGetsACityFromThePickerAndItsNewNameShowsInTheHeader() throws Exception {
        cloud.addProvince("Ha Noi", "21.03", "105.85");
        cloud.addProvince("Da Nang", "16.05", "108.21");
        AppTokenManager.getInstance().setHomeToken(context, home);
        DashboardActivity activity = start();
        TextView header = dashboard(activity).requireView().findViewById(R.id.home_name);
        waitFor(() -> "Sea house".contentEquals(header.getText()));
        // The header takes an edited home only once the dashboard holds the cities, which it stores on AsyncTask's
        // serial executor, behind its device syncs of a second each.
        BooleanSupplier citiesStored = () -> java.util.concurrent.CompletableFuture.supplyAsync(
                () -> AppDatabase.getAppDatabase(context).getProvinceDao().getListProvinces().size() == 2).join();
        for (int i = 0; i < 3 && !citiesStored.getAsBoolean(); i++) {
            try {
                waitFor(citiesStored);
            } catch (AssertionError notYet) {
                // waitFor gives up after ten seconds; the backlog may hold longer.
            }
        }
        SettingMyHomeFragment settings = new SettingMyHomeFragment();
        activity.addFragment(settings);
        // Edit is shown from the start; it edits the home only once the home list's answer has filled the card.
        waitFor(() -> settings.getView() != null
                && settings.requireView().findViewById(R.id.linear_edit).getVisibility() == View.VISIBLE
                && "Sea house".contentEquals(((TextView) settings.requireView().findViewById(R.id.txt_home_name)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Touch.tap(settings.requireView().findViewById(R.id.linear_edit));
        waitFor(() -> top(activity) instanceof AddHomeFragment && top(activity).getView() != null);
        Fragment edit = top(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Touch.tap(edit.requireView().findViewById(R.id.rl_province));
        waitFor(() -> top(activity) instanceof ProvinceCityFragment && top(activity).getView() != null);
        RecyclerView cities = top(activity).requireView().findViewById(R.id.list_province);
        waitFor(() -> cities.getAdapter().getItemCount() == 2);
        Touch.tap(item(cities, 1));
        Touch.tap(top(activity).requireView().findViewById(R.id.btn_action_bottom));
        waitFor(() -> top(activity) == edit);
        Touch.type(edit.requireView().findViewById(R.id.edt_home_name), "Sea villa");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Touch.tap(edit.requireView().findViewById(R.id.btn_create_home));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("UpdateHomeDialog") != null
                && activity.getSupportFragmentManager().findFragmentByTag("UpdateHomeDialog").getView() != null);
        Touch.tap(activity.getSupportFragmentManager().findFragmentByTag("UpdateHomeDialog").requireView()
                .findViewById(R.id.ok_button));

        waitFor(() -> "Sea villa".contentEquals(header.getText()));
        AreaEntity saved = ApiUtils.getAreaService().getArea(bearer, home).execute().body().getData();
        assertEquals("Da Nang", ApiUtils.getAreaService().getListProvince(bearer).execute().body().getData().stream()
                .filter(city -> city.getId().equals(saved.getCityId())).findFirst().get().getName());
    }

    /**
     * A user who backs out of the city picker on the add-home screen before the cloud's list of provinces
     * arrives can open it again, and it then lists them.
     */
    @Test
    public void cityPickerLeftBeforeItsListArrivesOpensAgainWithTheList() throws Exception {
        cloud.addProvince("Ha Noi", "21.03", "105.85");
        cloud.addProvince("Da Nang", "16.05", "108.21");
        AppTokenManager.getInstance().setHomeToken(context, home);
        DashboardActivity activity = start();
        SettingMyHomeFragment settings = myHomes(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Touch.tap(settings.requireView().findViewById(R.id.my_home_setting_frag_iv_add_home));
        FragmentManager screens = settings.getParentFragmentManager();
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof AddHomeFragment
                && screens.findFragmentById(R.id.content).getView() != null);
        Fragment add = screens.findFragmentById(R.id.content);

        // The cloud answers no request while the test holds it: the list is still on its way when the user goes back.
        synchronized (cloud) {
            Touch.tap(add.requireView().findViewById(R.id.rl_province));
            waitFor(() -> screens.findFragmentById(R.id.content) instanceof ProvinceCityFragment
                    && screens.findFragmentById(R.id.content).getView() != null);
            Touch.tap(screens.findFragmentById(R.id.content).requireView().findViewById(R.id.backBtn));
            waitFor(() -> screens.findFragmentById(R.id.content) == add);
        }

        Touch.tap(add.requireView().findViewById(R.id.rl_province));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof ProvinceCityFragment
                && screens.findFragmentById(R.id.content).getView() != null);
        ProvinceCityFragment picker = (ProvinceCityFragment) screens.findFragmentById(R.id.content);
        RecyclerView cities = picker.requireView().findViewById(R.id.list_province);
        // Its own list's answer, which comes after the first one's.
        waitFor(() -> !picker.getSwipeLayout().isRefreshing() && cities.getAdapter().getItemCount() == 2);
    }

    /** The dashboard lists the home's favourite device, with the state its MQTT topic brings. */
    @Test
    public void dashboardShowsTheFavouriteDeviceWithItsMqttState() throws Exception {
        String plug = plug();
        ApiUtils.getModeService().createFavScene(bearer, new FavSceneCreate(plug, "DEVICE")).execute();
        AppTokenManager.getInstance().setHomeToken(context, home);

        DashboardFragment dashboard = dashboard(start());
        TextView count = dashboard.requireView().findViewById(R.id.txt_num_of_devices);
        waitFor(() -> "1".contentEquals(count.getText()));
        Touch.row((RecyclerView) dashboard.requireView().findViewById(R.id.layout_list_fav_device), 0);

        // The system's part: the MQTT service the dashboard starts is run, with each intent it was started with.
        ServiceController<MQTTService> mqtt = Robolectric.buildService(MQTTService.class).create();
        try {
            waitFor(() -> {
                for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    if (start.getComponent() != null && MQTTService.class.getName().equals(start.getComponent().getClassName())) {
                        mqtt.withIntent(start).startCommand(0, 0);
                    }
                }
                publish("{\"thing_token\":\"" + plug + "\",\"at_ts\":\"1700000000\","
                        + "\"type\":\"DeviceMeasurement\",\"values\":{\"status\":\"ONLINE\"}}");
                return "ONLINE".equals(favourites(dashboard).getItem(0).getStatusRealFromMQTT());
            });
        } finally {
            mqtt.destroy();
        }
    }

    /** A device ticked on the favourite-device screen shows on the dashboard. */
    @Test
    public void favouriteAddedShowsOnTheDashboard() throws Exception {
        String plug = plug();
        AppTokenManager.getInstance().setHomeToken(context, home);
        DashboardFragment dashboard = dashboard(start());
        waitFor(() -> dashboard.requireView().findViewById(R.id.layout_add_devices).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Touch.tap(dashboard.requireView().findViewById(R.id.btn_add_device_fav));
        waitFor(() -> dashboard.getChildFragmentManager().findFragmentById(R.id.content) != null);
        Fragment choose = dashboard.getChildFragmentManager().findFragmentById(R.id.content);
        RecyclerView devices = choose.requireView().findViewById(R.id.list_devices);
        // A plug is on the second tab, with the switches and sensors; the tabs show once the devices are loaded.
        View tab = ((TabLayout) choose.requireView().findViewById(R.id.tab_type_device)).getTabAt(1).view;
        waitFor(tab::isShown);
        Touch.tap(tab);
        waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0);
        Touch.tap(item(devices, 0));

        TextView count = dashboard.requireView().findViewById(R.id.txt_num_of_devices);
        waitFor(() -> "1".contentEquals(count.getText()));
        assertEquals(plug, favourites(dashboard).getItem(0).getDeviceToken());
    }

    /**
     * The dashboard's environment sensor card opens the sensor, whose temperature chart plots the hourly
     * average of the readings the cloud has for the day it shows (the last 24 hours).
     */
    @Test
    public void environmentSensorsTemperatureChartShowsTheCloudsReadings() throws Exception {
        String sensor = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("Air",
                Map.of("state_topic", MQTTServiceBrokerTest.STATE_TOPIC), ThingType.SensorEnvironment.getType(), "", "", null, "", home, "Air sensor", null, null, null))
                .execute().body().getData()).get("deviceToken");
        Instant hour = Instant.now().minus(Duration.ofHours(1)).truncatedTo(ChronoUnit.HOURS);
        cloud.addMeasurement(sensor, "temperature", hour.plusSeconds(60), 21.5f);
        cloud.addMeasurement(sensor, "temperature", hour.plusSeconds(1800), 22.5f);
        AppTokenManager.getInstance().setHomeToken(context, home);
        DashboardActivity activity = start();
        ViewPager cards = dashboard(activity).requireView().findViewById(R.id.vp_sensor);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        Fragment card = ((FragmentPagerAdapter) cards.getAdapter()).getItem(0);
        waitFor(() -> card.getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Touch.tap(card.requireView().findViewById(R.id.root));
        waitFor(() -> shown(activity, EnvironmentSensorFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Touch.tap(shown(activity, EnvironmentSensorFragment.class).requireView().findViewById(R.id.layout_temperature));
        waitFor(() -> shown(activity, TemperatureChartFragment.class) != null);
        LineChart chart = shown(activity, TemperatureChartFragment.class).requireView().findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null);

        List<Float> plotted = new ArrayList<>();
        ILineDataSet line = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < line.getEntryCount(); i++) {
            if (line.getEntryForIndex(i).getY() != 0) plotted.add(line.getEntryForIndex(i).getY());
        }
        assertEquals(List.of(22.0f), plotted);
    }

    /** The fragment of that type that shows anywhere in the activity, or null. */
    private static <T extends Fragment> T shown(DashboardActivity activity, Class<T> type) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (type.isInstance(fragments.get(i)) && fragments.get(i).getView() != null) return type.cast(fragments.get(i));
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The dashboard's SET tab, then its My homes row. */
    private static SettingMyHomeFragment myHomes(DashboardActivity activity) {
        waitFor(() -> shown(activity, ContentFragment.class) != null);
        Touch.tap(((ViewGroup) shown(activity, ContentFragment.class).requireView().findViewById(R.id.linear_navigation)).getChildAt(4));
        waitFor(() -> shown(activity, SettingsFragment.class) != null);
        Touch.tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_my_home));
        waitFor(() -> shown(activity, SettingMyHomeFragment.class) != null);
        return shown(activity, SettingMyHomeFragment.class);
    }

    private static Fragment top(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private DashboardActivity start() {
        started.add(Robolectric.buildActivity(DashboardActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** A Wi-Fi plug of the home whose state comes on MQTTServiceBrokerTest's topic. */
    private String plug() throws Exception {
        return ApiUtils.getDeviceService().createDeviceWifi(bearer, ThingType.SmartPlug.getType(), new DeviceCreateInfo(
                "Plug", Map.of("uid", "plug-1", "state_topic", MQTTServiceBrokerTest.STATE_TOPIC),
                ThingType.SmartPlug.getType(), null, "hw-1", null, "", home, "Plug", null, null, null))
                .execute().body().getData().getDeviceToken();
    }

    private static DashboardFragment dashboard(DashboardActivity activity) {
        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment
                && activity.getFragmentCurrentById(R.id.container).getView() != null);
        Fragment content = activity.getFragmentCurrentById(R.id.container);
        for (Fragment child : content.getChildFragmentManager().getFragments()) {
            if (child instanceof DashboardFragment) {
                waitFor(() -> child.getView() != null);
                return (DashboardFragment) child;
            }
        }
        throw new AssertionError("no dashboard in " + content.getChildFragmentManager().getFragments());
    }

    private static void publish(String payload) {
        try {
            MQTTServiceBrokerTest.publish(payload);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static DeviceListAdapter favourites(DashboardFragment dashboard) {
        return (DeviceListAdapter) ((RecyclerView) dashboard.requireView().findViewById(R.id.layout_list_fav_device)).getAdapter();
    }

    /** The alert showing that message, or null. */
    public static Dialog alert(String message) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && message.contentEquals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText()))
                .findFirst().orElse(null);
    }

    /** The row at the position, as the list lays it out on the screen. */
    public static View item(RecyclerView list, int position) {
        return Touch.row(list, position);
    }
}
