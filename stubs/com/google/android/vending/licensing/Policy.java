// Stand-in for the Play licensing library's policy, which no registry serves: only the answer
// that the licence server's stand-in gives. Left out of the plug-in's jar.
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;
}
