package util.provisioning;

import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppLocalPinCallback;

import java.util.concurrent.Semaphore;

/**
 * Takes the PIN alone from the application, as a ServerPinHandler with no server PIN.
 */
class LocalPinHandler extends ServerPinHandler implements DskppLocalPinCallback
{
    LocalPinHandler()
    {
        this(null);
    }

    LocalPinHandler(final Semaphore semaphore)
    {
        super(semaphore);
    }

    @Override
    public void providePin(final SecureString pin)
    {
        providePins(pin, null);
    }
}
