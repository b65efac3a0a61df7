/*
 * Robolectric tests of the downloaded-files screen. Each test creates files with set modification
 * times in the MP3 folder and opens the screen through MainActivity's menu. It then checks row
 * order, icons, the player intent chosen for each file ending, the refresh path, and the more
 * menu's delete and share. waitFor is given the condition the list must reach.
 */
package com.veldalin.free.mp3.downloader;

import static com.veldalin.free.mp3.downloader.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.free.mp3.downloader.ui.DownloadedActivity;
import com.veldalin.free.mp3.downloader.ui.MainActivity;
import com.veldalin.free.mp3.downloader.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadedTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by open(), which each test calls before it uses activity or list.
     */
    DownloadedActivity activity;
    ListView list;

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static map, but each test has a storage folder of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Creates an empty file whose modification time in milliseconds decides its row. The assertion
     * fails if a file of that name already exists.
     */
    File file(String name, long modified) throws Exception {
        File file = new File(FileUtils.getMP3Dir(), name);
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
        return file;
    }

    /**
     * Goes through the menu, so the test also checks that action_download starts
     * DownloadedActivity. It then builds that activity from the same intent and waits for rows.
     */
    void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_download);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadedActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(DownloadedActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.lv_download_v2);
        waitFor(() -> list.getCount() > 0);
    }

    /**
     * Builds a fresh row with no recycled view, so the row reflects the adapter's current data.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_title_v2)).getText().toString();
    }

    /**
     * Registers an activity that accepts ACTION_VIEW for any type, so playing a file finds an app.
     * Before this call the screen reports that no player is installed.
     */
    static void installPlayer() throws Exception {
        ComponentName player = new ComponentName("org.player", "org.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    @Test
    public void listsNewestFirstAndOpensInAPlayer() throws Exception {
        // 1.0e12 < 1.5e12 < 1.7e12 ms, so the newest-first order is new, middle, old.
        File song = file("old.mp3", 1000000000000L);
        file("new.mp3", 1700000000000L);
        file("middle.mp3", 1500000000000L);
        open();
        assertEquals("new.mp3", title(0));
        assertEquals("middle.mp3", title(1));
        assertEquals("old.mp3", title(2));

        // A refresh reads the folder in the background and changes the rows only on the main thread.
        List<Runnable> background = new ArrayList<>();
        // overrideExecutor collects the AsyncTask's background step instead of running it, so the
        // test can run it by hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        activity.sendBroadcast(new Intent("intent.refresh_web"));
        // Idling delivers the broadcast, which queues the folder read.
        shadowOf(Looper.getMainLooper()).idle();
        background.get(0).run();
        // After the background read but before the main looper runs, the ListView and the adapter
        // still agree. This shows the data did not change off the main thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(row(2), 2, 2);
        // With no app for ACTION_VIEW, the click shows a toast instead of starting an activity.
        assertEquals("No app installed to play this file", ShadowToast.getTextOfLatestToast());

        installPlayer();
        list.performItemClick(row(2), 2, 2);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mpeg", play.getType());
        // The provider maps the external storage root to "external", so only
        // MP3Downloader/MP3/old.mp3 follows it.
        assertEquals("content://com.veldalin.free.mp3.downloader.fileProvider/external/MP3Downloader/MP3/old.mp3", play.getDataString());

        // The row stays because no refresh runs, so the click must check that the file still
        // exists.
        assertTrue(song.delete());
        list.performItemClick(row(2), 2, 2);
        assertEquals("files don't exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconAndPlayerTypeFollowTheFileEnding() throws Exception {
        String[][] cases = {{"a.mp3", "audio/mpeg"}, {"b.mp4", "video/mp4"}, {"c.3gp", "video/3gpp"}, {"d.m4a", "audio/mp4a-latm"}, {"e.MP3", "*/*"}};
        int[] icons = {R.mipmap.mp3, R.mipmap.mp4_mp3juices, R.mipmap.gp3_mp3juices, R.mipmap.m4a_web, R.mipmap.unkown};
        for (int i = 0; i < cases.length; i++) {
            // Times fall by 1,000,000 ms per case, so in newest-first order row i is case i.
            file(cases[i][0], 1000000000000L - i * 1000000L);
        }
        open();
        installPlayer();
        for (int i = 0; i < cases.length; i++) {
            ImageView icon = row(i).findViewById(R.id.iv_pic_v2);
            // getCreatedFromResId tells which drawable resource set the icon. The file name is the
            // assertion's message.
            assertEquals(cases[i][0], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            list.performItemClick(row(i), i, i);
            assertEquals(cases[i][0], cases[i][1], shadowOf(activity).getNextStartedActivity().getType());
        }
    }

    /**
     * Opens row 0's more menu and picks item 0 (delete) or 1 (share). It idles so the choice runs,
     * then returns the latest dialog, which after delete is the confirmation.
     */
    AlertDialog moreThen(int item) {
        row(0).findViewById(R.id.iv_more_v2).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void moreDeletesAfterConfirmationOrShares() throws Exception {
        File song = file("song.mp3", 1000000000000L);
        open();

        // The negative button keeps both the file and its row.
        moreThen(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(song.exists());
        assertEquals(1, list.getCount());

        moreThen(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // createChooser wraps the send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.veldalin.free.mp3.downloader.fileProvider/external/MP3Downloader/MP3/song.mp3", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The positive button deletes the file and removes its row.
        moreThen(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(song.exists());
        assertEquals(0, list.getCount());
    }
}
