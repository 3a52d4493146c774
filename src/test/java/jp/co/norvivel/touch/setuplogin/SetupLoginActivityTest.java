/*
 * Launches the whole activity through SetupLoginStart with the device entry of the sample data,
 * waits for the screen message, and checks it together with the saved APK, the data box values and
 * the progress bar. The base class provides data, server and becomeMember.
 */
package jp.co.norvivel.touch.setuplogin;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.norvivel.touch.setuplogin.logic.StandInTestBase;

import org.json.JSONObject;
import org.junit.Test;

import standin.SetupLoginStart;

/** The app from its start, as SetupLoginStart runs it, on the sample data. */
public class SetupLoginActivityTest extends StandInTestBase {

    @Test
    public void startDownloadsTheCourseApkAndShowsItsPath() throws Exception {
        SetupLoginActivity activity = SetupLoginStart.launch(data.getJSONObject("device"));
        String message = SetupLoginStart.waitForMessage(activity);

        // The download step saves the APK under getFilesDir as TouchSetup.apk, and the completion
        // message shows that path.
        File apk = new File(activity.getFilesDir(), "TouchSetup.apk");
        assertEquals(activity.getString(R.string.message_complete, apk.getPath()), message);
        assertEquals(Arrays.asList("placeholder for TouchSetupShoZemi.apk (S26A)"), Files.readAllLines(apk.toPath()));
        // S26A and E3 are the first two fields of the first contract, which runSteps stores in the
        // data box.
        assertEquals("S26A", activity.mSbox.getStringValue("line"));
        assertEquals("E3", activity.mSbox.getStringValue("grade_code"));
        assertEquals(8, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void everyKindOfErrorShowsOnTheScreen() throws Exception {
        JSONObject device = data.getJSONObject("device");
        // A serial with no contract stops the run with a system error carrying SL-NL01.
        device.put("serial", "NO-CONTRACT");
        SetupLoginActivity activity = SetupLoginStart.launch(device);
        assertEquals(activity.getString(R.string.message_system_error, "SL-NL01"),
                SetupLoginStart.waitForMessage(activity));

        // a YOU_ZEMI member, while the Kocha token service is in maintenance
        becomeMember(1);
        data.getJSONObject("server").getJSONObject("maintenance").put("kocha", true);
        activity = SetupLoginStart.launch(device);
        // The expected text is the server-error form, with code M0001 and the maintenance message.
        assertEquals(activity.getString(R.string.message_server_error, "M0001",
                "ただいまメンテナンス中です。しばらくしてから再度お試しください。"),
                SetupLoginStart.waitForMessage(activity));

        // With the server stopped no request gets an answer, so the network-error message is
        // expected.
        server.stop();
        activity = SetupLoginStart.launch(device);
        assertEquals(activity.getString(R.string.message_network_error), SetupLoginStart.waitForMessage(activity));
    }
}
