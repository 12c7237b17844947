/*
 * Robolectric tests that drive MainActivity through the clients and listener attached to its
 * WebView, through permission results and through the back key, then check the URLs loaded, the
 * intents started, the preferences and the window flags. start builds an activity with an optional
 * url extra. server redirects common to a local HTTP server and queues each request it receives.
 * store and installApp prepare preferences and resolvable apps before a test acts. page and
 * accepting build the file-chooser callback and parameters, and the callback records its answer in
 * the shared fields given and answered.
 */
package com.brilario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brilario.android.util.common;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The home page under common's default server; tests derive other page URLs by replacing
     * "home.php".
     */
    static final String PAGE = "https://www.stageapp.example/b/home.php";
    /**
     * Holds the last Uri[] passed to the chooser callback, and answered tells a null answer apart
     * from no answer at all.
     */
    Uri[] given;
    boolean answered;

    MainActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) intent.putExtra("url", url);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drops whatever the activity started during setup, so each later getNextStartedActivity
        // sees only what the test itself triggered.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    /** A server on 127.0.0.1 that common is pointed at; each request arrives as "path body". */
    BlockingQueue<String> server() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is then read back for common.server.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // Each request is queued as "path body", for example "/b/position.php
            // token=T&lat=45.5&lng=9.25".
            received.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes()));
            // A length of -1 sends a 200 status with no body, which is enough for invia to log the
            // code.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        common.server = "http://127.0.0.1:" + s.getAddress().getPort() + "/b/";
        return received;
    }

    void store(String key, String value) {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are readable before the activity starts.
        ctx.getSharedPreferences(ctx.getString(R.string.pref), Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    void installApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app";
        info.activityInfo.name = "app.Main";
        // With this ResolveInfo registered, the package manager reports a handler for the intent,
        // which the activity needs before it will start camera or viewer intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    boolean screenOn(Activity a) {
        // Nonzero only while FLAG_KEEP_SCREEN_ON is set in the window's attribute flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startLoadsLoginWithStoredValuesAndAsksForLocation() {
        store("token", "T 1");
        store("lang", "it");
        MainActivity a = start("https://x.example/?p=1");
        // Traces the expected login URL: "T 1" encodes to T+1, and the url extra's ':', '/', '?'
        // and '=' are percent-encoded, in the order app, token, lang, url.
        assertEquals(PAGE.replace("home.php", "login.php?app=true&token=T+1&lang=it&url=https%3A%2F%2Fx.example%2F%3Fp%3D1"),
                shadowOf(a.webview).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        // The location request uses code 13, with fine location as its second permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[1]);
    }

    @Test
    public void linksStayOrOpenOutside() {
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webview).getWebViewClient();
        // mailto links return true and start ACTION_SENDTO, while the server's own pages and
        // m.facebook.com stay in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(a.webview, "mailto:a@b.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(a.webview, PAGE));
        assertFalse(client.shouldOverrideUrlLoading(a.webview, "https://m.facebook.com/p"));
        assertTrue(client.shouldOverrideUrlLoading(a.webview, "https://other.example/p"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/p", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webview, "tel:123"));
        // A tel: link is consumed without starting any activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void linkParametersAreStoredRegisteredAndCleared() throws Exception {
        BlockingQueue<String> received = server();
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webview).getWebViewClient();
        // token, lang and screenon in a link's query are stored, registered and applied at once.
        client.shouldOverrideUrlLoading(a.webview, PAGE + "?token=T&lang=en&screenon=1");
        // The registration body carries the build's version name next to the token, and poll waits
        // because the post runs on another thread.
        assertEquals("/b/register.php token=T&version=1.1.2", received.poll(10, TimeUnit.SECONDS));
        assertTrue(screenOn(a));
        // A fresh activity builds its login URL from the values the link stored.
        assertEquals(PAGE.replace("home.php", "login.php?app=true&token=T&lang=en"), shadowOf(start(null).webview).getLastLoadedUrl());

        // a=logout removes both stored values and clears the keep-screen-on flag.
        client.shouldOverrideUrlLoading(a.webview, PAGE + "?a=logout");
        assertNull(common.ottieni("token", a));
        assertNull(common.ottieni("lang", a));
        assertFalse(screenOn(a));
    }

    @Test
    public void positionIsSentOnlyWithToken() throws Exception {
        BlockingQueue<String> received = server();
        Context ctx = RuntimeEnvironment.getApplication();
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(9.25);
        // Without a stored token nothing is posted and false is returned.
        assertFalse(common.sendPositionToServer(ctx, true, location));
        store("token", "T");
        assertTrue(common.sendPositionToServer(ctx, true, location));
        assertEquals("/b/position.php token=T&lat=45.5&lng=9.25", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void progressBarFollowsLoading() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webview).getWebChromeClient();
        // Below 100 the bar shows the progress, and at 100 it becomes invisible.
        chrome.onProgressChanged(a.webview, 40);
        assertEquals(View.VISIBLE, a.progress.getVisibility());
        assertEquals(40, a.progress.getProgress());
        chrome.onProgressChanged(a.webview, 100);
        assertEquals(View.INVISIBLE, a.progress.getVisibility());
    }

    ValueCallback<Uri[]> page() {
        // Resets answered before each chooser, so an answer left from an earlier chooser is not
        // counted.
        answered = false;
        return value -> { given = value; answered = true; };
    }

    WebChromeClient.FileChooserParams accepting(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { type }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The chooser intent asks ACTION_GET_CONTENT for the single accepted type.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }

    /** Shows the camera/gallery dialog for an image input and picks the item. */
    void choose(MainActivity a, int item) {
        // An image accept type makes the activity show a two-item dialog: item 0 is the camera and
        // item 1 is the gallery.
        shadowOf(a.webview).getWebChromeClient().onShowFileChooser(a.webview, page(), accepting("image/*"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        list.performItemClick(null, item, item);
    }

    @Test
    public void imageUploadFromCameraOrGallery() {
        MainActivity a = start(null);
        choose(a, 0);
        // With no camera app installed, picking the camera answers the page at once with null.
        assertTrue(answered);
        assertNull(given);
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        choose(a, 0);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(a.mCurrentPhotoPath)), given[0]);

        choose(a, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, given[0]);
    }

    @Test
    public void otherUploadUsesChooserAndCancelGivesNull() {
        MainActivity a = start(null);
        shadowOf(a.webview).getWebChromeClient().onShowFileChooser(a.webview, page(), accepting("application/pdf"));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // A non-image type skips the dialog and opens the chooser with code 12, and a cancelled
        // result answers null.
        assertEquals(12, chooser.requestCode);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(given);

        shadowOf(a.webview).getWebChromeClient().onShowFileChooser(a.webview, page(), accepting("image/png"));
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper lets the dialog's cancel handling run, which also answers null.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(given);
    }

    ShadowDownloadManager downloads(Activity a) {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void grantStorage(MainActivity a, int requestCode) {
        // Checks the storage request code, then grants it and delivers the result by hand, since
        // the activity only acts once its result handler is called.
        assertEquals(requestCode, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    @Test
    public void imageDownloadGoesToGalleryOncePermitted() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        MainActivity a = start(null);
        shadowOf(a.webview).getDownloadListener().onDownloadStart(PAGE.replace("home.php", "pic.png"), "UA", "", "image/png", 1);
        // Nothing is queued until storage permission is granted under code 14.
        assertEquals(0, downloads(a).getRequestCount());
        grantStorage(a, 14);
        DownloadManager.Request request = downloads(a).getRequest(0);
        File saved = new File(shadowOf(request).getDestination().getPath());
        // Images are saved as Pictures/StageApp/<digits>.png, with the extension coming from the
        // MIME mapping added above.
        assertTrue(saved.getPath(), saved.getPath().matches(".*/Pictures/StageApp/\\d+\\.png"));

        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because index 0 is the completion broadcast the test sent itself.
        Intent scan = shadowOf(a.getApplication()).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved, new File(scan.getData().getPath()));
        // On completion the saved file is passed to the media scanner, and a toast confirms the
        // save to the gallery.
        assertEquals(a.getString(R.string.salvagalleria), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherDownloadOpensViewerOrDownloadsWithSession() {
        String doc = PAGE.replace("home.php", "doc.pdf");
        installApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(doc), "application/pdf"));
        MainActivity a = start(null);
        DownloadListener listener = shadowOf(a.webview).getDownloadListener();
        listener.onDownloadStart(doc, "UA", "", "application/pdf", 1);
        // With a viewer installed for the PDF, the URL opens in that app instead of downloading.
        assertEquals(doc, shadowOf(a).getNextStartedActivity().getDataString());

        CookieManager.getInstance().setCookie(PAGE, "sid=S");
        // The cookie is set and the page finished before the next download, and both are expected
        // to carry into the download request.
        shadowOf(a.webview).getWebViewClient().onPageFinished(a.webview, PAGE);
        listener.onDownloadStart(doc.replace("pdf", "zip"), "UA", "", "application/zip", 1);
        grantStorage(a, 15);
        DownloadManager.Request request = downloads(a).getRequest(0);
        // A type with no installed viewer is downloaded under code 15, sending the page's cookie
        // and the given user agent as headers.
        assertEquals("[Pair{cookie sid=S}, Pair{User-Agent UA}]", shadowOf(request).getRequestHeaders().toString());
    }

    @Test
    public void backAppliesPreviousPageOrAsksToExit() {
        MainActivity a = start(null);
        a.onBackPressed();
        // With no history, back opens an exit dialog, and its positive button finishes the
        // activity.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        MainActivity b = start(null);
        shadowOf(b.webview).pushEntryToHistory(PAGE + "?lang=de&screenon=1");
        shadowOf(b.webview).pushEntryToHistory(PAGE);
        b.onBackPressed();
        // With history, back goes back once and applies the earlier entry's query, here lang=de
        // and screenon=1.
        assertEquals(1, shadowOf(b.webview).getGoBackInvocations());
        assertEquals("de", common.ottieni("lang", b));
        assertTrue(screenOn(b));
    }
}
