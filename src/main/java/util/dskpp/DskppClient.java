/*
 * Runs the client side of a four-message key provisioning exchange and keeps its outcome. execute
 * works out the server address and activation code, then sends a hello carrying the request
 * parameters, a nonce and an HMAC of that nonce under the activation code. It asks the callback
 * for the policy string, the extension decision and the PINs, and sends the second message.
 * Finally it verifies the server's MAC against the given keys and decrypts the secret. The getters
 * read the stored final message and secret, so they hold data only after execute has returned 0.
 */
package util.dskpp;

import static util.dskpp.DskppRequestParameters.Parameter.*;

import android.util.Pair;

import com.gemalto.idp.mobile.core.IdpRuntimeException;
import com.gemalto.idp.mobile.core.net.DskppTlsConfiguration;
import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppPinPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import util.random.SecureRandomSource;
import util.security.SecureStringValue;

/**
 * One run of the four-pass DSKPP exchange (RFC 6063) over HTTP POST: KeyProvClientHello,
 * KeyProvServerHello, KeyProvClientNonce, KeyProvServerFinished.
 */
public class DskppClient
{
    /**
     * Set early in execute, so it is available even when the run later returns 1.
     */
    private SecureString activationCode;
    /**
     * finished and secret stay null until a run returns 0; before that, getKeyId and the other
     * finished-message getters throw NullPointerException.
     */
    private DskppMessage finished;
    private byte[] secret;

    /**
     * Returns 0 when the secret came with a MAC that a MAC key verifies, 15 when the server refused
     * the server PIN, else 1. The callback's exceptions leave as they are.
     */
    public int execute(
        final DskppRequestParameters params,
        final List<Pair<String, SecureString>> extensionParameters,
        final List<SecureString> macKeys,
        final DskppClientCallback callback,
        final DskppTlsConfiguration tlsConfiguration)
    {
        try
        {
            String address = params.get(PROVIDER_ADDRESS);
            String code = params.get(ACTIVATION_CODE_URI);
            final String challengeResponse = params.get(CHALLENGE_RESPONSE);
            // A challenge response overrides the provider address and, through its query, the
            // request URI and activation code. A response with no ? makes parts[1] fail, and the
            // run returns 1.
            if (challengeResponse != null)
            {
                final String[] parts = challengeResponse.split("\\?", 2);
                address = parts[0];
                // For example, address?requestUri=enrolment&activationCode=a%26b gives that
                // address, request URI enrolment and code a&b; other query fields are ignored.
                for (final String field : parts[1].split("&"))
                {
                    final String[] pair = field.split("=", 2);
                    final String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    if (pair[0].equals("requestUri"))
                        params.put(REQUEST_URI, value);
                    else if (pair[0].equals("activationCode"))
                        code = value;
                }
            }
            activationCode = new SecureStringValue(code);
            // TIMEOUT is in seconds: "30" gives 30000 ms. A missing value makes parseInt throw,
            // and the run returns 1.
            final int timeout = Integer.parseInt(params.get(TIMEOUT)) * 1000;
            final String macAlgorithm = params.get(MAC_ALGORITHM);
            final byte[] clientNonce = new SecureRandomSource().nextBytes(16);

            final DskppMessage hello = new DskppMessage("KeyProvClientHello");
            // The range follows enum declaration order, so every parameter from REQUEST_URI to
            // TOKEN_ALGORITHM goes out under its enum name; add leaves out the ones that are
            // unset.
            for (final DskppRequestParameters.Parameter parameter : EnumSet.range(REQUEST_URI, TOKEN_ALGORITHM))
                hello.add(parameter.name(), params.get(parameter));
            // Each extension parameter becomes a ParameterName element followed by a
            // ParameterValue element, so names and values pair by position.
            for (final Pair<String, SecureString> parameter : extensionParameters)
                hello.add("ParameterName", parameter.first).add("ParameterValue", parameter.second.toString());
            // AuthenticationData is an HMAC over the client nonce, keyed with the activation
            // code's bytes.
            hello.add("ClientNonce", clientNonce)
                .add("AuthenticationData", DskppMessage.mac(macAlgorithm, activationCode.toByteArray(), clientNonce));

            final DskppMessage serverHello = send(address, hello, timeout, tlsConfiguration);
            if (!"Success".equals(serverHello.get("Status")))
                return 1;
            // A missing or non-numeric MinLength or MaxLength throws, and the run returns 1.
            final DskppPinPolicy policy = new DskppPinPolicy(
                Integer.parseInt(serverHello.get("MinLength")), Integer.parseInt(serverHello.get("MaxLength")));
            if (serverHello.get("PolicyString") != null)
                callback.providePolicyString(serverHello.get("PolicyString"));
            String extensionResult = null;
            if (serverHello.get("ExtensionName") != null)
            {
                // Names and values pair by index; fewer values than names throws, and the run
                // returns 1. The callback's int is sent as text, for example "0" or "1".
                final List<String> names = serverHello.getAll("ParameterName");
                final List<String> values = serverHello.getAll("ParameterValue");
                final List<Pair<String, SecureString>> parameters = new ArrayList<>();
                for (int i = 0; i < names.size(); i++)
                    parameters.add(new Pair<>(names.get(i), new SecureStringValue(values.get(i))));
                extensionResult = "" + callback.providePolicyExtension(new SecureStringValue(serverHello.get("ExtensionName")), parameters);
            }
            // The callbacks run in a fixed order: policy string, extension, server PIN, local PIN.
            // A PIN flag that is absent or not "true" skips that prompt. Nothing from the local
            // PIN callback is sent to the server.
            final String serverPin = Boolean.parseBoolean(params.get(SERVER_PIN_ENABLED)) ? callback.provideServerPin(policy) : null;
            if (Boolean.parseBoolean(params.get(LOCAL_PIN_ENABLED)))
                callback.provideLocalPin(policy);

            // A null server PIN or extension result leaves that element out of the message.
            final DskppMessage serverFinished = send(address, new DskppMessage("KeyProvClientNonce")
                .add("SessionID", serverHello.get("SessionID"))
                .add("ServerPIN", serverPin)
                .add("ExtensionResult", extensionResult), timeout, tlsConfiguration);
            final String status = serverFinished.get("Status");
            if (!"Success".equals(status))
                return "AccessDenied".equals(status) ? 15 : 1;

            final byte[] serverNonce = serverHello.getBytes("ServerNonce");
            final byte[] encrypted = serverFinished.getBytes("EncryptedSecret");
            boolean verified = false;
            // The MAC covers the client nonce, server nonce, KeyID bytes and ciphertext, fed in
            // that order. The |= operator tries every key instead of stopping at the first match.
            // An empty key list leaves verified false, and a missing KeyID or Mac throws; both
            // give 1.
            for (final SecureString macKey : macKeys)
                verified |= MessageDigest.isEqual(serverFinished.getBytes("Mac"), DskppMessage.mac(macAlgorithm, macKey.toByteArray(),
                    clientNonce, serverNonce, serverFinished.get("KeyID").getBytes(StandardCharsets.UTF_8), encrypted));
            if (!verified)
                return 1;

            // The secret's key is the MAC of both nonces under the activation code; its IV leads it.
            final byte[] key = DskppMessage.mac(macAlgorithm, activationCode.toByteArray(), clientNonce, serverNonce);
            final Cipher cipher = Cipher.getInstance(params.get(ENCRYPTION_ALGORITHM));
            // With HmacSHA256 the MAC is 32 bytes, of which the first 16 form the AES-128 key; the
            // IV is the first 16 bytes of the ciphertext field.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(encrypted, 0, 16));
            // Decrypts everything after the 16-byte IV; a field shorter than 16 bytes throws
            // earlier and the run returns 1.
            secret = cipher.doFinal(encrypted, 16, encrypted.length - 16);
            finished = serverFinished;
            return 0;
        } catch (IdpRuntimeException e)
        {
            throw e;
        } catch (Exception e)
        {
            return 1;
        }
    }

    private static DskppMessage send(
        final String address,
        final DskppMessage message,
        final int timeout,
        final DskppTlsConfiguration tlsConfiguration) throws IOException
    {
        // Each message opens its own connection; the second message carries the SessionID from the
        // server hello.
        final HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
        // The TLS socket factory applies only to https addresses; plain http ignores it.
        if (tlsConfiguration != null && connection instanceof HttpsURLConnection)
            ((HttpsURLConnection)connection).setSSLSocketFactory(tlsConfiguration.getSocketFactory());
        // One timeout bounds both connecting and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Enabling output makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            message.write(out);
        }
        // An HTTP error status makes getInputStream throw IOException, which execute turns into 1.
        try (InputStream in = connection.getInputStream())
        {
            return new DskppMessage(in);
        }
    }

    /**
     * Comes from the challenge response's query when one was given, else from ACTIVATION_CODE_URI.
     */
    public SecureString getActivationCode()
    {
        return activationCode;
    }

    public String getKeyId()
    {
        return finished.get("KeyID");
    }

    public String getKeyName()
    {
        return finished.get("KeyName");
    }

    public String getHashAlgorithm()
    {
        return finished.get("HashAlgorithm");
    }

    public String getCryptoModule()
    {
        return finished.get("CryptoModule");
    }

    public String getNonce()
    {
        return finished.get("Nonce");
    }

    public String getMac()
    {
        return finished.get("Mac");
    }

    public byte[] getSecret()
    {
        return secret;
    }
}
