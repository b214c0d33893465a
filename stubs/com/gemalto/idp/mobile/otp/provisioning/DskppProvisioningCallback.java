// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.otp.provisioning;

import android.util.Pair;

import com.gemalto.idp.mobile.core.util.SecureString;

import java.util.List;

public interface DskppProvisioningCallback
{
    void onServerPinRequested(String tokenName, DskppPinPolicy policy, DskppServerPinCallback callback);

    void onLocalPinRequested(String tokenName, DskppPinPolicy policy, DskppLocalPinCallback callback);

    void onPolicyStringProvided(String tokenName, SecureString policy);

    boolean onPolicyExtensionProvided(String tokenName, SecureString name, List<Pair<String, SecureString>> parameters);

    void onKeyProvisioned(String tokenName, DskppKeyInformation keyInformation);
}
