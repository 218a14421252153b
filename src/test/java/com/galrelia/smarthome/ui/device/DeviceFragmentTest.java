package com.galrelia.smarthome.ui.device;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.area.DeviceRepository;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest;
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.addsmart.camera.ListCameraFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.DeviceLocationFragment;
import com.galrelia.smarthome.ui.home.HomeFragment;
import com.galrelia.smarthome.ui.home.HomesDashboardTest;
import com.galrelia.smarthome.ui.mode.ModeFragmentTest;
import com.galrelia.smarthome.ui.room.AddRoomFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomGalleryPickerLayout;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomRoomMenuLayout;
import com.galrelia.smarthome.ui.room.RoomAdapter;
import com.galrelia.smarthome.ui.room.RoomFragment;
import com.galrelia.smarthome.ui.room.detail.AddDeviceRoomFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.CallApiHelperTest;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.eclipse.paho.client.mqttv3.MqttClient;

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
 * The rooms tab in the dashboard against the cloud stand-in (a room and its devices; a room
 * created with devices; the list of all devices and its search; a rename that the gateway acks by
 * MQTT and a delete whose MQTT ack never comes):
 * the home has two plugs behind its gateway, whose acks of a rename or delete come by MQTT (mosquitto,
 * src/test/mqtt/broker.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";
    private static final String GATEWAY = "gw-1";

    private CloudServer cloud;
    private ActivityController<DashboardActivity> dashboard;
    private HomeFragment homePage;
    private DeviceFragment devices;
    private RecyclerView list;
    private ServiceController<MQTTService> mqtt;

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @Before
    public void openDevicePage() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity homeArea = CallApiHelperTest.ownerWithHome(cloud, USER, PASSWORD);
        String home = homeArea.getToken();
        Application app = RuntimeEnvironment.getApplication();
        Oauth2LoginData login = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, PASSWORD,
                null, "password", "", "", "ANDROID", "en")).execute().body();
        AppTokenManager.getInstance().setAccessToken(app, login.getAccessToken());
        AppTokenManager.getInstance().setRefreshToken(app, login.getRefreshToken());
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setHomeToken(app, home);
        AppTokenManager.getInstance().setGatewayPw(app, GATEWAY);
        String bearer = AppTokenManager.getInstance().getAccessToken(app);
        // The home's gateway, which the app reads back from the cloud; no local gateway answers on this machine.
        homeArea.setGatewayId(GATEWAY);
        ApiUtils.getAreaService().updateArea(bearer, home, homeArea).execute();
        PreferencesUtiles.setSpString(app, "openhab_ip", "127.0.0.1");
        List<String> tokens = new ArrayList<>();
        for (String name : new String[] {"Desk plug", "Hall lamp"}) {
            tokens.add((String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(name,
                    null, ThingType.SmartPlug.getType(), GATEWAY, "", null, "", home, name, null, null, null))
                    .execute().body().getData()).get("deviceToken"));
        }
        AreaEntity kitchen = new AreaEntity();
        kitchen.setName("Kitchen");
        kitchen.setParentAreaToken(home);
        String room = ApiUtils.getAreaService().createArea(bearer, kitchen).execute().body().getData().getToken();
        ApiUtils.getAreaService().updateDeviceAreaInRoom(bearer, home, room,
                new DeviceAreaRequest(List.of(new UpdateDeviceArea(null, tokens.get(0))))).execute();
        // The room picture library, which the dashboard fetches when it starts.
        cloud.addImage("office", "ROOM");

        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        devices = devicesPage(dashboard.get());
        homePage = (HomeFragment) devices.getParentFragment();
        list = devices.requireView().findViewById(R.id.list_devices);
        waitFor(() -> names().size() == 2);
    }

    /** The dashboard's rooms tab, its devices page, and there the tab of physical devices (plugs, cameras ...). */
    public static DeviceFragment devicesPage(DashboardActivity activity) {
        DeviceFragment devices = homeDevicesPage(activity);
        // The second tab: physical devices, such as plugs.
        tapOnceShown(((TabLayout) devices.requireView().findViewById(R.id.tabs)).getTabAt(1).view);
        return devices;
    }

    /** The devices page of the rooms tab, as it opens (its device tabs show once the home has devices). */
    public static DeviceFragment homeDevicesPage(DashboardActivity activity) {
        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment);
        ContentFragment content = (ContentFragment) activity.getFragmentCurrentById(R.id.container);
        // The bottom bar's rooms tab, then the devices tab of its pages.
        Touch.tap(content.requireView(), R.id.tab_main_room);
        waitFor(() -> child(content, HomeFragment.class) != null);
        HomeFragment homePage = child(content, HomeFragment.class);
        // What the content pager does when the rooms page scrolls in (its onPageScrolled).
        homePage.initData();
        waitFor(() -> child(homePage, DeviceFragment.class) != null);
        RadioGroup tabs = homePage.requireView().findViewById(R.id.tab_home);
        homeTab(homePage, tabs.getChildAt(1));
        return child(homePage, DeviceFragment.class);
    }

    @After
    public void tearDown() {
        // A dashboard left running goes on syncing devices on the app's one serial AsyncTask executor.
        dashboard.pause().stop().destroy();
        if (mqtt != null) mqtt.destroy();
        cloud.stop();
        // PreferencesUtiles keeps the first SharedPreferences it is given for the whole run: gw-1 would stay.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** The rooms page shows the home's rooms and, for the room in focus, the devices in it. */
    @Test
    public void roomsPageShowsTheRoomInFocusWithItsDevices() {
        RoomFragment rooms = child(homePage, RoomFragment.class);
        RoomAdapter roomList = (RoomAdapter) ((RecyclerView) rooms.requireView().findViewById(R.id.list_room)).getAdapter();
        DeviceListAdapter inRoom = (DeviceListAdapter) ((RecyclerView) rooms.requireView().findViewById(R.id.list_devices))
                .getAdapter();
        homeTab(homePage, homePage.requireView().findViewById(R.id.tab_room));
        waitFor(() -> roomList.getItemCount() > 0);
        // The second tab: physical devices, such as plugs.
        roomDevicesTab(rooms);
        waitFor(() -> !names(inRoom).isEmpty());
        // The page, the room in focus, its tabs, its "Add device" and its device's row show.
        Touch.usable(homePage.requireView().findViewById(R.id.home_viewpager));
        Touch.row((RecyclerView) rooms.requireView().findViewById(R.id.list_room), 0);
        Touch.usable(rooms.requireView().findViewById(R.id.tabs));
        Touch.usable(rooms.requireView().findViewById(R.id.btn_add_device_room));
        Touch.row((RecyclerView) rooms.requireView().findViewById(R.id.list_devices), 0);

        assertEquals("Kitchen", roomList.getItem(0).getName());
        assertEquals(List.of("Desk plug"), names(inRoom));
    }

    @Test
    public void devicesPageListsTheHomesDevices() {
        assertEquals(List.of("Desk plug", "Hall lamp"), names());

    }

    /**
     * No MQTT ack of a delete: the progress closes after ten seconds with the waiting notice, the pending delete
     * is dropped and no success is shown.
     */
    @Test
    public void deleteWhoseAckNeverComesEndsWithTheWaitingNotice() {
        devices.onActionClick(DevicePopupPresenter.ACTION_DELETE_DEVICE, item("Desk plug"));
        idle();
        Touch.tap(devices.getDeleteDeviceDialog().requireView(), R.id.ok_button);
        waitFor(() -> !listedAtCloud("Desk plug"));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(devices.getString(R.string.wating_update_device),
                ((TextView) notice.findViewById(R.id.init_dialog_tv_msg)).getText().toString());
        assertNull(devices.getParentFragmentManager().findFragmentByTag("Delete"));
    }

    /** A rename and the MQTT ack that ends it: the new name shows once the gateway acks it. */
    @Test
    public void renamedDeviceShowsItsNewNameOnceTheGatewayAcks() throws Exception {
        MqttClient gateway = ModeFragmentTest.gatewayPublishing(cloud);
        try {
            devices.onActionClick(DevicePopupPresenter.ACTION_EDIT_NAME_DEVICE, item("Desk plug"));
            idle();
            Touch.type(devices.getEditNameDialog().requireView(), R.id.device_name, "Desk lamp");
            Touch.tap(devices.getEditNameDialog().requireView(), R.id.yes_remove);
            waitFor(() -> mqttCommandsRun()
                    && devices.getParentFragmentManager().findFragmentByTag("Delete") instanceof AcceptDialog);
            Touch.tap(((AcceptDialog) devices.getParentFragmentManager().findFragmentByTag("Delete")).requireView(),
                    R.id.ok_button);
            // The list's reload reads the database behind the device syncs the pages queued, a second each.
            Wait.serialTasksDropped();

            waitFor(() -> names().contains("Desk lamp"));
            assertEquals(List.of("Desk lamp", "Hall lamp"), names());
        } finally {
            gateway.disconnect();
            gateway.close();
        }
    }

    /**
     * Hands the MQTT commands the dashboard sent, whenever its pages send them, to the service, as Android
     * would start it.
     */
    /** Hands the MQTT commands the screens sent to the service, starting it as Android would. */
    private boolean mqttCommandsRun() {
        mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
        return true;
    }

    /** Typing in the search field, once it is focused, narrows the devices page. */
    @Test
    public void searchNarrowsTheDevicesPage() {
        EditText search = devices.requireView().findViewById(R.id.et_search);
        // What a tap on the field does: it gains the focus.
        search.getOnFocusChangeListener().onFocusChange(search, true);
        Touch.type(search, "Hall");
        waitFor(() -> names().size() == 1);
        assertEquals(List.of("Hall lamp"), names());
    }

    /** The search finds a device that is in a room (the desk plug, in the kitchen). */
    @Test
    public void searchFindsADeviceInARoom() {
        EditText search = devices.requireView().findViewById(R.id.et_search);
        // What a tap on the field does: it gains the focus.
        search.getOnFocusChangeListener().onFocusChange(search, true);
        Touch.type(search, "Desk");
        waitFor(() -> names().size() == 1);
        assertEquals(List.of("Desk plug"), names());
    }

    /** A pull down the devices page's list, five seconds after its last refresh, lists a device added since. */
    @Test
    public void pullToRefreshListsADeviceAddedSince() throws Exception {
        String home = AppTokenManager.getInstance().getHomeToken(RuntimeEnvironment.getApplication());
        ApiUtils.getDeviceService().createDevice(bearer(), new DeviceCreateInfo("Porch light", null,
                ThingType.SmartPlug.getType(), GATEWAY, "", null, "", home, "Porch light", null, null, null)).execute();
        // A pull within five seconds of the page's last refresh (its gateway state refresh, which runs in the
        // background, counts too) is dropped and stops the spinner at once; the user pulls again.
        // The finger moves down the list; the layout around it takes the pull.
        View swipe = (View) list.getParent();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            long start = SystemClock.uptimeMillis();
            for (int y = 0; y <= 1000; y += 100) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), y == 0 ? MotionEvent.ACTION_DOWN
                        : y == 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            if (!devices.getSwipeLayout().isRefreshing()) return false;
            // The spinner's move into place ends in a drawn frame, which Robolectric never draws: its end, the page's
            // refresh, is called here.
            devices.onRefresh();
            return devices.getSwipeLayout().isRefreshing();
        });
        waitFor(() -> names().size() == 3);
        assertEquals(List.of("Desk plug", "Hall lamp", "Porch light"), names());
    }

    /** A room created on the add-room screen with both plugs and a library picture chosen holds them. */
    @Test
    public void roomCreatedWithTwoDevicesHoldsThem() throws Exception {
        // The screen offers the devices that the pages have synced into the database by then.
        new DeviceRepository(RuntimeEnvironment.getApplication()).getDeviceHomeSync(
                AppTokenManager.getInstance().getHomeToken(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        child(homePage, RoomFragment.class).onAddRoomClick();
        waitFor(() -> child(homePage, AddRoomFragment.class) != null);
        AddRoomFragment add = child(homePage, AddRoomFragment.class);
        RecyclerView choices = add.requireView().findViewById(R.id.add_device_listDevice);
        waitFor(() -> choices.getAdapter().getItemCount() == 2);
        Touch.type(add.requireView(), R.id.edt_home_name, "Office");
        for (int i = 0; i < 2; i++) Touch.tap(Touch.row(choices, i));
        Touch.tap(add.requireView(), R.id.btn_create_room);
        waitFor(() -> child(homePage, BottomRoomMenuLayout.class) != null);
        // A picture from the library for the room.
        Touch.tap(child(homePage, BottomRoomMenuLayout.class).requireView(), R.id.layout_upload);
        waitFor(() -> child(homePage, BottomGalleryPickerLayout.class) != null);
        View gallery = child(homePage, BottomGalleryPickerLayout.class).requireView();
        RecyclerView pictures = gallery.findViewById(R.id.rv_room_gallery);
        waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 1);
        assertFalse(Touch.row(pictures, 0).findViewById(R.id.img_check).isShown());
        Touch.tap(Touch.row(pictures, 0).findViewById(R.id.relative_content));
        // The picture picked shows its mark, which it had not before.
        Touch.usable(Touch.row(pictures, 0).findViewById(R.id.img_check));
        Touch.tap(gallery, R.id.tv_choose_room_image);
        waitFor(() -> add.getParentFragmentManager().findFragmentByTag("AddRoomSuccess") != null);

        List<String> office = new ArrayList<>();
        String picture = null;
        for (DeviceEntity device : assignments()) {
            AreaEntity room = call(ApiUtils.getAreaService().getArea(bearer(), device.getAreaToken())).getData();
            if ("Office".equals(room.getName())) {
                office.add(device.getDeviceName());
                picture = room.getImageUrl();
            }
        }
        assertEquals(List.of("Desk plug", "Hall lamp"), office);
        assertEquals("office_3d.png", picture);
    }

    /** The kitchen's own "Add device" with both plugs chosen says so, and the kitchen then holds them. */
    @Test
    public void addDeviceInARoomWithTwoChosenListsThemThere() throws Exception {
        View add = kitchensAddDevice();
        RecyclerView choices = add.findViewById(R.id.list_devices);
        for (int i = 0; i < 2; i++) Touch.tap(Touch.row(choices, i));
        Touch.tap(add, R.id.btn_done);
        String success = devices.getString(R.string.add_device_room_success);
        waitFor(() -> HomesDashboardTest.alert(success) != null);
        Touch.tap(HomesDashboardTest.alert(success).findViewById(R.id.init_dialog_btnLeft));

        RoomFragment rooms = child(homePage, RoomFragment.class);
        waitFor(() -> names((DeviceListAdapter) ((RecyclerView) rooms.requireView().findViewById(R.id.list_devices))
                .getAdapter()).equals(List.of("Desk plug", "Hall lamp")));
        String kitchen = ((RoomAdapter) ((RecyclerView) rooms.requireView().findViewById(R.id.list_room)).getAdapter())
                .getItem(0).getToken();
        assertEquals(List.of(kitchen, kitchen), assignments().stream().map(DeviceEntity::getAreaToken)
                .collect(Collectors.toList()));
    }

    /** The search on the kitchen's own "Add device" finds a device by its name as written, capital first. */
    @Test
    public void addDeviceInARoomSearchFindsTheNameAsWritten() throws Exception {
        View add = kitchensAddDevice();
        RecyclerView choices = add.findViewById(R.id.list_devices);

        EditText search = add.findViewById(R.id.et_search_chat);
        // What a tap on the field does: it gains the focus.
        search.getOnFocusChangeListener().onFocusChange(search, true);
        Touch.type(search, "Hall");

        waitFor(() -> choices.getAdapter().getItemCount() == 1);
        assertEquals("Hall lamp", ((TextView) Touch.row(choices, 0).findViewById(R.id.device_name)).getText().toString());
    }

    /** The kitchen's own "Add device", opened from its devices tab, once it offers both devices not in the kitchen yet. */
    private View kitchensAddDevice() throws Exception {
        // The screen offers the devices that the pages have synced into the database by then.
        new DeviceRepository(RuntimeEnvironment.getApplication()).getDeviceHomeSync(
                AppTokenManager.getInstance().getHomeToken(RuntimeEnvironment.getApplication()));
        RoomFragment rooms = child(homePage, RoomFragment.class);
        DeviceListAdapter inRoom = (DeviceListAdapter) ((RecyclerView) rooms.requireView().findViewById(R.id.list_devices))
                .getAdapter();
        homeTab(homePage, homePage.requireView().findViewById(R.id.tab_room));
        roomDevicesTab(rooms);
        waitFor(() -> names(inRoom).equals(List.of("Desk plug")));
        Touch.tap(rooms.requireView(), R.id.btn_add_device_room);
        waitFor(() -> child(homePage, AddDeviceRoomFragment.class) != null);
        View add = child(homePage, AddDeviceRoomFragment.class).requireView();
        waitFor(() -> ((RecyclerView) add.findViewById(R.id.list_devices)).getAdapter().getItemCount() == 2);
        return add;
    }

    /** A long press on a device opens its menu, on the room's page and on the devices page. */
    @Test
    public void longPressOnADeviceOpensItsMenuOnBothPages() {
        RoomFragment rooms = child(homePage, RoomFragment.class);
        RecyclerView inRoom = rooms.requireView().findViewById(R.id.list_devices);
        homeTab(homePage, homePage.requireView().findViewById(R.id.tab_room));
        roomDevicesTab(rooms);
        waitFor(() -> !names((DeviceListAdapter) inRoom.getAdapter()).isEmpty());

        for (RecyclerView page : new RecyclerView[] {inRoom, list}) {
            if (page == list) homeTab(homePage, ((RadioGroup) homePage.requireView().findViewById(R.id.tab_home)).getChildAt(1));
            Touch.longPress(Touch.row(page, 0));
            waitFor(() -> menu(dashboard.get()) != null);
            menu(dashboard.get()).dismiss();
            waitFor(() -> menu(dashboard.get()) == null);
        }
    }

    /** "Change location" in a device's long-press menu moves it to the room chosen, at the cloud and on the page. */
    @Test
    public void changeLocationFromTheLongPressMovesTheDeviceToTheRoom() throws Exception {
        // The menu offers the move once the page has the home's rooms; a later sync of the rooms empties them for a
        // second, which closes the dialog as having none: the ones still queued are dropped.
        waitFor(() -> "Kitchen".equals(roomShown("Desk plug")));
        Wait.serialTasksDropped();
        Touch.longPress(Touch.row(list, 1));
        waitFor(() -> menu(dashboard.get()) != null);
        Touch.tap(menu(dashboard.get()).requireView(), DevicePopupPresenter.ACTION_LOCATION_CHANGE_DEVICE
                + BottomMenuItem.DEFAULT_ID_BOTTOM_MENU_ITEM);
        waitFor(() -> child(homePage, DeviceLocationFragment.class) != null);
        View dialog = child(homePage, DeviceLocationFragment.class).requireView();
        waitFor(() -> "Kitchen".equals(((TextView) dialog.findViewById(R.id.new_location)).getText().toString()));
        Touch.tap(dialog, R.id.yes_remove);
        waitFor(() -> homePage.getChildFragmentManager().findFragmentByTag("Confirm") != null);
        Touch.tap(((AcceptDialog) homePage.getChildFragmentManager().findFragmentByTag("Confirm")).requireView(),
                R.id.ok_button);

        waitFor(() -> "Kitchen".equals(roomShown("Hall lamp")));
        String kitchen = assignments().stream().filter(d -> "Desk plug".equals(d.getDeviceName())).findFirst().get().getAreaToken();
        assertEquals(kitchen, assignments().stream().filter(d -> "Hall lamp".equals(d.getDeviceName())).findFirst().get()
                .getAreaToken());
    }

    /** The room a device's row on the devices page names. */
    private String roomShown(String name) {
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getDeviceName())) {
                return ((TextView) Touch.row(list, i).findViewById(R.id.tv_dev_room_item_dev)).getText().toString();
            }
        }
        return null;
    }

    /** ADD, at the end of the devices page, then Camera lists the camera type to pick. */
    @Test
    public void addThenCameraListsTheCameraType() {
        Touch.tap(Touch.row(list, list.getAdapter().getItemCount() - 1));
        waitFor(() -> child(homePage, AddDeviceFragment.class) != null && child(homePage, AddDeviceFragment.class).getView() != null);
        RecyclerView categories = child(homePage, AddDeviceFragment.class).requireView().findViewById(R.id.rv_device);
        waitFor(() -> categories.getAdapter().getItemCount() == 9);
        Touch.tap(Touch.row(categories, 3));
        waitFor(() -> child(homePage, ListCameraFragment.class) != null && child(homePage, ListCameraFragment.class).getView() != null);

        RecyclerView types = child(homePage, ListCameraFragment.class).requireView().findViewById(R.id.recyclerCamera);
        assertEquals(devices.getString(R.string.camera_vsmart),
                ((TextView) Touch.row(types, 0).findViewById(R.id.textName)).getText().toString());
    }

    /** A tap on the view once its screen shows it (the tabs show once the home's devices are loaded). */
    private static void tapOnceShown(View view) {
        waitFor(view::isShown);
        Touch.tap(view);
    }

    /**
     * A tap on the rooms page's tab of physical devices once the room in focus shows its devices; while it shows none,
     * a user pulls the page to refresh it (the page drops refreshes within 5 s of the last).
     */
    private static void roomDevicesTab(RoomFragment rooms) {
        View tab = ((TabLayout) rooms.requireView().findViewById(R.id.tabs)).getTabAt(1).view;
        waitFor(() -> {
            if (!tab.isShown()) rooms.onRefresh();
            return tab.isShown();
        });
        Touch.tap(tab);
    }

    /**
     * A tap on a tab of the rooms page (rooms or devices); its pager then scrolls the page in, as the frames a phone
     * draws would move it (Robolectric draws none).
     */
    private static void homeTab(HomeFragment home, View tab) {
        Touch.tap(tab);
        ViewPager pager = home.requireView().findViewById(R.id.home_viewpager);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The bottom menu the activity shows, if any. */
    public static BottomMenuLayout menu(FragmentActivity activity) {
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof BottomMenuLayout && shown.getView() != null) return (BottomMenuLayout) shown;
        }
        return null;
    }

    private boolean listedAtCloud(String name) {
        return assignments().stream().anyMatch(device -> name.equals(device.getDeviceName()));
    }

    private static List<DeviceEntity> assignments() {
        return call(ApiUtils.getDeviceService().getListAssignments(bearer(),
                AppTokenManager.getInstance().getHomeToken(RuntimeEnvironment.getApplication()), 0, 500))
                .getData().getAssignmentList();
    }

    private static String bearer() {
        return AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
    }

    private static <T> T call(retrofit2.Call<T> call) {
        try {
            return call.execute().body();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private DeviceEntity item(String name) {
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getDeviceName())) return adapter.getItem(i);
        }
        throw new AssertionError(name + " not listed: " + names());
    }

    private List<String> names() {
        return names((DeviceListAdapter) list.getAdapter());
    }

    /** The devices' names; an owner's list ends with an entry with no device, the add button. */
    private static List<String> names(DeviceListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getDeviceName() != null) names.add(adapter.getItem(i).getDeviceName());
        }
        return names;
    }

    public static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment page : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) return type.cast(page);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
