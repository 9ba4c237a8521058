/*
 * Gives BaseWebViewPage its template path; all loading and display live in the base class.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page for a remote target (a notification's or a script's web address), or the remote template.
 */
public class RemotePage extends BaseWebViewPage {

    public RemotePage(Context context) {
        super(context, "/remote.html");
    }
}
