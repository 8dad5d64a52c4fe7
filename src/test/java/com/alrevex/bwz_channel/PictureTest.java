package com.alrevex.bwz_channel;

import static com.alrevex.bwz_channel.MainActivityTest.launch;
import static com.alrevex.bwz_channel.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;

import com.alrevex.bwz_channel.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/** J11 to J13: save picture, upload picture, page camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void savePictureDownloadsItIntoTheGallery() throws Exception {
        byte[] picture = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        String page = "{\"image\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/p.png\"}";
        try {
            MainActivity activity = launch(0);
            File dcim = new File(activity.getFilesDir(), "DCIM");
            activity.saveImageToPhotos(page);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(0, requests.get());

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            activity.saveImageToPhotos(page);
            waitFor(() -> "保存图片成功".equals(ShadowToast.getTextOfLatestToast()));
            File[] saved = dcim.listFiles();
            assertEquals(1, saved.length);
            assertEquals(true, saved[0].getName().matches("BWZ_INVITE_\\d+\\.png"));
            assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        } finally {
            server.stop(0);
        }
    }
}
