package com.galrelia.smarthome.ui.setting.invitation;

import static com.galrelia.smarthome.Touch.tap;
import static com.galrelia.smarthome.ui.mode.CloudHomeTest.shown;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.error.ErrorMessageRepository;
import com.galrelia.smarthome.service.device.ErrorMessageService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.invitation.InviteRequest;
import com.galrelia.smarthome.service.model.invitation.InviteeData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.setting.SettingsFragment;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.toast.ToastQueue;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.CallApiHelperTest;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Invitations against the cloud stand-in: an owner invites the user whose QR code they scan, from the
 * Settings tab, as a member with a scene or as an admin; the invitation reaches the invitee, whose
 * accept from their Settings tab makes the home appear in their list, and the owner's notification history
 * shows the answer; scanning one's own QR code on InvitePeopleFragment is refused with the app's message,
 * the code of someone without an account with the cloud's message for its error code.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    private static final String OWNER = "owner@example.com";
    private static final String GUEST = "guest@example.com";

    private CloudServer cloud;
    private java.util.concurrent.Executor callbacks;
    private ActivityController<DashboardActivity> dashboard;
    private DashboardActivity activity;
    private String home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(GUEST, "secret-2");
        callbacks = Wait.callbacksOnMainThread();
        home = CallApiHelperTest.ownerWithHome(cloud, OWNER, "secret-1").getToken();
    }

    @After
    public void tearDown() throws Exception {
        if (dashboard != null) dashboard.destroy();
        // The cloud's error messages that a dashboard kept, in memory and in its database, go with the test.
        Wait.serialTasksDropped();
        Thread wipe = new Thread(new ErrorMessageRepository(RuntimeEnvironment.getApplication())::deleteTable);
        wipe.start();
        wipe.join();
        ErrorMessageService.INSTANCE.setErrorMessageList(new ArrayList<>());
        BaseActivity.Companion.setMsgErrors(null);
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void memberInvitedWithASceneAcceptsAndTheHomeAppearsInTheirList() throws Exception {
        String owner = bearer(OWNER, "secret-1");
        String scene = call(owner, "POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\""
                + home + "\",\"commands\":[]}").get("id").getAsString();
        login(OWNER, "secret-1");
        Fragment devices = memberDeviceChoice();
        tap(devices.requireView().findViewById(R.id.btn_done));
        Fragment scenes = shown(activity, InviteSceneFragment.class);
        tap(row(scenes.requireView().findViewById(R.id.list_scenes)));
        tap(scenes.requireView().findViewById(R.id.btn_done));
        // Back leaves the success box up; its button closes it and goes back from the invitation's screens.
        shown(activity, AcceptDialog.class).requireDialog().onBackPressed();
        tap(shown(activity, AcceptDialog.class).requireView().findViewById(R.id.ok_button));
        waitFor(() -> SubmitOtpFragmentTest.shown(activity.getSupportFragmentManager(), InviteSceneFragment.class) == null);

        String guest = bearer(GUEST, "secret-2");
        waitFor(() -> invitationsOf(guest).size() == 1);
        InviteeData invitation = invitationsOf(guest).get(0);
        assertEquals("MEMBER", invitation.getInvitation().getRole());
        assertEquals(List.of(scene), invitation.getInvitation().getAllowedScenes());

        ActivityController<DashboardActivity> owners = dashboard; // left open until the guest is done, as on the owner's phone
        login(GUEST, "secret-2");
        settingsTab();
        tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_invitations));
        tap(row(shown(activity, InviteMessageFragment.class).requireView().findViewById(R.id.list_invitations)));
        Fragment accept = shown(activity, InvitationAcceptFragment.class);
        assertTrue(((TextView) accept.requireView().findViewById(R.id.invite_message)).getText().toString().contains("Sea house"));
        tap(accept.requireView().findViewById(R.id.btn_accept));

        waitFor(() -> homesOf(guest).contains(home));
        owners.pause().stop().destroy();
    }

    /**
     * Back from the scene choice before the home's scenes have come; their answer, come late, leaves the app
     * running, and the scene choice opened again lists the scene.
     */
    @Test
    public void sceneChoiceLeftBeforeItsScenesComeListsThemWhenOpenedAgain() throws Exception {
        call(bearer(OWNER, "secret-1"), "POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\""
                + home + "\",\"commands\":[]}");
        login(OWNER, "secret-1");
        Fragment devices = memberDeviceChoice();
        synchronized (cloud) { // the cloud answers nothing meanwhile, as over a slow network
            tap(devices.requireView().findViewById(R.id.btn_done));
            Fragment scenes = shown(activity, InviteSceneFragment.class);
            tap(scenes.requireView().findViewById(R.id.btn_back));
            waitFor(() -> scenes.getView() == null);
        }

        tap(devices.requireView().findViewById(R.id.btn_done));
        row(shown(activity, InviteSceneFragment.class).requireView().findViewById(R.id.list_scenes));
    }

    /** The device choice's search finds a device though its name holds the word in small letters. */
    @Test
    public void deviceSearchTypedWithACapitalFindsTheDevice() throws Exception {
        CurtainOneLayerFragmentTest.device(bearer(OWNER, "secret-1"), home, ThingType.Curtain1New.getType(), "Living curtain",
                new HashMap<>());
        login(OWNER, "secret-1");
        Fragment devices = memberDeviceChoice();
        RecyclerView list = devices.requireView().findViewById(R.id.list_devices);
        row(list);

        Touch.type(devices.requireView(), R.id.searchView, "Curtain");

        assertEquals("Living curtain", ((TextView) Touch.row(list, 0).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void adminInvitationReachesTheInvitee() throws Exception {
        login(OWNER, "secret-1");
        RoleChooseFragment role = roleChosenFor(GUEST);
        tap(role.requireView().findViewById(R.id.layout_admin));
        tap(role.requireView().findViewById(R.id.btn_continue));

        String guest = bearer(GUEST, "secret-2");
        waitFor(() -> invitationsOf(guest).size() == 1);
        assertEquals("ADMIN", invitationsOf(guest).get(0).getInvitation().getRole());
    }

    /** The owner's notification history lists the guest's answer. */
    @Test
    public void acceptedInvitationShowsInTheOwnersNotificationHistory() throws Exception {
        ApiUtils.getInvitationService().sendInvitationPeople(bearer(OWNER, "secret-1"), new InviteRequest(
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), home, GUEST, OWNER, "ADMIN")).execute();
        String guest = bearer(GUEST, "secret-2");
        String id = ApiUtils.getInvitationService().getInvitationMessages(guest, GUEST).execute().body().getData().get(0)
                .getInvitation().getId();
        ApiUtils.getInvitationService().acceptInvitationPeople(guest, id).execute();
        login(OWNER, "secret-1");

        settingsTab();
        tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_notification));
        Fragment history = shown(activity, com.galrelia.smarthome.ui.setting.notification.NotificationFragment.class);
        RecyclerView list = history.requireView().findViewById(R.id.list_statistic);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        assertEquals(GUEST + " accepted the invitation",
                ((TextView) Touch.row(list, 0).findViewById(R.id.status)).getText().toString());
    }

    /**
     * The guest rejects the invitation; the progress gives up before the cloud answers and the guest leaves
     * the list. The late answer leaves the app running, and the list, opened again, has no invitation.
     */
    @Test
    public void rejectAnsweredAfterTheGuestLeftTheListLeavesTheAppRunning() throws Exception {
        invitedAsMember();
        login(GUEST, "secret-2");
        settingsTab();
        tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_invitations));
        Fragment invitations = shown(activity, InviteMessageFragment.class);
        tap(row(invitations.requireView().findViewById(R.id.list_invitations)).findViewById(R.id.img_remove_invite));
        synchronized (cloud) { // the cloud answers only once the guest has left
            tap(shown(activity, ChooseDialog.class).requireView().findViewById(R.id.ok_button));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            tap(invitations.requireView().findViewById(R.id.btn_back));
        }

        tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_invitations));
        View none = shown(activity, InviteMessageFragment.class).requireView().findViewById(R.id.text_no_invitation);
        waitFor(none::isShown);
    }

    /**
     * The owner cancels the invitation still waiting; the progress gives up before the cloud answers and the
     * owner leaves the list. The late answer leaves the app running, and the list, opened again, has no one.
     */
    @Test
    public void cancelAnsweredAfterTheOwnerLeftTheListLeavesTheAppRunning() throws Exception {
        invitedAsMember();
        login(OWNER, "secret-1");
        Fragment myHome = myHome();
        tap(myHome.requireView().findViewById(R.id.linear_add_member));
        Fragment people = shown(activity, InvitePeopleFragment.class);
        tap(row(people.requireView().findViewById(R.id.waiting_list)).findViewById(R.id.img_remove_invite));
        synchronized (cloud) { // the cloud answers only once the owner has left
            tap(shown(activity, ChooseDialog.class).requireView().findViewById(R.id.ok_button));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            tap(people.requireView().findViewById(R.id.btn_back));
        }

        tap(myHome.requireView().findViewById(R.id.linear_add_member));
        View none = shown(activity, InvitePeopleFragment.class).requireView().findViewById(R.id.text_no_member);
        waitFor(none::isShown);
    }

    @Test
    public void scanningOnesOwnCodeIsRefusedAndSendsNoInvitation() throws Exception {
        login(OWNER, "secret-1");

        scanned(OWNER);

        String refused = activity.getString(R.string.could_not_invite_yourself);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> {
            TextView message = dialog.findViewById(R.id.init_dialog_tv_msg);
            return message != null && refused.equals(message.getText().toString());
        }));
        assertTrue(ApiUtils.getInvitationService().getInvitationPeople(bearer(OWNER, "secret-1"), home).execute()
                .body().getData().isEmpty());
    }

    /**
     * The code of someone without an account is refused with the text that the cloud's list of error
     * messages, fetched as the dashboard starts, gives for the answer's error code.
     */
    @Test
    public void strangersCodeIsRefusedWithTheCloudsMessageForItsErrorCode() throws Exception {
        cloud.addErrorMessage("user_not_found", "This person has no account yet", "Nguoi nay chua co tai khoan");
        login(OWNER, "secret-1");
        waitFor(() -> !ErrorMessageService.INSTANCE.getErrorMessageList().isEmpty());

        scanned("stranger@example.com");

        waitFor(() -> ToastQueue.getInstance().prevTop() != null
                && "This person has no account yet".equals(ToastQueue.getInstance().prevTop().getMessage()));
    }

    /** Taps the bottom bar's Settings tab. */
    private void settingsTab() {
        tap(((ViewGroup) shown(activity, ContentFragment.class).requireView().findViewById(R.id.linear_navigation)).getChildAt(4));
    }

    /** The list's first row, once the list has one. */
    private static View row(RecyclerView rows) {
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return Touch.row(rows, 0);
    }

    /** From the Settings tab to the role choice for the user whose code the owner scans, then add. */
    private RoleChooseFragment roleChosenFor(String user) {
        scanned(user);
        tap(shown(activity, AddMemberFragment.class).requireView().findViewById(R.id.btn_add_member));
        return shown(activity, RoleChooseFragment.class);
    }

    /** From the Settings tab to the device choice for the guest, invited as a member. */
    private Fragment memberDeviceChoice() {
        RoleChooseFragment role = roleChosenFor(GUEST);
        tap(role.requireView().findViewById(R.id.layout_member));
        tap(role.requireView().findViewById(R.id.btn_continue));
        return shown(activity, NewChooseDeviceInvitationFragment.class);
    }

    /**
     * From the Settings tab to the scan of the user's code: My home, add member, the QR code's scan (the scanner
     * answers with the user's code, as QRCodeScannerActivity does).
     */
    private void scanned(String user) {
        tap(myHome().requireView().findViewById(R.id.linear_add_member));
        tap(shown(activity, InvitePeopleFragment.class).requireView().findViewById(R.id.qr_code_image));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        String code = Base64.encodeToString(("{\"sub\":\"" + user + "\",\"role\":\"USER\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code_result", code));
    }

    /** From the Settings tab to My home, once it shows the home. */
    private Fragment myHome() {
        settingsTab();
        tap(shown(activity, SettingsFragment.class).requireView().findViewById(R.id.rl_my_home));
        Fragment myHome = shown(activity, SettingMyHomeFragment.class);
        TextView homeName = myHome.requireView().findViewById(R.id.txt_home_name);
        waitFor(() -> "Sea house".equals(homeName.getText().toString()));
        return myHome;
    }

    /** The owner's invitation of the guest as a member, waiting for the guest's answer. */
    private void invitedAsMember() throws Exception {
        ApiUtils.getInvitationService().sendInvitationPeople(bearer(OWNER, "secret-1"), new InviteRequest(
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), home, GUEST, OWNER, "MEMBER")).execute();
    }

    private List<InviteeData> invitationsOf(String access) {
        try {
            return ApiUtils.getInvitationService().getInvitationMessages(access, GUEST).execute().body().getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A cloud call under that token; returns the answer's data. */
    private JsonObject call(String access, String method, String path, String json) throws Exception {
        return CloudHomeTest.call(cloud, access, method, path, json).getAsJsonObject();
    }

    private String bearer(String user, String password) throws Exception {
        return "Bearer " + ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(user, password, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
    }

    /** The session the screens read (the user's token, the current home, the user as customer), then the dashboard. */
    private void login(String user, String password) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setAccessToken(context, bearer(user, password).substring("Bearer ".length()));
        AppTokenManager.getInstance().setHomeToken(context, home);
        AppTokenManager.getInstance().setCustomerToken(context, user);
        AppTokenManager.getInstance().setAccountLoginComplete(context);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        activity = dashboard.get();
    }

    private List<String> homesOf(String access) {
        List<String> tokens = new ArrayList<>();
        try {
            for (AreaEntity area : ApiUtils.getAreaService().getListHome(access).execute().body().getData()) {
                tokens.add(area.getToken());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return tokens;
    }
}
