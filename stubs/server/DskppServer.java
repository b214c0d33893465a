// Stand-in for the DSKPP provisioning server, which can't be had here: it serves the enrolments that
// its caller registers, on 127.0.0.1 at a free port, and keeps the secret it issued for each.
package server;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import util.dskpp.DskppMessage;
import util.random.SecureRandomSource;

public class DskppServer
{
    /** The policy string and extension name may be null. */
    public record Enrolment(String activationCode, String macKey, int minPinLength, int maxPinLength,
        String policyString, String extensionName, List<Pair<String, String>> extensionParameters)
    {
    }

    private final Map<String, Enrolment> enrolments = new ConcurrentHashMap<>();
    /** Each session's KeyProvClientHello, with the server's nonce added. */
    private final Map<String, DskppMessage> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> issuedSecrets = new ConcurrentHashMap<>();
    private final SecureRandomSource random = new SecureRandomSource();
    private final HttpServer http;

    public DskppServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/dskpp", exchange -> {
            DskppMessage reply;
            try
            {
                final DskppMessage request = new DskppMessage(exchange.getRequestBody());
                reply = request.getType().equals("KeyProvClientHello") ? hello(request) : finish(request);
            } catch (Exception e)
            {
                reply = new DskppMessage("KeyProvServerFinished").add("Status", "Abort");
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                reply.write(out);
            }
        });
        http.start();
    }

    public URL getAddress() throws IOException
    {
        return new URL("http", "127.0.0.1", http.getAddress().getPort(), "/dskpp");
    }

    public void register(final String requestUri, final Enrolment enrolment)
    {
        enrolments.put(requestUri, enrolment);
    }

    public byte[] getIssuedSecret(final String requestUri)
    {
        return issuedSecrets.get(requestUri);
    }

    public void stop()
    {
        http.stop(0);
    }

    private DskppMessage hello(final DskppMessage request) throws GeneralSecurityException
    {
        final DskppMessage reply = new DskppMessage("KeyProvServerHello");
        final Enrolment enrolment = enrolments.get(request.get("REQUEST_URI"));
        if (enrolment == null)
            return reply.add("Status", "UnknownRequest");
        final byte[] expected = DskppMessage.mac(request.get("MAC_ALGORITHM"),
            enrolment.activationCode().getBytes(StandardCharsets.UTF_8), request.getBytes("ClientNonce"));
        if (!MessageDigest.isEqual(expected, request.getBytes("AuthenticationData")))
            return reply.add("Status", "AuthenticationDataInvalid");
        final String sessionId = Base64.getEncoder().encodeToString(random.nextBytes(16));
        sessions.put(sessionId, request.add("ServerNonce", random.nextBytes(16)));
        reply.add("Status", "Success").add("SessionID", sessionId).add("ServerNonce", request.get("ServerNonce"))
            .add("MinLength", "" + enrolment.minPinLength()).add("MaxLength", "" + enrolment.maxPinLength())
            .add("PolicyString", enrolment.policyString()).add("ExtensionName", enrolment.extensionName());
        for (final Pair<String, String> parameter : enrolment.extensionParameters())
            reply.add("ParameterName", parameter.first).add("ParameterValue", parameter.second);
        return reply;
    }

    private DskppMessage finish(final DskppMessage request) throws GeneralSecurityException
    {
        final DskppMessage reply = new DskppMessage("KeyProvServerFinished");
        final DskppMessage hello = sessions.remove(request.get("SessionID"));
        if (hello == null)
            return reply.add("Status", "UnknownRequest");
        final Enrolment enrolment = enrolments.get(hello.get("REQUEST_URI"));
        if (enrolment.extensionName() != null && !"0".equals(request.get("ExtensionResult")))
            return reply.add("Status", "Abort");
        final String serverPin = request.get("ServerPIN");
        if (serverPin != null && (serverPin.length() < enrolment.minPinLength() || serverPin.length() > enrolment.maxPinLength()))
            return reply.add("Status", "AccessDenied");

        final String macAlgorithm = hello.get("MAC_ALGORITHM");
        final byte[] clientNonce = hello.getBytes("ClientNonce");
        final byte[] serverNonce = hello.getBytes("ServerNonce");
        final byte[] secret = random.nextBytes(20);
        final byte[] key = DskppMessage.mac(macAlgorithm, enrolment.activationCode().getBytes(StandardCharsets.UTF_8),
            clientNonce, serverNonce);
        final Cipher cipher = Cipher.getInstance(hello.get("ENCRYPTION_ALGORITHM"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
        final byte[] encryptedSecret = cipher.doFinal(secret);
        final byte[] encrypted = ByteBuffer.allocate(16 + encryptedSecret.length).put(cipher.getIV()).put(encryptedSecret).array();
        final String keyId = UUID.randomUUID().toString();
        issuedSecrets.put(hello.get("REQUEST_URI"), secret);
        return reply.add("Status", "Success").add("KeyID", keyId).add("KeyName", hello.get("TOKEN_NAME"))
            .add("HashAlgorithm", macAlgorithm).add("CryptoModule", hello.get("DEVICE_ID"))
            .add("Nonce", serverNonce).add("EncryptedSecret", encrypted)
            .add("Mac", DskppMessage.mac(macAlgorithm, enrolment.macKey().getBytes(StandardCharsets.UTF_8),
                clientNonce, serverNonce, keyId.getBytes(StandardCharsets.UTF_8), encrypted));
    }
}
