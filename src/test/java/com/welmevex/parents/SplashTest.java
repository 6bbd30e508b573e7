/*
 * Tests where the launch screen leads. launch grants storage permission, can store an auto-login
 * the way the app saves it, starts the app from its launcher intent and returns the next activity
 * started. The tests check each route: to login, to the main screen along with the service, to
 * adding a child, and back to login when the skip button is used or the stored password no longer
 * holds.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.welmevex.AppCase;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.MD5Util;

import org.junit.Test;

public class SplashTest extends AppCase {

    /** The app opened from the launcher, storage allowed, with what the last login stored. */
    private Intent launch(String user, String password) throws Exception {
        // Storage permission is granted before the launch, so the splash screen does not stop at
        // the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (user != null) {
            // Auto-login and remember-password are both set, and the password is stored as its MD5
            // hash, not as plain text.
            app.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE).edit()
                    .putBoolean("isautologin", true).putBoolean("isrempwd", true)
                    .putString("username", user).putString("password", MD5Util.getMd5(password)).apply();
        }
        // The launcher intent is resolved through the package manager, so the test starts whatever
        // activity the manifest declares for launching.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return awaitStarted();
    }

    @Test
    public void withoutAutoLoginTheLoginScreenFollows() throws Exception {
        assertEquals(LoginActivity_.class.getName(), launch(null, null).getComponent().getClassName());
    }

    @Test
    public void autoLoginLeadsToTheMainScreenAndStartsTheService() throws Exception {
        assertEquals(MainActivity_.class.getName(), launch("mama01", "sun123").getComponent().getClassName());
        assertEquals(ParentService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void autoLoginOfAParentWithoutChildrenLeadsToAddingOne() throws Exception {
        Intent next = launch("solo05", "moon456");
        assertEquals(AddBabyActivity_.class.getName(), next.getComponent().getClassName());
        // A parent with no children is sent to add one, with showHome set to true.
        assertTrue(next.getBooleanExtra("showHome", false));
    }

    @Test
    public void skipBeforeStorageIsAllowedLeadsToTheLoginScreen() throws Exception {
        // No permission is granted on this path, and skip still leads on to login.
        start(SplashActivity_.class).findViewById(R.id.btn_skip).performClick();
        assertEquals(LoginActivity_.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aStoredPasswordThatNoLongerHoldsLeadsToTheLoginScreen() throws Exception {
        // The stored hash is of a password the backend does not accept for mama01, so auto-login
        // falls back to the login screen.
        assertEquals(LoginActivity_.class.getName(), launch("mama01", "old-one").getComponent().getClassName());
    }
}
