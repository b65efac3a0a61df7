/*
 * Robolectric tests of the main screen as seen from outside. They cover the storage permission
 * request and its result, the tabs and search box, the saved keyword put back after a delay, the
 * menu actions, the back-press timer, the rate prompt that stops once rated, and the pager
 * adapter's title rule. waitFor is given a condition wherever a step finishes later.
 */
package com.veldalin.free.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.veldalin.free.mp3.downloader.StandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.veldalin.free.mp3.downloader.adapter.FragmentPagerAdapter;
import com.veldalin.free.mp3.downloader.ui.MainActivity;
import com.veldalin.free.mp3.downloader.utils.Preferences;
import com.veldalin.free.mp3.downloader.utils.PreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both storage permissions, in the same order as the result arrays passed below.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Takes the pager's child at index tab, relying on child order matching tab order.
     */
    static ListView list(MainActivity activity, int tab) {
        return ((ViewPager) activity.findViewById(R.id.vp_ko)).getChildAt(tab).findViewById(R.id.list);
    }

    static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_title_dg)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        PreferencesUtils.setSearchKeyword("love");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asks for storage with code 1024, and the same code is passed back below.
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Result 0 is PERMISSION_GRANTED for both permissions, so the activity keeps running.
        activity.onRequestPermissionsResult(1024, STORAGE, new int[]{0, 0});
        assertFalse(activity.isFinishing());

        TabLayout tabs = activity.findViewById(R.id.tab_pl);
        EditText word = activity.findViewById(R.id.et_word);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) screen.append(' ').append(tabs.getTabAt(i).getText());
        // Prints the screen to the test output; the assertions follow.
        System.out.println(screen + "\nSearch box: [" + word.getText() + "] hint: " + word.getHint());
        assertEquals("Tabs: CCMix Jamendo Archive 4Shared Mp3Juices", screen.toString());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, word.getImeOptions());
        // The interstitial must already be loaded when setup ends.
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(activity, "mInterstitialAd")).isLoaded());

        // The QQ key and the update check come back from the server.
        waitFor(() -> !Config.V_KEY.isEmpty() && activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        // Right after the replies arrive, the box is still empty, because the saved keyword is put
        // back only after a delay.
        assertEquals("", word.getText().toString());
        // Moving the main looper's clock forward three seconds runs the delayed step, which fills
        // in "love".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("love", word.getText().toString());
        // Only the first four tabs hold lists; the fifth is the web page.
        waitFor(() -> list(activity, 0).getCount() > 0 && list(activity, 1).getCount() > 0 && list(activity, 2).getCount() > 0 && list(activity, 3).getCount() > 0);
        for (int tab = 0; tab < 4; tab++) {
            System.out.println(tabs.getTabAt(tab).getText() + ": " + title(list(activity, tab), 0) + " ...");
        }
        // The first CCMix row is checked against the known reply for "love".
        assertEquals("Love Story - Ann Lee.mp3", title(list(activity, 0), 0));
    }

    @Test
    public void leavingWithinThreeSecondsDropsTheDelayedSearch() {
        PreferencesUtils.setSearchKeyword("love");
        // The activity is destroyed before the clock moves, so the delayed step must be dropped
        // and the box stays empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_word)).getText().toString());
    }

    @Test
    public void deniedStorageEndsTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -1 is PERMISSION_DENIED for the read permission; one denial is enough to finish the
        // activity.
        activity.onRequestPermissionsResult(1024, STORAGE, new int[]{0, -1});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearEmptiesTheSearchBox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText word = activity.findViewById(R.id.et_word);
        word.setText("love");
        activity.findViewById(R.id.iv_clear).performClick();
        assertEquals("", word.getText().toString());
    }

    @Test
    public void menuShowsFolderOpensStorePageAndExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_dir_ff);
        // The folder dialog shows the short form ../MP3Downloader, not the full storage path.
        assertEquals("../MP3Downloader", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.action_review_ee);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.veldalin.free.mp3.downloader", store.getDataString());

        // This manager allows every check but exit. checkExit records the status and throws, so
        // System.exit cannot end the test JVM.
        SecurityManager before = System.getSecurityManager();
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.action_exit_ffi);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run under the original manager.
            System.setSecurityManager(before);
        }
        // Exit must have been asked for with status 0.
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void backWarnsFirstAndLeavesOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals("Click exit again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting past two seconds makes the next press count as a first press again.
        Thread.sleep(2100);
        // Reset, so the assertion below sees the toast from this press and not the earlier one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("Click exit again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press within two seconds of the previous one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Matches by title, since other dialogs can also be the latest one.
     */
    static boolean ratePromptShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "Would like to give us five stars? thank you!".equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void ratePromptOpensTheStoreUntilRated() {
        MainActivity activity = null;
        // The prompt shows only on some starts, so activities are created until it appears, up to
        // 200 times.
        for (int i = 0; i < 200 && !ratePromptShown(); i++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        assertTrue(ratePromptShown());
        // The positive button opens the store page and saves score status 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.veldalin.free.mp3.downloader", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, Preferences.getScoreStatus());
        // Once rated, sixty further starts must never show the prompt. reset clears the latest
        // dialog so an old one isn't counted.
        for (int i = 0; i < 60; i++) {
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertFalse(ratePromptShown());
        }
    }

    @Test
    public void pagerTitlesAreUsedOnlyWhenOnePerPage() {
        // A null fragment manager is enough, because only title lookups are tested.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(null);
        adapter.addAll(Arrays.<Fragment>asList(new Fragment(), new Fragment()));
        // One title for two pages does not match the page count, so getPageTitle gives null.
        adapter.addTitles(Collections.singletonList("CCMix"));
        assertNull(adapter.getPageTitle(0));
        // With a second title both lists hold two entries, and the titles are used.
        adapter.addTitle("Jamendo");
        assertEquals("Jamendo", adapter.getPageTitle(1));
    }
}
