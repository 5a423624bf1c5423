/*
 * Robolectric tests that start MainActivity and drive the RenvozoNative plugin by posting bridge
 * messages the way the page does. Each answer is read from the last JavaScript the WebView
 * evaluated. post hands out a callback id and answer polls with await until an evaluated script
 * carries that id. A local HttpServer serves pages and files and writes the Cookie and User-Agent
 * headers of each request into the shared seen map, which the tests then check. start must clear
 * the FileProvider cache before it builds the activity.
 */
package tech.renvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Starts the app from MainActivity and drives each job the way the web page does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView webView;
  private HttpServer server;
  /**
   * Filled by the server handler and overwritten on every request, so it always holds the headers
   * of the latest request only.
   */
  private final Map<String, String> seen = new HashMap<>();
  /**
   * Counts posted calls within one test so that each call id is unique.
   */
  private int callbacks;

  @Before
  public void start() throws Exception {
    // FileProvider caches its roots statically, under an earlier test's data folder.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // already exist here.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  @After
  public void stop() {
    // Only tests that called serve() have a server; stop(0) frees its port at once.
    if (server != null) server.stop(0);
  }

  /** The app's site on this machine: the test hosts file points app-site.example here. */
  private String serve() throws Exception {
    // Port 0 lets the system choose a free loopback port, which both the redirect target and the
    // returned site URL reuse.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // getFirst gives null when the header is absent, so a request without cookies stores a null
      // entry rather than keeping the old value.
      seen.put("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
      seen.put("User-Agent", ex.getRequestHeaders().getFirst("User-Agent"));
      String path = ex.getRequestURI().getPath();
      // /moved answers 302 to cdn.example on the same port, a different host name from the site;
      // -1 means the response has no body.
      if (path.equals("/moved")) {
        ex.getResponseHeaders().add("Location",
            "http://cdn.example:" + server.getAddress().getPort() + "/files/3");
        ex.sendResponseHeaders(302, -1);
        ex.close();
        return;
      }
      if (path.equals("/page")) {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      } else {
        ex.getResponseHeaders().add("Content-Type", "application/pdf");
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
      }
      // Every non-redirect answer, /page and /missing included, sends these same 8 bytes, which
      // the saved file is later compared against.
      byte[] body = "%PDF-1.4".getBytes();
      ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return "http://app-site.example:" + server.getAddress().getPort();
  }

  /** Runs the main looper until what is awaited shows. */
  private <T> T await(Supplier<T> what) throws Exception {
    // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds of waiting plus looper
    // time before it fails.
    for (int i = 0; i < 1000; i++) {
      // Runs everything queued on the main looper, so answers and toasts posted to it are
      // delivered before the check.
      shadowOf(Looper.getMainLooper()).idle();
      T found = what.get();
      // Only null means not yet, so a supplier must return null instead of false; the toast waits
      // below use "? true : null" for this reason.
      if (found != null) return found;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /** Posts a plugin call to the WebView's androidBridge, as the page does; returns its id. */
  private String post(String method, String options) {
    // Pre-increment makes the first id cb1, then cb2, and so on.
    String id = "cb" + (++callbacks);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RenvozoNative\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** The answer sent back to the page: its data, or its error with the message. */
  private JSObject answer(String id) throws Exception {
    String js = await(() -> {
      String last = shadowOf(webView).getLastEvaluatedJavascript();
      return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
    });
    // The evaluated script wraps the JSON result in a call's parentheses; taking the text between
    // the first '(' and the last ')' yields that JSON.
    JSObject r = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A successful call yields its data object and a failed one its error object, which holds the
    // message; an absent key yields an empty object.
    return r.getJSObject(r.getBool("success") ? "data" : "error", new JSObject());
  }

  private JSObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  /**
   * Each call removes the intent it returns, so successive calls walk through the started
   * activities in order.
   */
  private Intent nextStarted() {
    return shadowOf(activity.getApplication()).getNextStartedActivity();
  }

  @Test
  public void startsTheBridgeWithThePluginOnTheAppSite() {
    Object plugin = activity.getBridge().getPlugin("RenvozoNative").getInstance();
    assertTrue(plugin instanceof RenvozoNativePlugin);
    String url = shadowOf(webView).getLastLoadedUrl();
    assertEquals("https://app-site.example", url);
    assertEquals("RENVOZO", activity.getString(R.string.app_name));
    System.out.println("The bridge runs " + plugin.getClass().getName() + " and loaded " + url);
  }

  @Test
  public void openFileSavesATrustedFileToDownloadsAndOpensIt() throws Exception {
    String site = serve();
    CookieManager.getInstance().setCookie(site, "session=abc");
    JSObject saved = call("openFile", "{\"url\":\"" + site + "/files/1\"}");
    assertEquals("downloads", saved.getString("result"));
    assertEquals("report.pdf", saved.getString("name"));
    assertEquals("session=abc", seen.get("Cookie"));
    // A call made through the bridge sends the WebView's own user agent string.
    assertEquals(webView.getSettings().getUserAgentString(), seen.get("User-Agent"));
    assertTrue(new File(activity.getCacheDir(), "downloads/report.pdf").isFile());
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The file is opened through the FileProvider content URI, not a file path.
    assertEquals("content://tech.renvozo.app.fileprovider/downloads/report.pdf", view.getDataString());
    assertEquals("Saved to Downloads/RENVOZO: report.pdf", ShadowToast.getTextOfLatestToast());
    // A redirect to another host, such as a CDN, is followed without the site's session.
    assertEquals("report.pdf", call("openFile", "{\"url\":\"" + site + "/moved\"}").getString("name"));
    // seen now holds the headers of the request to cdn.example, so null means that request carried
    // no Cookie header.
    assertEquals(null, seen.get("Cookie"));
  }

  @Test
  public void openFileRefusesBadLinksAndHandsOnWhatIsNoFile() throws Exception {
    String site = serve();
    // A scheme other than http(s) is refused with an error.
    assertEquals("A file link is required.",
        call("openFile", "{\"url\":\"ftp://app-site.example/a.pdf\"}").getString("message"));
    // A host that merely ends in the site's name is not the site, so the link is handed to another
    // app and reported as external.
    assertEquals("external", call("openFile", "{\"url\":\"https://xapp-site.example/a.pdf\"}")
        .getString("result"));
    assertEquals("https://xapp-site.example/a.pdf", nextStarted().getDataString());
    // An HTML answer is not saved; the plugin loads it in the WebView instead and reports "page".
    assertEquals("page", call("openFile", "{\"url\":\"" + site + "/page\"}").getString("result"));
    assertEquals(site + "/page", shadowOf(webView).getLastLoadedUrl());
    assertEquals("Download failed: the server answered 404",
        call("openFile", "{\"url\":\"" + site + "/missing\"}").getString("message"));
  }

  @Test
  public void saveFileWritesTheDataUnderASafeName() throws Exception {
    // The base64 text decodes to the eight bytes "%PDF-1.4".
    JSObject saved = call("saveFile",
        "{\"base64\":\"JVBERi0xLjQ=\",\"filename\":\"a/b:c?.pdf\",\"mime\":\"application/pdf\"}");
    assertEquals("downloads", saved.getString("result"));
    // The slash, the colon and the question mark each become an underscore: "a/b:c?.pdf" turns
    // into "a_b_c_.pdf".
    assertEquals("a_b_c_.pdf", saved.getString("name"));
    File file = new File(activity.getCacheDir(), "downloads/a_b_c_.pdf");
    assertEquals("%PDF-1.4", new String(Files.readAllBytes(file.toPath())));
    assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    assertEquals("No file data.", call("saveFile", "{}").getString("message"));
    // A single base64 character cannot be decoded, so the save fails and the decoder's message
    // follows this prefix.
    assertTrue(call("saveFile", "{\"base64\":\"A\"}").getString("message")
        .startsWith("Could not save the file: "));
  }

  @Test
  public void pageDownloadsAreSavedOrRefused() throws Exception {
    String site = serve();
    DownloadListener listener = shadowOf(webView).getDownloadListener();
    // These are the arguments the WebView passes when a page starts a download itself.
    listener.onDownloadStart(site + "/files/2", "page-agent", null, "application/pdf", 8);
    await(() -> ShadowToast.showedToast("Saved to Downloads/RENVOZO: report.pdf") ? true : null);
    // A download started by the page uses the user agent the listener received, not the WebView
    // setting.
    assertEquals("page-agent", seen.get("User-Agent"));
    listener.onDownloadStart(site + "/missing", "page-agent", null, null, 0);
    await(() -> ShadowToast.showedToast("Download failed: the server answered 404") ? true : null);
    // A blob URL is refused at once, so the toast is checked without waiting.
    listener.onDownloadStart("blob:https://app-site.example/1", "page-agent", null, null, 0);
    assertEquals("This file can't be opened here. Use the page's Download button.",
        ShadowToast.getTextOfLatestToast());
  }

  /** Robolectric has no print service: this records what the system would print. */
  @Implements(PrintManager.class)
  public static class PrintManagerShadow {
    /**
     * Static, because Robolectric creates the shadow instance and the test can only reach what it
     * records through the class.
     */
    static String printed;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      printed = name;
      return null;
    }
  }

  @Test
  @Config(shadows = PrintManagerShadow.class)
  public void printsTheWebViewUnderItsTitle() throws Exception {
    call("print", "{\"title\":\"Invoice 7\"}");
    assertEquals("Invoice 7", PrintManagerShadow.printed);
    call("print", "{}");
    // Without a title, the print job takes the app name.
    assertEquals("RENVOZO", PrintManagerShadow.printed);
  }

  @Test
  public void pickContactAnswersThePickedPhoneRow() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    String id = post("pickContact", "{}");
    // Waits until the plugin has started the picker for a result.
    Intent pick = await(shadow::getNextStartedActivityForResult).intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    assertEquals(Phone.CONTENT_URI, pick.getData());
    Uri row = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
    RoboCursor cursor = new RoboCursor();
    cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
    cursor.setResults(new Object[][] {{"Ada Lovelace", "+44 20 7946 0000"}});
    // The cursor is registered for the exact row URI the result returns, so the plugin's query of
    // that row gets this name and number.
    shadowOf(activity.getContentResolver()).setCursor(row, cursor);
    shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
    assertEquals("{\"name\":\"Ada Lovelace\",\"phone\":\"+44 20 7946 0000\",\"cancelled\":false}",
        answer(id).toString());

    id = post("pickContact", "{}");
    pick = await(shadow::getNextStartedActivityForResult).intent;
    // A cancelled pick returns no data, and the plugin answers with cancelled true instead of an
    // error.
    shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertEquals("{\"cancelled\":true}", answer(id).toString());

    // From here on, starting an intent that no installed activity handles fails, which the plugin
    // reports as a missing contacts app.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("No contacts app on this device.", call("pickContact", "{}").getString("message"));
  }

  @Test
  public void opensTheAppsSettings() throws Exception {
    call("openSettings", "{}");
    Intent settings = nextStarted();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:tech.renvozo.app", settings.getDataString());
  }

  @Test
  public void asksTheSystemForTheCamera() throws Exception {
    // Before any request, the camera reports "prompt".
    assertEquals("prompt", call("checkPermissions", "{}").getString("camera"));
    String id = post("requestPermissions", "{}");
    ShadowActivity.PermissionsRequest asked = await(shadowOf(activity)::getLastRequestedPermission);
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
    // The grant must be in place before the result arrives, so the plugin's status check after the
    // result reads "granted".
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // The result goes back under the request code the plugin used, so the plugin can match it to
    // its waiting call.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", answer(id).getString("camera"));
  }

  @Test
  public void saysSoWhenNoAppCanOpenTheFile() throws Exception {
    // No activity handles a view intent for an .xyz file now, so the save still succeeds but the
    // plugin shows this toast instead of opening the file.
    shadowOf(activity.getApplication()).checkActivities(true);
    call("saveFile", "{\"base64\":\"JVBERi0xLjQ=\",\"filename\":\"report.xyz\"}");
    assertTrue(ShadowToast.showedToast("No app can open report.xyz"));
  }
}
