/*
 * The start: Robolectric stands in for the tablet that hosts the app. Run it with
 *     mvn -q test -Dtest=SetupLoginStart [-Dstandin.data=FILE]
 * It does the host's part and no more: starts the stand-in server on the data file, sets the
 * device's serial and model, registers the data box stand-in (filled from the file's "device" part)
 * for bindService, launches SetupLoginActivity, idles the main looper until the steps end, and
 * prints what the screen shows. Its name keeps it out of the plain test run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.SetupLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SetupLoginStart {

    /** The stand-in data file: -Dstandin.data, else the one in stubs/. */
    public static final String DATA_FILE = System.getProperty("standin.data", "stubs/standin/data.json");
    /** The folder that the stand-in CDN serves. */
    public static final File CDN_FOLDER = new File("stubs/standin/cdn");

    @Test
    public void start() throws Exception {
        JSONObject data = readData(DATA_FILE);
        ServerStandIn server = startServer(data);
        try {
            SetupLoginActivity activity = launch(data.getJSONObject("device"));
            String message = waitForMessage(activity);
            ProgressBar progress = activity.findViewById(R.id.progress_bar);
            System.out.println("progress: " + progress.getProgress() + "/" + progress.getMax());
            System.out.println(message);
        } finally {
            server.stop();
        }
    }

    public static JSONObject readData(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in server on the data's "server" part and the CDN folder. */
    public static ServerStandIn startServer(JSONObject data) throws Exception {
        ServerStandIn server = new ServerStandIn(RuntimeEnvironment.getApplication(),
                data.getJSONObject("server"), CDN_FOLDER);
        server.start();
        return server;
    }

    /** Sets the device up as the data's "device" part gives it and launches the app. */
    public static SetupLoginActivity launch(JSONObject device) throws Exception {
        ShadowBuild.setSerial(device.getString("serial"));
        ShadowBuild.setModel(device.getString("model"));
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(SetupLoginActivity.SBOX_PACKAGE, SetupLoginActivity.SBOX_SERVICE),
                new DataBoxStandIn(device));
        return Robolectric.buildActivity(SetupLoginActivity.class).setup().get();
    }

    /** Idles the main looper until the screen shows a message (the steps' end), for a minute at most. */
    public static String waitForMessage(SetupLoginActivity activity) throws InterruptedException {
        TextView message = activity.findViewById(R.id.text_message);
        long deadline = System.currentTimeMillis() + 60_000;
        while (message.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return message.getText().toString();
    }
}
