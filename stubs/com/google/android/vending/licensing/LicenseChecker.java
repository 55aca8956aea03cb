// Stand-in for the Play licensing library's checker, which no registry serves. The licence server
// can't be had here, so this stand-in always refuses, whatever the key. Left out of the plug-in's
// jar; the game brings the real library.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * The arguments are ignored here, unlike the library's checker, which keeps and uses them.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
