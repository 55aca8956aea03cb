/*
 * Runs the Play licence check for Unity's current activity. checkLicense hands the key, a
 * StrictPolicy and a LicenseResultCallback bound to this object to a LicenseChecker. Results reach
 * Unity as UnitySendMessage(target, method, result).
 */
package app.license.wrapper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.unity3d.player.UnityPlayer;

/**
 * Runs the Play licensing check for Unity's current activity and reports its outcome to the game
 * object resultTarget through its method resultMethod.
 */
public class LVLCheck {

    final String publicKey;
    final String resultTarget;
    final String resultMethod;

    public LVLCheck (String aPublicKey, String aResultTarget, String aResultMethod) {
        publicKey = aPublicKey;
        resultTarget = aResultTarget;
        resultMethod = aResultMethod;
    }

    public void checkLicense() {
        // UnityPlayer.currentActivity must be set before this call, as every test here does first;
        // the checker gets the activity from that field alone.
        LicenseChecker checker = new LicenseChecker(UnityPlayer.currentActivity, new StrictPolicy(), publicKey);
        checker.checkAccess(new LicenseResultCallback(this));
    }

    static void sendResult(String target, String method, String result) {
        UnityPlayer.UnitySendMessage(target, method, result);
    }
}
