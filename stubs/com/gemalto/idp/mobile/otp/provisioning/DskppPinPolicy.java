// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.otp.provisioning;

public class DskppPinPolicy
{
    private final int minLength;
    private final int maxLength;

    public DskppPinPolicy(final int minLength, final int maxLength)
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }
}
