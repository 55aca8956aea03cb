/*
 * Checks two things under Robolectric. First, with the stub checker, which always refuses, a
 * licence check sends exactly one message, D with the refusal code. Second, the result callback
 * prefixes each outcome with A, D or F, followed by its number, and sends them in call order.
 */
package app.license.wrapper;

import static com.share.wrapper.Device.unityMessages;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LVLCheckTest {

    @Test
    public void checkLicenseSendsTheRefusalToTheGameObject() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        new LVLCheck("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA", "Licence", "OnLicence").checkLicense();

        // 561 is Policy.NOT_LICENSED (0x0231 = 2·256 + 3·16 + 1), the reason that the stub checker
        // passes to dontAllow.
        assertEquals(Collections.singletonList("Licence.OnLicence: D561"), unityMessages());
    }

    @Test
    public void resultCallbackMarksEachOutcomeWithItsLetter() {
        LicenseResultCallback callback = new LicenseResultCallback(new LVLCheck("key", "Licence", "OnLicence"));

        callback.allow(256);
        callback.dontAllow(291);
        callback.applicationError(3);

        // Three calls give three messages in the same order, each on the LVLCheck's own target and
        // method.
        assertEquals(Arrays.asList("Licence.OnLicence: A256", "Licence.OnLicence: D291", "Licence.OnLicence: F3"),
                unityMessages());
    }
}
