package de.normezo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Web-Client der App. Externe Links werden im Standard-Browser geöffnet.
 * Bei Serverfehlern (ab 500) der App-Seite wird statt der Webseite
 * eine lokale Asset-Datei mit einer Fehlermeldung angezeigt.
 * 
 */
public class NormeZoWebViewClient extends WebViewClient {

    private Context context;

    /**
     * Konstruktor
     * 
     * @param context
     *            - Context
     */
    public NormeZoWebViewClient(final Context context) {
        super();

        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        // This is a substring match, so any host containing ".webcalc.example" stays in the
        // WebView. URLs without a host, such as mailto: or tel:, go to the external app.
        if (host != null && host.contains(".webcalc.example")) {
            // this is our url so we stay here
            return false;
        } else {
            //open external url's in with default browser
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Uses the context given to the constructor. Returning true stops the WebView from
            // loading the URL itself.
            context.startActivity(intent);
            return true;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        Log.d(NormeZoActivity.LOG_TAG, "HTTP-Error: " + errorResponse.getStatusCode() + " URL:" + request.getUrl());

        // The error body is read only for logging and does not affect what is shown.
        final InputStream errorStream = errorResponse.getData();
        if (errorStream != null) {
            String line;
            final StringBuilder stringBuilder = new StringBuilder();
            try (final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(errorStream))) {
                while ((line = bufferReader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                Log.d(NormeZoActivity.LOG_TAG, "Detailed msg: " + stringBuilder);
            } catch (IOException e) {
                Log.e(NormeZoActivity.LOG_TAG, "Ooops! Fehler beim Lesen der Fehlernachricht...");
            }
        }

        // Bei 404 wird der Fehler in der Webseite angezeigt
        if ((500 <= errorResponse.getStatusCode()) && request.isForMainFrame() && (request.getUrl().toString().contains(MainActivity.URL_TAXI_RECHNER_MAIN))) {
            // Only status 500 and above on app.webcalc.example pages are replaced; lower codes
            // and failed parts of a page, such as images, keep the server's page. Blanking first
            // drops the failed page before the local asset loads.
            view.loadUrl("about:blank");
            view.loadUrl(MainActivity.LOCAL_FILE_NO_CONNECTION);
        }
    }
}
