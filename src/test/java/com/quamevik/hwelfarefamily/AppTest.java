/*
 * Robolectric tests that run the app against StubServer on a loopback port: the splash screen
 * unpacking web content, MainActivity's Cordova page and permission requests, the Update plugin's
 * actions, and the update dialog. Each test starts a fresh server over the cache folder, points
 * Constant.BASE_URL at it, and opens MainActivity with permissions granted. Network replies are
 * posted to the main looper, so the helpers sleep and idle the looper until a result appears.
 */
package com.quamevik.hwelfarefamily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamevik.hwelfarefamily.comm.Constant;
import com.quamevik.hwelfarefamily.plugins.Update;
import com.quamevik.hwelfarefamily.ui.activity.*;
import com.quamevik.hwelfarefamily.ui.fragment.AppUpdateDialogFragment;
import com.quamevik.hwelfarefamily.util.*;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.*;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server serves dir; www is where unpacked web content lands and where MainActivity loads
     * from.
     */
    private final File dir = app.getCacheDir(), www = new File(app.getFilesDir(), "www");
    private final List<PluginResult> results = new ArrayList<>();
    private HttpServer server;
    private String url;
    private MainActivity main;
    private SystemWebView webView;
    /**
     * Answers given to permission requests: 0 grants and -1 denies, as in PackageManager. An empty
     * array is an answer that carries no result.
     */
    private int[] grants = {0};
    /**
     * A context with no webview; its results are collected for call instead of going to
     * JavaScript.
     */
    private final CallbackContext callback = new CallbackContext("1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0, dir, new File(dir, "releases"));
        // Reassigned so the app's requests reach this server; url is kept for building download
        // links.
        url = Constant.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        // Granted up front, so opening MainActivity sends no permission request unless a test
        // denies them.
        shadowOf(app).grantPermissions(Constant.permArray);
        open(null);
    }

    private void open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup runs create, start and resume; the first child of the content view is the
        // SystemWebView that MainActivity set as its content.
        webView = (SystemWebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SplashActivity splash(String version, int flags) {
        SharedPreferencesUtil.setString(app, "versionCode", version);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(flags);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper two seconds, so work SplashActivity scheduled with a delay runs
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private void idleUntil(BooleanSupplier done) throws Exception {
        // At most 300 rounds of 10 ms, about 3 s. Sleeping lets network threads finish and idling
        // runs what they posted; on timeout it returns quietly and leaves the failure to the
        // caller's assertions.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Calls the plugin as the bridge does. */
    private String call(String action, Object... args) throws Exception {
        // execute returns false for an action the plugin does not know, and then no result ever
        // comes.
        boolean known = webView.getCordovaWebView().getPluginManager().getPlugin("Update")
                .execute(action, new JSONArray(Arrays.asList(args)), callback);
        // The plugin may have asked for permission first, so the answer is given before waiting.
        answer();
        idleUntil(() -> !known || !results.isEmpty());
        // Gives the status ordinal and the JSON message, for example 1 for OK and 9 for ERROR. get
        // and remove act on the same first result.
        return known ? results.get(0).getStatus() + " " + results.remove(0).getMessage() : "unknown";
    }

    private void answer() {
        if (shadowOf(main).getLastRequestedPermission() != null) {
            // Replays the last request's code with the current grants; when no request was made,
            // nothing happens.
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, Constant.permArray, grants);
        }
    }

    private void serve(String name, String... lines) throws IOException {
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The README's start: the app from its launcher, with the stub server; prints what each screen shows. */
    @Test
    public void start() {
        // With an empty stored version, the splash screen unpacks web content and then starts
        // MainActivity.
        SplashActivity splash = splash("", 0);
        System.out.println("SplashActivity shows " + ((ImageView) splash.findViewById(R.id.iv_splash)).getDrawable());
        assertTrue(splash.isFinishing());
        open(shadowOf(splash).getNextStartedActivity());
        System.out.println("MainActivity shows " + shadowOf(webView).getLastLoadedUrl() + "; server: " + url);
        assertEquals("file://" + www + "/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(www, "index.html").isFile());
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("Update") instanceof Update);
    }

    @Test
    public void splashUnpacksOnlyANewVersion() throws Exception {
        splash("", 0);
        // After the first unpack, the stored version is the app's versionName, 1.0.0 here.
        assertEquals("1.0.0", SharedPreferencesUtil.getString(app, "versionCode", ""));
        FileUtils.deleteFile(www);
        // With the same stored version nothing is unpacked, even though www is gone.
        splash("1.0.0", 0);
        assertFalse(www.exists());
        // An older stored version, 0.9.0, makes it unpack again.
        splash("0.9.0", 0);
        assertTrue(www.exists());
        FileUtils.deleteFile(www);
        // A launch that only brings the task to the front finishes at once; createNewFile
        // succeeding next shows that it unpacked nothing.
        assertTrue(splash("0.9.0", Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).isFinishing());
        assertTrue(www.createNewFile());
        assertTrue(splash("0.9.0", 0).isFinishing());
    }

    @Test
    public void mainScreenAsksForPermissions() {
        shadowOf(app).denyPermissions(Constant.permArray);
        open(null);
        // Denied permissions make MainActivity ask with code 4, and a denied answer ends in a
        // toast.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        grants[0] = -1;
        answer();
        assertEquals("批量申请权限失败，将会影响正常使用！", ShadowToast.getTextOfLatestToast());

        // A denied code 5 shows a dialog whose positive button opens this app's settings page.
        // Earlier started activities are cleared first, so the next one found is that page.
        main.onRequestPermissionsResult(5, Constant.permArray, new int[]{-1});
        shadowOf(main).clearNextStartedActivities();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("package:" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadWebContentUnpacksTheZip() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "web.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            // js/app.js has no folder entry, so unpacking must create js itself.
            zip.putNextEntry(new ZipEntry("js/app.js"));
        }
        File downloads = new File(Update.getWebDirectoryPath(main));
        // Denied at first, but grants[0] is 0, so the answer grants them and the download goes on.
        shadowOf(app).denyPermissions(Constant.permArray);
        assertEquals("1 \"OK\"", call("downloadWebContent", url + "/web.zip"));
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(new File(www, "js/app.js").isFile());
        assertFalse(downloads.exists());
    }

    @Test
    public void failedDownloadsEndInErrors() throws Exception {
        serve("bad.zip", "not a zip");
        // A 404 is reported as HTTP 404 and returned as an ERROR result.
        assertEquals("9 \"HTTP 404\"", call("downloadWebContent", url + "/missing.zip"));
        // A text file fails in ZipUtils with not a zip, and www is never created.
        assertTrue(call("downloadWebContent", url + "/bad.zip").contains("not a zip"));
        assertFalse(www.exists());
        assertEquals("unknown", call("unknown"));

        shadowOf(app).denyPermissions(Constant.permArray);
        grants[0] = -1;
        // A denied answer makes the download fail and shows a toast asking for the permission.
        assertTrue(call("downloadWebContent", url).startsWith("9 "));
        assertEquals("请打开手机权限允许访问", ShadowToast.getTextOfLatestToast());
        grants = new int[0];
        assertTrue(call("downloadAppContent").startsWith("9 "));
    }

    @Test
    public void downloadAppContentOffersOnlyANewerVersion() throws Exception {
        // The type 1 release never matches the app's query, so 2.0.0 is ignored; 1.0.0 equals the
        // installed version, so the answer is 0.
        serve("releases", "0\t3\t1.0.0\t0\ta.apk\tsame", "1\t3\t2.0.0\t1\ta.apk\tother type");
        assertEquals("1 0", call("downloadAppContent"));
        // When no line matches, the server sends null data, which also gives 0.
        serve("releases", "1\t3\t2.0.0\t0\ta.apk\tother type");
        assertEquals("1 0", call("downloadAppContent"));

        // With 1.9.0 installed, the server reports latest 1.11.0 and latest forced 1.10.0, carried
        // over from the first line. The dialog has no Close button even though 1.11.0 itself is
        // not forced.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        serve("releases", "0\t3\t1.10.0\t1\ta.apk\tforced", "0\t3\t1.11.0\t0\ta.apk\tnewest");
        assertEquals("1 1", call("downloadAppContent"));
        assertTrue(shadowOf(dialog("update")).getTitle().toString().contains("1.11.0"));
        assertEquals("newest", shadowOf(dialog("update")).getMessage());
        assertFalse(dialog("update").getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        server.stop(0);
        // With the server stopped, the request fails and the plugin answers ERROR with 2.
        assertEquals("9 2", call("downloadAppContent"));
    }

    @Test
    public void updateDialogInstallsTheApkOrReportsTheFailure() throws Exception {
        serve("app.apk", "apk");
        AppUpdateDialogFragment.newInstance("1.2.0", "", url + "/missing.apk", 1).show(main.getFragmentManager(), "a");
        // Both use forceUpdate 1, so each dialog has a Close button; a points at a file the server
        // lacks.
        AppUpdateDialogFragment.newInstance("1.2.0", "", url + "/app.apk", 1).show(main.getFragmentManager(), "b");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failing = dialog("a");
        click(failing, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载失败：HTTP 404", ShadowToast.getTextOfLatestToast());
        // After the failed download the dialog is still open, so Close can dismiss it.
        click(failing, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(failing.isShowing());

        click(dialog("b"), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
    }
}
