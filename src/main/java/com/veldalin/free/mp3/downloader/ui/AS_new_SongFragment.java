/*
 * Searches one song source by keyword, lists the results, and plays or stops a song when its row
 * is tapped, using a player from MyAppliaction. onCreate reads the arguments, and onCreateView
 * wires the list, the adapter and the callbacks on the player. search needs onCreateView to have
 * run, since it shows and hides views assigned there. Taps store currentIndex, which the
 * completion callback reads to find the row whose track just ended.
 */
package com.veldalin.free.mp3.downloader.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.veldalin.free.mp3.downloader.Config;
import com.veldalin.free.mp3.downloader.MyAppliaction;
import com.veldalin.free.mp3.downloader.R;
import com.veldalin.free.mp3.downloader.adapter.SongAdapter_2;
import com.veldalin.free.mp3.downloader.model.SongV2;
import com.veldalin.free.mp3.downloader.net.NetCallback;
import com.veldalin.free.mp3.downloader.net.NetClient;

import java.util.List;
import java.util.Random;

public class AS_new_SongFragment extends Fragment {

    private String type;

    private ProgressBar progress;
    private ListView list;
    private String keyword;

    private SongAdapter_2 adapter;

    private MediaPlayer mPlayer;

    /**
     * Position of the last tapped row, shared by the click handler and the completion listener.
     */
    private int currentIndex = 0;

    /**
     * Stores type under the "type" key so onCreate finds it again when the fragment is created or
     * recreated.
     */
    public static AS_new_SongFragment newInstance(String type){
        AS_new_SongFragment fragment = new AS_new_SongFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type",type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the progress bar in place of the list until NetClient.getKugouList answers; progress
     * and list are null before onCreateView, so an earlier call throws.
     */
    public void search(String keyword){
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        NetClient.getKugouList(keyword, 1, new NetCallback<List<SongV2>>() {
            @Override
            public void onSuccess(List<SongV2> data) {
                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                // A null or empty result clears the adapter, so no stale rows from an earlier
                // search remain.
                if(data != null && data.size() > 0){
                    adapter.addAll(data);
                }
                else{
                    adapter.clear();
                }
            }
            @Override
            public void onFail(Exception ex) {
                // A failed request leaves both views hidden until a later search succeeds.
                progress.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyword = getArguments().getString("keyword");
        type = getArguments().getString("type");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_song_qw, container,false);
        list = root.findViewById(R.id.list);
        // Callbacks set below replace any listeners already on this player, because MediaPlayer
        // keeps one listener per event.
        mPlayer = MyAppliaction.getPlayer();
        progress = root.findViewById(R.id.progress);
        adapter = new SongAdapter_2(getActivity());
        list.setAdapter(adapter);
        //播放结束
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Skips getItem when the adapter holds no rows, for example after an empty search
                // result.
                if(adapter.getCount()>0){
                    SongV2 currentSong = (SongV2) adapter.getItem(currentIndex);
                    // The playing flag on the finished song picks the branch: still set means
                    // unPlay resets it, otherwise play starts it.
                    if(currentSong.isIs_play()){
                        //暂停播放
                        adapter.unPlay(currentSong,mPlayer);
                    }
                    else{
                        //开始播放
                        adapter.play(currentSong, mPlayer);
                    }
                }
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins when the player reports prepared, so the source loaded by
                // adapter.play starts without a further call.
                mPlayer.start();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before the toggle so the completion listener later acts on this row.
                currentIndex = position;
                SongV2 currentSong = (SongV2) adapter.getItem(currentIndex);
                if(currentSong.isIs_play()){
                    //暂停播放
                    adapter.unPlay(currentSong, mPlayer);
                }
                else{
                    //开始播放
                    adapter.play(currentSong,mPlayer);
                }
                // nextInt returns 0 to AD_COUNT-1; with an AD_COUNT of 4, a value of 1 comes up on
                // about one click in four; AD_COUNT must be positive or nextInt throws.
                int num = new Random().nextInt(Config.AD_COUNT);
                // The cast requires the host activity to be a MainActivity, otherwise
                // ClassCastException is thrown.
                if(num == 1){
                    ((MainActivity) getActivity()).loadAd();
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
