/*
 * Passes each license-check outcome to LVLCheck.sendResult with the check's resultTarget and
 * resultMethod, encoded as a letter plus the reason or error code.
 */
package app.license.wrapper;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseResultCallback implements LicenseCheckerCallback {

    final LVLCheck check;

    LicenseResultCallback (LVLCheck aCheck) {
        check = aCheck;
    }

    @Override
    public void allow(int reason) {
        // For example, allow(256) sends "A256", while dontAllow and applicationError use the
        // prefixes "D" and "F".
        LVLCheck.sendResult(check.resultTarget,check.resultMethod, "A" + Integer.toString(reason));
    }

    @Override
    public void dontAllow(int reason) {
        LVLCheck.sendResult(check.resultTarget,check.resultMethod, "D" + Integer.toString(reason));
    }

    @Override
    public void applicationError(int errorCode) {
        LVLCheck.sendResult(check.resultTarget,check.resultMethod, "F" +  Integer.toString(errorCode));
    }
}
