/*
 * Tracks download progress and speed. init records the total length and start time. Each count
 * call passes the cumulative bytes read; when the percentage changes, it stores a sample of bytes
 * and milliseconds since the previous accepted call. The newest samples are then averaged into a
 * speed that is handed to change for subclasses.
 */
package com.lorrilio.framework.boot.utils.utils.http.v3.event;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.tools.DoubleUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadEventAdapter implements DownloadEvent {
    private long startTime;
    private Long fileLength;
    private Double rate;
    private Long readcount;
    private List<Speed> speeds = new ArrayList<>();

    private class Speed {
        private Long readadd;
        private Long timeadd;
        public Speed(Long readadd, Long timeadd) {
            this.readadd = readadd;
            this.timeadd = timeadd;
        }
    }
    /**
     * Must run before count, which reads the length, percentage and byte count set here.
     */
    @Override
    public void init(long filelength) {
        this.fileLength = filelength;
        this.startTime = System.currentTimeMillis();
        readcount = 0l;
        rate = 0.0;
    }

    @Override
    public void end() {
    }

    @Override
    public void count(long count) {

        // The percentage is rounded to two decimals, e.g. 512 of 2048 bytes gives 25.0; calls that
        // leave it unchanged return early, so no sample is taken.
        if (fileLength > 0) {
            Double r = DoubleUtil.precise(count, fileLength, "/", 4);
            r = DoubleUtil.precise(r, 100d, "*", 2);
            if (r.doubleValue() == rate.doubleValue()) {
                return;
            }
            rate = r;
        }

        Long readadd = count - readcount;
        Long timeadd = System.currentTimeMillis() - startTime;
        // 只保留最近100个采样
        while (speeds.size() >= 100) {
            speeds.remove(0);
        }
        speeds.add(new Speed(readadd, timeadd));
        // Reset so the next sample measures only the interval since this call.
        startTime = System.currentTimeMillis();
        this.readcount = count;
        computeSpeed();
    }

    private void computeSpeed() {
        Long time = 0l;
        Long read = 0l;
        for (Speed speed : speeds) {
            time += speed.timeadd;
            read += speed.readadd;
        }
        // Bytes per millisecond times 1000 gives bytes per second, e.g. 3000 bytes over 1500 ms
        // gives 2000.
        Double s = DoubleUtil.precise(read, time, "/", 6);
        s = DoubleUtil.precise(s, 1000d, "*", 0);
        String lastspeed = StringUtil.byteToSize(s.longValue()) + "/S";
        change(fileLength, readcount, rate, s, lastspeed);
    }

    // 进度变化回调，由子类覆盖
    protected void change(Long fileLen, Long readCount, Double rate, Double speed, String fmtSpeed) {
    }

}
