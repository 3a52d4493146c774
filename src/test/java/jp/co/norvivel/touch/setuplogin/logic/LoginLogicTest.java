package jp.co.norvivel.touch.setuplogin.logic;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class LoginLogicTest extends StandInTestBase {

    @Test
    public void homeBaseAndDchaLoginsKeepTheirOwnSessionsAndRenewedKeys() throws Exception {
        assertTrue(run(new LoginHbLogic(activity, sbox, this)));
        assertTrue(run(new LoginDchaLogic(activity, sbox, this)));

        assertNotEquals("hb-key-sho", sbox.getStringValue("hb_auth_key"));
        assertNotEquals("dcha-key-sho", sbox.getStringValue("auth_key"));
        // Sessions are stored as a JSON array string.
        JSONArray hbSessions = new JSONArray(sbox.getArrayValues("hb_session"));
        JSONArray dchaSessions = new JSONArray(sbox.getArrayValues("session"));
        assertEquals(asList("X-hb-Session", "X-hb-Session-Secure"),
                asList(hbSessions.getJSONObject(0).getString("name"), hbSessions.getJSONObject(1).getString("name")));
        assertEquals("true", dchaSessions.getJSONObject(1).getString("secure"));
        assertEquals("X-dcha-Session-Secure", dchaSessions.getJSONObject(1).getString("name"));
        // the renewed key is the one that logs in next time
        assertTrue(run(new LoginHbLogic(activity, sbox, this)));
        assertEquals(asList(), errors);
    }

    @Test
    public void refusedLoginReportsTheServersCodeAndStoresNothing() throws Exception {
        sbox.setStringValue("hb_auth_key", "not-registered");

        assertFalse(run(new LoginHbLogic(activity, sbox, this)));
        assertEquals(singletonList("system:E0101"), errors);
        assertNull(sbox.getArrayValues("hb_session"));
    }

    @Test
    public void nothingAnsweringIsANetworkError() throws Exception {
        // With nothing listening the connection fails, which the logic is expected to report only
        // as a network error.
        server.stop();

        assertFalse(run(new LoginDchaLogic(activity, sbox, this)));
        assertEquals(singletonList("network"), errors);
    }
}
