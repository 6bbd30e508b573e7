/*
 * Checks the login screen end to end: the login helper starts LoginActivity, types a name and
 * password and taps login. Each test then reads the started activity, the last toast or the state
 * of the two checkboxes. The last test starts the screen a second time to see what was remembered
 * from the first successful login.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welmevex.AppCase;

import org.junit.Test;

public class LoginTest extends AppCase {

    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity screen = start(LoginActivity_.class);
        type(screen, R.id.et_username, user);
        type(screen, R.id.et_password, password);
        ((Button) screen.findViewById(R.id.login)).performClick();
        return screen;
    }

    @Test
    public void theRightPasswordLeadsToTheMainScreen() throws Exception {
        login("mama01", "sun123");
        assertEquals(MainActivity_.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        login("mama01", "nope");
        // The refusal arrives as a toast after the check, so the test waits for it and then
        // confirms that no activity was started.
        waitFor(() -> app.getString(R.string.login_err).equals(lastToast()));
        assertNull(nextStarted());
    }

    @Test
    public void anEmptyNameIsAskedFor() throws Exception {
        login("", "sun123");
        // An empty name is read with no wait, so its toast is already shown when the click
        // returns.
        assertEquals(app.getString(R.string.username_tip), lastToast());
    }

    @Test
    public void theBoxesSwitchAndARememberedPasswordNeedsNoTyping() throws Exception {
        LoginActivity screen = start(LoginActivity_.class);
        CheckBox remember = (CheckBox) screen.findViewById(R.id.rem_pwd);
        CheckBox auto = (CheckBox) screen.findViewById(R.id.auto_login);
        // Checking auto-login also checks remember-password, and unchecking remember also unchecks
        // auto-login. Checking remember again leaves auto off.
        auto.performClick();
        assertTrue(auto.isChecked());
        assertTrue(remember.isChecked());
        remember.performClick();
        assertFalse(remember.isChecked());
        assertFalse(auto.isChecked());
        remember.performClick();
        assertTrue(remember.isChecked());
        type(screen, R.id.et_username, "mama01");
        type(screen, R.id.et_password, "sun123");
        screen.findViewById(R.id.login).performClick();
        awaitStarted();

        // A fresh screen keeps remember checked and auto unchecked and fills in the saved name.
        // Login with no typing still reaches the main screen, which shows the password was kept
        // too.
        LoginActivity again = start(LoginActivity_.class);
        assertTrue(((CheckBox) again.findViewById(R.id.rem_pwd)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.auto_login)).isChecked());
        assertEquals("mama01", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        again.findViewById(R.id.login).performClick();
        assertEquals(MainActivity_.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
