/*
 * Drives sign-in and account flows through FbBridge.call as the page does, with Page.fb reading
 * each reply from its __karnaFbDone script. ok and code split each reply by its ok flag. ok
 * returns the data object and code returns the error code, and either fails with the whole reply
 * as its message when the flag is unexpected. Each test makes a unique address from
 * System.nanoTime, so accounts left by earlier runs in the same backend don't collide.
 */
package app.karna.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;

import local.credentials.DeviceGoogleAccountProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** Auth jobs F1-F4 and their errors (F9), driven through FbBridge.call as the page does. */
@RunWith(RobolectricTestRunner.class)
public class FbAuthTest {

    private MainActivity act;

    @Before
    public void launch() {
        // Robolectric's framework credential service never answers; without it
        // androidx.credentials takes the manifest's provider, as before Android 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // Clearing the device account before each launch keeps a Google account set by one test
        // out of the next. errors relies on this to get NO_GOOGLE.
        DeviceGoogleAccountProvider.setDeviceAccount(null);
        act = Page.launch();
    }

    private static String email(String tag) { return tag + System.nanoTime() + "@example.com"; }

    private static String creds(String email, String pass) throws Exception {
        return new JSONObject().put("email", email).put("pass", pass).toString();
    }

    private JSONObject ok(String op, String json) throws Exception {
        JSONObject r = Page.fb(act, op, json);
        assertTrue(op + ": " + r, r.getBoolean("ok"));
        return r.getJSONObject("data");
    }

    private String code(String op, String json) throws Exception {
        JSONObject r = Page.fb(act, op, json);
        assertFalse(op + ": " + r, r.getBoolean("ok"));
        return r.getString("code");
    }

    @Test
    public void f1Available() {
        assertTrue(((FbBridge) Page.bridge(act, "KarnaFb")).available());
    }

    @Test
    public void f2EmailAccount() throws Exception {
        String e = email("f2");
        // The sign-up payload is the credentials plus name and lang. The reply is the user object,
        // whose email, name, unverified flag and password-only provider list are checked.
        JSONObject u = ok("signUp", new JSONObject(creds(e, "secret123")).put("name", "Asha").put("lang", "hi").toString());
        assertEquals(e, u.getString("email"));
        assertEquals("Asha", u.getString("name"));
        assertFalse(u.getBoolean("verified"));
        assertEquals("[\"password\"]", u.getJSONArray("providers").toString());
        ok("signOut", "{}");
        assertFalse(ok("state", "{}").getBoolean("signedIn"));
        // Signing in again with the same password must return the same uid, so signOut ended the
        // session without touching the account.
        assertEquals(u.getString("uid"), ok("signIn", creds(e, "secret123")).getString("uid"));
        // reset takes the address with an empty password field; only its ok flag is checked.
        ok("reset", creds(e, ""));
        ok("sendVerify", "{}");
        assertTrue(FirebaseAuth.openVerificationLink(e));
        // After the link is opened, state still reports the user as unverified and only reload
        // shows the new flag. The two asserts pin that order down.
        assertFalse(ok("state", "{}").getBoolean("verified"));
        assertTrue(ok("reload", "{}").getBoolean("verified"));
        String token = ok("idToken", "{\"force\":true}").getString("token");
        // The token is a JWT whose middle segment is URL-safe Base64 JSON. Its sub, email and
        // email_verified claims must match the reloaded user.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
        assertEquals(u.getString("uid"), claims.getString("sub"));
        assertEquals(e, claims.getString("email"));
        assertTrue(claims.getBoolean("email_verified"));
    }

    @Test
    public void f3Google() throws Exception {
        String e = email("f3");
        DeviceGoogleAccountProvider.setDeviceAccount(e);
        JSONObject u = ok("google", "{}");
        assertEquals(e, u.getString("email"));
        assertTrue(u.getBoolean("verified"));
        assertEquals("[\"google.com\"]", u.getJSONArray("providers").toString());
        ok("signOut", "{}");
        // A second Google sign-in with the same device account returns the same uid, so the
        // account is reused, not recreated.
        assertEquals(u.getString("uid"), ok("google", "{}").getString("uid"));
    }

    @Test
    public void f4DeleteAccount() throws Exception {
        String e = email("f4");
        ok("signUp", creds(e, "secret123"));
        // A password account is deleted by giving its password. records counts the deleted data
        // and is 0 because this user stored none. Afterwards the session is gone and a sign-in
        // finds no user.
        assertEquals(0, ok("deleteMe", "{\"pass\":\"secret123\"}").getInt("records"));
        assertFalse(ok("state", "{}").getBoolean("signedIn"));
        assertEquals("ERROR_USER_NOT_FOUND", code("signIn", creds(e, "secret123")));

        String g = email("f4g");
        DeviceGoogleAccountProvider.setDeviceAccount(g);
        String uid = ok("google", "{}").getString("uid");
        // A Google account is deleted with a google flag instead of a password. A later Google
        // sign-in with the same address gets a different uid, showing the old account was removed.
        ok("deleteMe", "{\"google\":true}");
        assertNotEquals(uid, ok("google", "{}").getString("uid"));
    }

    @Test
    public void errors() throws Exception {
        String e = email("err");
        ok("signUp", creds(e, "secret123"));
        assertEquals("ERROR_EMAIL_ALREADY_IN_USE", code("signUp", creds(e, "other123")));
        assertEquals("ERROR_WEAK_PASSWORD", code("signUp", creds(email("weak"), "12345")));
        assertEquals("ERROR_INVALID_EMAIL", code("signIn", creds("not-an-email", "secret123")));
        // While signed in, deleteMe rechecks the password, so a wrong one yields the same code as
        // a failed sign-in.
        assertEquals("ERROR_WRONG_PASSWORD", code("deleteMe", "{\"pass\":\"wrong1\"}"));
        ok("signOut", "{}");
        assertEquals("ERROR_WRONG_PASSWORD", code("signIn", creds(e, "wrong1")));
        // Once signed out, calls that need a user answer NO_USER. google answers NO_GOOGLE because
        // launch cleared the device account.
        assertEquals("NO_USER", code("idToken", "{}"));
        assertEquals("NO_USER", code("deleteMe", "{}"));
        assertEquals("NO_GOOGLE", code("google", "{}"));

        // Unconfigured: a named app only, no default app.
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        // The default app's options are read before it is deleted, so the named app can be built
        // with the same configuration.
        FirebaseApp.getInstance().delete();
        try {
            FirebaseApp.initializeApp(act, options, "other");
            FbBridge bare = new FbBridge(act, Page.web(act));
            assertFalse(bare.available());
            // Page.fb looks the bridge up by name, so registering the bare bridge under KarnaFb
            // makes the next call reach it.
            Page.web(act).addJavascriptInterface(bare, "KarnaFb");
            assertEquals("UNAVAILABLE", code("state", "{}"));
        } finally {
            // Deletes every app, named or default, then recreates the default so later tests in
            // the process find Firebase configured.
            for (FirebaseApp app : FirebaseApp.getApps(act)) app.delete();
            FirebaseApp.initializeApp(act);
        }
    }
}
