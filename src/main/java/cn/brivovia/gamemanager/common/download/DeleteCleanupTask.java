/*
 * Runnable reporting the remaining download record count; BackProcMessenger lets it run in either
 * process.
 */
package cn.brivovia.gamemanager.common.download;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageType;

/**
 * Runs after a download record was deleted: tells the pages that the record list changed.
 */
class DeleteCleanupTask implements Runnable {

    final BrivoViaClientApplication app;

    DeleteCleanupTask(BrivoViaClientApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        // The count is read when run executes, so it reflects the deletion if the task runs
        // afterwards.
        BackProcMessenger.send(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE.ordinal(), app.getDataManager().getDownloadRecordCount());
    }
}
