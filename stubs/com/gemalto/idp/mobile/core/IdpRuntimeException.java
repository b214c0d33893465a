// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.core;

public class IdpRuntimeException extends RuntimeException
{
    public IdpRuntimeException(final String message)
    {
        super(message);
    }
}
