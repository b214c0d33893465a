package util.provisioning;

import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppServerPinCallback;

import java.util.concurrent.Semaphore;

import util.pin.Pin;

/**
 * Takes the PINs from the application and, with a semaphore, releases it then.
 */
class ServerPinHandler implements DskppServerPinCallback
{
    private final Semaphore semaphore;
    private Pin pin;
    private Pin serverPin;

    ServerPinHandler()
    {
        this(null);
    }

    ServerPinHandler(final Semaphore semaphore)
    {
        this.semaphore = semaphore;
    }

    @Override
    public void providePins(final SecureString pin, final SecureString serverPin)
    {
        this.pin = pin == null ? null : new Pin(pin);
        this.serverPin = serverPin == null ? null : new Pin(serverPin);
        if (semaphore != null)
            semaphore.release();
    }

    Pin getPin()
    {
        return pin;
    }

    Pin getServerPin()
    {
        return serverPin;
    }

    /** Wipes the server PIN and lets go of the PIN, which the provisioner keeps. */
    void wipe()
    {
        if (serverPin != null)
            serverPin.wipe();
        pin = null;
        serverPin = null;
    }
}
