// Stand-in: an OTP SDK type that no package registry serves.
package com.gemalto.idp.mobile.core.net;

import javax.net.ssl.SSLSocketFactory;

public interface DskppTlsConfiguration
{
    SSLSocketFactory getSocketFactory();
}
