/*
 * Robolectric tests of NetClient's public calls. Each call runs through await, which is given the
 * callback and returns what that callback received, either parsed data or an Exception. The first
 * two tests check parsed fields, flattened by describe into name|time|img|download_link. The third
 * serves hand-written replies from a local MockWebServer to check empty and malformed answers and
 * that the keyword is sent whole.
 */
package com.veldalin.free.mp3.downloader;

import static com.veldalin.free.mp3.downloader.StandIn.assertServed;
import static com.veldalin.free.mp3.downloader.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldalin.free.mp3.downloader.model.SongV2;
import com.veldalin.free.mp3.downloader.net.NetClient;
import com.veldalin.free.mp3.downloader.utils.FileUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetClientTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Unchecked because await returns Object; the callers know the call yields a list.
     */
    @SuppressWarnings("unchecked")
    static List<SongV2> songs(Object result) {
        return (List<SongV2>) result;
    }

    /**
     * Null fields print as "null", and the expected strings check for that.
     */
    static String describe(SongV2 song) {
        return song.getName() + "|" + song.getTime() + "|" + song.getImg() + "|" + song.getDownload_link();
    }

    @Test
    public void otherPublicCallsReturnWhatTheirParsingComputes() throws Exception {
        List<SongV2> xiami = songs(await(cb -> NetClient.searchXiamiMusic(1, 5, "night", cb)));
        assertEquals("Night Drive - Cara Moon|null|https://api.xiami.com/files/cover3.png|https://api.xiami.com/files/song3.mp3", describe(xiami.get(0)));

        List<SongV2> kugou = songs(await(cb -> NetClient.getXiamiList("rain", 1, cb)));
        // This result has a hash and a time but no picture or address; getKugouDetail turns the
        // hash s4 into the download address.
        assertEquals("Rain Song - Dan Hill|01:38|null|null", describe(kugou.get(0)));
        assertEquals("s4", kugou.get(0).getHash());
        assertEquals("https://m.kugou.com/files/song4.mp3", await(cb -> NetClient.getKugouDetail("s4", cb)));

        assertEquals(Arrays.asList("Love Story", "Summer Love", "Night Drive", "Rain Song"), await(NetClient::getKeywordList));

        // The download goes to the Apk folder, and assertServed is given the served name and the
        // saved file.
        Object file = await(cb -> NetClient.downloadFile("https://www.amoyshare.com/files/song1.mp3", FileUtils.getApkDir(), "a.mp3", cb));
        assertServed("song1.mp3", (File) file);

        // An unknown hash and a missing file both reach the callback as an Exception instead of
        // throwing.
        assertTrue(await(cb -> NetClient.getKugouDetail("no-such-hash", cb)) instanceof Exception);
        assertTrue(await(cb -> NetClient.downloadFile("https://www.amoyshare.com/files/none.mp3", FileUtils.getApkDir(), "b.mp3", cb)) instanceof Exception);
    }

    @Test
    public void finderMapsEachTypeInItsOwnWay() throws Exception {
        // The same query maps differently per type. CCMix adds "_" plus the keyword to the name
        // and gives 00:01:38, while Archive and 4Shared give 01:38. CCMix and Archive link through
        // the mp3 endpoint at quality 128k, 4Shared through its link endpoint, and Jamendo
        // directly.
        assertEquals("Rain Song - Dan Hill _rain|00:01:38|https://www.amoyshare.com/files/cover4.png|https://www.amoyshare.com/amoyshare-res/mp3?url=s4&quality=128k",
                describe(songs(await(cb -> NetClient.getMP3List("CCMix", "rain", cb))).get(0)));
        assertEquals("Rain Song - Dan Hill|00:01:38|https://www.amoyshare.com/files/cover4.png|https://www.amoyshare.com/files/song4.mp3",
                describe(songs(await(cb -> NetClient.getMP3List("Jamendo", "rain", cb))).get(0)));
        assertEquals("Rain Song - Dan Hill|01:38|https://www.amoyshare.com/files/cover4.png|https://www.amoyshare.com/amoyshare-res/mp3?url=s4&quality=128k",
                describe(songs(await(cb -> NetClient.getMP3List("Archive", "rain", cb))).get(0)));
        assertEquals("Rain Song - Dan Hill|01:38|https://www.amoyshare.com/files/cover4.png|https://www.amoyshare.com/amoyshare-res/get-four-shared/link?url=s4",
                describe(songs(await(cb -> NetClient.getMP3List("4Shared", "rain", cb))).get(0)));
    }

    @Test
    public void answersThatHoldNoSongsGiveEmptyListsOrFailures() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Points OkHttpUtils at the local server through its system property. The server is shut
        // down in finally.
        System.setProperty(OkHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
        try {
            // The keyword reaches the server whole, whatever signs it holds.
            String keyword = "rock & roll #1";
            // Status 0 gives an empty list even when data holds songs. Status 1 with no data, or
            // with an empty data object, also gives an empty list.
            server.enqueue(new MockResponse().setBody("{\"status\":0,\"data\":{\"info\":[{\"hash\":\"h\",\"songname\":\"a\",\"singername\":\"b\",\"duration\":1}]}}"));
            assertEquals(0, songs(await(cb -> NetClient.getKugouList(keyword, 1, cb))).size());
            assertEquals(keyword, server.takeRequest().getRequestUrl().queryParameter("keyword"));
            server.enqueue(new MockResponse().setBody("{\"status\":1}"));
            assertEquals(0, songs(await(cb -> NetClient.getKugouList("a", 1, cb))).size());
            server.enqueue(new MockResponse().setBody("{\"status\":1,\"data\":{}}"));
            assertEquals(0, songs(await(cb -> NetClient.getXiamiList(keyword, 1, cb))).size());
            // Skips the request for "a", so the next request taken is getXiamiList's.
            server.takeRequest();
            assertEquals(keyword, server.takeRequest().getRequestUrl().queryParameter("keyword"));

            // The first song has an empty listen_file and is dropped. The other is named "song -
            // artist", here "c - d".
            server.enqueue(new MockResponse().setBody("{\"data\":{\"songs\":[{\"song_name\":\"a\",\"artist_name\":\"b\",\"album_logo\":\"\",\"listen_file\":\"\"},"
                    + "{\"song_name\":\"c\",\"artist_name\":\"d\",\"album_logo\":\"\",\"listen_file\":\"http://x/c.mp3\"}]}}"));
            List<SongV2> xiami = songs(await(cb -> NetClient.searchXiamiMusic(1, 5, "a", cb)));
            assertEquals(1, xiami.size());
            assertEquals("c - d", xiami.get(0).getName());

            server.enqueue(new MockResponse().setBody("not json"));
            // A body that isn't JSON reaches the callback as an Exception.
            assertTrue(await(cb -> NetClient.getMP3List("Archive", keyword, cb)) instanceof Exception);
            // Skips the searchXiamiMusic request, so the next one is getMP3List's, whose keyword
            // travels in q.
            server.takeRequest();
            assertEquals(keyword, server.takeRequest().getRequestUrl().queryParameter("q"));
        } finally {
            server.shutdown();
        }
    }
}
