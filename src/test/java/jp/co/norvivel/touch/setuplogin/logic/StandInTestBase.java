package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.http.HttpThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DataBoxStandIn;
import standin.ServerStandIn;
import standin.SetupLoginStart;

/**
 * Runs the logics as SetupLoginActivity does, against the stand-in server on the sample data, and
 * records what they report.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase implements CommBaseLogic.CommListener {

    protected JSONObject data;
    protected ServerStandIn server;
    protected Activity activity;
    protected DataBoxStandIn sbox;
    /** "network", "server:CODE:MESSAGE" or "system:CODE", in the order reported. */
    protected final List<String> errors = new ArrayList<>();
    /** What the last run logic gave. */
    protected final ParameterDto dto = new ParameterDto();

    @Before
    public void startServer() throws Exception {
        data = SetupLoginStart.readData("stubs/standin/data.json");
        server = SetupLoginStart.startServer(data);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sbox = new DataBoxStandIn(data.getJSONObject("device"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Each logic on its own HttpThread, postRequest then recvResponse, as the Activity runs it. */
    protected boolean run(CommBaseLogic logic) {
        return logic.postRequest(new HttpThread(logic), dto) && logic.recvResponse(dto);
    }

    /** Logs in both ways and chooses the course, as the steps before the cookie leave the device. */
    protected void loginForCourse(String line, String zemiKbn) throws Exception {
        if (!run(new LoginHbLogic(activity, sbox, this)) || !run(new LoginDchaLogic(activity, sbox, this))) {
            throw new AssertionError("login: " + errors);
        }
        sbox.setStringValue(CommBaseLogic.SBOX_LINE, line);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(CommBaseLogic.PREF_ZEMI_KBN_KEY, zemiKbn).commit();
    }

    /** Makes the device the sample data's member at this index. */
    protected void becomeMember(int index) throws Exception {
        JSONObject member = data.getJSONObject("server").getJSONArray("members").getJSONObject(index);
        JSONObject device = data.getJSONObject("device");
        device.put("serial", member.getJSONArray("serials").getString(0))
                .put("auth_key", member.getString("authKey"))
                .put("hb_auth_key", member.getString("hbAuthKey"));
        sbox = new DataBoxStandIn(device);
    }

    @Override
    public void onPublishProgress(Integer progress) {
    }

    @Override
    public void onNetworkError(CommBaseLogic logic) {
        errors.add("network");
    }

    @Override
    public void onServerError(CommBaseLogic logic, String errorCode, String message) {
        errors.add("server:" + errorCode + ":" + message);
    }

    @Override
    public void onSystemError(CommBaseLogic logic, String message) {
        errors.add("system:" + message);
    }
}
