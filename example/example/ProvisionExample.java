/*
 * Runs one provisioning against a local DskppServer and acts as the application's callback. main
 * registers an enrolment, builds a DskppSession, turns the server PIN on and has DskppProvisioner
 * run it. The session is built either from a separate address, activation code and request URI, or
 * from one challenge-response URL. Each callback logs itself through record and answers from the
 * pin and serverPin fields. main then prints the wrapped secret, the clear secret and the server's
 * issued secret in hex so they can be compared.
 */
package example;

import android.util.Pair;

import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppKeyInformation;
import com.gemalto.idp.mobile.otp.provisioning.DskppLocalPinCallback;
import com.gemalto.idp.mobile.otp.provisioning.DskppPinPolicy;
import com.gemalto.idp.mobile.otp.provisioning.DskppProvisioningCallback;
import com.gemalto.idp.mobile.otp.provisioning.DskppServerPinCallback;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import server.DskppServer;
import util.provisioning.DskppProvisioner;
import util.provisioning.DskppSession;
import util.provisioning.WrappedSecretResult;
import util.security.SecureStringValue;

/**
 * Provisions a token from the stand-in DSKPP server (arguments: README). As the application's
 * callback, it hands over its PINs (null: none) and prints and records each call and its thread.
 */
public class ProvisionExample implements DskppProvisioningCallback
{
    /**
     * The same PIN answers both the local and the server PIN request; a null here reaches the
     * library as a null PIN.
     */
    public String pin;
    public String serverPin;
    public boolean acceptExtension = true;
    /**
     * record appends to calls and threads together, so index i in each list belongs to the same
     * callback.
     */
    public final List<String> calls = new ArrayList<>();
    public final List<Thread> threads = new ArrayList<>();

    public ProvisionExample(final String pin, final String serverPin)
    {
        this.pin = pin;
        this.serverPin = serverPin;
    }

    /** A server with the enrolment "enrolment": MAC key "mac key", server PIN of 4 to 8 characters. */
    public static DskppServer startServer(final String activationCode) throws IOException
    {
        final DskppServer server = new DskppServer();
        server.register("enrolment", new DskppServer.Enrolment(activationCode, "mac key", 4, 8, "one token per device",
            "binding", List.of(Pair.create("device", "this one"))));
        return server;
    }

    public static void main(final String[] args) throws Exception
    {
        // A sixth argument replaces the activation code the client sends, while the server keeps
        // args[1], so the two codes can be made to differ.
        final String code = args.length > 5 ? args[5] : args[1];
        final DskppServer server = startServer(args[1]);
        try
        {
            // args[2] is the PIN and args[3] the server PIN; both are passed unchanged to the PIN
            // callbacks.
            final ProvisionExample app = new ProvisionExample(args[2], args[3]);
            // The client accepts the server's final message only if its MAC verifies under one of
            // these keys, so this value must match the MAC key registered in startServer.
            final List<SecureString> macKeys = List.of(new SecureStringValue("mac key"));
            // With "challenge" as the fifth argument, the address, request URI and activation code
            // travel in one URL whose query DskppClient splits apart again. The code is
            // URL-encoded so that an & or = inside it does not break that split. Otherwise the
            // three values are passed separately.
            final DskppSession session = args.length > 4 && args[4].equals("challenge")
                ? new DskppSession(args[0], "example device", new SecureStringValue(server.getAddress()
                    + "?requestUri=enrolment&activationCode=" + URLEncoder.encode(code, StandardCharsets.UTF_8)), macKeys, app)
                : new DskppSession(args[0], "example device", server.getAddress(), new SecureStringValue(code),
                    new SecureStringValue("enrolment"), macKeys, app);
            // DskppSession starts with the server PIN off.
            session.setServerPinEnabled(true);
            // The cast holds only while the provisioner returns a WrappedSecretResult; any other
            // ProvisioningResult throws ClassCastException here.
            final WrappedSecretResult result = (WrappedSecretResult)new DskppProvisioner(session, null).provision();
            final HexFormat hex = HexFormat.of();
            System.out.println("wrapped secret: " + hex.formatHex(result.getEncoded()));
            System.out.println("secret:         " + hex.formatHex(result.getSecret()));
            System.out.println("server's copy:  " + hex.formatHex(server.getIssuedSecret("enrolment")));
        } finally
        {
            // Runs in finally, so the server stops even when provisioning or the cast throws.
            server.stop();
        }
    }

    /**
     * Prints the text first, then records it with the current thread, so callers can check which
     * thread each callback ran on.
     */
    private void record(final String call)
    {
        System.out.println(call);
        calls.add(call);
        threads.add(Thread.currentThread());
    }

    private static SecureString secure(final String value)
    {
        // Keeps null as null, so a missing PIN reaches the callback as null.
        return value == null ? null : new SecureStringValue(value);
    }

    @Override
    public void onServerPinRequested(final String tokenName, final DskppPinPolicy policy, final DskppServerPinCallback callback)
    {
        record("server PIN requested: " + policy.getMinLength() + " to " + policy.getMaxLength() + " characters");
        // Both PINs go back in one call, the PIN first and the server PIN second.
        callback.providePins(secure(pin), secure(serverPin));
    }

    @Override
    public void onLocalPinRequested(final String tokenName, final DskppPinPolicy policy, final DskppLocalPinCallback callback)
    {
        record("local PIN requested");
        callback.providePin(secure(pin));
    }

    @Override
    public void onPolicyStringProvided(final String tokenName, final SecureString policy)
    {
        record("policy: " + policy);
    }

    @Override
    public boolean onPolicyExtensionProvided(final String tokenName, final SecureString name, final List<Pair<String, SecureString>> parameters)
    {
        record("extension " + name + parameters + (acceptExtension ? " accepted" : " rejected"));
        // The returned flag answers whether the extension is accepted; acceptExtension starts as
        // true.
        return acceptExtension;
    }

    @Override
    public void onKeyProvisioned(final String tokenName, final DskppKeyInformation keyInformation)
    {
        record("key provisioned for " + tokenName + ": " + keyInformation);
    }
}
