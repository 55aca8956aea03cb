/*
 * Test helpers that act as the device and Unity around the plug-in. They register a share activity
 * with the shadow package manager, drain the main looper, answer a pending permission request and
 * read back what the UnityPlayer stub logged. Everything goes through Robolectric shadows, so
 * callers must run under Robolectric with an activity built by it.
 */
package com.share.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** What the device and Unity do around Wrapper's calls, for the tests and the example. */
public final class Device {

    static final ComponentName TWITTER_SHARE =
            new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");

    /** Installs an activity that takes image/* and text/plain ACTION_SENDs. */
    static void installShareActivity(Activity activity, ComponentName component) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The component is registered before its filter because the filter can only be attached to
        // a known activity; the filter call can fail for an unknown component, which is why the
        // method declares throws Exception.
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Runs what the main thread has queued, such as starting the fragments that Wrapper adds. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request as the system's dialog would. */
    static void answerPermissionRequest(Activity activity, ShadowActivity.IntentForResult request, int grantResult) {
        // The answer echoes the requested names but carries a one-element results array, so it
        // fits only a request for a single permission, with every request getting the same grant
        // or denial.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult});
        // Passing the request's own intent lets Robolectric match the result to the pending
        // started activity; idling afterwards runs whatever the plug-in posts in response.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /** Every message that Unity has received, as "gameObject.method: message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Only lines under UnityPlayer.TAG are read, so the plug-in's own logs under the tag
        // "Unity", such as a failed save, never show up here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private Device() {
    }
}
