/*
 * Robolectric tests that drive MainActivity through three picture paths: saving an image named in
 * page JSON into the gallery, answering the WebView file chooser with an album pick or a camera
 * shot, and granting the page's camera request. Each test first calls without the Android
 * permissions it needs and checks the refusal, then grants them on the shadow application and
 * checks the success. A local HTTP server serves the picture bytes, Gallery gives the album picker
 * one media row, and FileImageDecoder lets ImageDecoder open files. The main looper is idled after
 * dialog clicks so their effects land before each assertion.
 */
package com.alrevex.bwz_channel;

import static com.alrevex.bwz_channel.MainActivityTest.launch;
import static com.alrevex.bwz_channel.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.alrevex.bwz_channel.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.album.app.album.AlbumActivity;
import com.yanzhenjie.album.app.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Save picture, upload picture, page camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureTest.FileImageDecoder.class)
public class PictureTest {
    /**
     * Picture bytes used twice: served by the download test's HTTP server and written as the album
     * test's picked file, so saved bytes can be compared exactly.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    /**
     * Both storage permissions are granted together, and denied together with a two-element result
     * array in the upload test.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The device's decoder: Robolectric's legacy graphics cannot open a file in SDK 35's ImageDecoder, so it reads it whole. */
    @Implements(value = ImageDecoder.class, minSdk = 28)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Reads the descriptor from its current position to the end and hands the bytes to the
         * array overload, so the length argument is not used.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
            byte[] data = new FileInputStream(fd).readAllBytes();
            return nCreate(data, 0, data.length, preferAnimation, source);
        }
    }

    @Test
    public void savePictureDownloadsItIntoTheGallery() throws Exception {
        byte[] picture = PNG;
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            // Counts hits so the test can prove the refused first attempt never reached the
            // network.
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
            MainActivityTest.onBridge(() -> activity.saveImageToPhotos(page));
            // Without storage permission the save shows a dialog first; its negative button must
            // close it without downloading.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the queued main-thread work so the dismissal has happened before isShowing is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(0, requests.get());

            // With both storage permissions held, the same call downloads and saves without a
            // dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            MainActivityTest.onBridge(() -> activity.saveImageToPhotos(page));
            // The download finishes asynchronously, so the test waits for the success toast before
            // reading the folder.
            waitFor(() -> "保存图片成功".equals(ShadowToast.getTextOfLatestToast()));
            // Exactly one file must exist, named BWZ_INVITE_ plus digits with a .png suffix,
            // holding the served bytes unchanged.
            File[] saved = dcim.listFiles();
            assertEquals(1, saved.length);
            assertEquals(true, saved[0].getName().matches("BWZ_INVITE_\\d+\\.png"));
            assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
            // The first recorded insert must target the external images table, so the saved
            // picture is registered with the gallery.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        } finally {
            server.stop(0);
        }
    }

    /** The device's gallery: one image row for the album's picker. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every external-images query returns
         * this path.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has seven values, so the picker's projection must have seven columns or
            // MatrixCursor.addRow throws IllegalArgumentException; any other URI gets an empty
            // cursor with the same columns.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) cursor.addRow(new Object[]{path, "Camera", "image/png", 1L, 0f, 0f, 70L});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadAnswersThePageWithTheAlbumImageOrNull() throws Exception {
        MainActivity activity = launch(0);
        WebView webView = MainActivityTest.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Every answer the page receives is appended, so answers.get(n) is the result of the n-th
        // chooser call, counting from zero.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        chrome.onShowFileChooser(webView, page, null);
        // Declining the first dialog must answer the page with null straight away, ending that
        // chooser call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        chrome.onShowFileChooser(webView, page, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Denying both storage permissions must also answer null rather than leave the callback
        // pending.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(answers.get(1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(webView, page, null);
        // With storage and camera held, no permission dialog appears; the chooser sheet opens
        // directly, and cancelling it answers null.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.get(2));
        chrome.onShowFileChooser(webView, page, null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // No looper idle precedes the assertion, so the cancel button must answer the page
        // synchronously.
        sheet.findViewById(R.id.tv_cancel).performClick();
        assertNull(answers.get(3));

        File image = new File(activity.getFilesDir(), "picked.png");
        Files.write(image.toPath(), PNG);
        Gallery.path = image.getPath();
        // Registering under the "media" authority routes MediaStore queries to Gallery, giving the
        // album its one row.
        Robolectric.setupContentProvider(Gallery.class, "media");
        chrome.onShowFileChooser(webView, page, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo).performClick();
        // The album activity is built from the intent MainActivity started, so it receives the
        // chooser's own options.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView grid = album.findViewById(com.yanzhenjie.album.R.id.recycler_view);
        // The album loads its rows in the background; the grid must fill before item 0 can be
        // checked.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // tryCheckItem reads the checked state of the view it is given, so a new checked CheckBox
        // selects item 0.
        CheckBox check = new CheckBox(album);
        check.setChecked(true);
        album.tryCheckItem(check, 0);
        album.complete();
        // Four earlier answers sit at indices 0 to 3, so a fifth answer means the pick reached the
        // page.
        waitFor(() -> answers.size() == 5);
        assertEquals(Uri.fromFile(image), answers.get(4)[0]);

        chrome.onShowFileChooser(webView, page, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // An OK result with no data intent completes the capture, and the page must receive a .jpg
        // file URI.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.get(5)[0].getPath().endsWith(".jpg"));
    }

    @Test
    public void pageCameraIsGrantedWhenHeldElseAsked() {
        MainActivity activity = launch(0);
        WebChromeClient chrome = shadowOf(MainActivityTest.webView(activity)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        class Request extends PermissionRequest {
            public Uri getOrigin() {
                // The request claims the portal address from MainActivityTest as its origin and
                // asks only for video capture.
                return Uri.parse(MainActivityTest.PORTAL);
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add("granted " + resources[0]);
            }

            public void deny() {
                answers.add("denied");
            }
        }
        // The first request arrives without camera permission, so the activity must ask Android
        // for CAMERA; denying it must deny the page.
        chrome.onPermissionRequest(new Request());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is held, the second request is granted at once with no further permission
        // prompt.
        chrome.onPermissionRequest(new Request());
        assertEquals(List.of("denied", "granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }
}
