/*
 * Specifies Wrapper's behaviour under Robolectric. The tests cover saving a picture and asking the
 * media scanner for it, finding Twitter's share activity, starting tweets, reading and requesting
 * a permission, and a one-button dialog. A fresh activity is built before each test and set as
 * UnityPlayer.currentActivity. What Unity would receive is read back from the log through
 * Device.unityMessages. Wrapper's work on the main thread, which starts fragments, tweets and
 * permission requests, happens only after idle, so every assertion on it follows an idle.
 */
package com.share.wrapper;

import static com.share.wrapper.Device.TWITTER_SHARE;
import static com.share.wrapper.Device.idle;
import static com.share.wrapper.Device.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest {

    /**
     * The .png name on these bytes shows that Wrapper writes them unchanged, whatever the
     * extension says.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Kept so tests can take the activity through pause, stop and restart, to show that Wrapper's
     * fragments do not repeat their work when they start again.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Wrapper's calls take no activity argument, so this field is set before any of them.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void saveToPicturesWritesTheFileAndAsksTheScannerForIt() throws Exception {
        Wrapper.SaveToPictures(PICTURE, "Shots", "shot.png");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shots/shot.png");
        assertArrayEquals(PICTURE, Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        // The scan request names the saved file as a file: Uri built from the same path.
        assertEquals(Uri.fromFile(saved), broadcasts.get(0).getData());
    }

    @Test
    public void saveToPicturesLogsAFailedWriteAndAsksNoScanner() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shots");
        // Making a directory at the file's own path makes the write fail, since no file can be
        // opened over a folder.
        assertTrue(new File(folder, "shot.png").mkdirs());

        Wrapper.SaveToPictures(PICTURE, "Shots", "shot.png");

        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        // The failure is logged under "Unity", not UnityPlayer.TAG, so it reaches the log but
        // never Unity's messages.
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(Log.ERROR, logged.type);
        assertTrue(logged.msg, logged.msg.contains("shot.png"));
    }

    @Test
    public void twitterCountsOnlyWhenItsActivityTakesImages() throws Exception {
        // An activity in another package accepts the same image and text sends yet gives false, so
        // the check looks for Twitter's component, not for any activity that takes images.
        Device.installShareActivity(activity, new ComponentName("com.example.mail", "com.example.mail.Compose"));
        assertFalse(Wrapper.CheckForOfficalTwitterApp());

        Device.installShareActivity(activity, TWITTER_SHARE);
        assertTrue(Wrapper.CheckForOfficalTwitterApp());
    }

    @Test
    public void sendTweetWithAPictureHandsItsFileToTwitter() throws Exception {
        Device.installShareActivity(activity, TWITTER_SHARE);

        Wrapper.SendTweet(PICTURE, "Look", "http://example.com/game");
        // SendTweet works through a fragment on the main thread, so nothing is written or started
        // before this idle.
        idle();

        File temp = new File(new File(activity.getExternalCacheDir(), ".nomedia"), "temp.jpeg");
        assertArrayEquals(PICTURE, Files.readAllBytes(temp.toPath()));
        ShadowActivity.IntentForResult tweet = shadowOf(activity).getNextStartedActivityForResult();
        // 71773 is the request code for both kinds of tweet, picture and text.
        assertEquals(71773, tweet.requestCode);
        assertTweet(tweet.intent, "image/*");
        // The stream extra is parsed from the bare absolute path, with no file: scheme, unlike the
        // scanner's Uri.
        assertEquals(Uri.parse(temp.getAbsolutePath()), tweet.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Exactly one activity is started for a picture tweet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sendTweetWithTextHandsItToTwitter() throws Exception {
        Device.installShareActivity(activity, TWITTER_SHARE);

        Wrapper.SendTweet("Look", "http://example.com/game");
        idle();

        ShadowActivity.IntentForResult tweet = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(71773, tweet.requestCode);
        assertTweet(tweet.intent, "text/plain");
        // A text tweet has type text/plain and carries no stream.
        assertFalse(tweet.intent.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendTweetWithoutTwitterStartsNothing() {
        Wrapper.SendTweet(PICTURE, "Look", "http://example.com/game");
        Wrapper.SendTweet("Look", "http://example.com/game");
        idle();

        // With no share activity installed, neither overload starts anything, and neither throws.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendTweetIntentStartsItsIntentOnceThoughItsFragmentStartsAgain() {
        Wrapper.SendTweetIntent(new Intent(Intent.ACTION_SEND), "", "");
        idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        // Restarting the activity starts the fragment again, and the assertion below shows it does
        // not resend the intent.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkForPermissionsTellsAFirstAskFromAPermanentDenial() {
        // Worked through in order. Before any request, with no rationale flag, the answer is
        // NOT_DETERMINED. After one denial, still with no rationale flag, it is ALWAYS_DENY, so
        // having asked before is what tells the two apart. With the rationale flag set, it returns
        // to NOT_DETERMINED. Once granted, it is AUTHORISED.
        assertEquals("NOT_DETERMINED", Wrapper.CheckForPermissions(CAMERA));

        Wrapper.RequestPermission(CAMERA, "Game", "OnPermission");
        idle();
        Device.answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivityForResult(),
                PackageManager.PERMISSION_DENIED);
        assertEquals("ALWAYS_DENY", Wrapper.CheckForPermissions(CAMERA));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("NOT_DETERMINED", Wrapper.CheckForPermissions(CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("AUTHORISED", Wrapper.CheckForPermissions(CAMERA));
    }

    @Test
    public void requestPermissionAsksOnceAndSendsTheGrant() {
        Wrapper.RequestPermission(CAMERA, "Game", "OnPermission");
        idle();
        // Restarting before the answer shows that the request is made once and not again when its
        // fragment starts again.
        controller.pause().stop().restart().start().resume();
        idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Wrapper.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] {CAMERA},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Nothing goes to Unity until the request is answered.
        assertTrue(unityMessages().isEmpty());

        Device.answerPermissionRequest(activity, request, PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList("Game.OnPermission: AUTHORISED"), unityMessages());
        // Once answered, the request's fragment is removed, so the restart below asks nothing.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestPermissionSendsADenialThenAnswersAlwaysDenyWithoutAsking() {
        Wrapper.RequestPermission(CAMERA, "Game", "OnPermission");
        idle();
        Device.answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivityForResult(),
                PackageManager.PERMISSION_DENIED);

        // A second request after a denial without a rationale sends ALWAYS_DENY at once and starts
        // no request.
        Wrapper.RequestPermission(CAMERA, "Game", "OnPermission");
        idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("Game.OnPermission: DENIED", "Game.OnPermission: ALWAYS_DENY"), unityMessages());
    }

    @Test
    public void requestPermissionAlreadyGrantedAnswersWithoutAsking() {
        // An already-granted permission is answered with AUTHORISED, and no request activity is
        // started.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        Wrapper.RequestPermission(CAMERA, "Game", "OnPermission");
        idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList("Game.OnPermission: AUTHORISED"), unityMessages());
    }

    @Test
    public void okMessageBoxSendsAnEmptyMessageWhenItsButtonIsTapped() {
        Wrapper.ShowOKMessageBox("Saved to the gallery", "OK", "Game", "OnOK");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved to the gallery", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog sends nothing to Unity until its button is tapped.
        assertTrue(unityMessages().isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The tap sends an empty message, so Unity gets the target and method with nothing after
        // the colon.
        assertEquals(Collections.singletonList("Game.OnOK: "), unityMessages());
    }

    /**
     * Checks what both tweet kinds share: an ACTION_SEND aimed at Twitter's package, with the
     * message as EXTRA_SUBJECT and the link as EXTRA_TEXT.
     */
    private static void assertTweet(Intent tweet, String type) {
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(type, tweet.getType());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Look", tweet.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.com/game", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
