// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.core;

public class IdpNetworkException extends Exception
{
    public IdpNetworkException(final String message)
    {
        super(message);
    }
}
