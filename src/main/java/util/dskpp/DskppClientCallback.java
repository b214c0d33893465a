package util.dskpp;

import android.util.Pair;

import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppPinPolicy;

import java.util.List;

/**
 * What the client asks of its caller between the server's hello and the client's nonce.
 */
public interface DskppClientCallback
{
    /** Returns the server PIN that goes to the server. */
    String provideServerPin(DskppPinPolicy policy);

    void provideLocalPin(DskppPinPolicy policy);

    void providePolicyString(String key);

    /** Returns 0 when the extension is accepted, 1 when it is rejected. */
    int providePolicyExtension(SecureString name, List<Pair<String, SecureString>> parameters);
}
