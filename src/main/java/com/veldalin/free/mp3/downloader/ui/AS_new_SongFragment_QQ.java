/*
 * Searches songs by keyword in pages of 30, lists them, and plays or stops a song when its row is
 * tapped, on a player from MyAppliaction. search shows page 1 first and, only if it has rows,
 * requests pages 2 and 3 and appends them through addPage. onCreateView must run before search,
 * since it assigns the progress bar, list and adapter that search uses. Taps store currentIndex,
 * which the completion callback reads to find the row whose track ended.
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

public class AS_new_SongFragment_QQ extends Fragment {

    private String type;

    private ProgressBar progress;
    private ListView list;
    private String keyword;

    private SongAdapter_2 adapter;

    private MediaPlayer mPlayer;

    /**
     * Position of the last tapped row, read by the completion listener to find the finished song.
     */
    private int currentIndex = 0;

    /**
     * Stores type under "type" so onCreate reads it back after creation or recreation.
     */
    public static AS_new_SongFragment_QQ newInstance(String type){
        AS_new_SongFragment_QQ fragment = new AS_new_SongFragment_QQ();
        Bundle bundle = new Bundle();
        bundle.putString("type",type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * keyword is final because the nested callbacks capture it to request pages 2 and 3 with the
     * same query; progress and list must already exist, so call only after onCreateView.
     */
    public void search(final String keyword){
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        NetClient.searchQQMusic(1, 30, keyword, new NetCallback<List<SongV2>>() {
            @Override
            public void onSuccess(List<SongV2> data) {
                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                // The follow-up pages are requested only after page 1 returns rows; an empty or
                // null first page clears the adapter and stops there.
                if(data != null && data.size() > 0){
                    adapter.addAll(data);
                    // Pages 2 and 3 are sent together without waiting for each other, so their
                    // rows are appended in whatever order the responses arrive, and neither
                    // toggles the progress bar.
                    NetClient.searchQQMusic(2, 30, keyword, new NetCallback<List<SongV2>>() {
                        @Override
                        public void onSuccess(List<SongV2> data) {
                            if(data != null && data.size() > 0) {
                                adapter.addPage(data);
                            }
                        }
                        // A failed extra page leaves the rows already shown unchanged.
                        @Override
                        public void onFail(Exception ex) {
                        }
                    });
                    NetClient.searchQQMusic(3, 30, keyword, new NetCallback<List<SongV2>>() {
                        @Override
                        public void onSuccess(List<SongV2> data) {
                            if(data != null && data.size() > 0) {
                                adapter.addPage(data);
                            }
                        }
                        @Override
                        public void onFail(Exception ex) {
                        }
                    });
                }
                else{
                    adapter.clear();
                }
            }
            @Override
            public void onFail(Exception ex) {
                // Only a failure on page 1 hides the list; no further pages are requested.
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
        // MediaPlayer keeps one listener per event, so the callbacks below replace any set earlier
        // on this player.
        mPlayer = MyAppliaction.getPlayer();
        progress = root.findViewById(R.id.progress);
        adapter = new SongAdapter_2(getActivity());
        list.setAdapter(adapter);
        //播放结束
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Prevents getItem on an empty adapter, for example after a search cleared it.
                if(adapter.getCount()>0){
                    SongV2 currentSong = (SongV2) adapter.getItem(currentIndex);
                    // A song still flagged as playing is reset with unPlay; otherwise play starts
                    // it again.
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
                // Playback starts once the player is prepared with the source that adapter.play
                // loaded.
                mPlayer.start();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved before toggling so the completion listener acts on this row.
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
                // nextInt returns 0 to AD_COUNT-1; with an AD_COUNT of 3, a 1 comes up on about
                // one click in three. AD_COUNT must be positive or nextInt throws.
                int num = new Random().nextInt(Config.AD_COUNT);
                // The cast requires a MainActivity host; any other activity throws
                // ClassCastException.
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
