/*
 * Static helpers for checking arrays for nulls and for zeroing byte arrays.
 */
package util.security;

import java.util.Arrays;

public final class SecurityUtils
{
    /**
     * Throws NullPointerException when any of the values is null.
     */
    public static void requireNonNull(final Object[] values)
    {
        for (final Object value : values)
        {
            if (value == null)
                throw new NullPointerException();
        }
    }

    public static void wipe(final byte[] data)
    {
        // Null is ignored, so callers may wipe an array that was never set, as SecretWrapper does
        // with its key.
        if (data != null)
            Arrays.fill(data, (byte)0);
    }
}
