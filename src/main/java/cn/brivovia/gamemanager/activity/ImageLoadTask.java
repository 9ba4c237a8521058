/*
 * Two-phase Runnable driven by its private loaded flag. On a worker it downloads url into file,
 * and only on success posts itself to the main thread. There activity.loadBitmap turns the file
 * into a drawable for imageView.
 */
package cn.brivovia.gamemanager.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * Downloads an assistant icon into the icon cache on a worker, then shows it on the main thread in
 * place of the default view.
 */
class ImageLoadTask implements Runnable {
    final AssistantActivity activity;
    final String url;
    final File file;
    final String fileName;
    final ImageView imageView;
    final View defView;
    private boolean loaded;

    ImageLoadTask(AssistantActivity activity, String url, File file, String fileName, ImageView imageView, View defView) {
        this.activity = activity;
        this.url = url;
        this.file = file;
        this.fileName = fileName;
        this.imageView = imageView;
        this.defView = defView;
    }

    @Override
    public void run() {
        if (!loaded) {
            // A failed download leaves loaded false and posts nothing, so the default view stays
            // in place.
            if (ApiUrls.downloadFile(url, file, null)) {
                loaded = true;
                AppExecutor.postToMain(this);
            }
        } else {
            // This branch runs on the main thread because it touches views; a null drawable also
            // leaves the default view shown.
            BitmapDrawable drawable = activity.loadBitmap(file.getAbsolutePath(), fileName);
            if (drawable != null) {
                // The icon is set as the view's background, not as its image content.
                imageView.setBackgroundDrawable(drawable);
                imageView.setVisibility(View.VISIBLE);
                // defView is optional; with null, only imageView is shown.
                if (defView != null) {
                    defView.setVisibility(View.GONE);
                }
            }
        }
    }
}
