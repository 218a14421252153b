package com.galrelia.smarthome.service.vm.deploy;

import static com.galrelia.smarthome.ui.mode.CloudHomeTest.shown;
import static com.galrelia.smarthome.Touch.tap;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.deploy.filter.ProjectFilterFragment;
import com.galrelia.smarthome.ui.deploy.operator.OperatorFragment;
import com.galrelia.smarthome.ui.deploy.returnhome.BaseReturnHomeScreen;
import com.galrelia.smarthome.ui.deploy.returnhome.ReturnHomeFragment;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.login.LoginActivityTest;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.setting.SettingsFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Staff screens against the cloud stand-in: an operator signed in is shown the project filter, picks an
 * apartment through its province, project, building and apartment screens and, from the Settings tab, hands it
 * over to the customer whose code the camera reads: the customer's phone gets the OTP; the same four filters
 * through the view model; the customer's OTP completes the receipt and the home
 * appears in their list, a wrong one is refused; the operator's return with two reasons picked on its screen
 * (each marked), or with one typed, reaches the cloud, and its accept screen names the transferer and the receiver
 * each in their own panel.
 */
@RunWith(RobolectricTestRunner.class)
public class DeployTest {
    private static final String OPERATOR = "operator@example.com";
    private static final String CUSTOMER = "customer@example.com";

    private CloudServer cloud;
    private java.util.concurrent.Executor callbacks;
    private Activity activity;
    private ActivityController<DashboardActivity> dashboard;
    private String home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(OPERATOR, "Secret@123", "OPERATOR");
        cloud.addUser(CUSTOMER, "secret-2");
        home = cloud.addApartment(OPERATOR, "Hanoi", "Ocean Park", "S1", "A-101");
        cloud.addApartment(OPERATOR, "Hanoi", "Ocean Park", "S2", "B-202");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        callbacks = com.galrelia.smarthome.ui.setting.Wait.callbacksOnMainThread();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (dashboard != null) dashboard.pause().stop().destroy();
        cloud.stop();
        com.galrelia.smarthome.ui.setting.Wait.callbacksOn(callbacks);
        new ReturnHomeViewModel().clearSelectedReasons();
        ReturnHomeViewModel.Companion.setCurrentScreen(BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER);
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void operatorPicksAnApartmentThroughTheFourFilters() throws Exception {
        login(OPERATOR, "Secret@123");
        ProjectFilterViewModel filter = new ProjectFilterViewModel();
        filter.setActivity(activity);

        filter.getProvinces();
        waitFor(() -> filter.getLiveProvinces().getValue() != null);
        filter.getLiveSelectedProvince().setValue(filter.getLiveProvinces().getValue().get(0));
        filter.getProjects();
        waitFor(() -> filter.getLiveProjects().getValue() != null);
        filter.getLiveSelectedProject().setValue(filter.getLiveProjects().getValue().get(0));
        filter.getBuildings();
        waitFor(() -> filter.getLiveBuildings().getValue() != null);
        assertEquals(2, filter.getLiveBuildings().getValue().size());
        filter.getLiveSelectedBuilding().setValue(filter.getLiveBuildings().getValue().get(0));
        filter.getApartments();
        waitFor(() -> filter.getLiveApartments().getValue() != null);

        assertEquals(1, filter.getLiveApartments().getValue().size());
        assertEquals(home, filter.getLiveApartments().getValue().get(0).getHomeToken());
    }

    @Test
    public void staffLoginFiltersToAnApartmentAndSendsItsCustomerTheOtp() throws Exception {
        // The customer's phone, which the hand-over checks against the one the operator enters.
        CloudHomeTest.call(cloud, bearer(CUSTOMER, "secret-2"), "PUT", "viniot/oidc/userinfo", "{\"phone\":\"0901234567\"}");
        dashboard = operatorOnTheApartment();
        tap(shown(dashboard.get(), ContentFragment.class).requireView().findViewById(R.id.tab_main_account));
        tap(shown(dashboard.get(), SettingsFragment.class).requireView().findViewById(R.id.rl_transfer_home));
        OperatorFragment operator = shown(dashboard.get(), OperatorFragment.class);
        waitFor(() -> operator.requireView().findViewById(R.id.screenScanQr).isShown());
        // The camera's scanner reads the customer's code.
        operator.handleResult(new Result(Base64.encodeToString(("{\"sub\":\"" + CUSTOMER + "\",\"role\":\"USER\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), null, null, BarcodeFormat.QR_CODE));
        View phone = operator.requireView().findViewById(R.id.screenEnterPhoneNumber);
        View scan = operator.requireView().findViewById(R.id.screenScanQr);
        // The phone screen, once it has the customer the scan found (with the phone the cloud has for them).
        waitFor(() -> operator.getViewmodel().getLiveReceiverInfo().getValue() != null && "0901234567".equals(
                operator.getViewmodel().getLiveReceiverInfo().getValue().getPhoneNo()) && phone.isShown() && !scan.isShown());
        Touch.type(phone.findViewById(R.id.etPhoneNo), "0901234567");
        tap(phone.findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button));
        View confirm = operator.requireView().findViewById(R.id.screenConfirmTransfer);
        waitFor(confirm::isShown);
        tap(confirm.findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button));

        waitFor(() -> cloud.otpSentTo("0901234567") != null);
        assertEquals(home, cloud.pushTo(CUSTOMER).get("homeToken").getAsString());
    }

    @Test
    public void customersOtpCompletesTheReceiptAndAWrongOneIsRefused() throws Exception {
        ApiUtils.getDeploymentService().handoverSendOtp(bearer(OPERATOR, "Secret@123"),
                new OperatorTransferViewModel.RequestBody(home, CUSTOMER, "0901234567")).execute();
        login(CUSTOMER, "secret-2");
        UserReceiveViewModel receive = new UserReceiveViewModel();
        receive.setActivity(activity);
        receive.setOtpValue(cloud.pushTo(CUSTOMER).get("keyCheckOtp").getAsString());

        receive.sendHandoverVerifyOtp("000000".equals(cloud.otpSentTo("0901234567")) ? "111111" : "000000");
        waitFor(() -> receive.getLiveIsTransferResultSuccess().getValue() != null);
        assertFalse(receive.getLiveIsTransferResultSuccess().getValue());
        assertFalse(homesOf(CUSTOMER, "secret-2").contains(home));

        receive.getLiveIsTransferResultSuccess().setValue(null);
        receive.sendHandoverVerifyOtp(cloud.otpSentTo("0901234567"));
        waitFor(() -> Boolean.TRUE.equals(receive.getLiveIsTransferResultSuccess().getValue()));
        assertEquals(List.of(home), homesOf(CUSTOMER, "secret-2"));
    }

    @Test
    public void operatorsReturnWithTwoReasonsReachesTheCloud() throws Exception {
        View reasons = returnReasons();
        tap(reasons.findViewById(R.id.loReasonErrorAparment).findViewById(R.id.loClickable));
        tap(reasons.findViewById(R.id.loReasonNewChange).findViewById(R.id.loClickable));
        // A picked reason shows its mark; the others none.
        Touch.usable(reasons.findViewById(R.id.loReasonErrorAparment).findViewById(R.id.ivSelected));
        assertFalse(reasons.findViewById(R.id.loReasonWrongApartment).findViewById(R.id.ivSelected).isShown());
        tap(reasons.findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button));
        waitFor(() -> cloud.returnReasons(home) != null);

        assertEquals(activity.getString(R.string.reason_error_apartment) + ";"
                + activity.getString(R.string.reason_new_change) + ";", cloud.returnReasons(home));
    }

    @Test
    public void theApartmentKeyIsStillThereBackFromTheApartmentList() throws Exception {
        dashboard = operatorAtTheApartmentList();
        View filter = shown(dashboard.get(), ProjectFilterFragment.class).requireView();
        tap(filter.findViewById(R.id.screenFilterApartment).findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button));

        View main = filter.findViewById(R.id.screenFilterMain);
        // The key the user typed is still in its field, and the search it allows is still on.
        assertEquals("A-1", ((TextView) main.findViewById(R.id.etKeySearch)).getText().toString());
        assertTrue(Touch.usable(main.findViewById(R.id.loSearch)).isEnabled());
    }

    /** A return whose only reason is the one the operator types reaches the cloud with that text. */
    @Test
    public void operatorsReturnWithATypedReasonReachesTheCloud() throws Exception {
        View reasons = returnReasons();
        Touch.type(reasons.findViewById(R.id.loOtherReason).findViewById(R.id.etReason), "Water stain on the ceiling");
        tap(reasons.findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button));
        waitFor(() -> cloud.returnReasons(home) != null);

        assertEquals("Water stain on the ceiling;", cloud.returnReasons(home));
    }

    /** Return home of an apartment handed to the customer: the transferer's panel names the operator, the receiver's the customer. */
    @Test
    public void returnShowsTheTransfererAndTheReceiverEachInTheirOwnPanel() throws Exception {
        ApiUtils.getDeploymentService().handoverCondo(bearer(OPERATOR, "Secret@123"),
                new DeployerTransferViewModel.RequestBody(home, CUSTOMER)).execute();
        dashboard = operatorOnTheApartment();
        tap(shown(dashboard.get(), ContentFragment.class).requireView().findViewById(R.id.tab_main_account));
        tap(shown(dashboard.get(), SettingsFragment.class).requireView().findViewById(R.id.rl_return_home));
        ReturnHomeFragment screen = shown(dashboard.get(), ReturnHomeFragment.class);
        View accept = screen.requireView().findViewById(R.id.screenAcceptTransfer);
        waitFor(() -> Boolean.TRUE.equals(screen.getViewmodel().getLiveGetHomeInforResult().getValue()) && accept.isShown()
                && CUSTOMER.equals(email(accept, R.id.loReceiver)));

        assertEquals(OPERATOR, email(accept, R.id.loTransferer));
    }

    /** The e-mail line of the accept screen's panel, under its title. */
    private static String email(View accept, int panel) {
        return ((TextView) ((android.view.ViewGroup) accept.findViewById(panel)).getChildAt(1)).getText().toString();
    }

    /** The operator on the apartment, from SET through Return home and its Accept: the reasons screen. */
    private View returnReasons() throws Exception {
        dashboard = operatorOnTheApartment();
        tap(shown(dashboard.get(), ContentFragment.class).requireView().findViewById(R.id.tab_main_account));
        tap(shown(dashboard.get(), SettingsFragment.class).requireView().findViewById(R.id.rl_return_home));
        ReturnHomeFragment screen = shown(dashboard.get(), ReturnHomeFragment.class);
        View returning = screen.requireView();
        View accept = returning.findViewById(R.id.screenAcceptTransfer).findViewById(R.id.loGreenBottomBtn).findViewById(R.id.button);
        // Accept is enabled by what an earlier screen left; the screen's own fetch, which opens Accept again when it
        // answers, ends first (its progress box shows meanwhile).
        waitFor(() -> screen.getViewmodel().getLiveGetHomeInforResult().getValue() != null && accept.isEnabled());
        tap(accept);
        return returning.findViewById(R.id.screenReturnReason);
    }

    /** The operator, signed in, through the project filter's four screens to apartment A-101: the dashboard on it. */
    private ActivityController<DashboardActivity> operatorOnTheApartment() throws Exception {
        ActivityController<DashboardActivity> start = operatorAtTheApartmentList();
        View filter = shown(start.get(), ProjectFilterFragment.class).requireView();
        tap(row(filter.findViewById(R.id.screenFilterApartment).findViewById(R.id.rvItems)).findViewById(R.id.loClickable));

        waitFor(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        ActivityController<DashboardActivity> on = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(start.get()).getNextStartedActivity()).setup();
        start.pause().stop().destroy();
        assertEquals(home, AppTokenManager.getInstance().getHomeToken(activity));
        return on;
    }

    /** The operator, signed in, through the province, project and building screens, key "A-1": the apartment list. */
    private ActivityController<DashboardActivity> operatorAtTheApartmentList() throws Exception {
        ActivityController<LoginActivity> login = LoginActivityTest.logIn(OPERATOR, "Secret@123");
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        ActivityController<DashboardActivity> start = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        login.destroy();

        View filter = shown(start.get(), ProjectFilterFragment.class).requireView();
        View main = filter.findViewById(R.id.screenFilterMain);
        assertEquals(activity.getString(R.string.choose_province),
                ((TextView) main.findViewById(R.id.loSelectedProvince).findViewById(R.id.tvChoose)).getText().toString());
        tap(main.findViewById(R.id.loSelectedProvince));
        tap(row(filter.findViewById(R.id.screenFilterProvince).findViewById(R.id.rvItems)).findViewById(R.id.loClickable));
        tap(main.findViewById(R.id.loSelectedProject));
        tap(row(filter.findViewById(R.id.screenFilterProject).findViewById(R.id.rvItems)).findViewById(R.id.loClickable));
        tap(main.findViewById(R.id.loSelectedBuilding));
        tap(row(filter.findViewById(R.id.screenFilterBuilding).findViewById(R.id.rvItems)).findViewById(R.id.loClickable));
        Touch.type(main.findViewById(R.id.etKeySearch), "A-1");
        tap(main.findViewById(R.id.loSearch));
        return start;
    }

    /** The list's first row, once it is there. */
    private static View row(RecyclerView rows) {
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return Touch.row(rows, 0);
    }

    private String bearer(String user, String password) throws Exception {
        return "Bearer " + ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(user, password, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
    }

    private void login(String user, String password) throws Exception {
        AppTokenManager.getInstance().setAccessToken(activity, bearer(user, password).substring("Bearer ".length()));
        AppTokenManager.getInstance().setCustomerToken(activity, user);
    }

    private List<String> homesOf(String user, String password) throws Exception {
        List<String> tokens = new ArrayList<>();
        for (AreaEntity area : ApiUtils.getAreaService().getListHome(bearer(user, password)).execute().body().getData()) {
            tokens.add(area.getToken());
        }
        return tokens;
    }
}
