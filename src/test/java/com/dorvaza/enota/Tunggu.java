package com.dorvaza.enota;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test helper: CoroutinesAsyncTask runs doInBackground on real threads, so tests wait for its results. */
public final class Tunggu {
    private Tunggu() {
    }

    /** Runs the main looper until cond holds; fails after 30 s. */
    public static void sampai(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
