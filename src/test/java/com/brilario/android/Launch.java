package com.brilario.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilario.android.util.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the Android host and starts MainActivity as the launcher would.
 * Run with: mvn -B test -Dtest=Launch [-Durl=...] [-Dserver=http://127.0.0.1:PORT/b/]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        if (System.getProperty("server") != null) common.server = System.getProperty("server");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView URL: " + shadowOf(activity.webview).getLastLoadedUrl());
    }
}
