package com.veldalin.free.mp3.downloader.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.veldalin.free.mp3.downloader.Config;
import com.veldalin.free.mp3.downloader.MyAppliaction;
import com.veldalin.free.mp3.downloader.model.SongV2;
import com.veldalin.free.mp3.downloader.utils.AppUtils;
import com.veldalin.free.mp3.downloader.utils.FileUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NetClient {
    /**
     * 文件下载
     *
     * @param url      下载链接
     * @param destFileDir 存储目标局目录
     * @param callback   回调
     */
    public static void downloadFile(String url, String destFileDir, String fileName, final NetCallback<File> callback) {
        OkHttpUtils.get().url(url).build()
                .execute(new FileCallBack(destFileDir, fileName){
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callback.onFail(e);
                    }

                    @Override
                    public void onAfter(int id) {
                        callback.onFinish();
                    }
                });
    }

    public static void getMyMP3List(String q, int page, final NetCallback<List<SongV2>> callback) {
        final String callbackName=AppUtils.getCallbackJquery();
        OkHttpUtils.post().url("https://my-free-mp3s.com/api/search.php?callback="+callbackName).addParams("q", q)
        .addParams("page",page+"").addHeader("referer", "https://my-free-mp3s.com/mp3juices")
        .addHeader("origin","https://my-free-mp3s.com")
        .addHeader("x-requested-with","XMLHttpRequest")
        .addHeader("content-type","application/x-www-form-urlencoded; charset=UTF-8")
        .addHeader("accept","text/javascript, application/javascript, application/ecmascript, application/x-ecmascript, */*; q=0.01")
        .addHeader("user-agent","Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Mobile Safari/537.36")
        .build().execute(new  Callback<List<SongV2>>() {

            @Override
            public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();
                if(body.indexOf(callbackName)==0)body=body.replace(callbackName,"");
                if(body.indexOf("(")==0)body=body.substring(1);
                if(body.lastIndexOf(")")==body.length()-2)body=body.substring(0,body.length()-2);

                JSONObject jsonObject = new JSONObject(body);

                JSONArray songList = jsonObject.getJSONArray("response");
                List<SongV2> list = new ArrayList<>();
                if (songList.length() > 0) {
                    for (int i = 1; i < songList.length(); i++) {
                        JSONObject item = songList.getJSONObject(i);
                        SongV2 songV2 = new SongV2();
                        songV2.setName(item.getString("title")+" - "+item.getString("artist"));
                        songV2.setFrom_site("");
                        if(item.has("album") && item.getJSONObject("album").has("thumb")) {
                            songV2.setImg(item.getJSONObject("album").getJSONObject("thumb").getString("photo_300"));
                        }
                        songV2.setTime(AppUtils.formatTime("mm:ss",item.getInt("duration")*1000));
                        songV2.setDownload_link("https://playx.fun/stream/"+AppUtils.encode(item.getInt("owner_id"))+":"+AppUtils.encode(item.getInt("id")));
                        list.add(songV2);
                    }

                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<SongV2> response, int id) {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * 酷狗
     * @param q
     * @param page
     * @param callback
     */
        public static void getKugouList(String q, int page, final NetCallback<List<SongV2>> callback) {
            OkHttpUtils.post().url("http://mobilecdn.kugou.com/api/v3/search/song"+"?format=json&keyword="+Uri.encode(q)+"&page="+page+"&pagesize=200").build().execute(new  Callback<List<SongV2>>() {

                @Override
                public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                    String body = response.body().string();

                    JSONObject jsonObject = new JSONObject(body);
                    List<SongV2> list = new ArrayList<>();
                    if (jsonObject.getInt("status")==1){
                        if(!jsonObject.has("data"))return list;
                        JSONObject data=jsonObject.getJSONObject("data");
                        if(!data.has("info"))return list;
                        JSONArray songList = data.getJSONArray("info");
                        if (songList!=null && songList.length() > 0) {
                            for (int i = 0; i < songList.length(); i++) {
                                JSONObject item = songList.getJSONObject(i);
                                SongV2 songV2 = new SongV2();
                                songV2.setFrom_site("CCMix");
                                songV2.setHash(item.getString("hash"));
                                songV2.setName(item.getString("songname")+" - "+item.getString("singername"));
                                songV2.setTime(AppUtils.formatTime("mm:ss",item.getInt("duration")*1000));
                                list.add(songV2);
                            }

                        }
                    }

                    return list;
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    callback.onFail(e);
                }

                @Override
                public void onResponse(List<SongV2> response, int id) {
                    callback.onSuccess(response);
                }
            });
        }

    public static void searchXiamiMusic(int page, int limit, String keyword,final NetCallback<List<SongV2>> callback) {
        OkHttpUtils.get().url("http://api.xiami.com/web").addParams("key", keyword)
                .addParams("v", "2.0").addParams("app_key", "1").addParams("r", "search/songs").addParams("page", page+"").addParams("limit",limit+"")
                        .addHeader("referer", "http://m.xiami.com")
                        .addHeader("User-Agent",  WebSettings.getDefaultUserAgent(MyAppliaction.CONTEXT))
                .build().execute(new  Callback<List<SongV2>>() {

            @Override
            public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();

                JSONObject jsonObject = new JSONObject(body);

                JSONArray songList = new JSONArray(jsonObject.getJSONObject("data").getString("songs"));
                List<SongV2> list = new ArrayList<>();
                if (songList.length() > 0) {
                    for (int i = 0; i < songList.length(); i++) {
                        SongV2 songV2 = new SongV2();
                        songV2.setFrom_site("CCMix");
                        songV2.setName(songList.getJSONObject(i).getString("song_name")+" - "+songList.getJSONObject(i).getString("artist_name"));
                        songV2.setImg(songList.getJSONObject(i).getString("album_logo"));
                        songV2.setDownload_link(songList.getJSONObject(i).getString("listen_file"));
                        if(!TextUtils.isEmpty(songV2.getDownload_link()))
                        list.add(songV2);
                    }

                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<SongV2> response, int id) {
                callback.onSuccess(response);
            }
        });
    }

    public static void getKugouDetail(String hash, final NetCallback<String> callback) {
        OkHttpUtils.post().url("http://m.kugou.com/app/i/getSongInfo.php"+"?hash="+hash+"&cmd=playInfo")
                .addHeader("User-Agent",  WebSettings.getDefaultUserAgent(MyAppliaction.CONTEXT))
                .build().execute(new  Callback<String>() {

            @Override
            public String parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                return  jsonObject.getString("url");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(String response, int id) {
                callback.onSuccess(response);
            }
        });
    }

    public static void getXiamiList(String q, int page, final NetCallback<List<SongV2>> callback) {
        OkHttpUtils.post().url("http://mobilecdn.kugou.com/api/v3/search/song"+"?format=json&keyword="+Uri.encode(q)+"&page="+page+"&pagesize=200").build().execute(new  Callback<List<SongV2>>() {

            @Override
            public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();

                JSONObject jsonObject = new JSONObject(body);
                List<SongV2> list = new ArrayList<>();
                if (jsonObject.getInt("status")==1){
                    if(!jsonObject.has("data"))return  list;
                    JSONObject data=jsonObject.getJSONObject("data");
                    if(!data.has("info"))return  list;
                    JSONArray songList = data.getJSONArray("info");
                    if (songList!=null && songList.length() > 0) {
                        for (int i = 0; i < songList.length(); i++) {
                            JSONObject item = songList.getJSONObject(i);
                            SongV2 songV2 = new SongV2();
                            songV2.setFrom_site("CCMix");
                            songV2.setHash(item.getString("hash"));
                            songV2.setName(item.getString("songname")+" - "+item.getString("singername"));
                            songV2.setTime(AppUtils.formatTime("mm:ss",item.getInt("duration")*1000));
                            list.add(songV2);
                        }

                    }
                }

                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<SongV2> response, int id) {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * 获取在线歌曲列表
     *
     * @param callback
     */
    public static void getMP3List(String type, String q, final NetCallback<List<SongV2>> callback) {
        String newType = type;
        if ("CCMix".equals(type)) {
            newType = "youtube";
        } else if ("Jamendo".equals(type)) {
            newType = "jamendo";
        } else if ("Archive".equals(type)) {
            newType = "archive";
        } else if ("4Shared".equals(type)) {
            newType = "4shared";
        }

        OkHttpUtils.get().url("https://www.amoyshare.com/amoyshare-res/free-mp3-finder/query" + "?callback=&q=" + Uri.encode(q) + "&type=" + newType + "&pageToken=&_=" + System.currentTimeMillis() + "&client=false").build().execute(new  Callback<List<SongV2>>() {

            @Override
            public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();
                if (body.startsWith("(") && body.endsWith(")")) {
                    body = body.substring(1, body.length() - 1);
                }
                List<SongV2> list = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(body);
                JSONObject result = jsonObject.getJSONObject("result");
                if (result != null) {
                    JSONArray songList = result.getJSONArray("items");
                    if (songList != null && songList.length() > 0) {
                        if ("CCMix".equals(type)) {
                            for (int i = 0; i < songList.length(); i++) {
                                JSONObject item = songList.getJSONObject(i);
                                SongV2 songV2 = new SongV2();
                                songV2.setName(item.getString("title") + " _" + q);
                                songV2.setImg(item.getJSONObject("thumbnail").getString("url"));
                                songV2.setTime(item.getJSONObject("duration").getString("hour") + ":" + item.getJSONObject("duration").getString("minute") + ":" + item.getJSONObject("duration").getString("second"));
                                songV2.setDownload_link("https://www.amoyshare.com/amoyshare-res/mp3?url=" + item.getString("url") + "&quality=128k");
                                songV2.setFrom_site("CCMix");
                                list.add(songV2);
                            }
                        } else if ("Jamendo".equals(type)) {
                            for (int i = 0; i < songList.length(); i++) {
                                JSONObject item = songList.getJSONObject(i);
                                SongV2 songV2 = new SongV2();
                                songV2.setName(item.getString("title"));
                                songV2.setImg(item.getString("thumbnail"));
                                songV2.setTime(item.getJSONObject("duration").getString("hour") + ":" + item.getJSONObject("duration").getString("minute") + ":" + item.getJSONObject("duration").getString("second"));
                                songV2.setDownload_link(item.getString("audiodownload"));
                                songV2.setFrom_site("Jamendo");
                                list.add(songV2);
                            }
                        } else if ("Archive".equals(type)) {
                            for (int i = 0; i < songList.length(); i++) {
                                JSONObject item = songList.getJSONObject(i);
                                SongV2 songV2 = new SongV2();
                                songV2.setName(item.getString("title"));
                                songV2.setImg(item.getString("thumbnail"));
                                songV2.setTime(item.getString("duration"));
                                songV2.setDownload_link("https://www.amoyshare.com/amoyshare-res/mp3?url=" + item.getString("url") + "&quality=128k");
                                songV2.setFrom_site("Archive");
                                list.add(songV2);
                            }
                        } else if ("4Shared".equals(type)) {
                            for (int i = 0; i < songList.length(); i++) {
                                JSONObject item = songList.getJSONObject(i);
                                SongV2 songV2 = new SongV2();
                                songV2.setName(item.getString("title").replace(".mp3", "").replace(".m4a", ""));
                                songV2.setImg(item.getString("thumbnail"));
                                songV2.setTime(item.getString("duration"));
                                songV2.setDownload_link("https://www.amoyshare.com/amoyshare-res/get-four-shared/link?url=" + item.getString("url"));
                                songV2.setFrom_site("4Shared");
                                list.add(songV2);
                            }
                        }
                    }
                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<SongV2> response, int id) {
                callback.onSuccess(response);
            }
        });
    }


    /**
     * 下载MP3文件
     *
     * @param context  上下文
     * @param mp3_url  MP3地址
     * @param mp3_name MP3名称
     * @param callback 回调
     */
    public static void downloadForUrl(final Context context, String mp3_url, final String mp3_name, final NetCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("downloading");
        dialog.setMessage(mp3_name);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(MyAppliaction.CONTEXT,"Start the download...",Toast.LENGTH_LONG).show();
            }
        },1000);

        OkHttpUtils.get().url(mp3_url).addHeader("User-Agent",  WebSettings.getDefaultUserAgent(MyAppliaction.CONTEXT)).build()
                .execute(new FileCallBack(FileUtils.getMP3Dir(), toFileName(mp3_name)+".mp3")
                {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        callback.onSuccess(response);
                        Toast.makeText(MyAppliaction.CONTEXT,"The download is complete",Toast.LENGTH_LONG).show();
                        //scan music
                        if (response != null && response.exists()) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(response));
                            MyAppliaction.CONTEXT.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callback.onFail(e);
                        Toast.makeText(context,"Download failed",Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAfter(int id) {
                        callback.onFinish();
                    }
                });
    }

    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    public static void getKeywordList(final NetCallback<List<String>> callback) {
        OkHttpUtils.get().url("https://www.billboard.com/charts/hot-100").build().execute(new  Callback<List<String>>() {

            @Override
            public List<String> parseNetworkResponse(Response response, int id) throws Exception {
                Document doc = Jsoup.parse(response.body().string());
                Elements body = doc.select("div.chart-details div.chart-list-item");
                List<String> list = new ArrayList<>();
                if (body != null && body.size() > 0) {
                    for (int i = 0; i < body.size(); i++) {
                        if (i < 20) {
                            list.add(body.get(i).select("div.chart-list-item__first-row.chart-list-item__cursor-pointer div.chart-list-item__text-wrapper div div.chart-list-item__title span").text().trim());
                        }
                    }
                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<String> response, int id) {
                callback.onSuccess(response);
            }
        });
    }


    public static void getQQKey(final NetCallback<Object> callback){
        OkHttpUtils.get().url("http://base.music.qq.com/fcgi-bin/fcg_musicexpress.fcg").addParams("json","3").addParams("guid",Config.QQ_GUID).addParams("format","json")
                .addHeader("Host","base.music.qq.com").addHeader("Connection","keep-alive").addHeader("User-Agent","Dalvik/2.1.0 (Linux; U; Android 9; TNY-AL00 Build/HUAWEITNY-AL00)")
                .build().execute(new Callback<Object>() {

            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                Config.V_KEY=jsonObject.getString("key");
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("s",id+"");
                callback.onFail(e);
            }

            @Override
            public void onResponse(Object response, int id) {
                callback.onSuccess(response);
            }
        });
    }


    public static void searchQQMusic(int page, int limit, String keyword,final NetCallback<List<SongV2>> callback) {

        OkHttpUtils.get().url("http://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp").addParams("w", keyword)
                .addParams("p", page+"").addParams("n", limit+"").addParams("format", "json")
                .addHeader("referer", "http://m.y.qq.com").build().execute(new  Callback<List<SongV2>>() {

            @Override
            public List<SongV2> parseNetworkResponse(Response response, int id) throws Exception {
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                JSONArray songList = new JSONArray(jsonObject.getJSONObject("data").getJSONObject("song").getString("list"));
                List<SongV2> list = new ArrayList<>();
                if (songList.length() > 0) {
                    for (int i = 0; i < songList.length(); i++) {
                        SongV2 songV2 = new SongV2();
                        songV2.setFrom_site("CCMix");
                        String songname= songList.getJSONObject(i).getString("songname");

                        JSONArray array=new JSONArray(songList.getJSONObject(i).getString("singer"));
                        String singername="";
                        if(array.length()>0){
                            for (int j=0;j<array.length();j++){
                                if(j<array.length()-1){
                                      singername+= array.getJSONObject(j).getString("name")+",";
                                }else{
                                    singername+= array.getJSONObject(j).getString("name");
                                }

                            }

                        }
                        songV2.setName(songname+" - "+singername);
                        songV2.setTime(AppUtils.formatTime("mm:ss",songList.getJSONObject(i).getInt("interval")*1000));
                        songV2.setImg("http://y.gtimg.cn/music/photo_new/T002R300x300M000"+songList.getJSONObject(i).getString("albummid")+".jpg");
                        songV2.setDownload_link("http://dl.stream.qqmusic.qq.com/M500"+songList.getJSONObject(i).getString("songmid")+".mp3?vkey="+Config.V_KEY+"&guid="+Config.QQ_GUID+"&fromtag=1");
                        list.add(songV2);
                    }

                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(List<SongV2> response, int id) {
                callback.onSuccess(response);
            }
        });
    }
}
