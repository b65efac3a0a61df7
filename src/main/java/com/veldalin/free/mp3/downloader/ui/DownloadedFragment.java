/*
 * Lists the files in the MP3 download directory, newest first, and opens a tapped file in another
 * app through a content URI. onCreateView sets up the list and adapter, starts the first scan, and
 * registers a receiver for the "intent.refresh_web" action. Each broadcast reruns the same scan.
 * The scan fills the shared musics list on an AsyncTask thread, and onPostExecute then copies that
 * list into the adapter on the main thread. The receiver is unregistered in onDestroy.
 */
package com.veldalin.free.mp3.downloader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veldalin.free.mp3.downloader.R;
import com.veldalin.free.mp3.downloader.adapter.DownloadedAdapter;
import com.veldalin.free.mp3.downloader.model.Music;
import com.veldalin.free.mp3.downloader.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DownloadedFragment extends Fragment{

    private ListView lvDownload;
    private DownloadedAdapter adapter;
    /**
     * The background scan fills this list and the adapter copies it afterwards. It is cleared only
     * when the directory exists, so if the directory is missing the previous contents are shown
     * again.
     */
    private List<Music> musics=new ArrayList<>();
    /**
     * Created with the fragment so that the same instance is registered in onCreateView and
     * unregistered in onDestroy.
     */
    private RefreshDownloadListBroadcastReceiver broadcastReceiver=new RefreshDownloadListBroadcastReceiver();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_my_download_list_v2,container,false);
        adapter=new DownloadedAdapter(getActivity());

        lvDownload= view.findViewById(R.id.lv_download_v2);
        lvDownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, which reflects the last finished
                // scan. A file deleted since then fails the exists check below.
                File file=new File(adapter.getMusics().get(position).getPath());
                if (!file.exists()){
                    Toast.makeText(getActivity(),"files don't exist",Toast.LENGTH_LONG).show();
                    return;
                }
                // FileProvider turns the path into a content URI under this authority.
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // configured for that provider.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.veldalin.free.mp3.downloader.fileProvider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (file.getName().endsWith(".mp3")) {
                    intent.setDataAndType(uri, "audio/mpeg");
                }else if (file.getName().endsWith(".mp4")){
                    intent.setDataAndType(uri, "video/mp4");
                }else if (file.getName().endsWith(".3gp")) {
                    intent.setDataAndType(uri, "video/3gpp");
                }else if (file.getName().endsWith(".m4a")) {
                    intent.setDataAndType(uri, "audio/mp4a-latm");
                } else {
                    //其他类型
                    intent.setDataAndType(uri, "*/*");
                }
                // The read grant lets the receiving app open this content URI. On API 21 and later
                // the prefix flag extends the grant to URIs that share this path prefix.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // resolveActivity returns null when no installed app handles this data and type.
                // The toast then replaces the ActivityNotFoundException that startActivity would
                // throw.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "No app installed to play this file", Toast.LENGTH_LONG).show();
                }
            }
        });
        lvDownload.setAdapter(adapter);
        getMusics();

        // Registration happens after the first scan has started. A broadcast that arrives during
        // that scan starts a second task that works on the same musics list.
        getActivity().registerReceiver(broadcastReceiver,new IntentFilter("intent.refresh_web"));
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each call starts a new AsyncTask: the directory is read in the background and the adapter is
     * updated in onPostExecute on the main thread.
     */
    private void getMusics(){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                File rootDir=new File(FileUtils.getMP3Dir());
                if (rootDir.exists()){
                    File[] files=rootDir.listFiles();
                    musics.clear();
                    // oldest first by date, so that walking backwards gives the newest first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File a, File b) {
                            // Long.compare returns the sign without subtracting timestamps.
                            // Example: files modified at 100, 300 and 200 sort to 100, 200, 300.
                            return Long.compare(a.lastModified(), b.lastModified());
                        }
                    });
                    // Walking from the last index reverses the ascending sort, so the example
                    // above is added as 300, 200, 100, newest first.
                    for (int i=files.length-1;i>=0;i--){
                        String fileName=files[i].getName();
                        Music music=new Music();
                        music.setFileName(fileName);
                        music.setPath(files[i].getPath());
                        musics.add(music);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Clearing before addAll replaces the rows instead of appending them, so each
                // refresh shows exactly the latest scan.
                adapter.clear();
                adapter.addAll(musics);
            }
        }.execute();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the receiver is not kept after the
        // fragment is destroyed.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    class RefreshDownloadListBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the registered action reruns the full directory scan.
            getMusics();
        }
    }
}
