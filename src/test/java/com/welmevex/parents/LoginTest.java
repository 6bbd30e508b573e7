package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.EditText;

import com.welmevex.AppCase;

import org.junit.Test;

public class LoginTest extends AppCase {

    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity screen = start(LoginActivity_.class);
        ((EditText) screen.findViewById(R.id.et_username)).setText(user);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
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
        waitFor(() -> app.getString(R.string.login_err).equals(lastToast()));
        assertNull(nextStarted());
    }

    @Test
    public void anEmptyNameIsAskedFor() throws Exception {
        login("", "sun123");
        assertEquals(app.getString(R.string.username_tip), lastToast());
    }
}
