package com.galrelia.smarthome.service.vm.deploy;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.deploy.filter.ProjectFilterFragment;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.login.LoginActivityTest;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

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
 * Jobs 42 and 43 against the cloud stand-in: an operator picks an apartment through the province,
 * project, building and apartment filters; the customer's OTP completes the receipt and the home
 * appears in their list, a wrong one is refused; the operator's return with two reasons reaches the
 * cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class DeployTest {
    private static final String OPERATOR = "operator@example.com";
    private static final String CUSTOMER = "customer@example.com";

    private CloudServer cloud;
    private java.util.concurrent.Executor callbacks;
    private Activity activity;
    private String home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(OPERATOR, "secret-1", "OPERATOR");
        cloud.addUser(CUSTOMER, "secret-2");
        home = cloud.addApartment(OPERATOR, "Hanoi", "Ocean Park", "S1", "A-101");
        cloud.addApartment(OPERATOR, "Hanoi", "Ocean Park", "S2", "B-202");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        callbacks = com.galrelia.smarthome.ui.setting.Wait.callbacksOnMainThread();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        com.galrelia.smarthome.ui.setting.Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void operatorPicksAnApartmentThroughTheFourFilters() throws Exception {
        login(OPERATOR, "secret-1");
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
    public void customersOtpCompletesTheReceiptAndAWrongOneIsRefused() throws Exception {
        ApiUtils.getDeploymentService().handoverSendOtp(bearer(OPERATOR, "secret-1"),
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
        login(OPERATOR, "secret-1");
        AppTokenManager.getInstance().setHomeToken(activity, home);
        ReturnHomeViewModel returning = new ReturnHomeViewModel();
        returning.setActivity(activity);
        ReturnHomeViewModel.Companion.getLiveReasonErrorApartment().setValue(true);
        ReturnHomeViewModel.Companion.getLiveReasonNewChange().setValue(true);

        returning.doReturnHome();
        waitFor(() -> returning.getLiveReturnHomeResult().getValue() != null);

        assertEquals(activity.getString(R.string.reason_error_apartment) + ";"
                + activity.getString(R.string.reason_new_change) + ";", cloud.returnReasons(home));
    }

    /** A staff user's login, through the login screen, opens the dashboard on the project filter. */
    @Test
    public void staffLoginShowsTheProjectFilter() {
        cloud.addUser("staff@example.com", "Secret@123", "OPERATOR");
        ActivityController<LoginActivity> login = LoginActivityTest.logIn("staff@example.com", "Secret@123");
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        login.destroy();
        waitFor(() -> dashboard.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProjectFilterFragment);

        View province = dashboard.get().findViewById(R.id.loSelectedProvince);
        assertEquals(activity.getString(R.string.choose_province),
                ((TextView) province.findViewById(R.id.tvChoose)).getText().toString());
        dashboard.pause().stop().destroy();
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
