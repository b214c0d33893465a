// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.otp.provisioning;

public enum DskppProvisioningProtocol
{
    PROVISIONING_PROTOCOL_V1(1);

    private final int version;

    DskppProvisioningProtocol(final int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }
}
