/*
 * Runs a fingerprint scan inside a dialog fragment. The static isSupportFingerPrint runs the
 * device checks without needing an instance. The prepare(handler) method repeats those checks,
 * creates an AES key that requires user authentication, initializes a cipher with it and starts
 * FingerprintManager.authenticate. Scan callbacks write status text into tvFinger, which
 * onCreateView assigns. On success they call the caller's Handler and dismiss the dialog. The
 * stopAuth method cancels a running scan through the shared CancellationSignal; the cancel button
 * and onCancel both call it so the sensor does not keep listening after the dialog closes.
 */
package com.zalvevo.touchid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvevo.UAApplication;
import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintDialog extends AppCompatDialogFragment {

    /**
     * This alias is used both to generate the key and to read it back in generateCipher. Each
     * successful prepare call generates a key for this same alias again.
     */
    private static final String KEY_NAME = "yourKey";

    /**
     * This field is loaded by generateKey and read by generateCipher, so generateKey must run
     * first.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    /**
     * This field is non-null only while a scan started by prepare is listening; stopAuth cancels
     * it and sets it back to null.
     */
    private CancellationSignal cancellationSignal;
    private Cipher cipher;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    private TextView tvFinger;

    /**
     * Stored by prepare and called once, from the success callback.
     */
    private Handler handler;

    /**
     * Implemented by the caller to react to a recognised fingerprint; failures are only shown in
     * the dialog and are not reported through it.
     */
    public interface Handler {
        void onAuthenticationSucceeded();
    }

    /**
     * A fragment needs a public no-argument constructor so the framework can re-create it.
     */
    public FingerPrintDialog() {


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlg_finger_print, container, false);

        // The scan is stopped before dismissing, so closing through this button also releases the
        // sensor.
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopAuth();

                dismiss();
            }
        });

        // Kept in a field because the authentication callbacks created in prepare update it later.
        tvFinger = (TextView)view.findViewById(R.id.tvFinger);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title area is removed so the inflated layout is the whole dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * The back key or a tap outside closes the dialog without the cancel button, so the sensor
     * listener is stopped here too.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopAuth();
    }

    /**
     * Returns true only when all four conditions hold: hardware is detected, the permission is
     * granted, at least one fingerprint is enrolled and the lock screen is secure. A failed check
     * or any exception leaves the result false. It uses FingerprintManagerCompat with the
     * application context.
     */
    public static boolean isSupportFingerPrint() {

        boolean bSupport = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                KeyguardManager keyguardManager = (KeyguardManager) UAApplication.context.getSystemService(Context.KEYGUARD_SERVICE);

                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(UAApplication.context);

                if (!fingerprintManager.isHardwareDetected()) {

                } else {

                    // Checks whether fingerprint permission is set on manifest
                    if (ActivityCompat.checkSelfPermission(UAApplication.context, Manifest.permission.USE_FINGERPRINT)
                            != PackageManager.PERMISSION_GRANTED) {

                    } else {

                        // Check whether at least one fingerprint is registered
                        if (!fingerprintManager.hasEnrolledFingerprints()) {

                        } else {

                            // Checks whether lock screen security is enabled or not
                            if (!keyguardManager.isKeyguardSecure()) {

                            } else {

                                bSupport = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return bSupport;
    }

    /**
     * Returns true only once a scan has actually started. It returns false when any check fails or
     * when key or cipher setup throws. The handler is stored before the checks, whatever the
     * outcome.
     */
    public boolean prepare(final Handler handler) {

        this.handler = handler;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            this.keyguardManager = (KeyguardManager)UAApplication.context.getSystemService(Context.KEYGUARD_SERVICE);
            // Unlike isSupportFingerPrint, this uses the framework FingerprintManager, whose
            // authenticate takes the FingerprintManager.CryptoObject built below.
            this.fingerprintManager = (FingerprintManager)UAApplication.context.getSystemService(Context.FINGERPRINT_SERVICE);

            if (!this.fingerprintManager.isHardwareDetected()) {

            } else {

                // Checks whether fingerprint permission is set on manifest
                if (ActivityCompat.checkSelfPermission(UAApplication.context, Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {

                } else {

                    // Check whether at least one fingerprint is registered
                    if (!this.fingerprintManager.hasEnrolledFingerprints()) {

                    } else {

                        // Checks whether lock screen security is enabled or not
                        if (!this.keyguardManager.isKeyguardSecure()) {

                        } else {

                            try {
                                // The key must exist in the keystore before generateCipher reads
                                // it back.
                                generateKey();
                                this.cipher = generateCipher();

                                // The cipher's key requires user authentication, so wrapping the
                                // cipher ties this scan to that key.
                                this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);

                                // A fresh signal is created for every scan so stopAuth can cancel
                                // this one.
                                this.cancellationSignal = new CancellationSignal();

                                this.fingerprintManager.authenticate(this.cryptoObject, this.cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                                    @Override
                                    public void onAuthenticationError(int errMsgId, CharSequence errString) {

                                        // Errors and unrecognised fingers show the same message.
                                        // After onAuthenticationFailed the scan keeps listening,
                                        // so the user can try again in the same dialog.
                                        tvFinger.setText(Utils.LocaleString("dlg_fingerprint_auth_fail"));

                                    }

                                    @Override
                                    public void onAuthenticationFailed() {

                                        tvFinger.setText(Utils.LocaleString("dlg_fingerprint_auth_fail"));
                                    }

                                    @Override
                                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

                                        // The system's help text is shown unchanged, for example a
                                        // prompt to retry.
                                        tvFinger.setText(helpString);
                                    }

                                    @Override
                                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

                                        // The caller is notified before the dialog is dismissed.
                                        FingerPrintDialog.this.handler.onAuthenticationSucceeded();

                                        dismiss();
                                    }
                                }, null);

                                return true;
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Calling this again does nothing, because the signal is cleared after the first cancel.
     */
    public void stopAuth() {

        if (this.cancellationSignal != null) {

            this.cancellationSignal.cancel();

            this.cancellationSignal = null;
        }
    }

    /**
     * Creates an AES key in the Android Keystore for encryption and decryption with CBC and PKCS7
     * padding, usable only after user authentication. Calling load(null) initializes the keystore
     * before the key is used. Exceptions are printed and rethrown so the catch in prepare turns
     * them into a false result.
     */
    private void generateKey() throws Exception {

        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");

            this.keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            this.keyStore.load(null);

            this.keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            this.keyGenerator.generateKey();

        } catch (Exception exc) {

            exc.printStackTrace();
            throw exc;
        }
    }

    /**
     * The transformation is built from the same algorithm, block mode and padding constants as the
     * key spec; a mismatch would make init fail. The key is fetched from the keystore loaded in
     * generateKey, with a null password, and the cipher is set to encrypt mode.
     */
    private Cipher generateCipher() throws Exception {

        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            SecretKey key = (SecretKey) this.keyStore.getKey(KEY_NAME, null);

            cipher.init(Cipher.ENCRYPT_MODE, key);

            return cipher;
        }  catch (Exception exc) {

            exc.printStackTrace();
            throw exc;
        }
    }
}
