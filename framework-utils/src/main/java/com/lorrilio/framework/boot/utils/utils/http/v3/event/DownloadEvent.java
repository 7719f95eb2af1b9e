/*
 * Callback contract for download progress: total length, cumulative count, completion.
 */
package com.lorrilio.framework.boot.utils.utils.http.v3.event;

public interface DownloadEvent {
    public void init(long filelength);

    public void count(long count);

    public void end();
}
