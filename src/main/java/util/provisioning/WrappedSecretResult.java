package util.provisioning;

import java.nio.ByteBuffer;

import util.pin.Pin;

/**
 * A provisioned secret wrapped under the PIN, with the PIN and the clear secret kept beside it.
 */
public class WrappedSecretResult implements ProvisioningResult
{
    private final byte[] encoded;
    private Pin pin;
    private byte[] secret;

    public WrappedSecretResult(
        final byte format,
        final int secretLength,
        final int usage,
        final int counter,
        final byte[] clientTransactionIdentifier,
        final byte[] encryptedSecret)
    {
        encoded = ByteBuffer.allocate(13 + clientTransactionIdentifier.length + encryptedSecret.length)
            .put(format).putInt(secretLength).putInt(usage).putInt(counter)
            .put(clientTransactionIdentifier).put(encryptedSecret).array();
    }

    void storeSecret(final Pin pin, final byte[] secret)
    {
        this.pin = pin;
        this.secret = secret;
    }

    public byte[] getSecret()
    {
        return secret;
    }

    /**
     * The wrapped secret: format (1 byte), secret length, usage and counter (4 bytes each), the
     * 16-byte client transaction identifier, then the encrypted secret.
     */
    public byte[] getEncoded()
    {
        return encoded;
    }
}
