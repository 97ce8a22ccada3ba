/*
 * Runs Instagram's OAuth code flow and lists the signed-in user's recent photos. authorize shows
 * the sign-in page in a WebView dialog and catches the redirect. load trades a code for a token on
 * a background thread, keeps the token and user name in the private preferences named
 * InstagramSession, and then fills imageUrls and thumbnailUrls from the photo list. Each outcome
 * reaches the listener through report, which posts to the main looper, so setListener must be
 * called before authorize or fetchMedia. fetchMedia reuses the stored token and so relies on an
 * earlier successful sign-in.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Signs in to Instagram with OAuth in a WebView dialog and lists the user's recent photos. The
 * API's address is the system property instagram.api, by default Instagram's own. The listener
 * is called on the main thread.
 */
public class InstagramSession {

    public interface Listener {
        void onSuccess();

        void onFail(String error);
    }

    /**
     * Public and rewritten on the background thread; read them after onSuccess, which is posted
     * only once both lists are filled.
     */
    public List<String> imageUrls = new ArrayList<>();
    public List<String> thumbnailUrls = new ArrayList<>();

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper whatever thread builds the session, so listener calls run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public InstagramSession(Context context, String clientId, String clientSecret, String redirectUri,
                            boolean flag, long first, long second, boolean option) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        // Opened in the constructor, so a token stored in an earlier run is seen at once by
        // hasAccessToken and used by fetchMedia.
        prefs = context.getSharedPreferences("InstagramSession", Context.MODE_PRIVATE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True after any successful token exchange, even when the server no longer accepts that token;
     * a rejected token only shows up later as onFail from fetchMedia.
     */
    public boolean hasAccessToken() {
        return prefs.getString("access_token", null) != null;
    }

    public String getUserName() {
        return prefs.getString("username", null);
    }

    /**
     * Opens the sign-in page; a redirect with a code is traded for a token, then fetchMedia runs.
     */
    public void authorize() {
        final Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation passes through here; a URL is taken as the redirect only by its
                // query, so pages without code or error, such as the login form, load normally by
                // returning false.
                Uri uri = Uri.parse(url);
                final String code = uri.getQueryParameter("code");
                String error = uri.getQueryParameter("error");
                if (code == null && error == null) {
                    return false;
                }
                // dismiss does not fire the cancel listener, so a finished sign-in is not also
                // reported as "Sign-in closed".
                dialog.dismiss();
                // When both are present the code wins; for example ?error=access_denied ends in
                // onFail("access_denied").
                if (code == null) {
                    report(error);
                } else {
                    load(code);
                }
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                report("Sign-in closed");
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Uri.encode escapes reserved characters: with client id abc and redirect app:cb the query
        // becomes client_id=abc&redirect_uri=app%3Acb&response_type=code.
        webView.loadUrl(api() + "/oauth/authorize/?client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(redirectUri) + "&response_type=code");
        dialog.setContentView(webView);
        dialog.show();
    }

    /**
     * Fills imageUrls and thumbnailUrls anew with the signed-in user's recent photos.
     */
    public void fetchMedia() {
        // A null code skips the token exchange, so only the photo list is fetched with the stored
        // token.
        load(null);
    }

    /**
     * Off the main thread: trades the code for a token where one is given, then lists the photos.
     */
    private void load(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (code != null) {
                        // The code goes once in a form-encoded POST body; a refused exchange
                        // throws out of request and is reported through onFail with the exception
                        // text, leaving the stored values unchanged.
                        JSONObject answer = new JSONObject(request("/oauth/access_token", "client_id="
                                + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret)
                                + "&grant_type=authorization_code&redirect_uri=" + Uri.encode(redirectUri)
                                + "&code=" + Uri.encode(code)));
                        // commit writes at once and blocks, which this background thread allows;
                        // the media request below reads the token back from the preferences, so it
                        // has to be stored first.
                        prefs.edit().putString("access_token", answer.getString("access_token"))
                                .putString("username", answer.getJSONObject("user").getString("username"))
                                .commit();
                    }
                    // With no stored token an empty one is sent; any answer other than 200 becomes
                    // an IOException in request and so an onFail.
                    JSONArray data = new JSONObject(request("/v1/users/self/media/recent/?access_token="
                            + Uri.encode(prefs.getString("access_token", "")), null)).getJSONArray("data");
                    // The lists are cleared only after the reply has been parsed into data, so a
                    // failed request keeps the previous lists; an error inside the loop leaves
                    // them partly filled.
                    imageUrls.clear();
                    thumbnailUrls.clear();
                    for (int i = 0; i < data.length(); i++) {
                        // Each entry needs images.standard_resolution.url and
                        // images.thumbnail.url, and a missing key throws JSONException, which
                        // fails the whole load; index i of both lists is the same photo.
                        JSONObject images = data.getJSONObject(i).getJSONObject("images");
                        imageUrls.add(images.getJSONObject("standard_resolution").getString("url"));
                        thumbnailUrls.add(images.getJSONObject("thumbnail").getString("url"));
                    }
                    report(null);
                } catch (Exception e) {
                    report(e.toString());
                }
            }
        }).start();
    }

    /**
     * Tells the listener on the main thread: success when error is null.
     */
    private void report(final String error) {
        // report can be called from the WebView callback or from the background thread; posting
        // keeps listener calls on the main thread and in the order they were reported.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess();
                } else {
                    listener.onFail(error);
                }
            }
        });
    }

    /**
     * GET, or POST of the form body where one is given; any status but 200 is refused.
     */
    private static String request(String path, String body) throws IOException {
        // A fresh connection is opened for each call and api() is read each time, so a changed
        // system property takes effect from the next request.
        HttpURLConnection connection = (HttpURLConnection) new URL(api() + path).openConnection();
        if (body != null) {
            // setDoOutput turns the request into a POST; the body is written before
            // getResponseCode, which sends the request and waits for the answer.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Any status but 200, for example 400, becomes IOException("HTTP 400") and the body is
        // left unread.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The \A delimiter makes next() return the whole stream as one token; an empty body makes
        // next() throw NoSuchElementException, which load's catch also reports.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static String api() {
        // The property is read on every call, with Instagram's address as the default when it is
        // unset.
        return System.getProperty("instagram.api", "https://api.instagram.com");
    }
}
