/*
 * Runs DskppProvisioner end to end under Robolectric against a local DskppServer, with a
 * ProvisionExample as the app whose recorded calls, threads and PIN answers the tests read and
 * set. Each test builds a DskppSession on the server's address and provisions. On success it
 * checks that the returned secret is the one the server issued for "enrolment" and that it
 * decrypts from the wrapped encoding under the PIN. On failure it checks that the error surfaces
 * as an IdpNetworkException and compares its message with the other cases. JUnit builds a new
 * instance for each test, so each test gets its own server, which stopServer stops afterwards.
 */
package util.provisioning;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import com.gemalto.idp.mobile.core.IdpNetworkException;
import com.gemalto.idp.mobile.core.util.SecureString;

import example.ProvisionExample;

import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DskppServer;
import util.security.SecureStringValue;

@RunWith(RobolectricTestRunner.class)
public class DskppProvisionerTest
{
    private final DskppServer server;
    private final ProvisionExample app = new ProvisionExample("1234", "567890");

    public DskppProvisionerTest() throws Exception
    {
        // The tests pair activation code "ac" with request URI "enrolment", the only URI whose
        // issued secret provision reads back.
        server = ProvisionExample.startServer("ac");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Unwraps a WrappedSecretResult's encoding with the PIN. */
    private static byte[] unwrap(final byte[] encoded, final String pin) throws Exception
    {
        // Bytes 13 to 28 serve both as the CBC IV and as input to the key, which is the first 16
        // bytes of SHA-256 over the byte 1, those 16 bytes, then the PIN's bytes.
        final byte[] cti = Arrays.copyOfRange(encoded, 13, 29);
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((byte)1);
        digest.update(cti);
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest.digest(pin.getBytes()), 0, 16, "AES"), new IvParameterSpec(cti));
        // The ciphertext from byte 29 on is unpadded, so it covers whole 16-byte blocks; the
        // big-endian int at bytes 1 to 4 gives how much plain text to keep, so a 20-byte secret
        // decrypts as 32 bytes and is cut back to 20.
        return Arrays.copyOf(cipher.doFinal(encoded, 29, encoded.length - 29), ByteBuffer.wrap(encoded).getInt(1));
    }

    private DskppSession session(final String requestUri, final String activationCode, final String macKey, final boolean serverPin)
        throws Exception
    {
        // The MAC key list puts a non-matching key first, so a pass needs the given key in second
        // place to be used; with "wrong mac key" neither entry matches.
        final DskppSession session = new DskppSession("token", "device-1", server.getAddress(), new SecureStringValue(activationCode),
            new SecureStringValue(requestUri), List.<SecureString>of(new SecureStringValue("other"), new SecureStringValue(macKey)), app);
        session.setServerPinEnabled(serverPin);
        return session;
    }

    /** Provisions, and checks that the secret is the server's and is wrapped under the PIN. */
    private void provision(final DskppSession session, final String pin) throws Exception
    {
        // The cast fails the test if another result type comes back, and the secret is checked
        // against the server's record for "enrolment", so only sessions on that URI can pass.
        final WrappedSecretResult result = (WrappedSecretResult)new DskppProvisioner(session, null).provision();
        assertArrayEquals(server.getIssuedSecret("enrolment"), result.getSecret());
        assertArrayEquals(result.getSecret(), unwrap(result.getEncoded(), pin));
    }

    private String failure(final DskppSession session)
    {
        // Only the message is returned, so failure cases are told apart by whether their messages
        // are equal.
        return assertThrows(IdpNetworkException.class, () -> new DskppProvisioner(session, null).provision()).getMessage();
    }

    @Test
    public void provisionsWithActivationCode() throws Exception
    {
        final DskppSession session = session("enrolment", "ac", "mac key", true);
        // With the local PIN off, the three calls before key provisioning are the policy string,
        // the accepted extension and the server PIN request.
        session.setLocalPinEnabled(false);

        provision(session, "1234");
        assertEquals(List.of("policy: one token per device", "extension binding[Pair{device this one}] accepted",
            "server PIN requested: 4 to 8 characters"), app.calls.subList(0, 3));
        // Only a prefix is checked because the MAC, nonce and key id that follow it change from
        // run to run.
        assertTrue(app.calls.get(3), app.calls.get(3).startsWith(
            "key provisioned for token: activation code ac, key name token, hash algorithm HmacSHA256, MAC "));
    }

    @Test
    public void provisionsWithChallengeResponse() throws Exception
    {
        // Here the request URI and activation code travel in the address's query string, and only
        // one MAC key is given.
        provision(new DskppSession("token", "device-1",
            new SecureStringValue(server.getAddress() + "?requestUri=enrolment&activationCode=ac"),
            List.<SecureString>of(new SecureStringValue("mac key")), app), "1234");
        assertEquals("local PIN requested", app.calls.get(2));
    }

    @Test
    public void callbacksRunOnTheHandlersThread() throws Exception
    {
        final HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        final DskppSession session = session("enrolment", "ac", "mac key", true);
        session.setCallbackHandler(new Handler(thread.getLooper()));

        provision(session, "1234");
        // Thread objects are compared, so all five recorded callbacks must have run on the
        // HandlerThread and none on the test's own thread.
        assertEquals(Collections.nCopies(5, thread), app.threads);
        thread.quitSafely();
    }

    @Test
    public void failuresEndInIdpNetworkException() throws Exception
    {
        // A wrong activation code, an unknown request URI, an unmatched MAC key and a refused
        // extension must all give one shared message.
        final String general = failure(session("enrolment", "wrong code", "mac key", false));
        assertEquals(general, failure(session("unknown", "ac", "mac key", false)));
        assertEquals(general, failure(session("enrolment", "ac", "wrong mac key", false)));
        app.acceptExtension = false;
        assertEquals(general, failure(session("enrolment", "ac", "mac key", false)));

        app.acceptExtension = true;
        app.serverPin = "123";
        // A 3-character server PIN is below the 4-character minimum the policy announced, and it
        // must give a message of its own.
        final String pinMessage = failure(session("enrolment", "ac", "mac key", true));
        assertNotEquals(general, pinMessage);
        // With no PIN from the app, the same PIN message comes with and without the server PIN
        // step.
        app.pin = null;
        app.serverPin = "1234";
        assertEquals(pinMessage, failure(session("enrolment", "ac", "mac key", true)));
        assertEquals(pinMessage, failure(session("enrolment", "ac", "mac key", false)));
        final DskppSession noPin = session("enrolment", "ac", "mac key", false);
        noPin.setLocalPinEnabled(false);
        // Clearing the calls shows that, with both PIN kinds off, failure comes before any
        // callback is made.
        app.calls.clear();
        assertEquals(pinMessage, failure(noPin));
        assertEquals(List.of(), app.calls);

        app.pin = "1234";
        final DskppSession otherVersion = session("enrolment", "ac", "mac key", false);
        // An unsupported protocol version must throw IllegalArgumentException directly, not
        // wrapped as IdpNetworkException.
        otherVersion.setProtocolVersion(2);
        assertThrows(IllegalArgumentException.class, () -> new DskppProvisioner(otherVersion, null).provision());

        final DskppSession unreachable = session("enrolment", "ac", "mac key", false);
        // Stopping the server before provisioning makes the connection fail, which must also give
        // the general message.
        server.stop();
        assertEquals(general, failure(unreachable));
    }
}
