// Stand-in for the Play licensing library's strict policy, which no registry serves. Left out of
// the plug-in's jar.
package com.google.android.vending.licensing;

/**
 * Empty, unlike the library's policy, which judges server responses.
 */
public class StrictPolicy implements Policy {
}
