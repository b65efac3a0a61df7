/*
 * Hosts the main screen: a search box whose query is passed to four search fragments shown as
 * tabs, with a browser fragment as a fifth tab. A search from the keyboard or the menu first calls
 * loadAd, then calls search on each fragment and saves the keyword. Three seconds after startup
 * the saved keyword is put back in the box and searched again. At startup the activity also
 * requests storage permissions on API 23 and later, creates the interstitial ad, and queries Bmob
 * for a newer version record, which can lead to downloading an APK and opening it. The
 * application-wide player held by MyAppliaction is released when the activity is destroyed.
 */
package com.veldalin.free.mp3.downloader.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.FindListener;

import com.veldalin.free.mp3.downloader.Config;
import com.veldalin.free.mp3.downloader.MyAppliaction;
import com.veldalin.free.mp3.downloader.R;
import com.veldalin.free.mp3.downloader.adapter.FragmentPagerAdapter;
import com.veldalin.free.mp3.downloader.model.MusicVersion;
import com.veldalin.free.mp3.downloader.net.NetCallback;
import com.veldalin.free.mp3.downloader.net.NetClient;
import com.veldalin.free.mp3.downloader.utils.AppUtils;
import com.veldalin.free.mp3.downloader.utils.FileUtils;
import com.veldalin.free.mp3.downloader.utils.Preferences;
import com.veldalin.free.mp3.downloader.utils.PreferencesUtils;
import com.veldalin.free.mp3.downloader.view.QZ_UpdateDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private ViewPager vp;
    private TabLayout tab;
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    /**
     * The four search fragments are created once and kept as fields. The search handlers and the
     * delayed restore call search on these same instances, which are also the ones added to the
     * pager below.
     */
    private AS_new_SongFragment_QQ CCMixFragment =AS_new_SongFragment_QQ.newInstance("");
    private AS_SongFragment jamendoFragment = AS_SongFragment.newInstance("Jamendo");
    private AS_SongFragment archiveFragment = AS_SongFragment.newInstance("Archive");
    private AS_SongFragment sharedFragment = AS_SongFragment.newInstance("4Shared");

    /**
     * Time of the last back press that showed the exit toast. Zero means no press has been
     * recorded yet.
     */
    private long lastBackPressDate;
    private EditText et_word;
    private ImageView iv_clear;

    private InterstitialAd mInterstitialAd;

    /**
     * Created on the main thread, so the delayed startup task runs there. All of its callbacks are
     * removed in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        tab=findViewById(R.id.tab_pl);
        vp=findViewById(R.id.vp_ko);
        et_word = findViewById(R.id.et_word);
        et_word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is handled. Returning true for a blank query consumes
                // the action without searching. Unlike the menu search, the text passed on is not
                // trimmed, so " rock " is searched and saved with its spaces.
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    if (TextUtils.isEmpty(et_word.getText().toString().trim())){
                        return true;
                    }
                    // loadAd either shows an interstitial that has already loaded or starts
                    // loading one, so a search may show no ad.
                    loadAd();
                    CCMixFragment.search(et_word.getText().toString());
                    jamendoFragment.search(et_word.getText().toString());
                    archiveFragment.search(et_word.getText().toString());
                    sharedFragment.search(et_word.getText().toString());
                    PreferencesUtils.setSearchKeyword(et_word.getText().toString());
                    return true;
                }
                return  false;
            }
        });
        iv_clear = findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_word.setText("");
            }
        });
        // Titles and fragments are added in the same order, so index i in each list describes the
        // same tab. The fifth tab is the BrowserFragment.
        titles.add("CCMix");
        titles.add("Jamendo");
        titles.add("Archive");
        titles.add("4Shared");
        titles.add("Mp3Juices");
        fragments.add(CCMixFragment);
        fragments.add(jamendoFragment);
        fragments.add(archiveFragment);
        fragments.add(sharedFragment);
        fragments.add(new BrowserFragment());
        tab.setVisibility(View.VISIBLE);
        tab.setTabMode(TabLayout.MODE_SCROLLABLE);
        adapter=new FragmentPagerAdapter(getSupportFragmentManager());
        adapter.addAll(fragments);
        adapter.addTitles(titles);
        vp.setAdapter(adapter);
        // With five pages, an offscreen limit of 4 keeps every page attached. Fragments not in
        // view therefore keep their views while they receive search calls.
        vp.setOffscreenPageLimit(4);
        tab.setupWithViewPager(vp);
        tab.setTabsFromPagerAdapter(adapter);

        // Runtime permission requests exist only from API 23. Older versions grant the manifest
        // permissions at install.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            checkAndRequestPermission();
        }

        initAd();

        checkUpdateV3();

        NetClient.getQQKey(new NetCallback<Object>() {
            @Override
            public void onSuccess(Object args) {

            }

            @Override
            public void onFail(Exception ex) {

            }
        });
        // The dialog covers the first three seconds while the interstitial requested in initAd
        // loads. The delayed task then calls loadAd, which shows the ad if it has finished
        // loading, and dismisses the dialog.
        final ProgressDialog dialog=new ProgressDialog(this);
        dialog.setMessage("loading AD...");
        dialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
                dialog.dismiss();

                // Restores the last saved keyword into the box and reruns it in the four search
                // fragments. An empty saved keyword skips this step.
                if (!TextUtils.isEmpty(PreferencesUtils.getSearchKeyword())){
                    et_word.setText(PreferencesUtils.getSearchKeyword());
                    CCMixFragment.search(PreferencesUtils.getSearchKeyword());
                    jamendoFragment.search(PreferencesUtils.getSearchKeyword());
                    archiveFragment.search(PreferencesUtils.getSearchKeyword());
                    sharedFragment.search(PreferencesUtils.getSearchKeyword());
                }

            }
        },3000);

        // nextInt(10) returns 0 to 9 and only the value 1 triggers, so the rating prompt comes up
        // on about one launch in ten, and only while the score status is 0. Choosing Yes opens the
        // store page for this package and calls setScoreStatus.
        int percent=new Random().nextInt(10);
        if (percent==1&&Preferences.getScoreStatus()==0){
            new AlertDialog.Builder(this).setTitle("Would like to give us five stars? thank you!").setPositiveButton("Yes, I would", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.launchAppDetail(MainActivity.this,getPackageName());
                    Preferences.setScoreStatus();
                }
            }).setNegativeButton("No",null).create().show();
        }
    }


    @Override
    public void onBackPressed() {
        // The first press only records the time. Example: a press at 10000 ms sets the date. A
        // second press at 11500 ms gives a gap of 1500, within 2000, and exits. A second press at
        // 12500 ms instead gives 2500, so the toast shows again and the date moves to 12500.
        if (lastBackPressDate==0){
            lastBackPressDate=System.currentTimeMillis();
            Toast.makeText(this,"Click exit again",Toast.LENGTH_LONG).show();
            return;
        }
        long currentTime=System.currentTimeMillis();
        long gap=currentTime-lastBackPressDate;
        if (gap>2000){
            Toast.makeText(this,"Click exit again",Toast.LENGTH_LONG).show();
            lastBackPressDate=currentTime;
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id==R.id.action_dir_ff){
            new AlertDialog.Builder(this).setMessage(".."+FileUtils.MAIN_DIR).setPositiveButton("OK", null).create().show();
            return true;
        } else  if (id==R.id.action_review_ee){
            AppUtils.launchAppDetail(this,getPackageName());
            return true;
        }else if (id==R.id.action_exit_ffi){
            System.exit(0);
            return true;
        }
        else if (id == R.id.action_search) {
            // Follows the same flow as the keyboard search, but here the keyword is trimmed before
            // it is searched and saved.
            if (TextUtils.isEmpty(et_word.getText().toString().trim()))
                return true;
            loadAd();
            CCMixFragment.search(et_word.getText().toString().trim());
            jamendoFragment.search(et_word.getText().toString().trim());
            archiveFragment.search(et_word.getText().toString().trim());
            sharedFragment.search(et_word.getText().toString().trim());
            PreferencesUtils.setSearchKeyword(et_word.getText().toString().trim());
            return true;
        }else if (id == R.id.action_download) {
            // This branch has no return, so after starting DownloadedActivity it falls through to
            // the superclass call.
            startActivity(new Intent(this, DownloadedActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent session tracking relies on onResume and onPause being paired for each
        // activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks keeps the delayed startup task from running after the activity is
        // destroyed, for example when it closes within the first three seconds.
        handler.removeCallbacksAndMessages(null);
        // The player is stopped only when it is playing, then reset and released. Setting
        // MyAppliaction.mPlayer to null afterwards drops the released instance.
        if (MyAppliaction.getPlayer().isPlaying()){
            MyAppliaction.getPlayer().stop();
        }
        MyAppliaction.getPlayer().reset();
        MyAppliaction.getPlayer().release();
        MyAppliaction.mPlayer = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Collects only the storage permissions that are not yet granted. If both are already
        // held, no request is made.
        List<String> lackPermission=new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            lackPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            lackPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (lackPermission.size()==0){
            return;
        }
        String[] requests=new String[lackPermission.size()];
        lackPermission.toArray(requests);
        // 1024 is the request code that onRequestPermissionsResult compares against.
        requestPermissions(requests,1024);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result other than a full grant for request 1024 finishes the activity.
        if (requestCode==1024&&hasAllPermissionsGranted(grantResults)){

        }else{
            finish();
        }
    }

    /**
     * Returns false at the first DENIED entry. An empty results array returns true, because no
     * entry is DENIED.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult:grantResults){
            if (grantResult==PackageManager.PERMISSION_DENIED){
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the ad when one is ready. Otherwise it only starts a load, so a later call may be the
     * one that shows it.
     */
    public void loadAd(){
        if (mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }else{
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Creates the interstitial and starts its first load. After an ad is closed, onAdClosed
     * requests the next one, so a later loadAd can find an ad ready.
     */
    private void initAd() {
        mInterstitialAd=new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(Config.ADMOB_POPUP_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks Bmob for MusicVersion rows whose pageName equals this package, ordered by version_code
     * descending, so the first row is the newest. An update dialog appears only when that code is
     * greater than the installed version code. Errors and empty results show nothing.
     */
    private void checkUpdateV3() {
        BmobQuery<MusicVersion> bmobQuery = new BmobQuery<>();
        bmobQuery.order("-version_code");
        bmobQuery.addWhereEqualTo("pageName", getPackageName());
        bmobQuery.findObjects(new FindListener<MusicVersion>() {
            @Override
            public void done(List<MusicVersion> list, BmobException e) {
                if (e==null&&list!=null&&list.size()>0){
                    final MusicVersion version=list.get(0);

                    int currentV=AppUtils.getVerisionCode(MainActivity.this);
                    if (version.getVersion_code()>currentV){
                        final QZ_UpdateDialog dialog= QZ_UpdateDialog.newInstance(version.is_force(),version.getVersion_desc());
                        dialog.show(getSupportFragmentManager(),"update");
                        dialog.setDismissCallback(new QZ_UpdateDialog.DismissCallback() {
                            @Override
                            public void dismissDialog() {
                                dialog.dismiss();
                                // When the update is forced, dismissing the dialog also closes the
                                // activity.
                                if (version.is_force()){
                                    finish();
                                }
                            }

                            @Override
                            public void nextDialog() {
                                // The update source is chosen in this order: another package's
                                // store page, then a direct APK URL, then the APK file stored in
                                // Bmob.
                                if (!TextUtils.isEmpty(version.getNewPageName())){
                                    AppUtils.launchAppDetail(MainActivity.this,version.getNewPageName());
                                }else if(!TextUtils.isEmpty(version.getApk_download_url())){
                                    downApkForUrl(version.getApk_download_url());
                                }else {
                                    BmobFile apk=version.getApk();
                                    downApk(apk);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void downApkForUrl(String url) {
        final ProgressDialog dialog=new ProgressDialog(MainActivity.this);
        dialog.setTitle("downloading...");
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        String mainDirPath = FileUtils.getApkDir();
        // Built from the same directory and file name that are passed to downloadFile, so the
        // success callback checks the file it expects.
        final File saveFile=new File(mainDirPath,"mp3_downloader.apk");
        NetClient.downloadFile(url, FileUtils.getApkDir(), "mp3_downloader.apk", new NetCallback<File>() {
            @Override
            public void onSuccess(File args) {
                Toast.makeText(MainActivity.this,"The download is complete" ,Toast.LENGTH_LONG).show();
                dialog.dismiss();
                if (saveFile.exists()){
                    Intent intent=new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    // Sets the APK MIME type on the saved file's URI so that the system offers its
                    // package installer.
                    intent.setDataAndType(Uri.fromFile(saveFile),"application/vnd.android.package-archive");
                    startActivity(intent);
                }
            }

            @Override
            public void onFail(Exception ex) {
                Toast.makeText(MainActivity.this,"Download failed" ,Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

            @Override
            public void onProgress(float progress) {
                // Progress is treated as a fraction and scaled to the dialog's max of 100.
                // Example: 0.42 becomes 42.
                dialog.setProgress((int) (progress*100));
            }
        });
    }

    private void downApk(BmobFile apk) {
        String mainDirPath = FileUtils.getApkDir();
        // The file is saved in the APK directory under the name stored on the Bmob file.
        final File saveFile=new File(mainDirPath,apk.getFilename());
        final ProgressDialog dialog=new ProgressDialog(MainActivity.this);
        dialog.setTitle("downloading...");
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        apk.download(saveFile, new DownloadFileListener() {
            @Override
            public void done(String s, BmobException e) {
                // The dialog closes on both outcomes. The installer is opened only when no error
                // came back and the file exists.
                dialog.dismiss();
                if (e!=null){
                    Toast.makeText(MainActivity.this,"Download failed" ,Toast.LENGTH_LONG).show();
                }else if (saveFile.exists()){
                    Intent intent=new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(saveFile),"application/vnd.android.package-archive");
                    startActivity(intent);
                }
            }

            @Override
            public void onProgress(Integer value, long l) {
                // The value goes to the dialog without scaling, so it is treated as a percentage
                // of the max of 100.
                dialog.setProgress(value);
            }
        });
    }
}
