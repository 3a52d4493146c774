package jp.co.norvivel.touch.setuplogin.logic;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetAuthCookieLogicTest extends StandInTestBase {

    @Test
    public void eachCourseGetsTheCdnCookieByItsOwnRoute() throws Exception {
        // Each row gives the sample member's index, the line, the zemiKbn and the route class
        // expected for them.
        Object[][] courses = {
                {0, "S26A", "SHO_ZEMI", GetDchaAuthCookieLogic.class},
                {1, "K26A", "YOU_ZEMI", GetKochaAuthCookieLogic.class},
                {2, "P26A", "PRESCHOOL", GetKochaAuthCookieLogic.class},
                {3, "C26A", "CHU_ZEMI", GetHbAuthCookieLogic.class},
        };
        for (Object[] course : courses) {
            // Replaces sbox with that member's keys before logging in, so each row starts from its
            // own member.
            becomeMember((Integer) course[0]);
            loginForCourse((String) course[1], (String) course[2]);
            GetAuthCookieLogic logic = new GetAuthCookieLogic(activity, sbox, this);
            assertEquals(course[3], logic.mLogic.getClass());

            // The zemiKbn is the failure message, so a failing row names its course.
            assertTrue((String) course[2], run(logic));
            assertTrue(sbox.getStringValue("cookie").startsWith("cdn_auth="));
        }
        assertEquals(asList(), errors);
    }

    @Test
    public void dchaTokenIsReadFromIndentedXml() {
        String xml = "<response>\n  <sttCd>00</sttCd>\n  <tokenName>cdn_auth</tokenName>\n"
                + "  <token>t1</token>\n</response>\n";
        // Newlines and indentation between tags must not stop the parsing, and the token comes
        // back joined as name=value.
        assertEquals("cdn_auth=t1",
                new GetDchaAuthCookieLogic(activity, sbox, this).parseXmlResponse(xml).token);
    }

    @Test
    public void maintenanceShowsItsMessageOtherFailuresOnlyTheirCode() throws Exception {
        loginForCourse("S26A", "SHO_ZEMI");
        data.getJSONObject("server").getJSONObject("maintenance").put("dcha", true);
        assertFalse(run(new GetAuthCookieLogic(activity, sbox, this)));

        data.getJSONObject("server").getJSONObject("maintenance").put("dcha", false);
        sbox.setStringValue("line", "NOT-MINE");
        assertFalse(run(new GetAuthCookieLogic(activity, sbox, this)));

        becomeMember(3);
        loginForCourse("C26A", "CHU_ZEMI");
        data.getJSONObject("server").getJSONObject("maintenance").put("bae", true);
        // The BAE maintenance reply carries only a message. SL-BM01, with a line break in its
        // text, is expected, unlike Dcha's M0001.
        assertFalse(run(new GetAuthCookieLogic(activity, sbox, this)));

        assertEquals(asList(
                "server:M0001:ただいまメンテナンス中です。しばらくしてから再度お試しください。",
                "system:E0201",
                "server:SL-BM01:ただいまメンテナンス中です。\nしばらくしてから再度お試しください。"), errors);
    }
}
