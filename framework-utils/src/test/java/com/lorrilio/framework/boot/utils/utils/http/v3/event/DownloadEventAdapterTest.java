/*
 * Drives DownloadEventAdapter through a Recorder subclass that logs every change callback, then
 * asserts when callbacks fire and which rate and speed values they carry. Each test calls init
 * with the total length, then count with the number of bytes read so far.
 */
package com.lorrilio.framework.boot.utils.utils.http.v3.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 下载进度回调：进度百分比和速度
 */
class DownloadEventAdapterTest {

    /** 记录每次 change 回调的参数 */
    private static class Recorder extends DownloadEventAdapter {
        final List<Object[]> calls = new ArrayList<>();

        @Override
        protected void change(Long fileLen, Long readCount, Double rate, Double speed, String fmtSpeed) {
            // Stores fileLen, readCount, rate, speed and fmtSpeed in that order, so index 2 is the
            // rate and index 3 the speed.
            calls.add(new Object[] { fileLen, readCount, rate, speed, fmtSpeed });
        }
    }

    @Test
    void rateIsReportedOnlyWhenThePercentageMoves() {
        Recorder event = new Recorder();
        // 进度未变的 count(0) 不采样，只让计算代码先载入；重新 init 后随即 count，与 init 同一毫秒
        event.init(3);
        event.count(0);
        event.init(3);
        // With length 3, counts of 1, 1, 2 and 3 yield three callbacks. The repeated 1 leaves the
        // percentage at 33.33 and is skipped; the others report 66.67 and 100.0, each rounded to
        // two decimal places.
        event.count(1);
        event.count(1);
        event.count(2);
        event.count(3);
        assertEquals(3, event.calls.size());
        assertEquals(33.33, event.calls.get(0)[2]);
        assertEquals(1L, event.calls.get(0)[1]);
        assertEquals(66.67, event.calls.get(1)[2]);
        assertEquals(100.0, event.calls.get(2)[2]);
        assertEquals(3L, event.calls.get(2)[0]);
    }

    @Test
    void unknownLengthSamplesEveryCall() throws InterruptedException {
        Recorder event = new Recorder();
        // A length of 0 means unknown, so every count reports and the rate stays 0.0.
        event.init(0);
        // Ensures some time passes between init and the first count.
        Thread.sleep(5);
        event.count(10);
        event.count(10);
        assertEquals(2, event.calls.size());
        assertEquals(0.0, event.calls.get(1)[2]);
    }

    @Test
    void speedIsBytesPerSecondOverTheSamples() throws InterruptedException {
        Recorder event = new Recorder();
        long start = System.currentTimeMillis();
        event.init(0);
        Thread.sleep(50);
        event.count(500000);
        long elapsed = System.currentTimeMillis() - start;
        double speed = (Double) event.calls.get(0)[3];
        // 耗时在 50 毫秒到 elapsed 毫秒之间
        assertTrue(speed <= 500000 * 1000.0 / 50 + 1, "speed " + speed);
        assertTrue(speed >= 500000 * 1000.0 / elapsed - 1, "speed " + speed);
        String fmt = (String) event.calls.get(0)[4];
        // The formatted speed must have exactly two decimal places followed by a K, M or G unit
        // and B/S.
        assertTrue(fmt.matches("\\d+\\.\\d{2}[KMG]B/S"), fmt);
    }
}
