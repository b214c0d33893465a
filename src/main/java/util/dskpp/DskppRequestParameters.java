/*
 * Holds the string settings of one provisioning run in an EnumMap, each kept as a SecureString and
 * read back as plain text.
 */
package util.dskpp;

import com.gemalto.idp.mobile.core.util.SecureString;

import java.util.EnumMap;
import java.util.Map;

import util.security.SecureStringValue;

public class DskppRequestParameters
{
    /**
     * Declaration order matters: DskppClient sends every constant from REQUEST_URI to
     * TOKEN_ALGORITHM, so moving a constant across those bounds changes what the hello carries.
     */
    public enum Parameter
    {
        PROVIDER_ADDRESS, ACTIVATION_CODE_URI, CHALLENGE_RESPONSE, TIMEOUT,
        // These go to the server in KeyProvClientHello, under their names.
        REQUEST_URI, TOKEN_NAME, KEY_TYPE, ENCRYPTION_ALGORITHM, DEVICE_ID, MAC_ALGORITHM, SERVER_PIN_ENABLED,
        LOCAL_PIN_ENABLED, CLIENT_ID, KEY_PACKAGE_FORMAT, PROTOCOL_VARIANT, OTP_LENGTH, TOKEN_ALGORITHM
    }

    private final Map<Parameter, SecureString> values = new EnumMap<>(Parameter.class);

    public void put(final Parameter parameter, final String value)
    {
        // A null value is stored as null, which get reports the same way as a value never put.
        putSecure(parameter, value == null ? null : new SecureStringValue(value));
    }

    public void putSecure(final Parameter parameter, final SecureString value)
    {
        values.put(parameter, value);
    }

    /** The value, or null when none was put. */
    public String get(final Parameter parameter)
    {
        final SecureString value = values.get(parameter);
        return value == null ? null : value.toString();
    }
}
