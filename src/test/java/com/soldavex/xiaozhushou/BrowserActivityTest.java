/*
 * Drives BrowserActivity under Robolectric and checks how it launches from an Intent with url and
 * title extras, its WebView settings, the back, reload and close buttons, the loading feedback,
 * and the translate menu that sends pages through one of three engines. The static helpers build
 * the activity, reach its WebView and that view's shadow, read text views, open the translate menu
 * and simulate a followed link; BrowserStart reuses build, text and web. Each test opens a fresh
 * activity. The translation tests depend on the order of menu clicks, because the activity
 * remembers between clicks whether it is translating and with which engine.
 */
package com.soldavex.xiaozhushou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    static final String PAGE = "https://example.com/a?b=1";
    /**
     * PAGE percent-encoded as a query value; each expected engine URL is a prefix with this
     * appended, so ':' '/' '?' and '=' are escaped to keep them out of the engine's own query.
     */
    static final String ENCODED = "https%3A%2F%2Fexample.com%2Fa%3Fb%3D1";
    /**
     * Each prefix ends in the parameter that takes the encoded target; Baidu's expected URLs also
     * carry &from=auto&to=zh after the target.
     */
    static final String GOOGLE = "https://translate.google.com/translate?hl=zh-CN&sl=auto&tl=zh-CN&u=";
    static final String YOUDAO = "https://fanyi.youdao.com/?cookie=&bdvid=&translateType=auto&from=&to=zh-CHS&url=";
    static final String BAIDU = "https://fanyi.baidu.com/transpage?url=";

    /**
     * Returns a controller without running any lifecycle step, so callers choose setup() or single
     * stages; a null url or title leaves that extra absent rather than empty, which is what
     * separates the missing-extra cases from the empty-string case.
     */
    static ActivityController<BrowserActivity> build(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        if (url != null) intent.putExtra("url", url);
        if (title != null) intent.putExtra("title", title);
        return Robolectric.buildActivity(BrowserActivity.class, intent);
    }

    static BrowserActivity open(String url) {
        // setup() runs create, start and resume, with the fixed title that opensPageWithSettings
        // checks.
        return build(url, "标题").setup().get();
    }

    static WebView webView(BrowserActivity activity) {
        return activity.findViewById(R.id.browserWebView);
    }

    static ShadowWebView web(BrowserActivity activity) {
        return shadowOf(webView(activity));
    }

    static String text(BrowserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(BrowserActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** 点翻译按钮并选择菜单的第 row 项，返回菜单各项。 */
    static CharSequence[] translate(BrowserActivity activity, int row) {
        click(activity, R.id.browserBtnTranslate);
        // Reads the newest dialog, so it must run right after the click; the title check fails if
        // the button opened something else.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("网页翻译", dialog.getTitle().toString());
        // Items are captured before clicking, since the caller compares the list that was shown.
        CharSequence[] items = dialog.getItems();
        dialog.clickOnItem(row);
        return items;
    }

    /** 以 activity 的 WebViewClient 跟随一个链接，返回是否取消了原导航。 */
    static boolean follow(BrowserActivity activity, String url) {
        // A dynamic proxy answers every WebResourceRequest method with the Uri, which is enough
        // when only getUrl() is asked; a method with any other return type would throw
        // ClassCastException if called.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        // True means the client cancelled the navigation and handled it itself, for example by
        // reloading it through an engine; false lets the WebView load the link.
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request);
    }

    @Test
    public void opensPageWithSettings() {
        // The default agent contains "; wv", and the expected string below has that part removed
        // and the activity's own token appended.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) Chrome");
        BrowserActivity activity = open(PAGE);
        assertEquals("标题", text(activity, R.id.browserTitle));
        assertEquals(PAGE, text(activity, R.id.browserUrlText));
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        // 新窗口链接与 window.open 在本 WebView 中打开
        assertFalse(settings.supportMultipleWindows());
        assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome CqmuBrowser", settings.getUserAgentString());
        // Robolectric 的 CookieManager 不记录第三方 Cookie 设置，只能检查 acceptCookie
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingTitleShowsDefault() {
        BrowserActivity activity = build(PAGE, null).setup().get();
        assertEquals("内置浏览器", text(activity, R.id.browserTitle));
    }

    @Test
    public void missingOrEmptyUrlCloses() {
        // Both null and empty url must finish the activity before anything is loaded.
        for (String url : new String[]{null, ""}) {
            BrowserActivity activity = open(url);
            assertTrue(activity.isFinishing());
            assertNull(web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        // The same sequence runs for the toolbar button and for the system back key, which must
        // behave alike.
        for (boolean button : new boolean[]{true, false}) {
            BrowserActivity activity = open(PAGE);
            web(activity).pushEntryToHistory(PAGE);
            web(activity).pushEntryToHistory("https://example.com/next");
            for (int i = 1; i <= 2; i++) {
                if (button) click(activity, R.id.browserBtnBack);
                else activity.onBackPressed();
                // Stays 1 on the second press: with no earlier entry left, the activity finishes
                // instead of calling goBack again.
                assertEquals(1, web(activity).getGoBackInvocations());
                assertEquals(i == 2, activity.isFinishing());
            }
        }
    }

    @Test
    public void reloadButtonReloads() {
        BrowserActivity activity = open(PAGE);
        click(activity, R.id.browserBtnReload);
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void closeButtonCloses() {
        BrowserActivity activity = open(PAGE);
        click(activity, R.id.browserBtnClose);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingFeedback() {
        BrowserActivity activity = open(PAGE);
        WebView view = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.browserLoading);
        String next = "https://example.com/next";
        // onPageStarted shows the bar and puts the started URL in the address bar before any
        // progress arrives.
        web(activity).getWebViewClient().onPageStarted(view, next, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(next, text(activity, R.id.browserUrlText));
        web(activity).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 100 hides the bar, while 40 left it visible.
        web(activity).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // 翻译中：地址栏显示原网址，加载完成后注入脚本隐藏翻译栏
        web(activity).performSuccessfulPageLoadClientCallbacks();
        translate(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(next + " (翻译中)", text(activity, R.id.browserUrlText));
        String js = web(activity).getLastEvaluatedJavascript();
        assertTrue(js.contains("goog-te-banner-frame") && js.contains("app-trans-container"));
    }

    @Test
    public void translateMenuLoadsEachEngine() {
        String[] names = {"Google 翻译", "有道翻译", "百度翻译"};
        // Only Baidu needs language parameters after the target, so only its expected URL has a
        // suffix.
        String[] urls = {GOOGLE + ENCODED, YOUDAO + ENCODED, BAIDU + ENCODED + "&from=auto&to=zh"};
        // A new activity per engine, because choosing an engine changes what the next menu offers.
        for (int row = 0; row < 3; row++) {
            BrowserActivity activity = open(PAGE);
            assertArrayEquals(names, translate(activity, row));
            assertEquals("取消", ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals(urls[row], web(activity).getLastLoadedUrl());
            assertEquals("正在用" + names[row] + "翻译...", ShadowToast.getTextOfLatestToast());
            // The address bar keeps the original page with a tag, not the engine URL that was
            // actually loaded.
            assertEquals(PAGE + " (翻译中)", text(activity, R.id.browserUrlText));
        }
    }

    @Test
    public void translatingMenuShowsOriginalOrSwitches() {
        BrowserActivity activity = open(PAGE);
        // Once translating, the menu has four items, with view original first and then one switch
        // per engine, so row 2 means Youdao here but Baidu in the plain menu.
        translate(activity, 0);
        assertArrayEquals(new String[]{"查看原文", "切换到 Google 翻译", "切换到有道翻译", "切换到百度翻译"},
                translate(activity, 2));
        assertEquals(YOUDAO + ENCODED, web(activity).getLastLoadedUrl());
        assertEquals("正在用有道翻译翻译...", ShadowToast.getTextOfLatestToast());

        // Row 0 now means view original: it loads PAGE without the tag and brings the menu back to
        // three items.
        translate(activity, 0);
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        assertEquals(PAGE, text(activity, R.id.browserUrlText));
        assertEquals(3, translate(activity, 0).length);
    }

    @Test
    public void linksWhileTranslatingGoThroughEngine() {
        BrowserActivity activity = open(PAGE);
        translate(activity, 2);
        String link = "https://other.org/p";
        String encodedLink = "https%3A%2F%2Fother.org%2Fp";
        String viaBaidu = BAIDU + encodedLink + "&from=auto&to=zh";
        // While Baidu translation is on, an outside link is cancelled and loaded again wrapped in
        // the Baidu prefix.
        assertTrue(follow(activity, link));
        assertEquals(viaBaidu, web(activity).getLastLoadedUrl());
        // A link on the engine's own host is let through, so the last loaded URL stays the wrapped
        // one.
        assertFalse(follow(activity, "https://fanyi.baidu.com/next"));
        assertEquals(viaBaidu, web(activity).getLastLoadedUrl());

        // After a load on no engine's host, the followed link comes back wrapped in Google rather
        // than Baidu.
        webView(activity).loadUrl("https://unknown.org/");
        assertTrue(follow(activity, link));
        assertEquals(GOOGLE + encodedLink, web(activity).getLastLoadedUrl());
        // 跟随链接后切换引擎，翻译的是链接页而非最初的页面
        translate(activity, 2);
        assertEquals(YOUDAO + encodedLink, web(activity).getLastLoadedUrl());
        // In the translating menu row 0 is view original, which loads the link page itself.
        translate(activity, 0);
        assertEquals(link, web(activity).getLastLoadedUrl());
    }

    @Test
    public void webViewPausesAndResumesWithActivity() {
        // Stops after start so the first check runs before onResume; the WebView's onResume and
        // onPause are expected to follow the activity's.
        ActivityController<BrowserActivity> controller = build(PAGE, null).create().start();
        ShadowWebView web = web(controller.get());
        assertFalse(web.wasOnResumeCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
    }
}
