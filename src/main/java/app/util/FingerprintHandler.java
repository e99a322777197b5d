/*
 * Passes Android fingerprint results on to a listener with two methods. authenticate starts a scan
 * that reports back through this object's overrides. An error and a finger that is read but not
 * matched both call onFailure, while a match calls onSuccess. cancel stops the scan through the
 * same CancellationSignal passed to authenticate.
 */
package app.util;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@SuppressLint("NewApi")
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public interface AuthListener {
        void onFailure();
        void onSuccess();
    }
    /**
     * Shared by authenticate and cancel, so cancel stops exactly the scan started with it.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    private final AuthListener listener;
    
    public FingerprintHandler(AuthListener listener) {
        this.listener = listener;
    }
    
    public void authenticate(FingerprintManager fpm) {
        try {
            // Passes no crypto object, flags of 0 and no handler.
            fpm.authenticate(null,cancelSignal,0,this,null);
        }
        catch (SecurityException e) {
            //Don't care if we cannot get access from Android OS
        }
    }
    
    public void cancel() {
        try {
            cancelSignal.cancel();
        }
        catch (FingerprintException e) {
            //Ignore
        }
    }
    
    /**
     * Errors reach the listener the same way as an unmatched finger, so the listener cannot tell
     * them apart.
     */
    @Override
    public void onAuthenticationError(int errMgsId, CharSequence errString) {
        try {
            super.onAuthenticationError(errMgsId, errString);
            listener.onFailure();
        }
        catch (FingerprintException e) {
            //ignore
        }
    }

    /**
     * Called when a finger is read but not recognised.
     */
    @Override 
    public void onAuthenticationFailed() {
        try {
            super.onAuthenticationFailed();
            listener.onFailure();
        }
        catch (FingerprintException e) {
            //ignore
        }
        
    }
    
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        try {
            super.onAuthenticationSucceeded(result);
            listener.onSuccess();
        }
        catch (FingerprintException e) {
            //ignore
        }
    }
}
