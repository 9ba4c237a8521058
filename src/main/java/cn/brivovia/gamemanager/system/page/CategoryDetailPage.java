/*
 * A BaseWebViewPage on the main web layout that falls back to the category detail template when no
 * URL is given.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of one game category: the URL it is given, or the category template.
 */
public class CategoryDetailPage extends BaseWebViewPage {

    public CategoryDetailPage(Context context) {
        super(context, "/category/detail.html");
    }
}
