/*
 * Drives WebviewHelper's static entry points the way the engine would, against a game activity
 * that is launched before each test and destroyed after it. The helpers reach the private instance
 * and its web view by reflection, and read the view's placement from its FrameLayout params. The
 * tests cover opening, browsing and closing a page, the rule that only one view is open at a time,
 * and calls made before SetContext, which do nothing.
 */
package com.ea.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ea.game.nba.NBAMainActivity;

import host.GameHost;
import shadows.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The engine's web view over the started game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class WebviewHelperTest {
    // A new controller for each test, set in startGame and ended in endGame.
    ActivityController<NBAMainActivity> controller;

    @Before
    public void startGame() {
        // each test is a new process: no context set yet
        ReflectionHelpers.setStaticField(WebviewHelper.class, "sContext", null);
        // The helper's instance is cleared too, so no view from an earlier test is still held when
        // this test starts.
        ReflectionHelpers.setStaticField(WebviewHelper.class, "instance", null);
        // Must come before the launch below, since NBAMainActivity may be loaded for the first
        // time there.
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
    }

    @After
    public void endGame() {
        // Takes the activity down in the order Android would: pause, stop, destroy.
        controller.pause().stop().destroy();
    }

    // Formats the view's params as "left,top widthxheight", for example "10,20 300x-1", where -1
    // is MATCH_PARENT.
    static String frame(WebView view) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        return p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height;
    }

    // The view the helper currently holds, read through its private instance.
    static WebView webview() {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(WebviewHelper.class, "instance"), "webview");
    }

    @Test
    public void engineOpensBrowsesAndClosesAFullScreenPage() {
        WebviewHelper.SetContext(controller.get());
        // Both sizes are -1, so the view is full screen: the 5,5 position is dropped, and the
        // margins are asserted as 0,0 with the display's size.
        WebviewHelper.OpenWebviewUrl("https://a.example/", 5, 5, -1, -1);
        WebView view = webview();
        ShadowWebView web = shadowOf(view);
        assertEquals("https://a.example/", web.getLastLoadedUrl());
        Point size = new Point();
        controller.get().getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals("0,0 " + size.x + "x" + size.y, frame(view));
        ViewGroup layout = (ViewGroup) view.getParent();
        // The view sits in a layout of its own, and that layout is added to the activity's content
        // view.
        assertSame(controller.get().findViewById(android.R.id.content), layout.getParent());

        WebviewHelper.WebviewGoToUrl("https://b.example/");
        assertEquals("https://b.example/", web.getLastLoadedUrl());
        WebviewHelper.WebviewReload();
        // canGoForward stays false, and the expected forward count of 0 shows that
        // WebviewGoForward does nothing then; canGoBack is set true so the back call gets through.
        web.setCanGoBack(true);
        WebviewHelper.WebviewGoBack();
        WebviewHelper.WebviewGoForward();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, web.getGoForwardInvocations());

        // Closing removes the view from its layout and leaves the layout empty.
        WebviewHelper.WebviewClose();
        assertNull(view.getParent());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void oneViewAtATimeFullScreenOnlyWhenBothSizesAreMinusOne() {
        WebviewHelper.SetContext(controller.get());
        // Only the height is -1, so the view is not full screen: the 10,20 margins and the 300
        // width are kept as given.
        WebviewHelper.OpenWebviewUrl("https://a.example/", 10, 20, 300, -1);
        WebView first = webview();
        // A second open while a view is showing is ignored: the same view stays, still on the
        // first URL.
        WebviewHelper.OpenWebviewUrl("https://b.example/", 0, 0, -1, -1);
        assertSame(first, webview());
        assertEquals("https://a.example/", shadowOf(first).getLastLoadedUrl());
        assertEquals("10,20 300x-1", frame(first));

        WebviewHelper.WebviewClose();
        // After close a new open works and loads the new URL, while the old view stays detached.
        WebviewHelper.OpenWebviewUrl("https://b.example/", 0, 0, -1, -1);
        assertEquals("https://b.example/", shadowOf(webview()).getLastLoadedUrl());
        assertNull(first.getParent());
    }

    @Test
    public void callsBeforeTheContextIsSetDoNothing() {
        // Nothing may be added to the content view while no context is set, so its child count is
        // taken before the calls.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        int children = content.getChildCount();
        WebviewHelper.OpenWebviewUrl("https://a.example/", 0, 0, -1, -1);
        WebviewHelper.WebviewGoToUrl("https://b.example/");
        WebviewHelper.WebviewReload();
        WebviewHelper.WebviewGoBack();
        WebviewHelper.WebviewGoForward();
        WebviewHelper.WebviewClose();
        assertEquals(children, content.getChildCount());
        WebviewHelper.SetContext(controller.get());
        // With the context set but no view open, browsing and closing still create no view.
        WebviewHelper.WebviewGoToUrl("https://b.example/");
        WebviewHelper.WebviewClose();
        assertNull(webview());
    }
}
