/*
 * Backs a list of downloaded files. Each row shows the file name, its path and an icon chosen by
 * extension, and a menu button opens a dialog offering delete or share. Delete asks for
 * confirmation, then removes the row by position once the file is gone from disk. The adapter owns
 * its list. addAll appends and refreshes, but clear empties without refreshing, so callers follow
 * it with addAll.
 */
package com.veldalin.free.mp3.downloader.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.free.mp3.downloader.R;
import com.veldalin.free.mp3.downloader.model.Music;
import com.veldalin.free.mp3.downloader.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedAdapter extends BaseAdapter {

    /**
     * getMusics hands out this live list, so changes made through it skip notifyDataSetChanged.
     */
    private List<Music> musics = new ArrayList<>();

    public List<Music> getMusics() {
        return musics;
    }

    private Context context;

    public DownloadedAdapter(Context context) {
        this.context = context;
    }


    public void addAll(List<Music> musics) {
        this.musics.addAll(musics);
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the addAll that normally follows triggers the single refresh.
     */
    public void clear() {
        musics.clear();
    }

    /**
     * Removes by Music equality through List.remove(Object), while the int overload below removes
     * by index.
     */
    public void remove(Music music) {
        musics.remove(music);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        musics.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public Music getItem(int position) {
        return musics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row is removed and are not stable.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the child views cached in its tag instead of inflating and looking
        // them up again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_my_download_v2, null);
            holder.tvTitle = convertView.findViewById(R.id.tv_title_v2);
            holder.ivMore = convertView.findViewById(R.id.iv_more_v2);
            holder.tvPath = convertView.findViewById(R.id.tv_path_v2);
            holder.ivPic = convertView.findViewById(R.id.iv_pic_v2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Music music = musics.get(position);

        holder.tvTitle.setText(music.getFileName());
        holder.tvPath.setText(music.getPath());

        // Extensions are matched case-sensitively and in this order, so "song.MP3" gets the
        // unknown icon.
        if (music.getFileName().endsWith(".mp3")) {
            holder.ivPic.setImageResource(R.mipmap.mp3);
        } else if (music.getFileName().endsWith(".mp4")) {
            holder.ivPic.setImageResource(R.mipmap.mp4_mp3juices);
        } else if (music.getFileName().endsWith(".m4a")) {
            holder.ivPic.setImageResource(R.mipmap.m4a_web);
        } else if (music.getFileName().endsWith(".3gp")) {
            holder.ivPic.setImageResource(R.mipmap.gp3_mp3juices);
        } else {
            holder.ivPic.setImageResource(R.mipmap.unkown);
        }

        // The listener is replaced on every bind so it captures this row's music and position
        // rather than a recycled row's.
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_more_v2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(music.getTitle());
                        builder.setItems(R.array.download_music_dialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes the download_music_dialog array: 0 deletes and 1
                                // shares the file at the song's path.
                                switch (which) {
                                    case 0:
                                        deleteMusic(music,position);
                                        break;
                                    case 1:
                                        FileUtils.shareFile(context, new File(music.getPath()));
                                        break;
                                }
                            }
                        });
                        builder.show();
                        break;
                }
            }
        });

        return convertView;
    }

    /**
     * 删除音乐
     */
    private void deleteMusic(final Music music, final int position) {
        // Asks for confirmation first. The row is removed only if the file existed and was
        // deleted, so a file already gone leaves its row in the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Whether or not to delete？");
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //find,then delete
                File file = new File(music.getPath());
                if (file.exists()) {
                    if (!file.delete()) {
                        Toast.makeText(context, "Delete failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Removes by the index captured when the row was bound, which triggers a
                    // refresh.
                    remove(position);
                }
            }
        });
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton("Cannel", null);
        builder.show();
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        TextView tvTitle;
        TextView tvPath;
        ImageView ivPic;
        ImageView ivMore;
    }
}
