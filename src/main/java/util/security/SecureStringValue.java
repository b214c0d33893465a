/*
 * A SecureString held as a plain String: toByteArray encodes it as UTF-8 and toString returns it
 * unchanged.
 */
package util.security;

import com.gemalto.idp.mobile.core.util.SecureString;

import java.nio.charset.StandardCharsets;

public class SecureStringValue implements SecureString
{
    private final String value;

    public SecureStringValue(final String value)
    {
        this.value = value;
    }

    @Override
    public byte[] toByteArray()
    {
        // A null value makes this throw NullPointerException, while toString returns null.
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
