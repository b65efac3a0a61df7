package com.veldalin.free.mp3.downloader;

import static com.veldalin.free.mp3.downloader.MainActivityTest.list;
import static com.veldalin.free.mp3.downloader.MainActivityTest.title;
import static com.veldalin.free.mp3.downloader.StandIn.assertServed;
import static com.veldalin.free.mp3.downloader.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.veldalin.free.mp3.downloader.model.SongV2;
import com.veldalin.free.mp3.downloader.ui.AS_new_SongFragment;
import com.veldalin.free.mp3.downloader.ui.AS_new_SongFragment2;
import com.veldalin.free.mp3.downloader.ui.MainActivity;
import com.veldalin.free.mp3.downloader.utils.FileUtils;
import com.veldalin.free.mp3.downloader.utils.PreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public StandIn standIn = new StandIn();

    MainActivity activity;
    /**
     * Ad callbacks in the order they fire; tests clear it before a step whose ad events they
     * check.
     */
    final List<String> ads = new ArrayList<>();

    @Before
    public void launch() {
        // setup takes the activity through its start-up lifecycle, so its fields, including the
        // interstitial ad, exist before they are read by reflection.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Records what the ads stand-in does, and lets the app's own listener act on it too.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        // The app's own listener is kept so that each override can forward to it; without
        // forwarding, the app would never see its ad load, open or close.
        final AdListener app = ReflectionHelpers.getField(ad, "adListener");
        // The InterstitialAd stub holds a single listener and calls it from loadAd and show, so
        // replacing it here catches every later ad event.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ads.add("loaded");
                app.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                ads.add("opened");
                app.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                ads.add("closed");
                app.onAdClosed();
            }
        });
    }

    void search(String keyword) {
        EditText word = activity.findViewById(R.id.et_word);
        word.setText(keyword);
        // Fires the search editor action, so the keyword goes through the same handler as the
        // keyboard's search key.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call, so a later call shows
        // changed song data, which unknownTimeShowsUnknown relies on.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void searchFillsTheFourTabsAndSavesTheKeyword() throws Exception {
        search("LOVE");
        // opened and closed come from the ad stub's show, in that order, and loaded arrives only
        // after them.
        assertArrayEquals(new Object[]{"opened", "closed", "loaded"}, ads.toArray());
        assertEquals("LOVE", PreferencesUtils.getSearchKeyword());
        waitFor(() -> list(activity, 0).getCount() == 2 && list(activity, 1).getCount() == 2 && list(activity, 2).getCount() == 2 && list(activity, 3).getCount() == 2);
        // QQ joins the singers with ",", the finder's answers with ", " as the server gives them.
        assertEquals("Summer Love - Bob Ray,Ann Lee.mp3", title(list(activity, 0), 1));
        assertEquals("Summer Love - Bob Ray, Ann Lee.mp3", title(list(activity, 3), 1));
        View row = row(list(activity, 2), 0);
        // The duration shows as two-digit minutes and seconds.
        assertEquals("03:35", ((TextView) row.findViewById(R.id.tv_time_vk)).getText().toString());
        ImageView picture = row.findViewById(R.id.iv_pic_bn);
        // The row picture starts as the mp3 placeholder and is replaced when its image loads
        // asynchronously, hence the wait.
        waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.mp3);

        ads.clear();
        // A blank keyword, whether from the keyboard or from the menu, shows no ad and leaves the
        // saved keyword unchanged.
        search("  ");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(ads.isEmpty());
        assertEquals("LOVE", PreferencesUtils.getSearchKeyword());

        ((EditText) activity.findViewById(R.id.et_word)).setText(" rain ");
        // The menu search trims the keyword before saving it: " rain " is saved as "rain".
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals("rain", PreferencesUtils.getSearchKeyword());
        // Only lists 0 and 3 are checked for the single rain result.
        waitFor(() -> list(activity, 0).getCount() == 1 && list(activity, 3).getCount() == 1);
    }

    @Test
    public void unknownTimeShowsUnknown() {
        // Adds a song straight to the adapter of list 1, with no search, to check how a row shows
        // a missing time.
        ListView list = list(activity, 1);
        SongV2 song = new SongV2();
        song.setName("x");
        // Both the literal text "null" and an empty string must show as unknown.
        song.setTime("null");
        List<SongV2> songs = new ArrayList<>();
        songs.add(song);
        ((com.veldalin.free.mp3.downloader.adapter.SongAdapter_2) list.getAdapter()).addAll(songs);
        assertEquals("unknown", ((TextView) row(list, 0).findViewById(R.id.tv_time_vk)).getText().toString());
        song.setTime("");
        assertEquals("unknown", ((TextView) row(list, 0).findViewById(R.id.tv_time_vk)).getText().toString());
    }

    @Test
    public void noMatchClearsTheListAndAFailureHidesIt() throws Exception {
        search("love");
        ListView list = list(activity, 2);
        waitFor(() -> list.getCount() == 2);
        // A search with no results empties the list but leaves it visible.
        search("no such song");
        waitFor(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Sends every later request to port 1 on the local host, where no server is expected to
        // listen, so the next search fails.
        System.setProperty(OkHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
        search("love");
        View progress = ((View) list.getParent()).findViewById(R.id.progress);
        // The progress view also hides after a failed load, and the list itself is then hidden.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Resource id that the row's play icon was drawn from.
     */
    int playIcon(ListView list, int position) {
        return shadowOf(((ImageView) row(list, position).findViewById(R.id.iv_play_mn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowPlaysAndTappingAgainStops() throws Exception {
        search("love");
        ListView list = list(activity, 1);
        waitFor(() -> list.getCount() == 2);
        SongV2 song = (SongV2) list.getAdapter().getItem(0);
        // Registers the song's link with the media player shadow, with a 215000 ms duration and no
        // preparation delay, so the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getDownload_link()), new ShadowMediaPlayer.MediaInfo(215000, 0));
        // The app plays through this one shared player, so its state is read here directly.
        MediaPlayer player = MyAppliaction.getPlayer();

        list.performItemClick(row(list, 0), 0, 0);
        // Runs the callbacks posted while the player prepares and starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(song.getDownload_link()), shadowOf(player).getDataSource());
        // The playing row shows the unplay icon while the other rows keep the play icon.
        assertEquals(R.mipmap.mp3_unplay, playIcon(list, 0));
        assertEquals(R.mipmap.mp3_play_jjj, playIcon(list, 1));

        // A second tap on the same row stops playback and restores its icon.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(false, player.isPlaying());
        assertEquals(R.mipmap.mp3_play_jjj, playIcon(list, 0));
    }

    File downloadRow(ListView list, int position) throws Exception {
        // The expected path is built before the click: the song's name plus .mp3 inside the app's
        // MP3 folder.
        File saved = new File(FileUtils.getMP3Dir(), ((SongV2) list.getAdapter().getItem(position)).getName() + ".mp3");
        row(list, position).findViewById(R.id.iv_download_zx).performClick();
        // Only the completion toast is awaited; the caller compares the file's bytes with the
        // server's data.
        waitFor(() -> "The download is complete".equals(ShadowToast.getTextOfLatestToast()));
        return saved;
    }

    @Test
    public void downloadSavesTheSongAndScansIt() throws Exception {
        search("rain");
        ListView list = list(activity, 3);
        waitFor(() -> list.getCount() == 1);
        // Cleared so that the first recorded event is the one caused by the download.
        ads.clear();
        File saved = downloadRow(list, 0);
        assertEquals("opened", ads.get(0));
        assertServed("song4.mp3", saved);
        // The first broadcast sent asks the media scanner to scan the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved.getPath(), scan.getData().getPath());
    }

    ListView host(Fragment fragment) {
        // commitNow adds the fragment synchronously, so its view exists as soon as this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.list);
    }

    @Test
    public void kugouPageSearchesAndResolvesItsLinkOnPreviewAndDownload() throws Exception {
        // The page is hosted by itself in the activity's content view and searched through its own
        // search method.
        AS_new_SongFragment kugou = AS_new_SongFragment.newInstance("");
        ListView list = host(kugou);
        kugou.search("ann lee");
        waitFor(() -> list.getCount() == 2);
        assertEquals("Love Story - Ann Lee.mp3", title(list, 0));
        assertEquals("03:35", ((TextView) row(list, 0).findViewById(R.id.tv_time_vk)).getText().toString());
        File saved = downloadRow(list, 1);
        assertServed("song2.mp3", saved);

        // Row 0 waits for its link while row 1, whose link is known, is tapped: row 1 keeps the player.
        MediaPlayer player = MyAppliaction.getPlayer();
        DataSource second = DataSource.toDataSource("https://m.kugou.com/files/song2.mp3");
        // Both links are registered so that either row can prepare once its link is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://m.kugou.com/files/song1.mp3"), new ShadowMediaPlayer.MediaInfo(215000, 0));
        ShadowMediaPlayer.addMediaInfo(second, new ShadowMediaPlayer.MediaInfo(215000, 0));
        SongV2 first = (SongV2) list.getAdapter().getItem(0);
        // Row 0's link is still unknown and has to be resolved over the network, and row 1 is
        // tapped before that answer arrives.
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 1), 1, 1);
        waitFor(() -> first.getDownload_link() != null);
        assertEquals(second, shadowOf(player).getDataSource());

        // A new search replaces the rows; its single row resolves its link on tap, so both
        // playback and the data source are awaited.
        kugou.search("rain");
        waitFor(() -> list.getCount() == 1);
        DataSource rain = DataSource.toDataSource("https://m.kugou.com/files/song4.mp3");
        ShadowMediaPlayer.addMediaInfo(rain, new ShadowMediaPlayer.MediaInfo(215000, 0));
        list.performItemClick(row(list, 0), 0, 0);
        waitFor(() -> player.isPlaying() && rain.equals(shadowOf(player).getDataSource()));
    }

    @Test
    public void myFreeMp3sPageSearchesFromItsSecondItem() throws Exception {
        AS_new_SongFragment2 page = AS_new_SongFragment2.newInstance("");
        ListView list = host(page);
        page.search("ann lee");
        waitFor(() -> list.getCount() == 2);
        assertEquals("Love Story - Ann Lee.mp3", title(list, 0));
        File saved = downloadRow(list, 1);
        assertServed("song2.mp3", saved);
    }
}
