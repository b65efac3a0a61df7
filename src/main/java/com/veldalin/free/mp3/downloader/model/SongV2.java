/*
 * A mutable record of one search result, filled through setters by NetClient's parsers. Which
 * fields get set depends on the search: NetClientTest shows a getXiamiList result with a null img
 * and download_link, and a searchXiamiMusic result with a null time. Anyone reading these fields
 * must allow for nulls.
 */
package com.veldalin.free.mp3.downloader.model;

public class SongV2 {

    private String name;
    private String img;
    private String time;
    private String download_link;
    private String from_site;
    private String hash;
    private boolean is_play;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDownload_link() {
        return download_link;
    }

    public void setDownload_link(String download_link) {
        this.download_link = download_link;
    }

    public void setFrom_site(String from_site) {
        this.from_site = from_site;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isIs_play() {
        return is_play;
    }

    public void setIs_play(boolean is_play) {
        this.is_play = is_play;
    }
}
