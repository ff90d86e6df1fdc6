/** Stand-in Google account provider for Credential Manager: answers Sign in with Google with the device's account. */
package local.credentials;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Found by androidx.credentials through the manifest meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY on the {@link Holder} service.
 */
public class DeviceGoogleAccountProvider implements CredentialProvider {

    /**
     * The HMAC key is drawn anew in each process, whereas real Google ID tokens are RS256-signed
     * with keys Google publishes, which these tokens won't match.
     */
    private static final byte[] KEY = UUID.randomUUID().toString().getBytes(UTF_8);
    private static volatile String deviceAccount;

    /** Sets the Google account signed in on this device (its email), or none with null. */
    public static void setDeviceAccount(String email) { deviceAccount = email; }

    public DeviceGoogleAccountProvider(Context context) { }

    @Override
    public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Answers at once with the one account that was set, without the account picker that Sign
        // in with Google shows.
        String email = deviceAccount;
        GetSignInWithGoogleOption option = null;
        for (CredentialOption o : request.getCredentialOptions())
            if (o instanceof GetSignInWithGoogleOption) option = (GetSignInWithGoogleOption) o;
        if (option == null || email == null) {
            String why = option == null ? "No credential for the requested options" : "No Google account on this device";
            executor.execute(() -> callback.onError(new NoCredentialException(why)));
            return;
        }
        try {
            // The claims lack exp and the profile fields that a Google-issued ID token carries.
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", option.getServerClientId())
                .put("sub", subjectOf(email))
                .put("email", email)
                .put("email_verified", true)
                .put("iat", System.currentTimeMillis() / 1000);
            if (option.getNonce() != null) claims.put("nonce", option.getNonce());
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(signed(b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8))
                    + "." + b64(claims.toString().getBytes(UTF_8))))
                .build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Only sign-in is offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing anything.
        executor.execute(() -> callback.onResult(null));
    }

    /** A stable numeric account id for the email. */
    private static String subjectOf(String email) {
        // The same email always gives the same nonnegative id, unlike Google's sub, which is the
        // account's own id.
        return Long.toString(UUID.nameUUIDFromBytes(email.getBytes(UTF_8))
            .getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** header.payload → header.payload.signature */
    private static String signed(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return body + "." + b64(mac.doFinal(body.getBytes(UTF_8)));
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Carries the provider's meta-data in the manifest; never bound. */
    public static class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) { return null; }
    }
}
