/*
 * Filename filter for a guide folder: it lower-cases each name, keeps only .png and .jpg files,
 * and drops the reserved start-button, background and indicator names.
 */
package cn.brivovia.gamemanager.activity;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The guide page images of a guide folder: every image but the start button, the background and
 * the page indicator images.
 */
class GuideImageFilter implements FilenameFilter {
    final UserGuideActivity activity;

    GuideImageFilter(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File dir, String name) {
        String lower = name.toLowerCase();
        // Matching ignores case, e.g. Page_Indicator_On.PNG is dropped and 01.JPG is kept; a .jpeg
        // file is never accepted.
        return (lower.endsWith(".png") || lower.endsWith(".jpg")) && !lower.equals("btn_start.png")
                && !lower.equals("bg.png") && !lower.startsWith("page_indicator_");
    }
}
