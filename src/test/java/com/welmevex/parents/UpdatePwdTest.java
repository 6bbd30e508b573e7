/*
 * Tests the password-change screen along both of its routes: from settings, using the old
 * password, and from login's forgotten-password link, using the username, real name and phone
 * number. Each outcome is checked at the backend by logging in again. assertLogsInWith clears
 * CommonUtils.parent and expects the login to set it again. Refused attempts must leave the old
 * password still working.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;

import org.junit.Test;

public class UpdatePwdTest extends AppCase {

    /**
     * The new password is typed into both the new and confirm fields, so only the old password
     * decides the outcome.
     */
    private UpdatePwdActivity changeFromSettings(String old, String fresh) throws Exception {
        logIn("mama01", "sun123");
        SettingActivity settings = start(SettingActivity_.class);
        settings.findViewById(R.id.rl_forgetpwd).performClick();
        UpdatePwdActivity screen = follow(UpdatePwdActivity_.class);
        type(screen, R.id.et_old_password, old);
        type(screen, R.id.et_new_password, fresh);
        type(screen, R.id.et_password_confirm, fresh);
        screen.findViewById(R.id.btn_modify).performClick();
        return screen;
    }

    /** From the login screen's forgotten password, mama01 (张丽) asks for spring7 with the phone number. */
    private void resetFromLogin(String phone) throws Exception {
        // The login screen is started with no login first, as it is for a user who has forgotten
        // the password.
        start(LoginActivity_.class).findViewById(R.id.forget_pwd).performClick();
        UpdatePwdActivity screen = follow(UpdatePwdActivity_.class);
        type(screen, R.id.et_username, "mama01");
        type(screen, R.id.et_truename, "张丽");
        type(screen, R.id.et_phone, phone);
        type(screen, R.id.et_new_password, "spring7");
        type(screen, R.id.et_password_confirm, "spring7");
        screen.findViewById(R.id.btn_modify).performClick();
    }

    /** The new password holds at the backend: the app's login takes it. */
    private void assertLogsInWith(String password) throws Exception {
        // The static is cleared so a value left by an earlier login cannot pass the check below.
        CommonUtils.parent = null;
        logIn("mama01", password);
        assertNotNull(CommonUtils.parent);
    }

    @Test
    public void aForgottenPasswordIsSetAnew() throws Exception {
        resetFromLogin("13912345678");
        // The success dialog only shows after the backend answers, so it is awaited.
        waitFor(() -> lastDialog() != null && lastDialog().isShown());
        clickText(lastDialog(), app.getString(R.string.commit));
        Intent next = nextStarted();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        // Login is reopened with modify set to true.
        assertTrue(next.getBooleanExtra("modify", false));
        assertLogsInWith("spring7");
    }

    @Test
    public void aPhoneNumberNotOfTheAccountIsRefused() throws Exception {
        // The phone number does not belong to the account, so the reset is refused and the old
        // password still works.
        resetFromLogin("13900000000");
        waitFor(() -> app.getString(R.string.wrong_input).equals(lastToast()));
        assertLogsInWith("sun123");
    }

    @Test
    public void thePasswordIsChangedFromTheSettings() throws Exception {
        changeFromSettings("sun123", "summer8");
        waitFor(() -> lastDialog() != null && lastDialog().isShown());
        clickText(lastDialog(), app.getString(R.string.commit));
        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertLogsInWith("summer8");
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        changeFromSettings("sun12", "summer8");
        // The wrong old password is reported at once. settle then lets pending work run first, so
        // the login check below sees the backend state after it.
        assertEquals(app.getString(R.string.wrong_last_pwd), lastToast());
        settle();
        assertLogsInWith("sun123");
    }
}
