/*
 * Holds a PIN's bytes so they can be wiped later.
 */
package util.pin;

import com.gemalto.idp.mobile.core.util.SecureString;

import util.security.SecureBytes;

/**
 * A PIN that the application handed over.
 */
public class Pin
{
    private final SecureBytes pinData;

    public Pin(final SecureString pin)
    {
        this.pinData = new SecureBytes(pin.toByteArray(), false);
    }

    public SecureBytes getPinData()
    {
        return pinData;
    }

    @Override
    public Pin clone()
    {
        // Goes through a new string, so the copy gets its own bytes and wiping one Pin leaves the
        // other intact.
        return new Pin(pinData.getSecureString());
    }

    public void wipe()
    {
        pinData.wipe();
    }
}
