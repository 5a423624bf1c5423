/*
 * Connects the web app to Android for file handling, printing, contact picking and the app's
 * settings page. Files reach the shell three ways: the WebView's download listener set up in load,
 * openFile with a URL, and saveFile with base64 data. The first two go through fetch, and all
 * three end in finish, which copies the cache file into the shared Downloads collection where it
 * can and then opens it in another app. Network and disk work runs on the single io thread, while
 * toasts, printing and WebView navigation are posted to the UI thread. The trusted check decides
 * whether the WebView's cookies go with a request or the URL is handed to the system browser
 * instead.
 */
package tech.renvozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native capabilities for the web app: downloading and opening files, saving
 * data to Downloads, printing the WebView, picking a contact and opening the
 * app's system settings.
 */
@CapacitorPlugin(
    name = "RenvozoNative",
    permissions = { @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }) })
public class RenvozoNativePlugin extends Plugin {
  // Largest file the shell will download or save.
  private static final long MAX_BYTES = 100L * 1024 * 1024;

  // The WebView's own user-agent, captured once so downloads are fetched with
  // the same identity as the page.
  private volatile String userAgent;
  // One worker thread, so downloads and saves run one at a time in submission order and stay off
  // the main thread, where Android forbids network access.
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    WebView webView = getBridge().getWebView();
    userAgent = webView.getSettings().getUserAgentString();
    // A file served with a download header comes here: stream it with the
    // session cookie, save it to Downloads and open it in the matching app.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
      // A null URL is also turned away here, before any work reaches the io thread.
      if (url == null || url.startsWith("blob:") || url.startsWith("data:")) {
        // Blob/data URLs cannot be fetched from here; the page's own Download
        // button handles them.
        toast("This file can't be opened here. Use the page's Download button.");
        return;
      }
      // The userAgent used inside this task is the listener's argument, which shadows the field of
      // the same name.
      io.execute(() -> {
        try {
          Saved s = fetch(url, userAgent, contentDisposition, mimeType);
          // Null means fetch already sent the URL to the WebView or the browser, so there is
          // nothing to save.
          if (s == null) return;
          finish(s, true);
        } catch (Exception e) {
          toast("Download failed: " + e.getMessage());
        }
      });
    });
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getContext().getPackageName(), null));
    // NEW_TASK is needed because the plugin's context may not be an Activity; the call resolves as
    // soon as the screen is started.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void openFile(PluginCall call) {
    String url = call.getString("url");
    // Only http and https links pass; for example a file: or ftp: link is rejected.
    if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
      call.reject("A file link is required.");
      return;
    }
    // Only the app's own host is fetched with this shell's cookies, so the
    // session is never sent to an arbitrary host. Anything else goes straight
    // to the system browser.
    if (!trusted(url)) {
      openExternal(url);
      call.resolve(result("external", null));
      return;
    }
    io.execute(() -> {
      try {
        Saved s = fetch(url, userAgent, null, null);
        if (s == null) { call.resolve(result("page", null)); return; }
        finish(s, true);
        // "downloads" means the copy into Downloads succeeded; "opened" means the file was opened
        // from the app cache only.
        call.resolve(result(s.inDownloads ? "downloads" : "opened", s.name));
      } catch (Exception e) {
        call.reject("Download failed: " + e.getMessage());
      }
    });
  }

  /** Whether the URL's host is the bridge's server or the app's own domain. */
  private boolean trusted(String url) {
    // Relative or opaque URLs have no host and count as untrusted. Only this host is lowercased,
    // not the server's host.
    String host = Uri.parse(url).getHost();
    if (host == null) return false;
    host = host.toLowerCase(Locale.ROOT);
    // With no server URL, Uri.parse("") gives a null host, and host.equals(null) is false, so only
    // the fixed domain and its subdomains match. The leading dot in endsWith admits subdomains but
    // not a different domain that merely ends in the same letters.
    String server = Uri.parse(
        getBridge().getServerUrl() == null ? "" : getBridge().getServerUrl()).getHost();
    return host.equals(server) || host.equals("app-site.example") || host.endsWith(".app-site.example");
  }

  @PluginMethod
  public void saveFile(PluginCall call) {
    String data = call.getString("base64");
    String name = safeName(call.getString("filename", "renvozo-file"));
    String mime = call.getString("mime", "application/octet-stream");
    if (data == null) { call.reject("No file data."); return; }
    io.execute(() -> {
      try {
        // Invalid base64 throws IllegalArgumentException, which the catch turns into a rejection.
        // The whole payload is decoded into memory before the size is checked.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        if (bytes.length > MAX_BYTES) throw new IOException("file too large");
        File out = cacheFile(name);
        // A file with the same sanitized name in the cache folder is overwritten.
        try (OutputStream os = new FileOutputStream(out)) { os.write(bytes); }
        Saved s = new Saved(out, mime, name);
        finish(s, true);
        call.resolve(result(s.inDownloads ? "downloads" : "opened", name));
      } catch (Exception e) {
        call.reject("Could not save the file: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void print(PluginCall call) {
    String title = call.getString("title", "RENVOZO");
    // The WebView and PrintManager are used on the UI thread. The call resolves once the job is
    // handed to the system print dialog, not when printing completes.
    getActivity().runOnUiThread(() -> {
      try {
        PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter =
            getBridge().getWebView().createPrintDocumentAdapter(title);
        pm.print(title, adapter, new PrintAttributes.Builder().build());
        call.resolve();
      } catch (Exception e) {
        call.reject("Printing is not available: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void pickContact(PluginCall call) {
    // Picking from the phone-number table means the returned row has both the display name and
    // number columns queried below.
    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    try {
      // Capacitor routes the result to the method named by this string, so it must match
      // contactPicked exactly.
      startActivityForResult(call, i, "contactPicked");
    } catch (ActivityNotFoundException e) {
      call.reject("No contacts app on this device.");
    }
  }

  @ActivityCallback
  private void contactPicked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    // Backing out, or a result with no row URI, resolves with cancelled true rather than
    // rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
        || result.getData().getData() == null) {
      out.put("cancelled", true);
      call.resolve(out);
      return;
    }
    String[] cols = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER };
    try (Cursor c = getContext().getContentResolver()
        .query(result.getData().getData(), cols, null, null, null)) {
      // Indexes 0 and 1 follow the order of cols. An empty cursor still resolves with cancelled
      // false, but with no name or phone.
      if (c != null && c.moveToFirst()) {
        out.put("name", c.getString(0) == null ? "" : c.getString(0));
        out.put("phone", c.getString(1) == null ? "" : c.getString(1));
      }
      out.put("cancelled", false);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Could not read the chosen contact.");
    }
  }

  // A file written to the cache plus its MIME type and display name; finish sets inDownloads only
  // after a full copy into Downloads.
  private static final class Saved {
    final File file;
    final String mime;
    final String name;
    boolean inDownloads;

    Saved(File file, String mime, String name) {
      this.file = file;
      this.mime = mime;
      this.name = name;
    }
  }

  /**
   * Stream a URL to a cache file. If the response is HTML rather than a file,
   * navigate the WebView to it instead and return null. Untrusted hosts are
   * opened in the system browser and also return null.
   */
  private Saved fetch(String url, String userAgent, String contentDisposition, String mimeHint)
      throws IOException {
    // Repeated here so the download listener path gets the same host check as openFile.
    if (!trusted(url)) { openExternal(url); return null; }
    HttpURLConnection c;
    String at = url;
    // Redirects are followed here one hop at a time, so a redirect to another host, such as a
    // CDN, is not sent the session.
    for (int hops = 0; ; hops++) {
      c = (HttpURLConnection) new URL(at).openConnection();
      c.setConnectTimeout(20000);
      c.setReadTimeout(60000);
      // Automatic redirects are off so each hop's host can be checked before cookies are attached.
      c.setInstanceFollowRedirects(false);
      // The WebView's cookies are sent to trusted hosts so the server sees the page's logged-in
      // session.
      String cookie = trusted(at) ? CookieManager.getInstance().getCookie(at) : null;
      if (cookie != null) c.setRequestProperty("Cookie", cookie);
      if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
      int code = c.getResponseCode();
      String next = c.getHeaderField("Location");
      // A 3xx response with no Location header ends the loop and is treated as the final response.
      // A relative Location such as "/files/a.pdf" is resolved against the current URL.
      if (code < 300 || code >= 400 || next == null) break;
      c.disconnect();
      // hops counts redirects already followed, so the 21st redirect response throws and at most
      // 20 are followed.
      if (hops == 20) throw new IOException("too many redirects");
      at = new URL(new URL(at), next).toString();
    }
    try {
      int code = c.getResponseCode();
      if (code >= 400) throw new IOException("the server answered " + code);
      String type = c.getContentType();
      // For example, "application/pdf; charset=binary" becomes "application/pdf". With no
      // Content-Type, the listener's hint is used, and failing that, octet-stream.
      String mime = type != null ? type.split(";")[0].trim()
          : (mimeHint != null ? mimeHint : "application/octet-stream");
      if (mime.equals("text/html")) {
        // The WebView is pointed at the originally requested url, not the last redirect target,
        // and loads it with its own cookies.
        getActivity().runOnUiThread(() -> getBridge().getWebView().loadUrl(url));
        return null;
      }
      String disposition = c.getHeaderField("Content-Disposition");
      // The response's Content-Disposition takes priority over the listener's. guessFileName falls
      // back to the URL path when neither gives a name.
      String name = safeName(URLUtil.guessFileName(url,
          disposition != null ? disposition : contentDisposition, mime));
      File out = cacheFile(name);
      long total = 0;
      try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
          total += n;
          // The running total is checked before each write, so no more than MAX_BYTES (104,857,600
          // bytes) are written to the cache file.
          if (total > MAX_BYTES) throw new IOException("file too large");
          os.write(buf, 0, n);
        }
      }
      return new Saved(out, mime, name);
    } finally {
      // Runs on every exit path, including the HTML return and thrown errors.
      c.disconnect();
    }
  }

  private void finish(Saved s, boolean open) {
    // The MediaStore Downloads collection exists only from API 29. Older devices skip the copy, so
    // inDownloads stays false and the file opens from the cache.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        ContentResolver r = getContext().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, s.name);
        v.put(MediaStore.Downloads.MIME_TYPE, s.mime);
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RENVOZO");
        // insert can return null; in that case nothing is copied and the flag stays false.
        Uri dest = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (dest != null) {
          try (InputStream in = new FileInputStream(s.file);
               OutputStream os = r.openOutputStream(dest)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
          }
          s.inDownloads = true;
        }
      } catch (Exception ignored) {
        // Copy to Downloads failed — the file still opens from the cache.
      }
    }
    // Every caller passes true.
    if (open) openLocal(s);
    // The toast appears only after a copy into Downloads; opening straight from the cache is
    // silent.
    if (s.inDownloads) toast("Saved to Downloads/RENVOZO: " + s.name);
  }

  private void openLocal(Saved s) {
    Context ctx = getContext();
    // getUriForFile needs a provider registered under this authority whose paths cover the cache
    // downloads folder; otherwise it throws, and that exception reaches the caller's catch.
    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", s.file);
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, s.mime);
    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      ctx.startActivity(view);
    } catch (ActivityNotFoundException e) {
      // When no app handles ACTION_VIEW for this MIME type, a share chooser is offered instead,
      // with read access granted on the same content URI.
      Intent send = new Intent(Intent.ACTION_SEND).setType(s.mime).putExtra(Intent.EXTRA_STREAM, uri);
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = Intent.createChooser(send, s.name);
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        ctx.startActivity(chooser);
      } catch (ActivityNotFoundException e2) {
        toast("No app can open " + s.name);
      }
    }
  }

  private void openExternal(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(i);
    } catch (ActivityNotFoundException e) {
      toast("No browser to open the link.");
    }
  }

  private File cacheFile(String name) {
    // Every cached file shares this one folder; mkdirs does nothing when it already exists.
    File dir = new File(getContext().getCacheDir(), "downloads");
    dir.mkdirs();
    return new File(dir, name);
  }

  private static String safeName(String name) {
    // Path separators, reserved characters and control characters become underscores. For example,
    // "../a:b.pdf" becomes ".._a_b.pdf".
    String n = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "renvozo-file";
    // The last 120 characters are kept so the extension survives; a 130-character name loses its
    // first 10.
    return n.length() > 120 ? n.substring(n.length() - 120) : n;
  }

  private static JSObject result(String where, String name) {
    JSObject o = new JSObject();
    o.put("result", where);
    // The name key is left out entirely when there is no name, as in the "external" and "page"
    // results.
    if (name != null) o.put("name", name);
    return o;
  }

  private void toast(String msg) {
    Activity a = getActivity();
    // getActivity can be null while the plugin is detached. The toast is posted to the UI thread
    // because most callers run on io.
    if (a != null) a.runOnUiThread(() -> Toast.makeText(a, msg, Toast.LENGTH_LONG).show());
  }
}
