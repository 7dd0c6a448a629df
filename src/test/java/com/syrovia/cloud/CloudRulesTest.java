/*
 * Checks how the two ApiResult classes turn outcomes into status codes, and two manager rules:
 * logo lists refreshed and cached per language, and the library border manager's download answers.
 * A fresh CloudServer runs for each test. failedStatus sends one request and waits until a
 * listener callback records a code, with 0 written for success.
 */
package com.syrovia.cloud;

import static com.syrovia.cloud.CloudTestSupport.png;
import static com.syrovia.cloud.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrovia.cloud.border.Border;
import com.syrovia.cloud.border.BorderManager;
import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.yinlifun.cloud.LogoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules the cloud managers rest on: ApiResult's status codes and error paths, and the list
 * versions and caches kept per language.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    /**
     * Replaced in setUp for each test; the static stopServer closes whichever server is running at
     * the end.
     */
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    /**
     * The status starts at -1 so waitUntil can tell that no answer has arrived yet.
     */
    private static int failedStatus(String url, Map<String, String> params) throws InterruptedException {
        final int[] status = {-1};
        // LoginResult is just a result type to parse into; only the failure code matters for these
        // checks.
        ApiResult.request(url, params, Login.LoginResult.class, new ApiResult.Listener<Login.LoginResult>() {
            @Override
            public void onSucceed(Login.LoginResult resultInfo) {
                status[0] = 0;
            }

            @Override
            public void onFailed(ApiResult apiResult) {
                status[0] = apiResult.statusCode;
            }
        });
        waitUntil("the answer", () -> status[0] != -1);
        return status[0];
    }

    @Test
    public void statusCodesAndErrorPaths() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", "nobody");
        params.put("password", "x");
        // the server's own status, a non-200 answer, a page that is no answer, and no server at all
        assertEquals(ApiResult.StatusCode_WrongPassword, failedStatus(LoginManager.sCloudURL + "/api/login", params));
        // An unknown path returns a non-200 answer, which maps to NetWrongCode.
        assertEquals(ApiResult.StatusCode_NetWrongCode, failedStatus(LoginManager.sCloudURL + "/no/such/page", null));
        server.publishHelp("en", "<html>Help</html>");
        // The help page answers with HTML that is not an API answer, so parsing fails and the
        // result is StatusCode_Exception.
        assertEquals(ApiResult.StatusCode_Exception, failedStatus(LoginManager.sCloudURL + "/help", null));
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so the request cannot connect.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(ApiResult.StatusCode_NetRequestFailed, failedStatus("http://localhost:" + closedPort + "/api/login", params));
    }

    /** The app's own ApiResult: a success that carries no result reaches onFailed, so its caller does not wait forever. */
    @Test
    public void appSuccessWithoutResultReachesOnFailed() throws Exception {
        // A file under the server's files folder is served at the same path from the cloud URL. It
        // carries statusCode 0 but no result.
        File page = new File(server.getDataDir(), "files/empty.json");
        page.getParentFile().mkdirs();
        java.nio.file.Files.write(page.toPath(), "{\"statusCode\":0}".getBytes("UTF-8"));
        final int[] status = {-1};
        com.syrovia.yinlifun.model.ApiResult.request(LoginManager.sCloudURL + "/empty.json", com.syrovia.yinlifun.model.ApiResult.Version.class,
                new com.syrovia.yinlifun.model.ApiResult.Listener<com.syrovia.yinlifun.model.ApiResult.Version>() {
                    @Override
                    public void onSucceed(com.syrovia.yinlifun.model.ApiResult.Version resultInfo) {
                        status[0] = 0;
                    }

                    @Override
                    public void onFailed(com.syrovia.yinlifun.model.ApiResult result) {
                        status[0] = result.statusCode;
                    }
                });
        waitUntil("the answer", () -> status[0] != -1);
        // A success without a result must still reach onFailed with StatusCode_Exception rather
        // than leaving the caller waiting.
        assertEquals(com.syrovia.yinlifun.model.ApiResult.StatusCode_Exception, status[0]);
    }

    @Test
    public void newVersionIsFetchedAndCachedPerLanguage() throws Exception {
        String lang = DzApplication.getActualLanguage().langID;
        server.publishLogo(LogoManager.sWebAPI, lang, "Basic/Shapes", "Star", "png", png(), 0, 0);
        LogoManager.init();
        // The first load must hold exactly one logo, with its file on disk.
        waitUntil("the first logo", () -> LogoManager.getLogoInfos().items.size() == 1
                && DzFile.exists(LogoManager.getLogoFile(LogoManager.getLogoInfos().items.get(0))));

        // The same category is published again with a newer version number, so checkLogoVersion
        // has something to fetch.
        server.publishLogo(LogoManager.sWebAPI, lang, "Basic/Shapes", "Moon", "png", png(), 1, 0);
        LogoManager.checkLogoVersion();
        waitUntil("the new version", () -> LogoManager.getLogoInfos().items.size() == 2
                && DzFile.exists(LogoManager.getLogoFile(LogoManager.getLogoInfos().items.get(1))));
        // fini writes the list to the cache file named after the language, and that file must now
        // name the newer logo.
        LogoManager.fini();
        String cache = DzFile.loadString(FilePathManager.sLogoPath + "Logos." + lang + ".bin");
        assertTrue(cache != null && cache.contains("Moon"));
    }

    /** The library's border manager as a calling app uses it: a border downloads and is ready; one missing on the cloud fails. */
    @Test
    public void libraryBorderDownloadsOrFails() throws Exception {
        String lang = DzApplication.getActualLanguage().langID;
        server.publishBorder(BorderManager.sWebAPI, lang, "Basic/Frames", "Frame", "png", png(), 0, 0);
        server.publishBorder(BorderManager.sWebAPI, lang, "Basic/Frames", "Gone", "png", png(), 1, 0);
        // Deleting the stored file after publishing leaves Gone in the list with nothing to
        // download.
        assertTrue(new File(server.getDataDir(), "files/border/Border_svg/Gone.png").delete());
        BorderManager.init();
        waitUntil("the border list", () -> BorderManager.getBorderInfos().items.size() == 2);
        Map<String, Boolean> answers = new HashMap<>();
        for (Border.BorderInfo bi : BorderManager.getBorderInfos().items) {
            // Each border reports back through its own callback, keyed here by name, and the test
            // waits for both answers.
            BorderManager.refreshBorderDownloadState(bi, (success, path) -> answers.put(bi.borderName, success));
        }
        waitUntil("both answers", () -> answers.size() == 2);
        // Relies on the list keeping publish order: Frame first, Gone second.
        Border.BorderInfo frame = BorderManager.getBorderInfos().items.get(0);
        assertTrue(answers.get("Frame") && BorderManager.isBorderReady(frame) && DzFile.exists(BorderManager.getBorderFile(frame)));
        // The missing border must report failure and must not count as ready.
        assertFalse(answers.get("Gone") || BorderManager.isBorderReady(BorderManager.getBorderInfos().items.get(1)));
    }
}
