/*
 * FileDownloader connection-count policy that ignores every argument and answers 1, even for large
 * files of known length.
 */
package cn.galbelor.genpai.network.download;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

/**
 * Gives every download a single connection, so each file comes down in one request.
 */
public class DownloaderComponent implements FileDownloadHelper.ConnectionCountAdapter {

    @Override
    public int determineConnectionCount(int downloadId, String url, String path, long totalLength) {
        return 1;
    }
}
