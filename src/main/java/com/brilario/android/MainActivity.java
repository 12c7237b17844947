/*
 * Hosts the app's web front end in a WebView and connects it to Android features. onCreate builds
 * the start URL from the token and language kept in shared preferences, loads it, and starts
 * location tracking. The WebViewClient keeps two host suffixes inside the view, sends mailto links
 * and other hosts to external apps, and reads logout, token, lang and screenon parameters from
 * own-host URLs through eleboraurl. The WebChromeClient turns page file inputs into camera,
 * gallery or picker activities, whose results come back through onActivityResult and the stored
 * callbacks. Downloads go to the gallery or the Downloads folder, and permission requests keep
 * their arguments in fields so onRequestPermissionsResult can repeat the call under the same
 * request code.
 */
package com.brilario.android;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.brilario.android.util.IOutil;
import com.brilario.android.util.common;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    WebView webview;
    ProgressBar progress;
    /**
     * Absolute path of the temp file last made by createImageFile; onActivityResult passes it to
     * the page after a camera result (request 10). It is not reset after use.
     */
    public String mCurrentPhotoPath = null;
    /**
     * Callback from onShowFileChooser. At most one is held: each path that ends a chooser (result,
     * cancel, no camera) answers it and sets it to null, so the page's file input is not left
     * waiting.
     */
    ValueCallback<Uri[]> mfilePath=null;
    /**
     * Single-Uri callback from the openFileChooser overloads; it is answered in the request 12
     * branch of onActivityResult below Lollipop, or with null in the final cleanup there.
     */
    ValueCallback<Uri> mfilePath_old=null;
    /**
     * Receiver for the newest gallery download. It is set to null when it unregisters itself or in
     * onDestroy, so the same receiver is not unregistered twice.
     */
    BroadcastReceiver onComplete;

    /**
     * url_gallery holds the URL for the request 14 retry, and the five other *d fields hold the
     * arguments for the request 15 retry. cookieString holds the cookies read for the last
     * finished page and is sent with folder downloads.
     */
    String url_gallery,cookied,userAgentd,contentDispositiond,mimetyped,urld,cookieString;

    /**
     * Decides which navigations stay inside the WebView and which are handed to other apps.
     */
    class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Cookies are read on each finished page, so a later download request carries the
            // session cookies for that page's URL.
            CookieManager cm = CookieManager.getInstance();
            cookieString=cm.getCookie(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String addurl) {

            common.info("URL "+addurl);

            // mailto links go to an email app. Returning true stops the WebView from loading them,
            // even when starting the app fails and the exception is only logged.
            if(addurl.startsWith("mailto:"))
            {
                try {
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(addurl));
                    startActivity(email);
                } catch (Exception e){
                    common.error(e);
                }
                return true;
            }

            try {

                // A scheme with no java.net.URL handler throws here and falls through to the final
                // return true, so the link is neither loaded nor passed on.
                URL U = new URL(addurl);

                // Own-host URLs are checked for session parameters, then returning false lets the
                // WebView load them. For example, a link ending in ?a=logout clears the stored
                // token and language and the page still loads. Only subdomains match the dotted
                // suffix, not the bare domain.
                if (U.getHost().endsWith(".stageapp.example")) {

                    eleboraurl(addurl);

                    return false;
                }

                // Hosts under this second suffix also stay in the WebView, but their parameters
                // are not read.
                if (U.getHost().endsWith(".facebook.com")) {

                    return false;
                }

                // visito in maniera standard l'url appena richiesto in arrivo dalla pagina corrente
                Intent browsi = new Intent(Intent.ACTION_VIEW, Uri.parse(addurl));
                // Any other host is opened in whatever app handles ACTION_VIEW for it, and the
                // WebView skips the load.
                startActivity(browsi);
                return true;

            } catch (MalformedURLException e) {
                common.error(e);
            }

            // In ogni caso evito la visita
            return true;
        }

    }// end interna class MyWebViewClient


    /**
     * Connects page file inputs to Android pickers and drives the progress bar from load progress.
     */
    class myWebChromeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            mfilePath_old=uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("file/*");
            startActivityForResult(i, 12);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mfilePath_old=uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("file/*");
            startActivityForResult(i, 12);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mfilePath_old=uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("file/*");
            startActivityForResult(i, 12);
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Any earlier callback is answered with null before it is replaced, so the page's
            // previous chooser request is closed.
            if(mfilePath != null){
                mfilePath.onReceiveValue(null);
            }

            mfilePath = filePathCallback;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("file/*");

                startActivityForResult(i, 12);

            }
            else
            {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();

                if ((acceptTypes != null) && (acceptTypes.length > 0) && acceptTypes[0].startsWith("image")) {

                    AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                    ab.setTitle(R.string.app_name);

                    DialogInterface.OnClickListener listenaz = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index follows the order of the items array below: 0 is take
                            // photo (request 10); any other index opens the gallery (request 11).
                            if (which == 0) {
                                dispatchTakePictureIntent();
                            } else {
                                getgallery();
                            }
                        }
                    };

                    CharSequence[] items = { getString(R.string.scattafoto), getString(R.string.galleriafoto) };
                    ab.setItems(items, listenaz);

                    // Only a cancelled dialog releases the callback here. Choosing an item keeps
                    // it in mfilePath for onActivityResult.
                    DialogInterface.OnCancelListener cancellasz = new DialogInterface.OnCancelListener(){

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(mfilePath != null){
                                mfilePath.onReceiveValue(null);
                            }
                            mfilePath=null;
                        }
                    };
                    ab.setOnCancelListener(cancellasz);
                    ab.show();

                } else {

                    // createIntent builds a picker from the page's chooser parameters. Its result
                    // is read with parseResult in the request 12 branch.
                    Intent i = fileChooserParams.createIntent();
                    startActivityForResult(i, 12);

                }
                return true;
            }
            return true;
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar stays visible and tracks progress until loading reaches 100, then it is
            // hidden.
            if(newProgress<100) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(newProgress);
            } else {
                progress.setVisibility(View.INVISIBLE);
            }
        }


    }


    /**
     * Goes back in WebView history when possible; otherwise it asks before closing the activity.
     */
    @Override
    public void onBackPressed() {
        if(webview.canGoBack())
        {



            // Before going back, the previous entry's URL goes through eleboraurl, so the
            // keep-screen-on flag and stored parameters follow the page being returned to, as on
            // forward navigation. Any host is processed here, not only the own host.
            WebBackForwardList webBackForwardList = webview.copyBackForwardList();

            // This guard keeps getItemAtIndex from being called with index -1.
            if (webBackForwardList.getCurrentIndex()>0)
            {
                String previousurl = webBackForwardList.
                        getItemAtIndex(webBackForwardList.getCurrentIndex()-1).getUrl();
                common.info("BACK WEBVIEW "+previousurl);
                eleboraurl(previousurl);
            }

            webview.goBack();
            return;
        }
        else
        {
            // At the start of history the user confirms the exit. Yes finishes the activity; No or
            // a cancel only closes the dialog.
            AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
            ab.setCancelable(true);
            ab.setTitle(R.string.app_name);
            ab.setMessage(R.string.vuoiuscire);
            ab.setIcon(android.R.drawable.ic_dialog_info);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {MainActivity.this.finish();}
            };
            ab.setPositiveButton(R.string.si, listener);
            ab.setNegativeButton(R.string.no, null);
            ab.show();
            return;
        }
    }

    /**
     * Returns true when at least one activity matches the intent under the default category. The
     * download listener uses it to choose between opening a file in another app and downloading
     * it.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    /**
     * Guesses the type from the URL's file extension only, so content served without an extension
     * yields null. Example: a URL ending in /photo.png gives "png" and then "image/png".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url=null;


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every extra is logged. The "url" extra, if present, becomes the deep-link target that is
        // appended, encoded, to the login URL.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("INTENTAAAA", "Key: " + key + " Value: " + value);
            }


            url=getIntent().getExtras().getString("url");

        }


        progress=findViewById(R.id.progressBar);
        progress.setVisibility(View.INVISIBLE);
        progress.setMax(100);

        webview=findViewById(R.id.webview);
        // Cache and history are cleared on each create, so back navigation never goes past the
        // login page of this session.
        webview.clearCache(true);
        webview.clearHistory();
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page media may start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);



        webview.setWebChromeClient(new myWebChromeClient());

        webview.setWebViewClient(new myWebViewClient());

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // The choice uses the MIME type guessed from the URL, not the server's mimetype.
                // Images are saved to the gallery without asking. Other files open in an app that
                // handles the URL with the server's type, or are downloaded when no app does.
                final String mt = getMimeType(url);

                if ((mt != null) && (mt.startsWith("image/"))) {
//salva da solo
                    downloadintogallery(url);

                } else {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimetype);

                    boolean isIntentSafe = isAvailable(MainActivity.this, intent);

                    if (isIntentSafe) {
                        startActivity(intent);
                    } else {

                        downloadintodowloadfolder(contentDisposition,mimetype,url,userAgent,cookieString);

                    }
                }
            }
        });


        // Example: stored token abc, lang it, and extra url "x y" give
        // ?app=true&token=abc&lang=it&url=x+y. Token always comes before lang, and each part is
        // left out when its value is missing.
        url="https://www.stageapp.example/b/login.php?app=true"+setToken()+setLang()+(url!=null?"&url="+URLEncoder.encode(url):"");

        common.info("URL "+url);

        webview.loadUrl(url);


      // Runs after the load is started. It may show a location permission prompt, and its result
      // arrives under request 13.
      cerca_posizione();



    }

    @Override
    protected void onDestroy() {
        // Location updates and a pending gallery receiver are released with the activity.
        if (mFusedLocationClient!=null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        mFusedLocationClient=null;
        if (onComplete!=null)
            unregisterReceiver(onComplete);
        onComplete=null;
        super.onDestroy();
    }

    /**
     * Without storage permission, all five arguments are kept in fields and request 15 is made, so
     * onRequestPermissionsResult can repeat this call with the same values. If permission is
     * denied, the download is dropped.
     */
    private void downloadintodowloadfolder(String contentDisposition,String mimetype,String url,String userAgent,String cookie) {


        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED )
        {
            urld=url;mimetyped=mimetype;contentDispositiond=contentDisposition;userAgentd=userAgent;cookied=cookie;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},15);


            return;
        }


        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The WebView's cookies and user agent are sent so the server sees the same session as the
        // page.
        request.addRequestHeader("cookie", cookie);

        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


        // A guessed name of two characters or fewer is not used, and DownloadManager keeps its own
        // default destination.
        if ((filename!=null)&&(filename.length()>2))
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        dm.enqueue(request);

    }



    /**
     * Saves an image under Pictures/StageApp through DownloadManager. Without storage permission,
     * the URL is kept in url_gallery and request 14 is made.
     */
    private void downloadintogallery(String url) {


        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED )
        {
            url_gallery=url;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},14);
            return;
        }


        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/StageApp/");

        // mkdir creates only this last folder, so it relies on the public Pictures directory
        // already existing.
        if (!direct.exists()) direct.mkdir();

        // The name is the current millisecond count plus the URL's extension, such as 123456.png.
        // A URL with no extension gives a name that ends in a dot.
        final String filename= System.currentTimeMillis()+"."+MimeTypeMap.getFileExtensionFromUrl(url);

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "StageApp" + File.separator + filename);

        // The id is captured so the receiver ignores completion broadcasts from other downloads,
        // including those made by downloadintodowloadfolder.
        final long id=dm.enqueue(request);

        // The receiver unregisters itself after the completion broadcast of this download. It then
        // asks the media scanner to index the saved file so it appears in the gallery.
        onComplete=new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {

                // The default of -1 can never equal a real enqueue id.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1)!=id) return;
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/StageApp/"+filename);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                unregisterReceiver(this);
                // The field is cleared only if it still points at this receiver. A later gallery
                // download may have replaced it with a newer receiver, which onDestroy must still
                // be able to unregister.
                if (onComplete==this) onComplete=null;

                Toast.makeText(MainActivity.this,R.string.salvagalleria,Toast.LENGTH_SHORT).show();

            }
        };

        registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Routes the request codes: 13 restarts location tracking, 14 repeats the gallery save, and 15
     * repeats the folder download. Permission is checked again instead of reading grantResults, so
     * a denial ends the flow with no message. For 13 only coarse location is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode==13)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )
                cerca_posizione();

        } else if (requestCode==14) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
                downloadintogallery(url_gallery);
        } else if (requestCode==15)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
                downloadintodowloadfolder(contentDispositiond,mimetyped,urld,userAgentd,cookied);
        }

    }

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Needs either coarse or fine location and asks for both under request 13. The null check
     * below turns repeated calls from onCreate, registra_token or the permission result into
     * no-ops while updates run. After a position is sent the client is null, so the next call
     * starts a new round.
     */
    private void cerca_posizione() {

        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                )
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},13);


            return;
        }




        if (mFusedLocationClient!=null) return;

        // High accuracy, with updates about every second and none closer than 500 ms apart.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
        mLocationRequest.setInterval(1 * 1000);
        mLocationRequest.setFastestInterval(500);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);


        mFusedLocationClient=LocationServices.getFusedLocationProviderClient(this);

        // The callback is kept in mLocationCallback so onDestroy can remove it. Updates arrive on
        // the looper of the calling thread.
        mFusedLocationClient.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback=new LocationCallback() {
                    @Override
                    public void onLocationResult( LocationResult locationResult ) {

                        if ( locationResult == null ) {
                            return;
                        }

                        // Only the newest location in the batch is used. Updates go on every
                        // interval until common.sendPositionToServer returns true.
                        Location location=locationResult.getLastLocation();

                        if (location!=null)
                        {
                            // stop updates once the position has been delivered
                            if (common.sendPositionToServer(MainActivity.this,true,location))
                            {
                                if (mFusedLocationClient!=null)
                                    mFusedLocationClient.removeLocationUpdates(this);
                                mFusedLocationClient=null;
                            }
                        }
                    }
                },
                Looper.myLooper());


    }

    /**
     * Reads each query parameter in URL order. a=logout clears the stored token and language,
     * token stores the value and starts registration and location, and lang stores the value.
     * Example: ?a=logout&token=t first clears, then stores t.
     */
    private void eleboraurl(String url)
    {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this, the sanitizer would drop every parameter name that was not registered with
        // it.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        boolean dsoff=true;

        for(UrlQuerySanitizer.ParameterValuePair e : sanitizer.getParameterList())
        {
            if ((e.mParameter.equals("a"))&&(e.mValue.equals("logout")))
            {
                logout();
            } else if (e.mParameter.equals("token"))
            {
                registra_token(e.mValue);
            }else if (e.mParameter.equals("lang"))
            {
                registra_lang(e.mValue);
            } else if (e.mParameter.equals("screenon"))
            {
                dsoff=false;

            }
        }

        // Keep-screen-on is set only when screenon appears with any value. Any other processed URL
        // clears it, so each page decides for itself.
        if (dsoff)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            common.info("SCREEN OFF");
        }
        else
        {
            common.info("SCREEN ON");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Returns an encoded &lang= part, or an empty string, so the concatenation in onCreate works
     * in both cases. setToken below works the same way.
     */
    private String setLang()
    {
        String lang=common.ottieni("lang",this);
        if (lang!=null) return "&lang="+URLEncoder.encode(lang);
        return "";
    }

    private String setToken()
    {
        String token=common.ottieni("token",this);
        if (token!=null) return "&token="+URLEncoder.encode(token);
        return "";
    }

    private void registra_lang(String lang)
    {
        registra("lang",lang);
    }

    /**
     * Stores valore under chiave. commit writes synchronously, so code called right after it
     * reads the new value.
     */
    private void registra(String chiave,String valore)
    {
        // Uses the same preference file as logout.
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.pref), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(chiave, valore);
        editor.commit();
    }

    /**
     * The token is written before the server registration call and the location start, so both run
     * after the new value is stored.
     */
    private void registra_token(String token)
    {
        registra("token",token);
        common.sendRegistrationToServer(this);

        cerca_posizione();
    }

    /**
     * Removes both keys in one commit, so the next onCreate builds a start URL with no token or
     * lang.
     */
    private void logout(){

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.pref), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("token");
        editor.remove("lang");
        editor.commit();
    }


    /**
     * Request 10 is the camera, 11 the gallery and 12 a picker. The final block gives null to any
     * callback still set, so a cancelled result (e.g. backing out of the camera with
     * RESULT_CANCELED) or a failed branch still releases the page's chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 10) && (resultCode == RESULT_OK)) {
            if ((mfilePath != null) && (mCurrentPhotoPath != null)) {
                // The camera writes into the file given through EXTRA_OUTPUT, so the data intent
                // is not used. The page receives a file URI of that temp file.
                mfilePath.onReceiveValue(new Uri[] { Uri.fromFile(new File(mCurrentPhotoPath))});
            }

            mfilePath=null;

        } else if ((requestCode == 11) && (resultCode == RESULT_OK)) {

            try {
                // A null data intent makes getData throw. The exception is logged, and the final
                // block then answers the callback with null.
                Uri selectedImageUri = data.getData();
                if (mfilePath != null) {
                    mfilePath.onReceiveValue(new Uri[]{selectedImageUri});
                }

                mfilePath=null;

            } catch(Exception e){
                common.error(e);
            }
        } else if ((requestCode == 12)&&(resultCode==RESULT_OK))
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // parseResult returns null when the picker gave no data, and that null is passed
                // on to the page.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                if (mfilePath != null) {
                    mfilePath.onReceiveValue(results);
                }

                mfilePath=null;
            }
            else{
                if(mfilePath_old!=null){
                    mfilePath_old.onReceiveValue(data.getData());
                }
                mfilePath_old=null;
            }
        }

        if(mfilePath != null){
            mfilePath.onReceiveValue(null);
        }
        mfilePath=null;

        if(mfilePath_old != null){
            mfilePath_old.onReceiveValue(null);
        }
        mfilePath_old=null;
    }

    /**
     * Creates a uniquely named temp JPEG in the app's temp directory and records its path in
     * mCurrentPhotoPath for onActivityResult. createTempFile adds a generated part to the
     * timestamped prefix, so two photos taken in the same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                IOutil.temp_dir(this)      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no app can take the picture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                common.error(ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // getUriForFile throws unless the authority names a FileProvider whose configured
                // paths cover the temp directory.
                Uri photoURI = FileProvider.getUriForFile(this,"com.brilario.android.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 10);
                return;
            }
        }

        // No camera app or no file: the pending callback gets null so the page can try again.
        if(mfilePath != null){
            mfilePath.onReceiveValue(null);
        }
        mfilePath=null;
        return;
    }

    /**
     * Opens an image picker. The chosen image's Uri comes back under request 11.
     */
    private void getgallery() {

        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto,11);
        return;

    }


}
