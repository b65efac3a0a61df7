/*
 * Searches songs by keyword through NetClient.getMyMP3List, lists them, and plays or stops one
 * when its row is tapped, on a player from MyAppliaction. onCreate reads the arguments, and
 * onCreateView builds the list, the adapter and the player callbacks. search must follow
 * onCreateView because it switches views assigned there. The click handler stores currentIndex,
 * and the completion callback reads it to pick the row whose track ended.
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

public class AS_new_SongFragment2 extends Fragment {

    private String type;

    private ProgressBar progress;
    private ListView list;
    private String keyword;

    private SongAdapter_2 adapter;

    private MediaPlayer mPlayer;

    /**
     * Index of the last tapped row; both the click handler and the completion listener use it.
     */
    private int currentIndex = 0;

    /**
     * Stores type under "type" so onCreate reads the same value after creation or recreation.
     */
    public static AS_new_SongFragment2 newInstance(String type){
        AS_new_SongFragment2 fragment = new AS_new_SongFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("type",type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Swaps the list for the progress bar during the request; progress and list are null until
     * onCreateView runs, so calling this first throws.
     */
    public void search(String keyword){
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        NetClient.getMyMP3List(keyword, 0, new NetCallback<List<SongV2>>() {
            @Override
            public void onSuccess(List<SongV2> data) {
                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                // A null or empty result clears the adapter instead of keeping the previous rows.
                if(data != null && data.size() > 0){
                    adapter.addAll(data);
                }
                else{
                    adapter.clear();
                }
            }
            @Override
            public void onFail(Exception ex) {
                // Failure hides both views, leaving the area blank until a later search succeeds.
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
        // MediaPlayer keeps one listener per event, so the callbacks set below replace any earlier
        // ones on this player.
        mPlayer = MyAppliaction.getPlayer();
        progress = root.findViewById(R.id.progress);
        adapter = new SongAdapter_2(getActivity());
        list.setAdapter(adapter);
        //播放结束
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Guards getItem against an adapter with no rows, as after an empty search.
                if(adapter.getCount()>0){
                    SongV2 currentSong = (SongV2) adapter.getItem(currentIndex);
                    // If the finished song is still flagged as playing, unPlay resets it;
                    // otherwise play starts it.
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
                // Starting here makes playback begin as soon as the source loaded by adapter.play
                // is prepared.
                mPlayer.start();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored first so the completion listener later toggles this row.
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
                // Values run from 0 to AD_COUNT-1, so with an AD_COUNT of 10 the check passes on
                // about one click in ten; a bound that is not positive makes nextInt throw.
                int num = new Random().nextInt(Config.AD_COUNT);
                // The cast works only when the host activity is a MainActivity.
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
