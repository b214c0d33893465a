// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.otp.provisioning;

import com.gemalto.idp.mobile.core.util.SecureString;

public class DskppKeyInformation
{
    private final SecureString[] values;

    public DskppKeyInformation(
        final SecureString activationCode,
        final SecureString keyName,
        final SecureString hashAlgorithm,
        final SecureString mac,
        final SecureString nonce,
        final SecureString keyId,
        final SecureString cryptoModule)
    {
        values = new SecureString[] { activationCode, keyName, hashAlgorithm, mac, nonce, keyId, cryptoModule };
    }

    @Override
    public String toString()
    {
        return String.format("activation code %s, key name %s, hash algorithm %s, MAC %s, nonce %s, key id %s, crypto module %s",
            (Object[])values);
    }
}
