// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.otp.provisioning;

import com.gemalto.idp.mobile.core.util.SecureString;

public interface DskppServerPinCallback
{
    void providePins(SecureString pin, SecureString serverPin);
}
