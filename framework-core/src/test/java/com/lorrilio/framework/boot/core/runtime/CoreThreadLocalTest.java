/*
 * Pins down how the per-thread value store behaves. Values are kept only between init and remote,
 * a repeated init keeps the existing values, remote drops everything, and each thread has a store
 * of its own.
 */
package com.lorrilio.framework.boot.core.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CoreThreadLocalTest {

    @AfterEach
    void clear() {
        // Clears the store after each test, because JUnit may run the next test on the same
        // thread.
        CoreThreadLocal.remote();
    }

    @Test
    void putBeforeInitIsDropped() {
        CoreThreadLocal.put("userId", "u1");
        // Before init there is no stack at all, so put has nowhere to write.
        assertNull(CoreThreadLocal.getCurrentThreadStack());
        assertNull(CoreThreadLocal.get("userId"));
    }

    @Test
    void initAgainKeepsValues() {
        CoreThreadLocal.init();
        CoreThreadLocal.put("userId", "u1");
        CoreThreadLocal.init();
        assertEquals("u1", CoreThreadLocal.get("userId"));
    }

    @Test
    void remoteClearsUntilNextInit() {
        CoreThreadLocal.init();
        CoreThreadLocal.put("userId", "u1");
        CoreThreadLocal.remote();
        assertNull(CoreThreadLocal.get("userId"));
        CoreThreadLocal.put("userId", "u2");
        // After remote, put is ignored again until the next init.
        assertNull(CoreThreadLocal.get("userId"));
        CoreThreadLocal.init();
        // The new init starts empty, because u2 was never stored.
        assertNull(CoreThreadLocal.get("userId"));
    }

    @Test
    void valuesAreKeptPerThread() throws InterruptedException {
        CoreThreadLocal.init();
        CoreThreadLocal.put("userId", "u1");
        Object[] seen = new Object[1];
        Thread other = new Thread(() -> {
            CoreThreadLocal.init();
            seen[0] = CoreThreadLocal.get("userId");
        });
        other.start();
        other.join();
        // The other thread's own init gave it an empty store, not the main thread's values.
        assertNull(seen[0]);
        assertEquals("u1", CoreThreadLocal.get("userId"));
    }
}
