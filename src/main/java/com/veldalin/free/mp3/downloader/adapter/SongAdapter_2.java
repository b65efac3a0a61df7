/*
 * List adapter for song search results with play and download controls. Each SongV2 carries an
 * is_play flag: play and unPlay set it, and getView reads it to pick the play icon. After play,
 * only one song is flagged. Both download and play look up a missing download link by hash through
 * NetClient.getKugouDetail, store it on the song so later taps skip the lookup, then pass the URL
 * to NetClient.downloadForUrl or to the caller's MediaPlayer. The context must be a MainActivity,
 * because the download click casts it.
 */
package com.veldalin.free.mp3.downloader.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.free.mp3.downloader.R;
import com.veldalin.free.mp3.downloader.model.SongV2;
import com.veldalin.free.mp3.downloader.net.NetCallback;
import com.veldalin.free.mp3.downloader.net.NetClient;
import com.veldalin.free.mp3.downloader.ui.MainActivity;
import com.veldalin.free.mp3.downloader.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter_2 extends BaseAdapter {

    private List<SongV2> songV2s = new ArrayList<>();

    public SongAdapter_2(Context context) {
        this.context = context;
    }

    private Context context;


    /**
     * Replaces the whole list, while addPage appends the next page of results.
     */
    public void addAll(List<SongV2> songV2s) {
        this.songV2s.clear();
        this.songV2s.addAll(songV2s);
        notifyDataSetChanged();
    }

    public void addPage(List<SongV2> songV2s) {
        this.songV2s.addAll(songV2s);
        notifyDataSetChanged();
    }

    public void clear() {
        songV2s.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songV2s.size();
    }

    @Override
    public Object getItem(int position) {
        return songV2s.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final SongV2 songV2 = songV2s.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_song_new, null);
            holder = new ViewHolder();
            holder.tvTime = convertView.findViewById(R.id.tv_time_vk);
            holder.ivDownload = convertView.findViewById(R.id.iv_download_zx);
            holder.ivPlay = convertView.findViewById(R.id.iv_play_mn);
            holder.ivPic = convertView.findViewById(R.id.iv_pic_bn);
            holder.tvTitle = convertView.findViewById(R.id.tv_title_dg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every title gets ".mp3" appended, whatever the song's name.
        holder.tvTitle.setText(songV2.getName()+".mp3");

        ImageUtils.displayImage(holder.ivPic, songV2.getImg());

        // An empty time and the literal string "null" both show as "unknown".
        if (TextUtils.isEmpty(songV2.getTime()) || "null".equals(songV2.getTime())) {
            holder.tvTime.setText("unknown");
        } else {
            holder.tvTime.setText(songV2.getTime());
        }

        // The flagged song shows the mp3_unplay icon and every other row shows the play icon.
        if (songV2.isIs_play()) {
            holder.ivPlay.setImageResource(R.mipmap.mp3_unplay);
        } else {
            holder.ivPlay.setImageResource(R.mipmap.mp3_play_jjj);
        }

        // The listener is rebound on each getView so it captures this row's song.
        holder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).loadAd();

                // Without a cached link, a progress dialog covers the lookup; an empty result only
                // dismisses it and starts no download.
                if(TextUtils.isEmpty(songV2.getDownload_link())){
                    final ProgressDialog progressDialog=new ProgressDialog(context);
                    progressDialog.setMessage("loading");
                    progressDialog.show();
                    NetClient.getKugouDetail(songV2.getHash(),new NetCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            progressDialog.dismiss();
                            if(!TextUtils.isEmpty(s)){
                                // Storing the link on the song makes the next click take the
                                // direct download branch.
                                songV2.setDownload_link(s);
                                NetClient.downloadForUrl(context,songV2.getDownload_link(),songV2.getName(),new NetCallback(){
                                    @Override
                                    public void onSuccess(Object o) {

                                    }

                                    @Override
                                    public void onFail(Exception e) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            progressDialog.dismiss();
                        }
                    });
                }else{
                    // Both callbacks are empty, so download success or failure is not reported
                    // from here.
                    NetClient.downloadForUrl(context,songV2.getDownload_link(),songV2.getName(),new NetCallback(){
                        @Override
                        public void onSuccess(Object o) {

                        }

                        @Override
                        public void onFail(Exception e) {

                        }
                    });
                }

            }
        });

        return convertView;
    }

    /**
     * Clears every song's flag before setting this one, so after the refresh only this row shows
     * as playing. prepareAsync only prepares the player and nothing here calls start.
     */
    public void play(final SongV2 songV2, final MediaPlayer mPlayer) {
        for(int i = 0; i< songV2s.size(); i++){
            songV2s.get(i).setIs_play(false);
        }

        songV2.setIs_play(true);

        // The lookup is asynchronous, so the row refresh at the end runs before the player gets
        // its source. A song tapped meanwhile has cleared this flag and keeps the player.
        if(TextUtils.isEmpty(songV2.getDownload_link())){
            NetClient.getKugouDetail(songV2.getHash(), new NetCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    if(!TextUtils.isEmpty(s)){
                        songV2.setDownload_link(s);
                        if(!songV2.isIs_play()){
                            return;
                        }
                        try {
                            // reset returns the player to its idle state, which setDataSource
                            // requires whatever it was doing before.
                            mPlayer.reset();
                            mPlayer.setDataSource(songV2.getDownload_link());
                            mPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A bad source clears the flag and refreshes, so the row goes back to
                            // the play icon.
                            songV2.setIs_play(false);
                            notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFail(Exception e) {
                    // A failed lookup clears the flag, and this later refresh puts the row back to
                    // the play icon.
                    songV2.setIs_play(false);
                    notifyDataSetChanged();
                }
            });
        }else{
            try {
                mPlayer.reset();
                mPlayer.setDataSource(songV2.getDownload_link());
                mPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // No notify here, because the notifyDataSetChanged at the end of play follows.
                songV2.setIs_play(false);
            }
        }

        notifyDataSetChanged();
    }

    public void unPlay(SongV2 songV2, MediaPlayer mPlayer) {
        // A player that is still preparing is not playing yet, so nothing is stopped and the song
        // stays flagged.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            songV2.setIs_play(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so getView skips repeated lookups.
     */
    class ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        ImageView ivPic;
        ImageView ivPlay;
        ImageView ivDownload;
    }
}
