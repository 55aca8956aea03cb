/*
 * Drives every public job of Wrapper and LVLCheck once, in order, on one Robolectric activity, and
 * prints what each did rather than asserting. It prints the files written, the broadcasts, the
 * activities started with their request codes and extras, the permission states, and finally every
 * message Unity received. Each call that queues work on the main thread is followed by
 * Device.idle, so its effects exist before they are printed. A failure therefore shows only as an
 * exception, never as a failed assertion.
 */
package com.share.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.license.wrapper.LVLCheck;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Plays Unity's part: a started game activity calls each of the plug-in's jobs once, with the
 * device answering as it would. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playEveryJob() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // Ten bytes, so both files printed below should report a length of 10, since Wrapper
        // writes the bytes as given.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F'};

        Wrapper.SaveToPictures(picture, "MyGame", "screenshot.jpg");
        // SaveToPictures puts the file in the named subfolder of the public DCIM folder, the same
        // path WrapperTest reads back.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyGame/screenshot.jpg");
        print("SaveToPictures wrote %d bytes to %s", saved.length(), saved);
        for (Intent broadcast : shadowOf(game.getApplication()).getBroadcastIntents()) {
            print("  broadcast %s", broadcast);
        }

        // Asked before any share activity is installed, so the two prints show the answer before
        // and after Twitter's composer is added.
        print("CheckForOfficalTwitterApp() = %s", Wrapper.CheckForOfficalTwitterApp());
        Device.installShareActivity(game, Device.TWITTER_SHARE);
        print("installed %s; CheckForOfficalTwitterApp() = %s", Device.TWITTER_SHARE.flattenToShortString(),
                Wrapper.CheckForOfficalTwitterApp());

        Wrapper.SendTweet(picture, "New high score!", "https://example.com/mygame");
        Device.idle();
        // The picture tweet writes its file into a folder named .nomedia inside the external cache
        // dir, where .nomedia is a directory rather than a marker file.
        File temp = new File(new File(game.getExternalCacheDir(), ".nomedia"), "temp.jpeg");
        print("SendTweet(picture) wrote %d bytes to %s", temp.length(), temp);
        // Each SendTweet starts one activity for result, and printStarted takes the next one from
        // the queue, so it is called after each tweet to pair each print with its own intent.
        printStarted(game);
        Wrapper.SendTweet("New high score!", "https://example.com/mygame");
        Device.idle();
        print("SendTweet(text)");
        printStarted(game);

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        print("CheckForPermissions(%s) = %s", permission, Wrapper.CheckForPermissions(permission));
        Wrapper.RequestPermission(permission, "Permissions", "OnPermissionResult");
        Device.idle();
        // The request only appears after idle, because RequestPermission starts it from work
        // posted to the main thread.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        print("RequestPermission asked with request %d; the player allows it", request.requestCode);
        // Granting in the shadow and answering the request are separate steps. The grant changes
        // what CheckForPermissions reads afterwards, while the answer is what makes the plug-in
        // send its result to Unity.
        shadowOf(game.getApplication()).grantPermissions(permission);
        Device.answerPermissionRequest(game, request, PackageManager.PERMISSION_GRANTED);
        print("CheckForPermissions(%s) = %s", permission, Wrapper.CheckForPermissions(permission));

        Wrapper.ShowOKMessageBox("Saved to your gallery", "OK", "Dialogs", "OnOK");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        print("ShowOKMessageBox shows \"%s\" with button \"%s\"; the player taps it", shadowOf(box).getMessage(),
                box.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The tap's listener runs from the main looper, so idle is needed before the empty message
        // appears among Unity's messages.
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // With the licensing stub this always ends in a refusal, which is printed last with the
        // other messages.
        new LVLCheck("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA", "Licence", "OnLicenceResult").checkLicense();
        print("LVLCheck.checkLicense() ran");

        print("Unity received:");
        // The messages come out in the order they were sent: the permission result, the dialog's
        // OK, then the licence result.
        for (String message : Device.unityMessages()) {
            print("  %s", message);
        }
    }

    private static void printStarted(Activity game) {
        // Throws a NullPointerException if nothing was started, for example when the share
        // activity is not installed.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        print("  started %s for request %d, extras %s", started.intent, started.requestCode, started.intent.getExtras());
    }

    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
