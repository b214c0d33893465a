/*
 * Hands out fresh arrays of random bytes from one SecureRandom per instance.
 */
package util.random;

import java.security.SecureRandom;

public class SecureRandomSource
{
    private final SecureRandom random = new SecureRandom();

    public byte[] nextBytes(final int count)
    {
        final byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
