/*
 * One provisioning run that returns its result. Its checked exceptions cover network, storage,
 * password manager and device fingerprint failures.
 */
package util.provisioning;

import com.gemalto.idp.mobile.core.IdpNetworkException;
import com.gemalto.idp.mobile.core.IdpStorageException;
import com.gemalto.idp.mobile.core.devicefingerprint.DeviceFingerprintException;
import com.gemalto.idp.mobile.core.passwordmanager.PasswordManagerException;

public interface Provisioner
{
    ProvisioningResult provision()
        throws IdpNetworkException, IdpStorageException, PasswordManagerException, DeviceFingerprintException;
}
