// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.core.devicefingerprint;

public class DeviceFingerprintException extends Exception
{
}
