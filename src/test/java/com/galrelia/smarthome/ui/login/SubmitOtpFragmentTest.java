/*
 * Robolectric tests for three flows of LoginActivity: registering a new account, recovering a
 * forgotten password and the agreement sheet. setUp starts a CloudServer and sets ApiUtils' URL
 * system property to its base URL before building the activity, so the screens' calls can reach
 * it. It also has Wait run callbacks on the main thread, and tearDown hands the executor that Wait
 * returned back to Wait.callbacksOn. The tests find screens with shown, which also searches child
 * fragment managers. They confirm each outcome twice: on screen, and by signing in directly with
 * signIn, using the OTP or password the server records as sent.
 */
package com.galrelia.smarthome.ui.login;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.openid.RegisterFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.edittext.validate.ValidateEditText;

import java.util.concurrent.Executor;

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
 * From the login screen against the cloud stand-in: a new account, refused at login until
 * the OTP sent to its e-mail is typed in; a forgotten password, whose OTP makes the cloud send a new one; the
 * agreement sheet, whose agree opens the register form after the activity is recreated too.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitOtpFragmentTest {
    /**
     * Created through the register form in the first test and by cloud.addUser in the second.
     */
    private static final String USER = "newcomer@example.com";
    private static final String PASSWORD = "Secret@123";

    private CloudServer cloud;
    /**
     * The executor returned by callbacksOnMainThread, kept so that tearDown can pass it back.
     */
    private Executor callbacks;
    private ActivityController<LoginActivity> login;
    /**
     * Not final: the recreation test replaces it with the new instance.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        // Set before the activity is built on the next lines.
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        callbacks = Wait.callbacksOnMainThread();
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = login.get();
    }

    @After
    public void tearDown() throws Exception {
        login.destroy();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void newAccountLogsInOnlyOnceItsOtpIsEntered() throws Exception {
        Touch.tap(activity.findViewById(R.id.textCreateNewAcc));
        waitFor(() -> shown(activity.getSupportFragmentManager(), BottomAgreementLayout.class) != null);
        Touch.tap(shown(activity.getSupportFragmentManager(), BottomAgreementLayout.class).requireView().findViewById(R.id.txt_agree));
        waitFor(() -> shown(activity.getSupportFragmentManager(), RegisterFragment.class) != null);
        View form = shown(activity.getSupportFragmentManager(), RegisterFragment.class).requireView();
        Touch.type(((ValidateEditText) form.findViewById(R.id.txt_email)).getEditText(), USER);
        Touch.type(((ValidateEditText) form.findViewById(R.id.txt_password)).getEditText(), PASSWORD);
        Touch.type(((ValidateEditText) form.findViewById(R.id.txt_confirm_password)).getEditText(), PASSWORD);
        Touch.tap(form.findViewById(R.id.buttonRegister));
        waitFor(() -> shown(activity.getSupportFragmentManager(), SubmitOtpFragment.class) != null);
        // Before the OTP is entered, sign-in is refused with an error body naming
        // account_inactive; string() consumes that body.
        assertTrue(signIn(PASSWORD).errorBody().string().contains("account_inactive"));

        enterOtp();
        waitFor(() -> shown(activity.getSupportFragmentManager(), AcceptDialog.class) != null);

        assertEquals(activity.getString(R.string.register_success), ((TextView) shown(activity.getSupportFragmentManager(),
                AcceptDialog.class).requireView().findViewById(R.id.msg)).getText().toString());
        // The same password now signs in, so the OTP alone activated the account.
        assertEquals(200, signIn(PASSWORD).code());
    }

    @Test
    public void forgottenPasswordIsReplacedByTheOneTheCloudSends() throws Exception {
        // The account must already exist at the server for the forgot-password request to apply to
        // it.
        cloud.addUser(USER, PASSWORD);
        Touch.tap(activity.findViewById(R.id.textForgotPass));
        waitFor(() -> shown(activity.getSupportFragmentManager(), ForgetPasswordFragment.class) != null);
        View form = shown(activity.getSupportFragmentManager(), ForgetPasswordFragment.class).requireView();
        Touch.type(form.findViewById(R.id.textUsername), USER);
        Touch.tap(form.findViewById(R.id.buttonSend));
        waitFor(() -> shown(activity.getSupportFragmentManager(), SubmitOtpFragment.class) != null);

        enterOtp();
        String sent = activity.getString(R.string.new_password_sent);
        // This confirmation is a plain Dialog, not a fragment, so the code searches ShadowDialog's
        // shown dialogs; the null check comes before the cast.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && sent.equals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText().toString())));

        // The old password is refused with 401 once the server has replaced it.
        assertEquals(401, signIn(PASSWORD).code());
        // passwordSentTo reads the password the server generated and recorded as sent to USER.
        assertEquals(200, signIn(cloud.passwordSentTo(USER)).code());
    }

    /** The agreement screen kept over a recreation of the activity: its one sheet's agree still opens the register form. */
    @Test
    public void agreementSheetKeptOverARecreationStillOpensTheRegisterForm() {
        // No tap opens AgreementFragment (it has no caller), so it is put in the login screen's place directly.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.login_content, AgreementFragment.Companion.newInstance()).commitNow();
        waitFor(() -> shown(activity.getSupportFragmentManager(), BottomAgreementLayout.class) != null);
        // recreate makes a new activity instance, and its fragment manager restores the fragments
        // that were added.
        login.recreate();
        // The old reference would point at the destroyed instance.
        activity = login.get();
        waitFor(() -> shown(activity.getSupportFragmentManager(), BottomAgreementLayout.class) != null);

        // Exactly one sheet: restoring it must not leave a second copy beside it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BottomAgreementLayout).count());
        Touch.tap(shown(activity.getSupportFragmentManager(), BottomAgreementLayout.class).requireView().findViewById(R.id.txt_agree));
        waitFor(() -> shown(activity.getSupportFragmentManager(), RegisterFragment.class) != null);
    }

    /** Types the OTP the cloud sent into the code screen, as the user reads it from the message. */
    private void enterOtp() {
        // The code screen must be showing; requireView throws otherwise.
        View screen = shown(activity.getSupportFragmentManager(), SubmitOtpFragment.class).requireView();
        Touch.type(screen.findViewById(R.id.otpView), cloud.otpSentTo(USER));
        Touch.tap(screen.findViewById(R.id.btn_verify));
    }

    /**
     * Signs in with USER through the OAuth2 password grant; Retrofit returns non-2xx answers as a
     * Response instead of throwing, so callers read code() or errorBody().
     */
    private retrofit2.Response<?> signIn(String password) throws Exception {
        return ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, password, null,
                "password", "", "", "ANDROID", "en")).execute();
    }

    /** The fragment of that type whose view is up, in the manager or the ones its fragments hold, or null. */
    public static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        // Depth-first search in the manager's order, returning the first match found, including
        // matches in child managers.
        for (Fragment fragment : manager.getFragments()) {
            // A fragment of the type whose view is null is not returned; if it is added, its
            // children are searched instead. Only added fragments are searched, since
            // getChildFragmentManager throws on a fragment that is not attached.
            T found = type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment)
                    : fragment.isAdded() ? shown(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        // null lets callers use the result as a waitFor condition.
        return null;
    }
}
