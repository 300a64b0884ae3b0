package com.welnora.findthedifference;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import logging.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * running is static, so start(), stop() and release() on any instance affect every GameTimer.
 */
public class GameTimer {
    static boolean running;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future tickFuture;
    private final WeakReference selfRef = new WeakReference<>(this);
    private TickListener listener;
    private long lastNanoTime;
    private Handler handler;
    private final Runnable tickTask;

    public GameTimer(TickListener listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        // Reposts itself every 1000 ms while running is true, in place of any other pending tick,
        // so one chain runs. Once running goes false the chain ends, and only start() begins it
        // again. Ticks run on the main thread only: the executor's first run ticks nothing.
        this.tickTask = new Runnable() {
            @Override
            public void run() {
                GameTimer self = (GameTimer) selfRef.get();
                if (self == null) return;

                if (GameTimer.running && Looper.myLooper() == Looper.getMainLooper()) {
                    float deltaTime;
                    long now = SystemClock.elapsedRealtimeNanos();
                    // Nanoseconds to milliseconds. For example, a gap of 1,000,000,000 ns gives
                    // 1000.0.
                    deltaTime = ((now - GameTimer.this.lastNanoTime) / 1000000.0f);
                    self.lastNanoTime = now;
                    if (self.listener != null) {
                        self.listener.onTick(deltaTime);
                    }
                    if (self.handler != null) {
                        self.handler.removeCallbacks(this);
                        self.handler.postDelayed(this, 1000L);
                    }
                }
            }
        };
        tickFuture = executor.submit(tickTask);
        start();
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        GameTimer.running = running;
    }

    void release() {
        try {
            running = false;

            handler = null;
            listener = null;
            tickFuture.cancel(true);
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        } catch (NullPointerException e) {
            ErrorLogger.log(e);
            Log.e("cleanUp: ", "error clock");
        }
    }

    public void start() {
        // Resetting the baseline first keeps the first tick from counting time spent stopped. A
        // tick still pending from before a stop is replaced, so a single chain runs.
        lastNanoTime = SystemClock.elapsedRealtimeNanos();
        running = true;
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 1000L);
    }

    public void stop() {
        running = false;
    }

    public interface TickListener {
        void onTick(float deltaTimeMs);
    }
}
