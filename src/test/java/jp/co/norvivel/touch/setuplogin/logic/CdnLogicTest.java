/*
 * Checks the CDN steps one at a time against the data box and server set up by StandInTestBase.
 * After a login for a course and the auth cookie step, GetCdnRootUrLogic stores the CDN root URL
 * and DownloadApkLogic saves the course APK. run returns a step's result, and failures are
 * collected in errors as kind:code.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class CdnLogicTest extends StandInTestBase {

    /**
     * Both CDN steps need the cookie, so this helper logs in for the given line and zemi kbn and
     * then fetches it.
     */
    private void getCookie(String line, String zemiKbn) throws Exception {
        loginForCourse(line, zemiKbn);
        assertTrue(run(new GetAuthCookieLogic(activity, sbox, this)));
    }

    @Test
    public void cdnRootUrlIsTheFirstUrlOfConfigXml() throws Exception {
        getCookie("S26A", "SHO_ZEMI");

        assertTrue(run(new GetCdnRootUrLogic(activity, sbox, this)));
        assertEquals("http://localhost:18742/cdn/", sbox.getStringValue("cdn_root_url"));
    }

    @Test
    public void cdnRootUrlWithoutCookieIsRefused() throws Exception {
        // With no login or cookie first, the step fails with system error SL-GL04.
        assertFalse(run(new GetCdnRootUrLogic(activity, sbox, this)));
        assertEquals(singletonList("system:SL-GL04"), errors);
    }

    @Test
    public void courseApkIsDownloadedUnderFilesDir() throws Exception {
        becomeMember(1);
        // As a member, line K26A with YOU_ZEMI yields the Kocha APK content for K26A, saved as
        // TouchSetup.apk under getFilesDir.
        getCookie("K26A", "YOU_ZEMI");
        assertTrue(run(new GetCdnRootUrLogic(activity, sbox, this)));

        assertTrue(run(new DownloadApkLogic(activity, sbox, this)));
        List<File> files = CommBaseLogic.autoCast(dto.object);
        assertEquals(new File(activity.getFilesDir(), "TouchSetup.apk"), files.get(0));
        assertEquals(asList("placeholder for TouchSetupKocha.apk (K26A)"), Files.readAllLines(files.get(0).toPath()));
    }

    @Test
    public void unknownZemiKbnDownloadsNothing() throws Exception {
        getCookie("S26A", "UNKNOWN_ZEMI");
        assertTrue(run(new GetCdnRootUrLogic(activity, sbox, this)));

        // An unknown zemi kbn fails with SL-GG02 and leaves no file behind.
        assertFalse(run(new DownloadApkLogic(activity, sbox, this)));
        assertEquals(singletonList("system:SL-GG02"), errors);
        assertFalse(new File(activity.getFilesDir(), "TouchSetup.apk").exists());
    }
}
