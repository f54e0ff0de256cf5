/*
 * Shows a web page inside the app from the "url" and optional "title" intent extras, closing at
 * once when no URL is given. The translate button opens a dialog, and loadTranslated wraps the
 * encoded page address in a translator URL and turns on isTranslating. While that flag is on, the
 * WebViewClient reroutes link clicks outside the translator hosts through the same engine, and
 * injects a script after each load that hides the translator bars. The fields currentUrl and
 * originalUrl are shared by the dialog and both clients: currentUrl holds the last plain page, and
 * originalUrl holds the untranslated address behind a translated page.
 */
package com.soldavex.xiaozhushou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * 内置浏览器（WebView 实现）
 * 
 * 功能：
 * - 加载传入的 URL
 * - 支持返回/刷新
 * - 顶部显示加载进度条
 * - 翻译功能（Google Translate / 有道 / 百度）
 */
public class BrowserActivity extends Activity {

    private WebView webView;
    private ProgressBar loadingBar;
    private TextView urlText;
    private ImageButton btnTranslate;
    /**
     * The last address loaded outside translation mode. It is updated in onPageStarted and
     * shouldOverrideUrlLoading, and a first translation starts from it.
     */
    private String currentUrl;
    /**
     * The untranslated address that the URL bar shows during translation and that 查看原文 reloads. It
     * is set at launch, by loadTranslated and by each intercepted link.
     */
    private String originalUrl;

    // 翻译引擎
    private static final String TRANSLATE_GOOGLE = "https://translate.google.com/translate?hl=zh-CN&sl=auto&tl=zh-CN&u=";
    private static final String TRANSLATE_YOUDAO = "https://fanyi.youdao.com/?cookie=&bdvid=&translateType=auto&from=&to=zh-CHS&url=";
    /**
     * The encoded URL is followed by "&from=auto&to=zh" both in loadTranslated and in
     * shouldOverrideUrlLoading, so the two places must be changed together.
     */
    private static final String TRANSLATE_BAIDU = "https://fanyi.baidu.com/transpage?url=";

    /**
     * JavaScript is enabled because the script injected in onPageFinished through
     * evaluateJavascript only runs with JavaScript on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.browserWebView);
        loadingBar = findViewById(R.id.browserLoading);
        urlText = findViewById(R.id.browserUrlText);
        btnTranslate = findViewById(R.id.browserBtnTranslate);
        ImageButton btnBack = findViewById(R.id.browserBtnBack);
        ImageButton btnReload = findViewById(R.id.browserBtnReload);
        ImageButton btnClose = findViewById(R.id.browserBtnClose);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title == null) title = "内置浏览器";

        TextView titleText = findViewById(R.id.browserTitle);
        titleText.setText(title);

        // 配置 WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        // HTTPS pages may load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 自定义 UA
        String ua = settings.getUserAgentString();
        // Drops the "; wv" token from the default user agent and appends a marker. If the token is
        // absent, replace changes nothing and only the marker is added.
        settings.setUserAgentString(ua.replace("; wv", "") + " CqmuBrowser");

        // 接受 Cookie（含第三方 Cookie）
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it takes this webView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());

        // 按钮事件
        btnBack.setOnClickListener(v -> {
            // The toolbar back button walks the page history first and closes the activity only at
            // its start, like onBackPressed.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });

        btnReload.setOnClickListener(v -> webView.reload());
        btnClose.setOnClickListener(v -> finish());

        // 翻译按钮
        btnTranslate.setOnClickListener(v -> showTranslateMenu());

        // A missing or empty URL finishes the activity, so the listeners set above never fire.
        if (url != null && !url.isEmpty()) {
            currentUrl = url;
            originalUrl = url;
            webView.loadUrl(url);
            urlText.setText(url);
        } else {
            finish();
        }
    }

    /** 显示翻译菜单 */
    private void showTranslateMenu() {
        String[] engines;
        // isTranslating is declared further down. It decides the menu shape: four rows while
        // translating, with 查看原文 first, and three rows otherwise.
        if (isTranslating) {
            engines = new String[]{"查看原文", "切换到 Google 翻译", "切换到有道翻译", "切换到百度翻译"};
        } else {
            engines = new String[]{"Google 翻译", "有道翻译", "百度翻译"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网页翻译");
        builder.setItems(engines, (dialog, which) -> {
            if (isTranslating && which == 0) {
                // 查看原文
                isTranslating = false;
                // Leaves translation mode and reloads the stored source address without building a
                // translator URL.
                if (originalUrl != null) {
                    webView.loadUrl(originalUrl);
                    urlText.setText(originalUrl);
                    currentUrl = originalUrl;
                }
            } else {
                // With the extra 查看原文 row first, subtracting one gives the index the three-item
                // menu would give; while translating, the source page is originalUrl.
                int engineIdx = isTranslating ? which - 1 : which;
                // For example, tapping "切换到百度翻译" while translating gives which 3 and engineIdx 2,
                // which is Baidu. It is applied to originalUrl, so the translator page's own
                // address is not wrapped a second time.
                loadTranslated(isTranslating ? originalUrl : currentUrl, engineIdx);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Set only by loadTranslated and cleared only by 查看原文. Back navigation leaves it as it is.
     */
    private boolean isTranslating = false;

    /**
     * 通过翻译后的 URL 加载网页
     */
    private void loadTranslated(String url, int engine) {
        try {
            String encodedUrl = URLEncoder.encode(url, "UTF-8");
            String translateUrl;
            String engineName;

            // Menu indices 0, 1 and 2 map to Google, Youdao and Baidu, and any other value falls
            // back to Google.
            switch (engine) {
                case 2:
                    translateUrl = TRANSLATE_BAIDU + encodedUrl + "&from=auto&to=zh";
                    engineName = "百度翻译";
                    break;
                case 1:
                    translateUrl = TRANSLATE_YOUDAO + encodedUrl;
                    engineName = "有道翻译";
                    break;
                default: // Google
                    translateUrl = TRANSLATE_GOOGLE + encodedUrl;
                    engineName = "Google 翻译";
                    break;
            }

            // State changes only after the URL is built. If encoding throws, the catch shows a
            // toast and leaves the flag and fields as they were.
            isTranslating = true;
            originalUrl = url;
            Toast.makeText(this, "正在用" + engineName + "翻译...", Toast.LENGTH_SHORT).show();
            webView.loadUrl(translateUrl);
            // The URL bar shows the source address with a suffix, not the translator address.
            urlText.setText(url + " (翻译中)");
        } catch (Exception e) {
            Toast.makeText(this, "翻译失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is paused and resumed along with the activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    /** WebView 客户端（处理页面导航） */
    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // 翻译模式下拦截非翻译站点的链接：替换目标 URL 为译文引擎的翻译 URL
            if (isTranslating && !url.contains("translate.google.com") && !url.contains("fanyi.baidu.com") && !url.contains("fanyi.youdao.com")) {
                originalUrl = url;
                String encodedUrl;
                try {
                    encodedUrl = URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    // When encoding fails, the WebView loads the link untranslated and
                    // isTranslating stays on.
                    return false;
                }
                // 按当前页面所用的翻译引擎构造翻译 URL，无法识别时用 Google
                String pageUrl = webView.getUrl();
                String translateUrl;
                if (pageUrl != null && pageUrl.contains("translate.google.com")) {
                    translateUrl = TRANSLATE_GOOGLE + encodedUrl;
                } else if (pageUrl != null && pageUrl.contains("fanyi.baidu.com")) {
                    translateUrl = TRANSLATE_BAIDU + encodedUrl + "&from=auto&to=zh";
                } else if (pageUrl != null && pageUrl.contains("fanyi.youdao.com")) {
                    translateUrl = TRANSLATE_YOUDAO + encodedUrl;
                } else {
                    translateUrl = TRANSLATE_GOOGLE + encodedUrl;
                }
                webView.loadUrl(translateUrl);
                // Returning true cancels the clicked navigation, because the translated load has
                // already started.
                return true;
            }

            // currentUrl is the address loadTranslated encodes when not translating; while
            // translating, links on the translator hosts may set it, and originalUrl is used.
            currentUrl = url;
            return false; // 让 WebView 自己处理
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingBar.setVisibility(View.VISIBLE);
            if (isTranslating) {
                // During translation the bar shows originalUrl, or the loading URL if originalUrl
                // is null.
                urlText.setText((originalUrl != null ? originalUrl : url) + " (翻译中)");
            } else {
                urlText.setText(url);
                // Also covers loads started by loadUrl, reload and history navigation, which do
                // not pass through shouldOverrideUrlLoading.
                currentUrl = url;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingBar.setVisibility(View.GONE);

            // 注入 JS 隐藏 Google / 百度翻译栏，只保留译文
            if (isTranslating) {
                // Each element is hidden only if it exists, so the script does nothing on pages
                // without it. Forcing the body top to 0 with important priority removes any offset
                // left for a hidden bar.
                String js = "(function(){" +
                    "  var topBar=document.querySelector('.goog-te-banner-frame');" +
                    "  if(topBar){topBar.style.display='none'}" +
                    "  var skiptranslate=document.getElementById('google_translate_element');" +
                    "  if(skiptranslate){skiptranslate.style.display='none'}" +
                    "  var bdTransBar=document.getElementById('app-trans-container');" +
                    "  if(bdTransBar){bdTransBar.style.display='none'}" +
                    "  var body=document.body;" +
                    "  if(body){body.style.setProperty('top','0','important')}" +
                    "})()";
                view.evaluateJavascript(js, null);
            }
        }
    }

    /** WebView Chrome 客户端（加载进度等） */
    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100. The bar hides at 100 or in onPageFinished, whichever
            // comes first, and onPageStarted shows it again.
            loadingBar.setProgress(newProgress);
            if (newProgress >= 100) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }
}
