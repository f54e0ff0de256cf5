/*
 * Reuses BrowserActivityTest's build, text and web helpers, so it sees the activity exactly as the
 * tests do; a missing title property passes null, which leaves the title extra out and the default
 * title shows.
 */
package com.soldavex.xiaozhushou;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动入口：以 Robolectric 为宿主，像 Android 一样用带 url、title 的 Intent 启动 BrowserActivity，
 * 并打印屏幕所示内容。用法见 README；不在普通测试中运行。
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserStart {

    @Test
    public void start() {
        // An absent url property becomes an empty string, which makes the activity finish; that
        // case is handled just below.
        BrowserActivity activity = BrowserActivityTest.build(System.getProperty("url", ""),
                System.getProperty("title")).setup().get();
        if (activity.isFinishing()) {
            System.out.println("活动已关闭（url 为空）");
            return;
        }
        System.out.println("标题栏: " + BrowserActivityTest.text(activity, R.id.browserTitle));
        System.out.println("地址栏: " + BrowserActivityTest.text(activity, R.id.browserUrlText));
        System.out.println("WebView 加载: " + BrowserActivityTest.web(activity).getLastLoadedUrl());
    }
}
