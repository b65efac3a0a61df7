package com.veldalin.free.mp3.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldalin.free.mp3.downloader.net.NetCallback;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import musicserver.MusicServer;

/**
 * Points the app at the music stand-in server for a test, started here unless mp3.server already
 * names one.
 */
public class StandIn extends ExternalResource {

    private MusicServer server;

    @Override
    protected void before() throws Throwable {
        if (System.getProperty(OkHttpUtils.SERVER_PROPERTY) == null) {
            server = new MusicServer(new File("stubs/server/data"));
            System.setProperty(OkHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.start(0));
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            System.clearProperty(OkHttpUtils.SERVER_PROPERTY);
        }
    }

    /** Checks that the file holds the bytes of the stand-in server's data file of that name. */
    static void assertServed(String dataFile, File file) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data", dataFile).toPath()), Files.readAllBytes(file.toPath()));
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited too long", condition.call());
    }

    /** What a NetClient call hands its callback: the data, or the exception of a failure. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object await(Consumer<NetCallback> call) throws Exception {
        final Object[] result = new Object[1];
        call.accept(new NetCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data == null ? "null" : data;
            }

            @Override
            public void onFail(Exception e) {
                result[0] = e;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
