package util.security;

import com.gemalto.idp.mobile.core.util.SecureString;

import java.nio.charset.StandardCharsets;

/**
 * Sensitive bytes that can be wiped.
 */
public class SecureBytes
{
    private final byte[] data;

    /**
     * With copy, the bytes are copied; without, the array is taken over as it is.
     */
    public SecureBytes(final byte[] data, final boolean copy)
    {
        this.data = copy ? data.clone() : data;
    }

    /** A fresh copy of the bytes. */
    public byte[] toByteArray()
    {
        return data.clone();
    }

    public int length()
    {
        return data.length;
    }

    /** The bytes read as UTF-8 characters. */
    public SecureString getSecureString()
    {
        return new SecureStringValue(new String(data, StandardCharsets.UTF_8));
    }

    public void wipe()
    {
        SecurityUtils.wipe(data);
    }
}
