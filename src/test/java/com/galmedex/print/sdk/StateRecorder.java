package com.galmedex.print.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The caller's Handler: keeps each connect state that a port posts to it. */
public class StateRecorder extends Handler {

    public final List<Integer> states = new CopyOnWriteArrayList<>();

    public StateRecorder() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        states.add(msg.what);
    }

    public void await(int state) {
        waitUntil(() -> states.contains(state));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
