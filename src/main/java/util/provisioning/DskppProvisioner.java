/*
 * Provisions a key through a DSKPP client exchange and wraps the returned secret under the PIN
 * collected during that exchange. The constructor copies session settings into requestParams once,
 * and provision then runs a fresh client with them and with callbackAdapter. The client reaches
 * the application's DskppProvisioningCallback through that adapter, which runs each callback on
 * the session's handler thread and blocks the client's thread until the answer is back. The PIN
 * requests leave the PIN in storedPin, and createResult then encrypts the secret with it and wipes
 * it, so the steps must run in that order.
 */
package util.provisioning;

import android.os.Handler;
import android.util.Pair;

import com.gemalto.idp.mobile.core.IdpNetworkException;
import com.gemalto.idp.mobile.core.IdpRuntimeException;
import com.gemalto.idp.mobile.core.IdpStorageException;
import com.gemalto.idp.mobile.core.devicefingerprint.DeviceFingerprintException;
import com.gemalto.idp.mobile.core.net.DskppTlsConfiguration;
import com.gemalto.idp.mobile.core.passwordmanager.PasswordManagerException;
import com.gemalto.idp.mobile.core.util.SecureString;
import com.gemalto.idp.mobile.otp.provisioning.DskppKeyInformation;
import com.gemalto.idp.mobile.otp.provisioning.DskppPinPolicy;
import com.gemalto.idp.mobile.otp.provisioning.DskppProvisioningCallback;
import com.gemalto.idp.mobile.otp.provisioning.DskppProvisioningProtocol;

import java.util.List;
import java.util.concurrent.Semaphore;

import util.crypto.SecretWrapper;
import util.dskpp.DskppClient;
import util.dskpp.DskppClientCallback;
import util.dskpp.DskppRequestParameters;
import util.pin.Pin;
import util.random.SecureRandomSource;
import util.security.SecureBytes;
import util.security.SecureStringValue;
import util.security.SecurityUtils;

/**
 * Implementation based on the DSKPP key provisioning protocol
 *
 * Synchronous blocking operation, i.e. will block the calling thread while provisioning.
 * When the session has a handler, the callbacks are run on the handler's thread and the
 * calling thread waits for them to complete.
 */
public class DskppProvisioner implements Provisioner
{

    /**
     * Supplies the callback, its handler, the token name and every request setting; it is the only
     * argument the constructor checks for null.
     */
    private final DskppSession session;

    /**
     * Passed unchanged to each client run; the constructor does not check it.
     */
    private final DskppTlsConfiguration tlsConfiguration;

    /**
     * Not final and asked for a new client on every provisioning run, so no client state carries
     * over between runs.
     */
    private DskppClientFactory clientFactory = new DskppClientFactory();

    /**
     * Written by requestServerPin or requestLocalPin while the client runs, the later call
     * winning, then wiped by createResult.
     */
    private Pin storedPin = null;

    /**
     * Filled once by the constructor and reused unchanged by every provisioning run.
     */
    final private DskppRequestParameters requestParams = new DskppRequestParameters();
    /**
     * Bridges client callbacks to the session callback; each method uses the same three-way
     * dispatch on the session handler.
     */
    final private DskppClientCallback callbackAdapter = new DskppClientCallback()
    {
        @Override
        public String provideServerPin(final DskppPinPolicy policy)
        {
            // The returned string is the server PIN text; requestServerPin also keeps the PIN
            // object in storedPin.
            return DskppProvisioner.this.requestServerPin(policy);
        }

        @Override
        public void provideLocalPin(final DskppPinPolicy policy)
        {
            // Returns nothing; the chosen PIN reaches the result only through storedPin.
            DskppProvisioner.this.requestLocalPin(policy);
        }

        @Override
        public void providePolicyString(final String key)
        {
            final Handler handler = DskppProvisioner.this.session.getCallbackHandler();

            final DskppProvisioningCallback callback = DskppProvisioner.this.session.getCallback();

            // With no handler, the callback runs directly on the client's thread.
            if (handler == null)
            {
                callback.onPolicyStringProvided(DskppProvisioner.this.session.getTokenName(), new SecureStringValue(key));
            } else if (handler.getLooper().getThread() == Thread.currentThread())
            {
                // Already on the handler's looper thread, so the callback runs inline; posting and
                // then blocking here would stop the looper from ever running the task.
                callback.onPolicyStringProvided(DskppProvisioner.this.session.getTokenName(), new SecureStringValue(key));
            } else
            {
                // Blocks until the posted task releases. An interrupted wait still waits for the
                // callback to run, and then keeps the interrupt.
                final Semaphore semaphore = new Semaphore(0);
                // The task wraps the key in a new SecureStringValue on the handler thread, then
                // releases the semaphore that the client's thread waits on.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onPolicyStringProvided(DskppProvisioner.this.session.getTokenName(), new SecureStringValue(key));
                        // Released only after the callback returns, so the waiting thread resumes
                        // only after the application has handled the string; an exception in the
                        // callback skips this release.
                        semaphore.release();
                    }
                });
                try
                {
                    semaphore.acquire();
                } catch (InterruptedException e)
                {
                    semaphore.acquireUninterruptibly();
                    Thread.currentThread().interrupt();
                }
            }
        }

        // returns 0 when the extension is accepted, 1 when it is rejected
        @Override
        public int providePolicyExtension(
            final SecureString name,
            final List<Pair<String, SecureString>> parameters)
        {
            // Same dispatch as providePolicyString, but the boolean answer is mapped to 0 or 1.
            final Handler handler = DskppProvisioner.this.session.getCallbackHandler();

            final DskppProvisioningCallback callback = DskppProvisioner.this.session.getCallback();

            if (handler == null)
            {
                if (callback.onPolicyExtensionProvided(DskppProvisioner.this.session.getTokenName(), name, parameters))
                    return 0;
                else
                    return 1;
            } else if (handler.getLooper().getThread() == Thread.currentThread())
            {
                if (callback.onPolicyExtensionProvided(DskppProvisioner.this.session.getTokenName(), name, parameters))
                    return 0;
                else
                    return 1;
            } else
            {
                // Starts with no permits, so acquire blocks until the posted task releases one.
                final Semaphore semaphore = new Semaphore(0);
                // A one-element array lets the anonymous Runnable hand its answer back, since
                // captured locals must be effectively final.
                final int[] outcome = new int[1];
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (callback.onPolicyExtensionProvided(DskppProvisioner.this.session.getTokenName(), name, parameters))
                            outcome[0] = 0;
                        else
                            outcome[0] = 1;
                        // The release happens after writing outcome[0], and the semaphore's
                        // release-then-acquire ordering makes that write visible to the waiting
                        // thread.
                        semaphore.release();
                    }
                });
                try
                {
                    semaphore.acquire();
                } catch (InterruptedException e)
                {
                    // Unlike the policy string case, an interrupted wait does not wait for the
                    // callback: it reports rejection (1) at once and keeps the interrupt.
                    Thread.currentThread().interrupt();
                    return 1;
                }
                return outcome[0];
            }
        }

    };


    /**
     * Selects one of two request modes from the session, then adds the settings common to both.
     */
    public DskppProvisioner(
        final DskppSession session,
        final DskppTlsConfiguration tlsConfiguration)
    {

        // Only session is checked; a null tlsConfiguration is stored as it is.
        SecurityUtils.requireNonNull(new Object[] { session } );

        this.session = session;
        this.tlsConfiguration = tlsConfiguration;

        // Without a challenge response, the request is addressed by provider address, activation
        // code URI and request URI.
        if (session.getChallengeResponse() == null)
        {
            // The session must return SecureStringValue instances here, or the casts throw
            // ClassCastException.
            final SecureStringValue activationCodeUri = (SecureStringValue)session.getActivationCodeUri();
            final SecureStringValue requestUri = (SecureStringValue)session.getRequestUri();
            final SecureStringValue providerAddress = new SecureStringValue(session.getProviderAddress().toString());

            requestParams.putSecure(DskppRequestParameters.Parameter.PROVIDER_ADDRESS, providerAddress);
            requestParams.putSecure(DskppRequestParameters.Parameter.ACTIVATION_CODE_URI, activationCodeUri);
            requestParams.putSecure(DskppRequestParameters.Parameter.REQUEST_URI, requestUri);
        } else
        {
            final SecureStringValue challengeResponse = (SecureStringValue)session.getChallengeResponse();
            // With a challenge response, only that value is sent, as a plain string; the address
            // and URI parameters are not set in this mode.
            requestParams.put(DskppRequestParameters.Parameter.CHALLENGE_RESPONSE, challengeResponse.toString());
        }

        requestParams.put(DskppRequestParameters.Parameter.TOKEN_NAME, session.getTokenName());
        requestParams.put(DskppRequestParameters.Parameter.KEY_TYPE, session.getKeyType().toString());
        requestParams.put(DskppRequestParameters.Parameter.ENCRYPTION_ALGORITHM, session.getEncryptionAlgorithm().toString());
        // Integer division truncates: a timeout of 30000 becomes "30", and 1999 becomes "1".
        requestParams.put(DskppRequestParameters.Parameter.TIMEOUT, "" + session.getConnectionConfiguration().getTimeout() / 1000);
        requestParams.put(DskppRequestParameters.Parameter.DEVICE_ID, session.getDeviceId());
        requestParams.put(DskppRequestParameters.Parameter.MAC_ALGORITHM, session.getMacAlgorithm().toString());
        // Each PIN flag is sent as one of two fixed decoded strings, the first call for true and
        // the second for false; both flags use the same pair.
        requestParams.put(DskppRequestParameters.Parameter.SERVER_PIN_ENABLED,
            (session.isServerPinEnabled() ? decodeString(451288134, (short)-64, 2014942504, (byte)-18, -24) : decodeString(451288130, (short)52, 2014942490, (byte)-31, -23)).intern());
        requestParams.put(DskppRequestParameters.Parameter.LOCAL_PIN_ENABLED,
            (session.isLocalPinEnabled() ? decodeString(451288134, (short)-64, 2014942504, (byte)-18, -24) : decodeString(451288130, (short)52, 2014942490, (byte)-31, -23)).intern());
        requestParams.put(DskppRequestParameters.Parameter.CLIENT_ID, session.getClientId());
        requestParams.put(DskppRequestParameters.Parameter.KEY_PACKAGE_FORMAT, session.getKeyPackageFormat().toString());
        requestParams.put(DskppRequestParameters.Parameter.PROTOCOL_VARIANT, session.getProtocolVariant().toString());
        requestParams.put(DskppRequestParameters.Parameter.OTP_LENGTH, session.getOtpLength().toString());
        requestParams.put(DskppRequestParameters.Parameter.TOKEN_ALGORITHM, session.getTokenAlgorithm().toString());
    }

    /** {@inheritDoc} */
    @Override
    public ProvisioningResult provision()
        throws IdpNetworkException, IdpStorageException, PasswordManagerException, DeviceFingerprintException
    {
        // Blocks the calling thread for the whole exchange, including any waits on the handler
        // thread.
        return runProvisioning();
    }

    /**
     * Gets the PIN from the application and returns the server PIN as text to the client, keeping
     * the PIN object in storedPin.
     */
    private String requestServerPin(final DskppPinPolicy policy)
    {
        final Handler handler = session.getCallbackHandler();

        final DskppProvisioningCallback callback = session.getCallback();

        if (handler == null)
        {
            final ServerPinHandler pinWaiter = new ServerPinHandler();
            callback.onServerPinRequested(session.getTokenName(), policy, pinWaiter);
            try
            {
                // Both values must have been supplied; a missing one throws IdpRuntimeException,
                // which runProvisioning turns into IdpNetworkException.
                if (pinWaiter.getPin() == null || pinWaiter.getServerPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                {
                    storedPin = pinWaiter.getPin();
                    return pinWaiter.getServerPin().getPinData().getSecureString().toString();
                }
            } finally
            {
                // The waiter is wiped whether the PIN was taken or missing; storedPin keeps the
                // object returned by getPin.
                pinWaiter.wipe();
            }
        } else if (handler.getLooper().getThread() == Thread.currentThread())
        {
            // Runs inline on the looper thread for the same reason as in providePolicyString.
            final ServerPinHandler pinWaiter = new ServerPinHandler();
            callback.onServerPinRequested(session.getTokenName(), policy, pinWaiter);
            try
            {
                if (pinWaiter.getPin() == null || pinWaiter.getServerPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                {
                    storedPin = pinWaiter.getPin();
                    return pinWaiter.getServerPin().getPinData().getSecureString().toString();
                }
            } finally
            {
                pinWaiter.wipe();
            }
        } else
        {
            final Semaphore semaphore = new Semaphore(0);
            // The semaphore goes to the waiter, not to the task: the posted Runnable never
            // releases it, so this thread resumes only when something else releases it.
            final ServerPinHandler pinWaiter = new ServerPinHandler(semaphore);
            try
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onServerPinRequested(session.getTokenName(), policy, pinWaiter);
                    }
                });
                try
                {
                    semaphore.acquire();
                } catch (InterruptedException e)
                {
                    // An interrupted wait keeps the interrupt, and a waiter that is still empty fails
                    // the check below.
                    Thread.currentThread().interrupt();
                }
                // If the wait was interrupted, this check decides the outcome from whatever the
                // waiter holds by then.
                if (pinWaiter.getPin() == null || pinWaiter.getServerPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                {
                    storedPin = pinWaiter.getPin();
                    return pinWaiter.getServerPin().getPinData().getSecureString().toString();
                }
            } finally
            {
                pinWaiter.wipe();
            }
        }
    }

    /**
     * Same three-way dispatch as requestServerPin, but only the local PIN is needed and nothing is
     * returned.
     */
    private void requestLocalPin(final DskppPinPolicy policy)
    {
        final Handler handler = session.getCallbackHandler();

        final DskppProvisioningCallback callback = session.getCallback();

        if (handler == null)
        {
            final LocalPinHandler localPinWaiter = new LocalPinHandler();
            callback.onLocalPinRequested(session.getTokenName(), policy, localPinWaiter);
            try
            {
                // A missing PIN throws IdpRuntimeException here; on success the PIN is left in
                // storedPin for createResult.
                if (localPinWaiter.getPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                    storedPin = localPinWaiter.getPin();
            } finally
            {
                localPinWaiter.wipe();
            }
        } else if (handler.getLooper().getThread() == Thread.currentThread())
        {
            final LocalPinHandler localPinWaiter = new LocalPinHandler();
            callback.onLocalPinRequested(session.getTokenName(), policy, localPinWaiter);
            try
            {
                if (localPinWaiter.getPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                    storedPin = localPinWaiter.getPin();
            } finally
            {
                localPinWaiter.wipe();
            }
        } else
        {
            final Semaphore semaphore = new Semaphore(0);
            // As with the server PIN, only the waiter can release this semaphore.
            final LocalPinHandler localPinWaiter = new LocalPinHandler(semaphore);
            try
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onLocalPinRequested(session.getTokenName(), policy, localPinWaiter);
                    }
                });
                try
                {
                    // An interrupted wait keeps the interrupt, and a waiter that is still empty fails
                    // the null check below.
                    semaphore.acquire();
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                if (localPinWaiter.getPin() == null)
                    throw new IdpRuntimeException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
                else
                    storedPin = localPinWaiter.getPin();
            } finally
            {
                localPinWaiter.wipe();
            }
        }
    }

    /**
     * Delivers the key details to the application before the result is built, using the same
     * wait-for-completion dispatch as the policy string.
     */
    private void reportKeyProvisioned(final DskppKeyInformation info)
    {
        final Handler handler = session.getCallbackHandler();

        final DskppProvisioningCallback callback = session.getCallback();

        if (handler == null)
        {
            callback.onKeyProvisioned(session.getTokenName(), info);
        } else if (handler.getLooper().getThread() == Thread.currentThread())
        {
            callback.onKeyProvisioned(session.getTokenName(), info);
        } else
        {
            final Semaphore semaphore = new Semaphore(0);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onKeyProvisioned(session.getTokenName(), info);
                    semaphore.release();
                }
            });
            try
            {
                semaphore.acquire();
            } catch (InterruptedException e)
            {
                // After an interrupt it still waits for the callback to finish, so the key details
                // are delivered before the secret is wrapped; the interrupt is then kept.
                semaphore.acquireUninterruptibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the client, converts every client failure into IdpNetworkException, reports the key
     * details, then wraps the secret.
     */
    private ProvisioningResult runProvisioning()
        throws IdpNetworkException, IdpStorageException,
        PasswordManagerException, DeviceFingerprintException
    {
        // The result is wrapped under a PIN, so a session that asks for neither fails as a missing PIN.
        if (!session.isServerPinEnabled() && !session.isLocalPinEnabled())
            throw new IdpNetworkException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());

        // Extension parameters and MAC keys go to the client along with the prebuilt
        // requestParams.
        final List<Pair<String, SecureString>> parameters = session.getExtensionParameters();
        final List<SecureString> macKeys = session.getMacKeys();
        final DskppClient client = clientFactory.createClient();

        try
        {
            // Returns only after the whole exchange, during which callbackAdapter may block on the
            // handler thread and the PIN requests fill storedPin.
            final int resultCode = client.execute(requestParams, parameters, macKeys,
                callbackAdapter, tlsConfiguration);

            // Result code 15 gets the same message as the missing-PIN checks; any other nonzero
            // code gets a second message; 0 continues.
            if (resultCode == 15)
            {
                throw new IdpNetworkException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
            } else if (resultCode != 0)
            {
                throw new IdpNetworkException(decodeString(451287993, (short)-42, 2014942457, (byte)122, 44).intern());
            }
        } catch (final IdpRuntimeException e)
        {
            // Also catches the IdpRuntimeExceptions thrown by the PIN request methods when the
            // client calls them inside execute; both branches carry the message text over into an
            // IdpNetworkException.
            if (e.getMessage().equals(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern()))
                throw new IdpNetworkException(decodeString(451288076, (short)-108, 2014942468, (byte)94, 27).intern());
            else
            {
                throw new IdpNetworkException(e.getMessage());
            }
        }

        // Read only after a zero result code; these getters describe the key the server delivered.
        final SecureString activationCode = client.getActivationCode();

        // Each non-null client value is copied into a SecureStringValue, and a null stays null in
        // DskppKeyInformation.
        final SecureStringValue keyName = client.getKeyName() != null ? new SecureStringValue(client.getKeyName()) : null;
        final SecureStringValue hashAlgorithm = client.getHashAlgorithm() != null ? new SecureStringValue(client.getHashAlgorithm()) : null;
        final SecureStringValue mac = client.getMac() != null ? new SecureStringValue(client.getMac()) : null;
        final SecureStringValue nonce = client.getNonce() != null ?
            new SecureStringValue(client.getNonce()) : null;
        final SecureStringValue keyId = client.getKeyId() != null ? new SecureStringValue(client.getKeyId()) : null;
        final SecureStringValue cryptoModule = client.getCryptoModule() != null ?
            new SecureStringValue(client.getCryptoModule()) : null;

        // report the provisioned key to the callback
        final DskppKeyInformation keyInfo = new DskppKeyInformation(
            activationCode,
            keyName,
            hashAlgorithm,
            mac,
            nonce,
            keyId,
            cryptoModule);
        // The callback sees the key details even if the secret check below then fails.
        reportKeyProvisioned(keyInfo);

        final byte[] newSecret = client.getSecret();

        // A null or zero-length secret gets the same message as a nonzero result code.
        if (newSecret != null && newSecret.length != 0)
        {
            return createResult(storedPin, new SecureBytes(newSecret, true));

        } else
        {
            throw new IdpNetworkException(decodeString(451287993, (short)-42, 2014942457, (byte)122, 44).intern());
        }
    }

    /**
     * Wraps the secret under the PIN and wipes the PIN, the secret and their byte copies before
     * returning or throwing.
     */
    private ProvisioningResult createResult(
        final Pin pin,
        final SecureBytes secret)
    {
        // Only protocol version 1 is accepted; any other version throws IllegalArgumentException
        // before anything is wiped.
        if (session.getProtocolVersion() != DskppProvisioningProtocol.PROVISIONING_PROTOCOL_V1.getVersion())
            throw new IllegalArgumentException(decodeString(451288064, (short)-43, 2014942461, (byte)12, -15).intern());

        // A new 16-byte random transaction identifier per result, passed to the wrapper and stored
        // in the result.
        byte[] clientTransactionIdentifier = new SecureRandomSource().nextBytes(16);

        final SecureRandomSource padding = new SecureRandomSource();

        // Byte forms of PIN and secret used for encryption; both are wiped in the finally block.
        final byte[] pinBytes = pin.getPinData().getSecureString().toByteArray();
        final byte[] clearTextSecret = secret.toByteArray();

        try
        {
            // The wrapper is built from the identifier, a random padding source, the protocol
            // version and the secret length.
            final SecretWrapper encryptor = new SecretWrapper(
                clientTransactionIdentifier,
                padding,
                DskppProvisioningProtocol.PROVISIONING_PROTOCOL_V1.getVersion(),
                secret.length());

            // The PIN bytes act as the key for encrypting the clear secret.
            final byte[] encryptedSecret = encryptor.encrypt(clearTextSecret, pinBytes);

            // The byte count is taken from the clear secret, not from the encrypted output.
            final WrappedSecretResult result = new WrappedSecretResult(
                (byte)2,
                clearTextSecret.length,
                255,
                0,
                clientTransactionIdentifier,
                encryptedSecret);

            // Passes pin.clone() and a second toByteArray call instead of the locals that the
            // finally block wipes.
            result.storeSecret(pin.clone(), secret.toByteArray());

            return result;
        } finally
        {
            // These wipes run on success and failure alike. Wiping pin wipes storedPin, so
            // storedPin cannot be used again after this call.
            SecurityUtils.wipe(pinBytes);
            // Wipes run in the same order on every path: PIN bytes, clear bytes, SecureBytes, then
            // the PIN object.
            SecurityUtils.wipe(clearTextSecret);
            secret.wipe();
            pin.wipe();
        }

    }

    /**
     * Subtracted from startPos to get a table index.
     */
    private static int keyOffset ;

    /**
     * Added to endPos to give the first character.
     */
    private static int decodeSeed ;

    private static short[] shortTable ;

    /**
     * Filled by initConstants; the decoder reads it backwards from the end of each string.
     */
    private static byte[] byteTable ;

    /**
     * Added to baseOffset to give the length, and to a table entry when the length is stored
     * there.
     */
    private static int decodeShift ;

    /**
     * Runs initConstants when the class loads, before any decodeString call, including those in
     * the constructor and instance initializers.
     */
    static
    {
        initConstants();
    }

    /**
     * Sets every decoder constant; calling it again only resets the same values.
     */
    static void initConstants()
    {
        keyOffset = -451287993;
        decodeSeed = -2014942388;
        byteTable = new byte[] {
            -87, -81, -90, -71, -109,
            -65, -79, -98, -82, -93,
            -84, -81, -96, 99, -19,
            -83, -87, -85, -81, -90,
            -74, -102, -77, -89, -79,
            -94, 84, -2, -79, -90,
            -74, 77, -7, -100, -82,
            -79, -87, 99, -21, -78,
            -110, -80, -83, -112, 116,
            -78, -25, -83, -87, -85,
            -81, -90, -74, -102, -77,
            -89, -79, -94, 84, -19,
            -83, -87, -73, -79, -107,
            104, -2, -93, -79, -92,
            -127, 30, 52, 57, 52,
            112, -37, 34, 28, 50,
            18, 47, 84, -57, 19,
            -38, 88, -61, 16, 14,
            17, 118, 81, 15, 22,
            118, 92, -65, 27, -60,
            -61, -121, 94, -57, -53,
            124, 78, 17, -57, -122,
            92, -65, 24, -84, -41,
            24, 0, 13, 19, -59,
            -56, 23, -65, 12, -119,
            83, 19, -57, 17, 13,
            -60, 20, -64, 25, -59,
            15, -24, -33, -78, -74,
            -26, 94, 45, 80, 0,
            0, 0, 0, 0
        };
        decodeShift = 28;
    }

    /**
     * Rebuilds a string from the table: a first character from endPos, then one character per
     * table entry, each a running sum of adjusted entries.
     */
    private static String decodeString(int startPos, short startDelta, int endPos, byte endDelta, int baseOffset)
    {
        StringBuilder str = new StringBuilder();
        // baseOffset plus decodeShift gives the character count directly unless the sum is -1.
        int len = baseOffset + decodeShift;
        // a length of -1 means the length is stored in the table itself
        final boolean lengthInTable = len == -1;
        // In the stored-length case the entry at keyOffset + startPos holds the count, and the
        // character data starts one entry later.
        if (lengthInTable)
        {
            if (byteTable != null)
                len = (byte)(byteTable[keyOffset + startPos] + decodeShift);
            else
                len = (short)(shortTable[keyOffset + startPos] + decodeShift);
        }
        // A count of zero or less gives an empty string.
        if (len > 0)
        {
            // Starts at the last entry of the string's range and walks down toward its start.
            int index = startPos + len - 2 + keyOffset + (lengthInTable ? 1 : 0);
            // The first character comes from the parameters alone, not from the table.
            char localChar = (char)(endPos + decodeSeed);
            str.append(localChar);
            // Appends len - 1 more characters, so len counts the first character too.
            for (int count = 1; count < len; count++)
            {
                final short delta;
                if (byteTable != null)
                    delta = (byte)(byteTable[index--] + startDelta);
                else
                    delta = (short)(shortTable[index--] + startDelta);
                // Each entry plus startDelta, XORed with endDelta, is added to the previous
                // character; the compound += narrows back to char, so sums wrap modulo 65536.
                localChar += delta ^ endDelta;
                str.append(localChar);
            }
        }
        // Callers intern the result, so repeated calls with equal output share one String
        // instance.
        return str.toString();
    }
}
