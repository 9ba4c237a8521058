/*
 * Builds the about screen from its layout, setting the header title and a version line formatted
 * with the client's version name. One click handler serves both buttons: back asks the page stack
 * to pop this page, and the update button starts an UpdateChecker with false.
 */
package cn.brivovia.gamemanager.system.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gamemanager.util.UpdateChecker;
import cn.brivovia.gameqq.R;

/**
 * 关于 (PAGE_ID_ABOUT): the client's name and version, and a button that asks the server for a
 * newer client (UpdateChecker, with its toasts).
 */
public class AboutPage extends BasePage implements View.OnClickListener {

    public AboutPage(Context context) {
        super(context, R.layout.native_about_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(R.string.native_about_title);
        ((TextView) findView(R.id.tvAboutVersion)).setText(
                context.getString(R.string.native_about_version, AppVersionHelper.getVersionName(context)));
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.btnCheckUpdate).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
        } else if (v.getId() == R.id.btnCheckUpdate) {
            // The cast holds because pages are built with the activity that shows them as their
            // context, and UpdateChecker is constructed from an Activity.
            new UpdateChecker((Activity) context).check(false);
        }
    }
}
