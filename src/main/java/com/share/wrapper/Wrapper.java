/*
 * Connects a Unity game to Android features through static methods. It saves image bytes into the
 * public DCIM folder and has the media scanner index them, and hands text or an image to a share
 * activity whose class name contains com.twitter.android. It also checks and requests runtime
 * permissions and shows a one-button dialog. Results go back to the game through
 * UnityPlayer.UnitySendMessage, using a game object name and a method name that the caller
 * supplies. Activity launches and permission prompts run through a Fragment with no view, added to
 * UnityPlayer.currentActivity; its onStart starts the request and its callbacks handle the
 * outcome.
 */
package com.share.wrapper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Holds no instance state, since every member is static. All methods reach the app through
 * UnityPlayer.currentActivity, so they assume an activity is current.
 */
public class Wrapper
{
	/**
	 * Status strings sent to the Unity callback as its single response argument.
	 */
	static final String PERMISSION_NOT_DETERMINED_STRING = "NOT_DETERMINED";
	static final String PERMISSION_AUTHORISED_STRING = "AUTHORISED";
	static final String PERMISSION_DENIED_STRING = "DENIED";
	static final String PERMISSION_RESTRICTED_ALWAYS_DENY_STRING = "ALWAYS_DENY";
	/**
	 * Tags the permission request so the fragment's onRequestPermissionsResult can pick out its
	 * own answer.
	 */
	static final int PERMISSION_REQUEST_CODE = 6464;

	/**
	 * Writes the bytes unchanged to DCIM/<subDirectoryName>/<fileName>, creating missing folders,
	 * then asks for a media scan. An existing file of the same name is overwritten. Failures are
	 * only logged, so the caller gets no signal.
	 */
	public static void SaveToPictures(byte[] image, String subDirectoryName, String fileName)
	{
		// Example: subDirectoryName "Shots" and fileName "a.png" give the path <external
		// storage>/DCIM/Shots/a.png.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + subDirectoryName + File.separator);
		if (!folder.exists())
			folder.mkdirs();
		
		File fileForPicture = new File(folder.getPath(), fileName);

		// We will produce a file from our byte[] to allow android to manage that area.
	    FileOutputStream fos = null;
	    try 
	    {
		    fos = new FileOutputStream(fileForPicture);
		    fos.write(image);
		    
		    // Reached only if opening and writing did not throw, so no scan is requested for a
		    // failed write.
		    addPicToGallery(UnityPlayer.currentActivity.getApplicationContext(), fileForPicture.getAbsolutePath());
	    } 
	    catch (Exception e)
	    {
	        // Possible reasons include not having WRITE_EXTERNAL_STORAGE permissions
	    	Log.e("Unity", e.toString());
	    }
	    finally
	    {
            // fos is still null when the stream could not be opened, so close is attempted only on
            // an opened stream.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
	    }
	}

	/**
	 * Broadcasts a scan request for the single file URI so that gallery apps can list a file
	 * written directly to storage.
	 */
	public static void addPicToGallery(Context context, String photoPath)
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(photoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	public static boolean CheckForOfficalTwitterApp()
	{
	    PackageManager packManager = UnityPlayer.currentActivity.getPackageManager();

	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("image/*");

	    List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(shareIntent, 0);
	    for(ResolveInfo resolveInfo: resolvedInfoList)
	    {
	        if (resolveInfo.activityInfo.name.contains("com.twitter.android"))
	        	return true;
	    }

	    return false;
	}

	/**
	 * Writes the image to the external cache and builds an image share intent, with the body as
	 * subject and the URL as text. It launches the intent only if a matching activity exists.
	 * Otherwise nothing is shown and the caller is not told.
	 */
	public static void SendTweet(byte[] image, String initialBody, String initialURL)
	{
		File tempImagePath;
		FileOutputStream fos = null;
		// Get temporary folder for our image to live in before we pass it over to Twitter.
		File tempStorage = new File(UnityPlayer.currentActivity.getExternalCacheDir(), ".nomedia");
		if (!tempStorage.exists())
			tempStorage.mkdirs();
		// The file name is fixed, so each call overwrites the image left by the previous one. A
		// failed write is only logged, and the share still proceeds.
		tempImagePath = new File(tempStorage.getPath(), "temp.jpeg");
	    try 
	    {
		    // We will produce a file from our byte[] to allow android to manage that area.
		    fos = new FileOutputStream(tempImagePath);
		    fos.write(image);
	    }
	    catch (Exception e)
	    {
	        // Possible reasons include not having WRITE_EXTERNAL_STORAGE permissions
	    	Log.e("Unity", e.toString());
	    }
	    finally
	    {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
	    }
	    
	    // Create the baking for the tweet sent to twitter.
	    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("image/*");
		tweetIntent.putExtra(Intent.EXTRA_SUBJECT, initialBody);
	    tweetIntent.putExtra(Intent.EXTRA_TEXT, initialURL);
	    tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(tempImagePath.getAbsolutePath()));

	    // Check if twitter is installed.
	    boolean found = false;
	    PackageManager packManager = UnityPlayer.currentActivity.getPackageManager();
	    Log.d("Unity", "tempImagePath: " + tempImagePath.getAbsolutePath());
	    List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, 0);
	    for(ResolveInfo resolveInfo: resolvedInfoList)
	    {
	        if (resolveInfo.activityInfo.name.contains("com.twitter.android"))
	        {
	        	found = true;
	        	break;
	        }
	    }
	 
	    // If it is installed, hand the tweet with the picture we made over to the Twitter app.
	    if (found)
	    {
	    	// Limits the launch to activities of that package. SendTweetIntent does not use its
	    	// two callback names, so empty strings are passed.
	    	tweetIntent.setPackage("com.twitter.android");
	    	SendTweetIntent(tweetIntent, "", "");
	    	
	    	Log.d("Unity", "sendingagain");
	    }
		
		try
		{
    		// deleteOnExit only schedules removal for when the VM ends, so the file stays on disk
    		// while the share activity runs.
    		if (tempImagePath != null && tempImagePath.exists())
    			tempImagePath.deleteOnExit();
		} 
		catch(Exception e)
		{
			Log.e("Unity", e.toString());
		}
	}

	/**
	 * Text-only variant of the image share. It uses the same lookup with a text/plain type and
	 * returns quietly when no matching activity exists.
	 */
	public static void SendTweet(String initialBody, String initialURL)
	{
		// Create the baking for the tweet sent to twitter.
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("text/plain");
		tweetIntent.putExtra(Intent.EXTRA_SUBJECT, initialBody);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, initialURL);

		// Check if twitter is installed.
		boolean found = false;
		PackageManager packManager = UnityPlayer.currentActivity.getPackageManager();
		List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, 0);
		for(ResolveInfo resolveInfo: resolvedInfoList)
		{
			if (resolveInfo.activityInfo.name.contains("com.twitter.android"))
			{
				found = true;
				break;
			}
		}

		// Exit this part of the code.
		if (!found)
			return;

		// If successful, hand the tweet over to the Twitter app.
		tweetIntent.setPackage("com.twitter.android");
		SendTweetIntent(tweetIntent, "", "");
	}

	/**
	 * Shared by every fragment that SendTweetIntent creates. It is reset on each call and set once
	 * the intent is launched, so later onStart calls of the same fragment do not launch it again.
	 */
	static boolean sent = false;

	/**
	 * Launches the intent from a Fragment with no view so that the result comes back to that
	 * fragment's onActivityResult. The launch happens in the fragment's first onStart after the
	 * transaction commits.
	 */
	public static void SendTweetIntent(final Intent intent, final String callbackClass,final String callbackFunction) 
	{
		// Reset before the new fragment is added so that its first onStart launches this intent.
		sent = false;
		Log.d("Unity", "SendTweetIntent");
	    try 
	    {
	        final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
	        final Fragment fragment = new Fragment() 
	        {
	            @Override
	            public void onActivityResult(int requestCode, int resultCode, Intent data) 
	            {
	                super.onActivityResult(requestCode, resultCode, data);
	                // 71773 is the request code passed to startActivityForResult below. The result
	                // code and whether data was null are only logged.
	                if (requestCode == 71773) 
	                {
	                    Log.w("Unity", String.valueOf(resultCode));
	                    Log.w("Unity", String.valueOf(data == null));
	                }
	            }

				@Override
	            @TargetApi(Build.VERSION_CODES.M)
	            public void onStart() 
	            {
	                super.onStart();
	                Log.d("Unity", "onStart");
	                if (!sent)
	                {
	                	startActivityForResult(intent, 71773);
	                	sent = true;
	                }
	            }
	        };
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        // Container id 0 adds the fragment without a view, so it exists only for its lifecycle
	        // callbacks.
	        fragmentTransaction.add(0, fragment);
	        fragmentTransaction.commit();
	    }
	    catch (Exception e)
	    {
	        Log.w("Unity", String.format("Unable to ask for permission: %s", e.getMessage()));
	    }
	}
	
	/**
	 * Returns one of three statuses and never DENIED, which only RequestPermission's result
	 * callback sends. Example: with no grant and no stored notFirstAsk, it returns NOT_DETERMINED.
	 * After a denial with the never-ask-again choice, notFirstAsk exists and
	 * shouldShowRequestPermissionRationale is false, so it returns ALWAYS_DENY. After a plain
	 * denial the rationale flag is true, so NOT_DETERMINED comes back and the prompt can be shown
	 * again.
	 */
	public static String CheckForPermissions(String permissionRequested) 
	{
		// Below API 23, permissions are granted at install time, so there is nothing to ask for at
		// run time.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			return PERMISSION_AUTHORISED_STRING;
		}
		else
		{
			if (UnityPlayer.currentActivity.checkSelfPermission(permissionRequested) == PackageManager.PERMISSION_GRANTED) 
			{
				return PERMISSION_AUTHORISED_STRING;
			}
			else
			{
				SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.team17.escapists.permissions", Context.MODE_PRIVATE);
				// Only the key's presence matters, not its value. It is written the first time a
				// request gets an answer.
				boolean notFirstAsk = pref.contains("notFirstAsk");
				if (notFirstAsk  && !UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionRequested))
				{
					// If not the first time and we shouldn't show the request it means they checked always deny.
					return PERMISSION_RESTRICTED_ALWAYS_DENY_STRING; 
				} 
				else
				{
					// At this point, we have not asked for permissions before.
					return PERMISSION_NOT_DETERMINED_STRING;
				}
			}
		}
	}
	
	public static void RequestPermission(final String permissionRequested, final String callbackClass, final String callbackFunction)
	{
		// Don't show dialogue is status is already known.
		String status = CheckForPermissions(permissionRequested);
		// Comparing by reference works here because CheckForPermissions returns the constant
		// objects themselves.
		if (status == PERMISSION_AUTHORISED_STRING) 
		{
			SendUnityCommand(callbackClass, callbackFunction, PERMISSION_AUTHORISED_STRING);
		} 
		else if (status == PERMISSION_RESTRICTED_ALWAYS_DENY_STRING)
		{
			SendUnityCommand(callbackClass, callbackFunction, PERMISSION_RESTRICTED_ALWAYS_DENY_STRING);
		}
		else
		{
				// Grab fragment manager for request.
			    try 
			    {
			        final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
			        // One fragment per request. It asks in onStart and reports the answer to the
			        // caller's object and method through SendUnityCommand.
			        final Fragment fragment = new Fragment() 
			        {
			            boolean asked = false;

			            @Override
			            @TargetApi(Build.VERSION_CODES.M)
			            public void onStart() 
			            {
			                super.onStart();
			                // onStart runs again when the game returns to the foreground, maybe
			                // while the request is still open, so each fragment asks only once.
			                if (!asked)
			                {
			                	requestPermissions(new String[]{permissionRequested}, PERMISSION_REQUEST_CODE);
			                	asked = true;
			                }
			            }

			            @Override
			            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			            {
			            	// Other request codes belong to other requests and go to the default
			            	// handling.
			            	if (requestCode != PERMISSION_REQUEST_CODE)
			                {
			                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			                } 
			                else 
			                {
			                    SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.team17.escapists.permissions", Context.MODE_PRIVATE);
			                    // Records that a request has been answered at least once, which
			                    // lets CheckForPermissions tell a permanent refusal from a first
			                    // ask. commit writes synchronously, before the result is reported
			                    // to Unity.
			                    if (!pref.contains("notFirstAsk"))
			                    {
			                    	SharedPreferences.Editor editor = pref.edit();
			                    	editor.putBoolean("notFirstAsk", true);
			                    	editor.commit(); 
			                    }
			                    
			                    // An interrupted request delivers no results and counts as denied.
			                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			                    {
			                        SendUnityCommand(callbackClass, callbackFunction, PERMISSION_AUTHORISED_STRING);
			                    }
			                    else
			                    {
			                    	SendUnityCommand(callbackClass, callbackFunction, PERMISSION_DENIED_STRING);
			                    }
			                    // Once answered, the fragment has nothing left to do, so it is removed.
			                    getFragmentManager().beginTransaction().remove(this).commit();
			                }
			            }
			        };
			        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			        fragmentTransaction.add(0, fragment);
			        fragmentTransaction.commit();
			    } 
			    catch (Exception e) 
			    {
			        Log.w("Unity",String.format("Unable to ask for permission: %s", e.getMessage()));
			    }
		}
	}
	
	/** Calls unitySendMessage in current unity activity. */
	private static void SendUnityCommand(String callbackClass, String callbackFunction, String response)
	{
		// callbackClass names the game object, callbackFunction names its method, and response is
		// the single string argument passed to it.
		UnityPlayer.UnitySendMessage(callbackClass, callbackFunction, response);
	}
	
	/**
	 * Shows the message with a single button, and pressing that button calls back into Unity with
	 * an empty response. The dialog has no cancel listener, so dismissing it any other way sends
	 * nothing.
	 */
	public static void ShowOKMessageBox(String message, String buttonText, final String callbackClass, final String callbackFunction)
	{
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, getTheme());
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dlg, int which) 
            {
        		SendUnityCommand(callbackClass, callbackFunction, "");
            }
		});
		builder.setMessage(message);
		builder.show();
	}
	
	/**
	 * Supplies the theme resource for AlertDialog.Builder. Material themes exist only from API 21
	 * on, so older devices get the Holo dialog theme.
	 */
	private static int getTheme() 
	{
		// The styling is highly dependant on the build version.
	    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
	        ? android.R.style.Theme_Material_Light_Dialog
	        : android.R.style.Theme_Holo_Dialog;
	}
}
