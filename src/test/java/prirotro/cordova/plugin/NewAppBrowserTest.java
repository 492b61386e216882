/*
 * Checks the NewAppBrowser plugin and its NewBrowserActivity screen. newBrowser must carry all
 * five flags, or it answers JSON_EXCEPTION and starts nothing; the flags decide which buttons show
 * and whether the window is fullscreen. Page events from the screen's WebViewClient reach the page
 * as results that keep the callback. The close action finishes the screen, and the buttons and
 * back key drive the web view's history. A file chosen for an upload reaches the chooser callback
 * once. Each test gets a new Host, and open builds the screen from the intent the host started.
 */
package prirotro.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dranorix.unit.bjut.Device;
import com.dranorix.unit.bjut.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewAppBrowserTest {

    private static final String URL = "https://bjut.example/a";
    private Host host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** newBrowser from the page with the flags back, next, refresh, fullscreen, hideTitleBar. */
    private NewBrowserActivity open(boolean... flags) {
        // %b writes true or false; flags needs at least five values, in the order given in the doc
        // above.
        host.exec("NewAppBrowser", "newBrowser", String.format("[{\"url\":\"%s\",\"title\":\"课表\",\"back\":%b,"
                + "\"next\":%b,\"refresh\":%b,\"fullscreen\":%b,\"hideTitleBar\":%b}]", URL, flags[0], flags[1], flags[2], flags[3], flags[4]));
        // getNextStartedActivity takes the intent off the host's queue, and setup runs the whole
        // start-up so the views exist.
        return Robolectric.buildActivity(NewBrowserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void newBrowserOpensTheScreenAndPageEventsReachTheKeptCallback() throws Exception {
        host.exec("NewAppBrowser", "newBrowser", "[{\"url\":\"" + URL + "\",\"title\":\"课表\"}]");
        // Without the flags the call fails with JSON_EXCEPTION, and no screen is started.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.lastResult().getStatus());
        assertNull(shadowOf(host).getNextStartedActivity());

        NewBrowserActivity browser = open(true, false, false, false, false);
        assertEquals("课表", ((TextView) Device.view(browser, "title")).getText().toString());
        assertEquals(View.VISIBLE, Device.view(browser, "ll_back").getVisibility());
        assertEquals(View.GONE, Device.view(browser, "ll_next").getVisibility());
        assertEquals(View.GONE, Device.view(browser, "ll_refresh").getVisibility());
        WebView web = Device.view(browser, "web");
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The callbacks are called as the engine would call them; idle runs what they post to the
        // main thread before the spinner is checked.
        client.onPageStarted(web, URL, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, Device.view(browser, "rl_loading").getVisibility());
        client.onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, Device.view(browser, "rl_loading").getVisibility());

        // Result 0 is the JSON_EXCEPTION above, 1 is loadstart and 2 is loadstop; opening the
        // screen adds none. Both events keep the callback, so later events can still arrive.
        assertEquals(3, host.results.size());
        for (int i = 1; i < 3; i++) {
            JSONObject event = new JSONObject(host.results.get(i).getMessage());
            assertEquals(i == 1 ? "loadstart" : "loadstop", event.getString("type"));
            assertEquals(URL, event.getString("url"));
            assertTrue(host.results.get(i).getKeepCallback());
        }
    }

    @Test
    public void closeFromThePageFinishesTheScreenButACloseWithoutTheTokenDoesNot() {
        NewBrowserActivity browser = open(true, true, true, false, false);
        // A close broadcast without the token: the screen must stay open.
        browser.sendBroadcast(new Intent("nab.event.close"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.isFinishing());

        // The plugin's close does finish the screen, once idle has run what it posted.
        host.exec("NewAppBrowser", "close", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void fullscreenHidesTheTitleBarWhenAsked() {
        NewBrowserActivity browser = open(true, true, true, true, true);
        // fullscreen sets FLAG_FULLSCREEN on the window, and hideTitleBar hides the title bar.
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, Device.view(browser, "rl_titleBar").getVisibility());
    }

    @Test
    public void buttonsWalkTheHistoryAndBackClosesWhenNoneIsLeft() {
        NewBrowserActivity browser = open(true, true, true, false, false);
        WebView web = Device.view(browser, "web");
        // true means the screen handles the link itself, loading it in the same web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://bjut.example/b"));
        assertEquals("https://bjut.example/b", shadowOf(web).getLastLoadedUrl());
        // the web engine's history: the url, then the link
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory("https://bjut.example/b");

        Device.click(browser, "ll_back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        Device.click(browser, "ll_next");
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        Device.click(browser, "ll_refresh");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(browser.isFinishing());

        // While history is left, the back key goes back instead of closing, which brings the
        // goBack count to 2; the next press finds no history left and finishes the screen.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());

        NewBrowserActivity other = open(true, true, true, false, false);
        Device.click(other, "ll_close");
        assertTrue(other.isFinishing());
    }

    /** The web engine's own reading of a chooser result, which Robolectric lacks. */
    private static void webEngine(boolean present) throws Exception {
        // Puts a proxy web-view provider into WebViewFactory's static field. Its statics answer
        // every call with the data URI of an OK result that has an intent, and with null
        // otherwise; present false clears the field again.
        ClassLoader loader = NewAppBrowserTest.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] { Class.forName("android.webkit.WebViewFactoryProvider$Statics") },
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] { ((Intent) args[1]).getData() } : null);
        Field provider = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, !present ? null : Proxy.newProxyInstance(loader,
                new Class<?>[] { Class.forName("android.webkit.WebViewFactoryProvider") }, (proxy, method, args) -> statics));
    }

    @Test
    public void theChosenFileReachesThePageOnceAndNullWhenCancelled() throws Exception {
        // Set before the chooser, so the screen can read its results.
        webEngine(true);
        NewBrowserActivity browser = open(true, true, true, false, false);
        WebView web = Device.view(browser, "web");
        final List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri file = Uri.parse("content://media/external/file/7");
        // Two rounds: first a chosen file, then a cancel with no intent.
        for (Intent chosen : new Intent[] { new Intent().setData(file), null }) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
            ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
            // 20020 is the request code the screen uses for the chooser, and it must see that code
            // again in the result.
            assertEquals(20020, request.requestCode);
            shadowOf(browser).receiveResult(request.intent, chosen != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, chosen);
            // Each result arrives twice, through receiveResult and through a direct call; two
            // answers after two rounds show that the callback fires once per chooser.
            browser.onActivityResult(20020, Activity.RESULT_OK, chosen);
        }
        assertEquals(2, answers.size());
        assertEquals(file, answers.get(0)[0]);
        // The cancelled round answers null, not an empty array.
        assertNull(answers.get(1));
        // Clears the provider so it does not outlast this test.
        webEngine(false);
    }
}
