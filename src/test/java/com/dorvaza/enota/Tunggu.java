package com.dorvaza.enota;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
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

    /** Runs the main looper until no background task runs and none waits to be handed on; fails after 30 s. */
    public static void tugasSelesai() {
        try {
            Field f = CoroutinesAsyncTask.class.getDeclaredField("executor");
            f.setAccessible(true);
            ThreadPoolExecutor ex = (ThreadPoolExecutor) f.get(null);
            sampai(() -> ex.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
