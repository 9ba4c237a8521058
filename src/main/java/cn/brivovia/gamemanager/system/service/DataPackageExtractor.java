/*
 * Unpacks one finished data-package download for DownloadService. extract marks the record 6 and
 * streams each zip entry into the folder under extractPath, sending one progress message per
 * entry. It stores record.pkgId under the package's preference key, then sets the record back to 3
 * and tells the pages to clear the extracting state.
 */
package cn.brivovia.gamemanager.system.service;

import android.os.Bundle;

import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded data package (a zip) into its extract path, e.g. the game's obb folder,
 * telling the pages the progress, and remembers the package in pref_extracted_data_package_<pkg>.
 */
class DataPackageExtractor {

    final DownloadService service;
    final DownloadRecord record;

    DataPackageExtractor(DownloadService service, DownloadRecord record) {
        this.service = service;
        this.record = record;
    }

    void extract() {
        service.setStatus(record, 6, 100);
        DownloadService.send(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, record);
        File dir = new File(record.extractPath);
        ZipFile zip = null;
        try {
            zip = new ZipFile(record.targetPath);
            // The canonical folder plus a separator is the prefix every entry must resolve under;
            // the separator keeps a sibling such as obbX from matching a folder named obb.
            String base = dir.getCanonicalPath() + File.separator;
            int count = zip.size(), done = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File target = new File(dir, entry.getName());
                // Canonical paths resolve .. parts, so an entry named ../x fails here and ends the
                // whole extraction through the IOException handler.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("entry outside the extract path: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A file entry need not follow its folder entry, so its parent is created each
                    // time.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("download_record", record);
                // Folders count as entries; with 3 entries, integer division gives 33, 66 and 100.
                bundle.putInt("progress", ++done * 100 / count);
                DownloadService.send(MessageType.PACKAGE_EXTRACTING_DATA_PACKAGE, bundle);
            }
            service.app.getPreferences().edit().putInt("pref_extracted_data_package_" + record.pkgName, record.pkgId).commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zip);
        }
        // Runs after the try block, so an IOException still leaves the record at status 3 and
        // clears the extracting state in the pages.
        service.setStatus(record, 3, 100);
        DownloadService.send(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, record);
    }
}
