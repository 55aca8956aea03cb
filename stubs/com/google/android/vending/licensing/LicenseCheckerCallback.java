// Stand-in for the Play licensing library's callback, which no registry serves: only what the
// plug-in implements. Left out of the plug-in's jar; the game brings the real library.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
