/*
 * Holds the server's base URL and small helpers for logging under one tag, reading strings from
 * the app's private preferences, and sending form POSTs. The two send methods build a URL-encoded
 * body from the stored token and pass it to invia. invia posts it to server plus a page name,
 * either on a new thread or on the caller's thread. server is a mutable static that is read when
 * each request runs, so it can be redirected before sending.
 */
package com.brilario.android.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.brilario.android.BuildConfig;
import com.brilario.android.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class common {

    // The web app's server; a run or a test may point it at another one (see README).
    public static String server = "https://www.stageapp.example/b/";

    public static void info(String messaggio) {
        Log.i("StageApp", messaggio);
    }

    public static void error(Exception e) {
        Log.e("StageApp", e.toString(), e);
    }

    /**
     * Reads from the preferences file named by R.string.pref and gives null when the key was never
     * stored or was removed.
     */
    public static String ottieni(String chiave, Context ctx) {
        return ctx.getSharedPreferences(ctx.getString(R.string.pref), Context.MODE_PRIVATE).getString(chiave, null);
    }

    public static void sendRegistrationToServer(Context ctx) {
        // Registration is always posted in the background, and a stored token "T 1" is sent as
        // token=T+1.
        invia("register.php", "token=" + URLEncoder.encode(ottieni("token", ctx))
                + "&version=" + URLEncoder.encode(BuildConfig.VERSION_NAME), true);
    }

    // Returns false, sending nothing, while no token is stored.
    public static boolean sendPositionToServer(Context ctx, boolean background, Location location) {
        String token = ottieni("token", ctx);
        if (token == null) return false;
        // Coordinates are appended as plain double strings, so 45.5 and 9.25 give
        // token=T&lat=45.5&lng=9.25.
        invia("position.php", "token=" + URLEncoder.encode(token) + "&lat=" + location.getLatitude()
                + "&lng=" + location.getLongitude(), background);
        return true;
    }

    private static void invia(final String pagina, final String dati, boolean background) {
        Runnable post = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(server + pagina).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(dati.getBytes("UTF-8"));
                    out.close();
                    // Reading the status code completes the exchange, and any IOException only
                    // reaches the log, never the caller.
                    info(pagina + " " + conn.getResponseCode());
                    conn.disconnect();
                } catch (IOException e) {
                    error(e);
                }
            }
        };
        if (background) new Thread(post).start();
        else post.run();
    }
}
