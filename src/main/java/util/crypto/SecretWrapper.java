/*
 * Encrypts a secret under a key derived from a PIN. encrypt copies the secret into a buffer
 * rounded up to whole 16-byte blocks and fills the tail with random bytes. It hashes the version
 * byte, the client transaction identifier and the PIN with SHA-256, and encrypts with no further
 * padding. The key and the plaintext buffer are zeroed afterwards, whether encryption succeeded or
 * not.
 */
package util.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.random.SecureRandomSource;
import util.security.SecurityUtils;

/**
 * Wraps a secret under a PIN: AES-128-CBC, keyed by the first 16 bytes of SHA-256 over the
 * version, the client transaction identifier and the PIN, with the identifier as IV. Random
 * bytes fill the secret up to whole blocks.
 */
public class SecretWrapper
{
    private final byte[] clientTransactionIdentifier;
    private final SecureRandomSource padding;
    private final int version;
    private final int secretLength;

    public SecretWrapper(
        final byte[] clientTransactionIdentifier,
        final SecureRandomSource padding,
        final int version,
        final int secretLength)
    {
        this.clientTransactionIdentifier = clientTransactionIdentifier;
        this.padding = padding;
        this.version = version;
        this.secretLength = secretLength;
    }

    public byte[] encrypt(final byte[] secret, final byte[] pin)
    {
        // For a secretLength of 20 the buffer is 32 bytes: 20 bytes of secret and 12 random ones.
        // For 16, no random bytes are added. Only the first secretLength bytes of secret survive.
        final byte[] block = Arrays.copyOf(secret, (secretLength + 15) / 16 * 16);
        System.arraycopy(padding.nextBytes(block.length - secretLength), 0, block, secretLength, block.length - secretLength);
        byte[] key = null;
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Only the low 8 bits of version enter the hash.
            digest.update((byte)version);
            digest.update(clientTransactionIdentifier);
            key = Arrays.copyOf(digest.digest(pin), 16);
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The identifier doubles as the IV, so it must be 16 bytes long or init fails and an
            // IllegalStateException follows.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(clientTransactionIdentifier));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        } finally
        {
            SecurityUtils.wipe(block);
            SecurityUtils.wipe(key);
        }
    }
}
