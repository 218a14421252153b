/*
 * Logs in to a CloudServer account that owns one home, follows the login's started intent into
 * DashboardActivity, and taps the fifth navigation tab to reach SettingsFragment. Each test then
 * drives one settings flow through taps, typing and activity results, and checks the outcome at
 * the server through ApiUtils calls or in the views it left behind. Screens opened from the tab
 * live in the settings fragment's child manager, while the logout confirmation and the language
 * sheet are in the activity's manager. openSettings may run again mid-test after the dashboard is
 * destroyed, so that a fresh dashboard picks up saved state such as the theme or the gateway.
 * tearDown resets that shared state: activities, night mode, server and preferences.
 */
package com.galrelia.smarthome.ui.setting;

import static com.galrelia.smarthome.Touch.tap;
import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.login.LoginActivityTest.logIn;
import static com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest.shown;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.mode.FavSceneCreate;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.model.user.UserRefreshToken;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.lamp.ModePicFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.dialog.ConfigBrDialog;
import com.galrelia.smarthome.ui.dialog.TimePickDialog;
import com.galrelia.smarthome.ui.dialog.ContextMenuDialog;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.setting.favdevc.FavouriteDeviceFragment;
import com.galrelia.smarthome.ui.setting.favmode.FavouriteModeFragment;
import com.galrelia.smarthome.ui.setting.led.ChooseColorLedFragment;
import com.galrelia.smarthome.ui.setting.led.CoordinatorSettingFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.google.gson.JsonObject;
import com.marcinmoskala.arcseekbar.ArcSeekBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings tab of the dashboard the login opens, against the cloud stand-in:
 * logging out, editing the profile and its picture and changing the password, choosing the language, picking a
 * favourite device, seeing and removing favourite scenes, setting the gateway's LED.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The account that ownerWithHome registers and that the login types; the password test later
     * signs in with a new password instead.
     */
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "Secret@123";

    /**
     * A new server per test, so each test starts with exactly one home and no devices, scenes or
     * favourites.
     */
    private CloudServer cloud;
    /**
     * Kept so tearDown can destroy it; it is always set once setUp has passed the login step.
     */
    private ActivityController<LoginActivity> login;
    /**
     * Replaced each time openSettings runs; tearDown destroys only the latest one and skips it if
     * setUp failed before it was set.
     */
    private ActivityController<DashboardActivity> dashboard;
    private DashboardActivity activity;
    /**
     * Assigned inside openSettings's wait condition, so after a reopen it refers to the new
     * dashboard's fragment.
     */
    private SettingsFragment settings;
    /**
     * The home as returned by ownerWithHome; the LED test changes its gateway id and sends it back
     * to the server.
     */
    private AreaEntity home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        home = ownerWithHome(cloud, USER, PASSWORD);
        // logIn drives the login screen with the account's credentials; its result is the intent
        // it starts, awaited just below.
        login = logIn(USER, PASSWORD);
        // peek leaves the started intent in place, so getNextStartedActivity on the next line can
        // still take it and build the dashboard from it.
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        openSettings(Robolectric.buildActivity(DashboardActivity.class, shadowOf(login.get()).getNextStartedActivity()));
    }

    /** Starts the dashboard and taps its SET tab. */
    private void openSettings(ActivityController<DashboardActivity> started) {
        dashboard = started.setup();
        activity = dashboard.get();
        // ContentFragment holds the navigation bar, so the tab cannot be tapped until it is shown.
        waitFor(() -> shown(activity.getSupportFragmentManager(), ContentFragment.class) != null);
        ViewGroup tabs = shown(activity.getSupportFragmentManager(), ContentFragment.class).requireView()
                .findViewById(R.id.linear_navigation);
        // Child index 4 of linear_navigation is taken as the SET tab, so this depends on the order
        // of that layout's children.
        tap(tabs.getChildAt(4));
        // The assignment inside the condition keeps the fragment once it is found; the user-data
        // check also waits for the account data to be stored before any row is tapped.
        waitFor(() -> (settings = shown(activity.getSupportFragmentManager(), SettingsFragment.class)) != null
                && UserPreferencesUtils.getUserData(activity) != null);
    }

    @After
    public void tearDown() {
        if (dashboard != null) dashboard.destroy();
        login.destroy();
        // Night mode is process-wide, and the theme test switches it, so it is reset to follow the
        // system before the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        cloud.stop();
        // commit clears the tokens, the language and the theme choice before the next test's setUp
        // reads them.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** The SET tab's rows show on a phone's screen, each one a finger can tap. */
    @Test
    public void setTabRowsShow() {
        // Every row from the account to logout is checked; a row added to the tab is only checked
        // if its id is added here.
        for (int row : new int[] {R.id.rl_account, R.id.rl_my_home, R.id.rl_devices, R.id.rl_fav_device, R.id.rl_fav_mode,
                R.id.rl_language, R.id.rl_theme, R.id.rl_device_icon, R.id.rl_invitations, R.id.rl_notification,
                R.id.rl_clear_temporary_data, R.id.support, R.id.btn_logout}) {
            Touch.usable(settings.requireView().findViewById(row));
        }
    }

    @Test
    public void logoutRevokesTheSessionAndOpensLogin() throws Exception {
        // Read before logout, since logout empties the stored session; the same refresh token is
        // sent to the server at the end.
        String refresh = AppTokenManager.getInstance().getRefreshToken(activity);
        tap(settings.requireView(), R.id.btn_logout);
        // The confirmation is a ChooseDialog in the activity's manager, not in the settings
        // fragment's.
        waitFor(() -> shown(activity.getSupportFragmentManager(), ChooseDialog.class) != null);
        View confirm = shown(activity.getSupportFragmentManager(), ChooseDialog.class).requireView();
        // Its title and message above its two buttons, and no button that its code doesn't wire.
        assertTrue(Touch.usable(confirm.findViewById(R.id.title)).getBottom() <= Touch.usable(confirm.findViewById(R.id.msg)).getTop());
        assertTrue(confirm.findViewById(R.id.msg).getBottom() <= Touch.usable(confirm.findViewById(R.id.cancel_button)).getTop());
        // The dialog's layout also holds yes_remove and cancel_remove, which must stay hidden on
        // this confirmation.
        assertFalse(confirm.findViewById(R.id.yes_remove).isShown() || confirm.findViewById(R.id.cancel_remove).isShown());
        tap(confirm, R.id.ok_button);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTokenManager.getInstance().getAccessTokenOnly(activity).isEmpty());
        // A 401 for the pre-logout refresh token shows the server revoked the session, not only
        // that the app forgot it.
        assertEquals(401, ApiUtils.getUserServiceOauth2().refreshToken(new UserRefreshToken(refresh)).execute().code());
    }

    @Test
    public void editedNameAndNewPasswordReachTheCloud() throws Exception {
        // My account, its edit screen and the password dialog are all in the settings fragment's
        // child manager.
        FragmentManager screens = settings.getChildFragmentManager();
        View edit = accountEdit(screens);
        Touch.type(edit, R.id.edt_username, "Lan Nguyen");
        tap(edit, R.id.btn_save);
        waitFor(() -> shown(screens, AcceptDialog.class) != null);
        // The name typed in edt_username is read back from the server as the account's last name.
        assertEquals("Lan Nguyen", ApiUtils.getUserServiceOauth2().getAccountDetail(
                AppTokenManager.getInstance().getAccessToken(activity)).execute().body().getLastName());
        // Dismissing the success dialog closes the edit screen and returns to
        // AccountSettingFragment, whose password button is tapped next.
        tap(shown(screens, AcceptDialog.class).requireView(), R.id.ok_button);
        waitFor(() -> shown(screens, AccountSettingEditFragment.class) == null);

        tap(shown(screens, AccountSettingFragment.class).requireView(), R.id.button_change_pass);
        waitFor(() -> shown(screens, ChangePasswordDialog.class) != null);
        View dialog = shown(screens, ChangePasswordDialog.class).requireView();
        Touch.type(dialog, R.id.old_pass, PASSWORD);
        Touch.type(dialog, R.id.new_pass, "Changed@456");
        Touch.type(dialog, R.id.new_pass_confirm, "Changed@456");
        tap(dialog, R.id.btn_change_pass);
        // The dialog closing is taken as the change having gone through; the sign-in below proves
        // it at the server.
        waitFor(() -> shown(screens, ChangePasswordDialog.class) == null);

        // A 200 for a password sign-in with the new password shows the server stored it.
        assertEquals(200, ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, "Changed@456", null,
                "password", "", "", "ANDROID", "en")).execute().code());
    }

    @Test
    public void pictureChosenFromTheGalleryBecomesTheProfilePicture() throws Exception {
        // A 40 by 30 PNG in the app's cache, which the gallery result below points at by a file
        // Uri.
        File png = new File(activity.getCacheDir(), "portrait.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Granted up front so the avatar menu goes straight to starting the picker or camera
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentManager screens = settings.getChildFragmentManager();
        View edit = accountEdit(screens);
        Intent pick = avatarMenu(screens, edit, "Choose from gallery");
        // The gallery answers with the picture the user picked.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        savedPictureIsServed(screens, edit);
    }

    /** "Take a photo" hands the camera a file it may write, and the photo becomes the profile picture. */
    @Test
    public void photoTakenWithTheCameraBecomesTheProfilePicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs(); // as on a phone
        // On a phone DCIM lies in the external storage; Robolectric keeps the two apart unless told. FileProvider
        // keeps the paths it found first in this JVM (a static cache): this test's app finds its own.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The private field sCache is reached by reflection; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and the test fails here.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        FragmentManager screens = settings.getChildFragmentManager();
        View edit = accountEdit(screens);
        Intent capture = avatarMenu(screens, edit, "Take a photo");
        // The camera writes its picture to the file that the screen's URI names in the camera folder, then answers.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri must come from the app's own FileProvider authority, so the camera gets a
        // content Uri it may write to.
        assertEquals("com.galrelia.smarthome.provider", output.getAuthority());
        // The picture is written under the Uri's last path segment in DCIM/Camera, which assumes
        // the provider maps that folder by that name.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, output.getLastPathSegment()));
        // The result carries no data, as a camera given EXTRA_OUTPUT answers, so the screen has to
        // read the picture from the file it named.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        savedPictureIsServed(screens, edit);
    }

    /** Taps the avatar and the menu's item; the intent that the item starts. */
    private Intent avatarMenu(FragmentManager screens, View edit, String item) {
        tap(edit, R.id.img_avatar);
        waitFor(() -> shown(screens, ContextMenuDialog.class) != null);
        // Both texts are collected into one list, photo first and gallery second, so index 0 and
        // index 1 below always mean those items.
        ArrayList<View> found = new ArrayList<>();
        shown(screens, ContextMenuDialog.class).requireView().findViewsWithText(found, "Take a photo", View.FIND_VIEWS_WITH_TEXT);
        shown(screens, ContextMenuDialog.class).requireView().findViewsWithText(found, "Choose from gallery", View.FIND_VIEWS_WITH_TEXT);
        // The menu's rows lie one under another.
        assertTrue(Touch.usable((View) found.get(0).getParent()).getBottom() <= Touch.usable((View) found.get(1).getParent()).getTop());
        tap((View) found.get(item.equals("Take a photo") ? 0 : 1).getParent());
        // Takes the started intent off the queue, so it can be passed back to receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Saves the edit; the cloud keeps the uploaded picture as the profile's and serves it back. */
    private void savedPictureIsServed(FragmentManager screens, View edit) throws Exception {
        tap(edit, R.id.btn_save);
        waitFor(() -> shown(screens, AcceptDialog.class) != null);

        assertEquals("Update profile success",
                ((TextView) shown(screens, AcceptDialog.class).requireView().findViewById(R.id.msg)).getText().toString());
        // The URL the server now gives as the profile picture, fetched below to compare bytes.
        String url = ApiUtils.getUserServiceOauth2().getAccountDetail(AppTokenManager.getInstance().getAccessToken(activity))
                .execute().body().getProfileImageUrl();
        // The app uploads the picture re-encoded (ImageUtils.getCompressed), as this file.
        File[] uploaded = new File(activity.getExternalCacheDir(), "ImageCompressor").listFiles();
        try (InputStream served = new URL(url).openStream()) {
            // uploaded[0] takes the first file in ImageCompressor, which holds only what this
            // test's upload created; the bytes served must equal it exactly.
            assertArrayEquals(Files.readAllBytes(uploaded[0].toPath()), served.readAllBytes());
        }
    }

    @Test
    public void chosenLanguageIsKeptAndSentToTheCloud() {
        tap(settings.requireView(), R.id.rl_language);
        waitFor(() -> shown(activity.getSupportFragmentManager(), BottomMenuLanguageLayout.class) != null);
        tap(shown(activity.getSupportFragmentManager(), BottomMenuLanguageLayout.class).requireView(), R.id.relative_en);
        // Waits until the server has recorded a language for the account, since the choice is sent
        // asynchronously.
        waitFor(() -> cloud.language(USER) != null);

        assertEquals("en", cloud.language(USER));
        // The choice is also kept locally under the language key with en as its value.
        assertEquals("en", PreferencesUtiles.getSpString(activity, "language", ""));

        // The Dark row's one circle turns the dark theme on, on which the SET tab's words stay readable.
        tap(settings.requireView(), R.id.rl_theme);
        // Row 1 of list_theme is the Dark row; the cast to AdapterView means the theme list is a
        // ListView-style view, not a RecyclerView.
        ViewGroup dark = (ViewGroup) Touch.row((AdapterView<?>) settings.requireView().findViewById(R.id.list_theme), 1);
        View circle = null;
        // The loop runs from the last child to the first and keeps overwriting, so circle ends as
        // the lowest-index visible RadioButton; if none is visible it stays null and the tap
        // fails.
        for (int i = dark.getChildCount() - 1; i >= 0; i--) if (dark.getChildAt(i) instanceof RadioButton && dark.getChildAt(i).isShown()) circle = dark.getChildAt(i);
        tap(circle);
        // A full pause, stop and destroy, then a new dashboard from the same intent, so the theme
        // is applied as the activity is created.
        dashboard.pause().stop().destroy();
        openSettings(Robolectric.buildActivity(DashboardActivity.class, dashboard.getIntent()));
        // The window's background colour is read as the ground, which requires the decor view's
        // background to be a ColorDrawable.
        int ground = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        TextView account = (TextView) Touch.usable(settings.requireView().findViewById(R.id.rl_account));
        // Luminance runs from 0 to 1: white text at 1.0 on a black ground at 0.0 passes, while
        // grey text at 0.6 on a ground at 0.2 fails, since the gap of 0.4 is not above 0.5.
        assertTrue(Color.luminance(account.getCurrentTextColor()) > Color.luminance(ground) + 0.5f);
    }

    /** The language screen lists the app's two languages and marks the saved one. */
    @Test
    public void languageScreenListsTheLanguagesAndMarksTheSavedOne() {
        // Saved before the screen is built, so the list reads vi when it binds and marks the
        // second row.
        PreferencesUtiles.setSpString(activity, "language", "vi");
        // No row of the app opens this screen: it is added to the dashboard here.
        LanguageFragment languages = new LanguageFragment();
        // commitNow makes the view exist at once, so requireView on the next line does not throw.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, languages).commitNow();
        RecyclerView list = languages.requireView().findViewById(R.id.list_lang);

        assertEquals("English", ((TextView) Touch.row(list, 0).findViewById(R.id.text_lang)).getText().toString());
        assertEquals("Tiếng Việt", ((TextView) Touch.row(list, 1).findViewById(R.id.text_lang)).getText().toString());
        // Row 1, the second language, is the one checked because vi was saved above.
        assertTrue(((RadioButton) Touch.row(list, 1).findViewById(R.id.rb_lang_choice)).isChecked());
    }

    @Test
    public void deviceTappedOnFavouriteDevicesBecomesAFavouriteAndDoneGoesBack() throws Exception {
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        // createDevice's data comes back as a map, and only its deviceToken is kept to compare
        // with the favourite below.
        String device = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("Plug", null,
                ThingType.XiaomiPlug.getType(), "", "", null, "", AppTokenManager.getInstance().getHomeToken(activity), "Desk plug",
                null, null, null)).execute().body().getData()).get("deviceToken");
        FragmentManager screens = settings.getChildFragmentManager();
        tap(settings.requireView(), R.id.rl_fav_device);
        waitFor(() -> shown(screens, FavouriteDeviceFragment.class) != null);
        View favourites = shown(screens, FavouriteDeviceFragment.class).requireView();
        RecyclerView list = favourites.findViewById(R.id.list_devices);
        // The device list is filled asynchronously; the only device in the new home becomes row 0.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        tap(Touch.row(list, 0));
        // The tick follows the server's answer, so the test waits for it before reading the
        // favourites.
        waitFor(() -> ((CheckBox) Touch.row(list, 0).findViewById(R.id.fav_check)).isChecked());

        // The first and only DEVICE favourite must reference the device just created.
        assertEquals(device, ApiUtils.getModeService().getListFavouriteData(bearer, "DEVICE").execute().body().getData().get(0).getReference());
        tap(favourites, R.id.btn_done);
        // The done button has to remove the favourites screen from the child manager.
        waitFor(() -> shown(screens, FavouriteDeviceFragment.class) == null);
    }

    /** The favourite-scene picker shows the two favourite scenes ticked, and a tap on one removes it at the cloud. */
    @Test
    public void favouriteScenesShowTickedAndATapRemovesOne() throws Exception {
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        for (String name : new String[] {"Morning", "Evening"}) {
            // Each scene is created through the command-groups endpoint with just a name and the
            // home; its id is read from the answer.
            String scene = CloudHomeTest.call(cloud, bearer, "POST", "smh/command-services/v1/command-groups", "{\"name\":\""
                    + name + "\",\"homeToken\":\"" + home.getToken() + "\"}").getAsJsonObject().get("id").getAsString();
            // Marking both scenes as favourites before the picker opens is why both rows are
            // expected ticked.
            ApiUtils.getModeService().createFavScene(bearer, new FavSceneCreate(scene, "SCENE")).execute();
        }
        FragmentManager screens = settings.getChildFragmentManager();
        tap(settings.requireView(), R.id.rl_fav_mode);
        waitFor(() -> shown(screens, FavouriteModeFragment.class) != null);
        RecyclerView list = shown(screens, FavouriteModeFragment.class).requireView().findViewById(R.id.list_scenes);
        // Exactly two rows, one per scene made above.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        for (int row = 0; row < 2; row++) assertTrue(((CheckBox) Touch.row(list, row).findViewById(R.id.fav_check)).isChecked());

        // Tapping a ticked row removes that scene's favourite, so the server's SCENE list drops
        // from two entries to one.
        tap(Touch.row(list, 0));
        waitFor(() -> {
            // The lambda cannot throw IOException, so the call's failure is rethrown unchecked and
            // fails the wait.
            try {
                return ApiUtils.getModeService().getListFavouriteData(bearer, "SCENE").execute().body().getData().size() == 1;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A scene without a name is listed with the others on the favourite-scene picker, whose search still finds. */
    @Test
    public void sceneWithoutANameIsListedAndTheSearchFindsTheOthers() throws Exception {
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        // The first scene has no name field at all, only the home.
        CloudHomeTest.call(cloud, bearer, "POST", "smh/command-services/v1/command-groups", "{\"homeToken\":\"" + home.getToken() + "\"}");
        CloudHomeTest.call(cloud, bearer, "POST", "smh/command-services/v1/command-groups", "{\"name\":\"Morning\",\"homeToken\":\""
                + home.getToken() + "\"}");
        FragmentManager screens = settings.getChildFragmentManager();
        tap(settings.requireView(), R.id.rl_fav_mode);
        waitFor(() -> shown(screens, FavouriteModeFragment.class) != null);
        View favourites = shown(screens, FavouriteModeFragment.class).requireView();
        RecyclerView list = favourites.findViewById(R.id.list_scenes);
        // Both scenes are listed, the one without a name included.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The lower-case query morn still matches Morning, and the unnamed scene must not break
        // the filter.
        Touch.type(favourites, R.id.action_search, "morn");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Morning", ((TextView) Touch.row(list, 0).findViewById(R.id.device_name)).getText().toString());
    }

    /**
     * In a home with a gateway and a coordinator, the LED screen of the SET tab sends the colour, the
     * night brightness and the night hours chosen in its dialogs to the coordinator's command item, and shows them.
     */
    @Test
    public void ledColourAndNightSettingsReachTheCoordinator() throws Exception {
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        // The coordinator is created in the home with an empty map; it has no command link yet.
        DeviceEntity coordinator = device(bearer, home.getToken(), ThingType.Coordinator.getType(), "Coordinator", new HashMap<>());
        // Linking the command channel to coordinator_command is what later appears as the
        // item_name of the sent command.
        coordinator.setItemChannelLinkHashMap(new HashMap<>(Map.of("command", List.of("coordinator_command"))));
        ApiUtils.getDeviceService().updateDevice(bearer, coordinator.getDeviceToken(), coordinator).execute();
        home.setGatewayId("gw-1");
        // The home now carries gateway id gw-1 at the server.
        ApiUtils.getAreaService().updateArea(bearer, home.getToken(), home).execute();
        // The gateway the login keeps from the home; the dashboard opened again finds the coordinator.
        AppTokenManager.getInstance().setGatewayPw(activity, "gw-1");
        dashboard.pause().stop().destroy();
        // A new dashboard has to load the home again so the settings can find the coordinator and
        // show the LED row.
        openSettings(Robolectric.buildActivity(DashboardActivity.class, dashboard.getIntent()));
        FragmentManager screens = settings.getChildFragmentManager();
        // The row opens the screen once the settings have found the home's coordinator.
        waitFor(() -> {
            View row = settings.requireView().findViewById(R.id.rl_config_led);
            // The row is tapped only while it is shown and the screen is not yet open, so the
            // polling never sends a second tap.
            if (shown(screens, CoordinatorSettingFragment.class) == null && row.isShown()) tap(row);
            return shown(screens, CoordinatorSettingFragment.class) != null;
        });
        CoordinatorSettingFragment led = shown(screens, CoordinatorSettingFragment.class);
        // The colour, brightness and time dialogs all open in the LED screen's own child manager.
        FragmentManager dialogs = led.getChildFragmentManager();

        tap(led.requireView(), R.id.color_on);
        waitFor(() -> shown(dialogs, ModePicFragment.class) != null);
        // Row 2 of the mode list leads to ChooseColorLedFragment, whose confirm applies the chosen
        // colour.
        tap(Touch.row((RecyclerView) shown(dialogs, ModePicFragment.class).requireView().findViewById(R.id.list_mode), 2));
        tap(shown(dialogs, ChooseColorLedFragment.class).requireView(), R.id.btn_confirm);
        RecyclerView brightness = led.requireView().findViewById(R.id.list_br);
        tap(Touch.row(brightness, 2));
        waitFor(() -> shown(dialogs, ConfigBrDialog.class) != null);
        ((ArcSeekBar) shown(dialogs, ConfigBrDialog.class).requireView().findViewById(R.id.seek_bar)).setProgress(29);
        tap(shown(dialogs, ConfigBrDialog.class).requireView(), R.id.yes_remove);
        RecyclerView hours = led.requireView().findViewById(R.id.list_time);
        tap(Touch.row(hours, 2));
        waitFor(() -> shown(dialogs, TimePickDialog.class) != null);
        ((NumberPicker) shown(dialogs, TimePickDialog.class).requireView().findViewById(R.id.time_picker)).setValue(22);
        tap(shown(dialogs, TimePickDialog.class).requireView(), R.id.yes_remove);
        tap(led.requireView(), R.id.btn_save);
        // The result dialog is a plain Dialog, not a fragment, so it is found through
        // ShadowDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Reads back the values the server stored for the coordinator after the command was sent.
        JsonObject sent = cloudDevice(cloud, bearer, coordinator.getDeviceToken()).getAsJsonObject("values");
        assertEquals("coordinator_command", sent.get("item_name").getAsString());
        // The commands are joined by commas; the LED ON part is 255 136 0, the bytes FF, 88 and 00
        // of the colour asserted on the button below.
        assertEquals("LED ON 255 136 0,PERIOD 24 72 88,LED INTENSITY 255 0,LED INTENSITY 128 1,LED INTENSITY 77 2",
                sent.get("value").getAsString());
        assertEquals(activity.getString(R.string.send_command_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg)).getText().toString());
        // The left button dismisses the result dialog before the LED screen's own views are
        // checked.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
        assertEquals(0xFFFF8800, ((GradientDrawable) led.requireView().findViewById(R.id.color_on).getBackground()).getColor().getDefaultColor());
        // The off colour was not changed in this test, so it must still show red.
        assertEquals(Color.RED, ((GradientDrawable) led.requireView().findViewById(R.id.color_off).getBackground()).getColor().getDefaultColor());
        assertEquals("30%", ((TextView) Touch.row(brightness, 2).findViewById(R.id.time)).getText().toString());
        // The hours row shows the chosen start of 22 with the end of 06:00.
        assertEquals("22:00 - 06:00", ((TextView) Touch.row(hours, 2).findViewById(R.id.time)).getText().toString());
    }

    /** My account's edit screen, opened from the settings tab. */
    private View accountEdit(FragmentManager screens) {
        // The account screen opens in the settings fragment's child manager, and its edit button
        // opens the edit screen on top of it.
        tap(settings.requireView(), R.id.rl_account);
        waitFor(() -> shown(screens, AccountSettingFragment.class) != null);
        tap(shown(screens, AccountSettingFragment.class).requireView(), R.id.btn_edit);
        waitFor(() -> shown(screens, AccountSettingEditFragment.class) != null);
        return shown(screens, AccountSettingEditFragment.class).requireView();
    }
}
