/*
 * Robolectric tests of the update offer that MainActivity shows at launch from a version row
 * fetched through the Bmob query stub, and of the download started from the mp3juices browser
 * page. The first test uses the StandIn server's data. The second launches the activity once per
 * case against a fresh MockWebServer, which answers the version query with a given JSON row and
 * serves a small apk body, with mp3.server pointed at it. updateDialog waits for the dialog
 * fragment tagged update, press taps a button and runs the looper, and install waits for the
 * started activity and checks its package-archive type.
 */
package com.veldalin.free.mp3.downloader;

import static com.veldalin.free.mp3.downloader.StandIn.assertServed;
import static com.veldalin.free.mp3.downloader.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.free.mp3.downloader.ui.BrowserFragment;
import com.veldalin.free.mp3.downloader.ui.DownloadedActivity;
import com.veldalin.free.mp3.downloader.ui.MainActivity;
import com.veldalin.free.mp3.downloader.view.QZ_UpdateDialog;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Body that the mock server returns for the apk address, compared byte for byte with the saved
     * file.
     */
    static final byte[] APK = {'P', 'K', 3, 4};

    MainActivity activity;

    AlertDialog updateDialog() throws Exception {
        // The fragment is added once the version answer arrives; the extra idle lets its dialog be
        // created before getDialog reads it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((QZ_UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("update")).getDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent install() throws Exception {
        // The intent is peeked while waiting so that it is still there to be taken on the next
        // line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void newerVersionOffersTheBackendsFile() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = updateDialog();
        assertEquals("Faster search and fixes.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        File apk = new File(install().getData().getPath());
        assertEquals("update.apk", apk.getName());
        assertServed("update.apk", apk);
    }

    MainActivity launchWith(MockWebServer server, final String row) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api.bmob.cn/1/classes/MusicVersion?")) {
                    // Wraps the row in results, the array that the BmobQuery stub reads.
                    return new MockResponse().setBody("{\"results\":[" + row + "]}");
                } else if (request.getPath().equals("/apk.example/app.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                // Any other path gets a 404, which the OkHttpUtils stub reports as a failure.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty(OkHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void updateOpensTheNewPackageOrDownloadsTheApkAndAForcedOneEndsTheApp() throws Exception {
        MockWebServer server = new MockWebServer();
        // With newPageName set, the positive button opens that package's market page instead of
        // downloading.
        launchWith(server, "{\"version_code\":5,\"version_desc\":\"d\",\"is_force\":false,\"newPageName\":\"com.example.next\",\"apk_download_url\":\"\"}");
        press(updateDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.next", shadowOf(activity).getNextStartedActivity().getDataString());
        server.shutdown();

        server = new MockWebServer();
        // With no newPageName but an apk address, the apk is downloaded, saved as
        // mp3_downloader.apk and offered for install.
        launchWith(server, "{\"version_code\":5,\"version_desc\":\"d\",\"is_force\":false,\"newPageName\":\"\",\"apk_download_url\":\"http://apk.example/app.apk\"}");
        press(updateDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent install = install();
        assertEquals("mp3_downloader.apk", new File(install.getData().getPath()).getName());
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        server.shutdown();

        server = new MockWebServer();
        // A forced update gives a dialog that cannot be cancelled, and its negative button
        // finishes the activity.
        launchWith(server, "{\"version_code\":5,\"version_desc\":\"d\",\"is_force\":true,\"newPageName\":\"\",\"apk_download_url\":\"\"}");
        AlertDialog forced = updateDialog();
        assertFalse(shadowOf(forced).isCancelable());
        press(forced, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        server.shutdown();

        server = new MockWebServer();
        // With version_code 1, no dialog appears; because an absence cannot be awaited, the test
        // sleeps 300 ms and idles once before checking.
        launchWith(server, "{\"version_code\":1,\"version_desc\":\"d\",\"is_force\":true}");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("update"));
        server.shutdown();
    }

    @Test
    public void mp3JuicesDownloadIsSavedAndRefreshesTheDownloadedList() throws Exception {
        // Built first so that its list exists when the download finishes and is expected to show
        // the new file.
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        ListView list = downloaded.findViewById(R.id.lv_download_v2);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = null;
        // The BrowserFragment's view is the WebView itself.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserFragment) web = (WebView) fragment.getView();
        }
        assertEquals("https://my-free-mp3s.com/mp3juices", shadowOf(web).getLastLoadedUrl());
        // Invokes the WebView's download listener as a page download would; the saved name, Summer
        // Love.mp3, comes from the content-disposition header.
        shadowOf(web).getDownloadListener().onDownloadStart("https://my-free-mp3s.com/files/song2.mp3", "agent",
                "attachment; filename=\"Summer Love.mp3\"", "audio/mpeg", 4284);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Summer Love.mp3", ((com.veldalin.free.mp3.downloader.model.Music) list.getAdapter().getItem(0)).getFileName());
    }
}
