// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.core.passwordmanager;

public class PasswordManagerException extends Exception
{
}
