package de.normezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's two launcher entries under Robolectric, its host here, and prints what the
 * screen shows. Run by name (see README); the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static Intent launcher(Class<? extends Activity> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), activity.getName());
    }

    @Test
    public void webCalculator() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher(MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loads: " + shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
