/*
 * Carries the settings of one provisioning session. The constructor chosen sets how the server is
 * reached. The first takes a separate address, activation code and request URI; the second takes a
 * challenge response and leaves those three null. The session also holds the callback, an optional
 * handler, the PIN switches, the protocol version and a list of extension parameters that the
 * caller fills. The remaining getters return fixed values: a 30-second timeout, client id, HOTP
 * key type, 6-digit length, 4-pass variant, and the cipher and MAC names.
 */
package util.provisioning;

import android.os.Handler;
import android.util.Pair;

import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppProvisioningCallback;
import com.gemalto.idp.mobile.otp.provisioning.DskppProvisioningProtocol;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DskppSession
{
    private final String tokenName;
    private final String deviceId;
    private final URL providerAddress;
    private final SecureString activationCodeUri;
    private final SecureString requestUri;
    /**
     * Not final, because only the challenge constructor sets it, after it has delegated to the
     * other constructor.
     */
    private SecureString challengeResponse;
    private final List<SecureString> macKeys;
    private final DskppProvisioningCallback callback;
    private final List<Pair<String, SecureString>> extensionParameters = new ArrayList<>();
    /**
     * Stays null unless setCallbackHandler is called.
     */
    private Handler callbackHandler;
    /**
     * The server PIN starts off and the local PIN starts on.
     */
    private boolean serverPinEnabled;
    private boolean localPinEnabled = true;
    /**
     * Starts at the version number of PROVISIONING_PROTOCOL_V1.
     */
    private int protocolVersion = DskppProvisioningProtocol.PROVISIONING_PROTOCOL_V1.getVersion();

    public DskppSession(
        final String tokenName,
        final String deviceId,
        final URL providerAddress,
        final SecureString activationCodeUri,
        final SecureString requestUri,
        final List<SecureString> macKeys,
        final DskppProvisioningCallback callback)
    {
        this.tokenName = tokenName;
        this.deviceId = deviceId;
        this.providerAddress = providerAddress;
        this.activationCodeUri = activationCodeUri;
        this.requestUri = requestUri;
        this.macKeys = macKeys;
        this.callback = callback;
    }

    /** The challenge response is the provider address with requestUri and activationCode in its query. */
    public DskppSession(
        final String tokenName,
        final String deviceId,
        final SecureString challengeResponse,
        final List<SecureString> macKeys,
        final DskppProvisioningCallback callback)
    {
        // The address, activation code and request URI stay null; the challenge response stands in
        // for all three.
        this(tokenName, deviceId, null, null, null, macKeys, callback);
        this.challengeResponse = challengeResponse;
    }

    public static class ConnectionConfiguration
    {
        /** In milliseconds. */
        public int getTimeout()
        {
            // 30 seconds; each call to getConnectionConfiguration builds a new instance that
            // returns this value.
            return 30000;
        }
    }

    public String getTokenName()
    {
        return tokenName;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public URL getProviderAddress()
    {
        return providerAddress;
    }

    public SecureString getActivationCodeUri()
    {
        return activationCodeUri;
    }

    public SecureString getRequestUri()
    {
        return requestUri;
    }

    public SecureString getChallengeResponse()
    {
        return challengeResponse;
    }

    public List<SecureString> getMacKeys()
    {
        return macKeys;
    }

    public DskppProvisioningCallback getCallback()
    {
        return callback;
    }

    /** The caller may add to this list. */
    public List<Pair<String, SecureString>> getExtensionParameters()
    {
        // Returns the live list rather than a copy, so additions show up for anyone holding the
        // session.
        return extensionParameters;
    }

    public Handler getCallbackHandler()
    {
        return callbackHandler;
    }

    public void setCallbackHandler(final Handler callbackHandler)
    {
        this.callbackHandler = callbackHandler;
    }

    public boolean isServerPinEnabled()
    {
        return serverPinEnabled;
    }

    public void setServerPinEnabled(final boolean serverPinEnabled)
    {
        this.serverPinEnabled = serverPinEnabled;
    }

    public boolean isLocalPinEnabled()
    {
        return localPinEnabled;
    }

    public void setLocalPinEnabled(final boolean localPinEnabled)
    {
        this.localPinEnabled = localPinEnabled;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(final int protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public ConnectionConfiguration getConnectionConfiguration()
    {
        return new ConnectionConfiguration();
    }

    public String getClientId()
    {
        return "util.provisioning";
    }

    public String getKeyType()
    {
        return "urn:ietf:params:xml:ns:keyprov:pskc:hotp";
    }

    public String getTokenAlgorithm()
    {
        return "HOTP";
    }

    public Integer getOtpLength()
    {
        return 6;
    }

    public String getProtocolVariant()
    {
        return "4-pass";
    }

    public String getKeyPackageFormat()
    {
        return "urn:ietf:params:xml:ns:keyprov:dskpp:pskc-key-container";
    }

    /**
     * A JCA transformation name, the form DskppClient passes to Cipher.getInstance for
     * ENCRYPTION_ALGORITHM.
     */
    public String getEncryptionAlgorithm()
    {
        return "AES/CBC/PKCS5Padding";
    }

    public String getMacAlgorithm()
    {
        // A JCA Mac name, the form DskppMessage.mac passes to Mac.getInstance.
        return "HmacSHA256";
    }
}
