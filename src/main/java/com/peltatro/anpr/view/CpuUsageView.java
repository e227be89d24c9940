/*
 * Draws a bar whose height follows this process's share of total CPU time, refreshed about once a
 * second. A background thread owns a CpuSampler that reads the kernel's /proc counters, computes
 * the usage between two samples, stores it in cpuLoad and posts an invalidate; onDraw then paints
 * the bar from the bottom up. The thread runs while monitorThread still refers to it. Detaching
 * from the window clears the field, and attaching again starts a new thread if none is set.
 * Monitoring already starts in the constructor.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CpuUsageView extends View {

    private int barColor = Color.GREEN;
    private float cpuLoad = 0.0f;
    /**
     * Identity of the current sampling thread; it is volatile so the loop sees the value cleared
     * on the UI thread.
     */
    private volatile Thread monitorThread;

    private class CpuSampler {
        /**
         * Counters from the previous sample, which stay -1 until the first sample is taken.
         */
        private long prevTotalTime = -1, prevProcessTime = -1;
        /**
         * Set to false on any read or parse failure, which ends the sampling loop.
         */
        private boolean running = true;

        /**
         * Returns the process's CPU ticks from /proc/<pid>/stat, where zero-based fields 13 to 16
         * are the user and system time of the process and of its waited-for children. It returns 0
         * on failure.
         */
        private long readProcessTime() {
            int pid = Process.myPid();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(String.format("/proc/%d/stat",  pid)));
                String line = reader.readLine();
                // The limit of 20 splits only the leading fields, and fields 13 to 16 are well
                // inside it.
                String []values = line.split("[ ]+", 20);
                long ownTime = Long.parseLong(values[13]) + Long.parseLong(values[14]);
                long childTime = Long.parseLong(values[15]) + Long.parseLong(values[16]);
                return ownTime + childTime;
            } catch (Exception ex) {
                ex.printStackTrace();
                running = false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }

        /**
         * Sums the seven counters after the cpu label on the first line of /proc/stat (user, nice,
         * system, idle, iowait, irq, softirq), which are the machine's ticks over all CPUs. It
         * returns 0 on failure.
         */
        private long readTotalTime() {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(String.format("/proc/stat")));
                String line = reader.readLine();
                String []values = line.split("[ ]+", 9);
                long total = Long.parseLong(values[1]) + Long.parseLong(values[2]) + Long.parseLong(values[3]) +
                        Long.parseLong(values[4]) + Long.parseLong(values[5]) + Long.parseLong(values[6]) + Long.parseLong(values[7]);

                return total;
            } catch (Exception ex) {
                ex.printStackTrace();
                running = false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }

        /**
         * Usage is the process ticks divided by the total ticks since the previous call. For
         * example, total 1000 then 1400 and process 200 then 300 give 100 / 400 = 0.25. The first
         * call only records the counters and returns 0, and so does an interval with no total
         * ticks.
         */
        public float computeUsage() {
            long totalTime = readTotalTime();
            long processTime = readProcessTime();
            float result = 0.0f;

            if (prevTotalTime != -1) {
                long elapsedTotal = totalTime - prevTotalTime;
                if (elapsedTotal > 0) {
                    long elapsedProcess = processTime - prevProcessTime;
                    result = elapsedProcess / (float)elapsedTotal;
                }
            }

            prevTotalTime = totalTime;
            prevProcessTime = processTime;
            return result;
        }

        public boolean isRunning() {
            return running;
        }
    }

    public CpuUsageView(Context context) {
        super(context);
        initView(context);
    }

    public CpuUsageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CpuUsageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CpuUsageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        startMonitoring();
    }

    private void startMonitoring() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CpuSampler sampler = new CpuSampler();

                // The loop ends once monitorThread points to another thread or the sampler stops;
                // detaching the view from its window clears it.
                while (Thread.currentThread() == monitorThread) {
                    if (!sampler.isRunning()) {
                        break;
                    }

                    // cpuLoad is written on this thread and read by onDraw; postInvalidate
                    // schedules the redraw from off the UI thread.
                    cpuLoad = sampler.computeUsage();
                    postInvalidate();

                    // Pauses about one second between samples, so a detach is noticed only after
                    // the current pause ends.
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        monitorThread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructors already start a thread, so this only starts a new one after a detach
        // has cleared the field.
        if (monitorThread == null) {
            startMonitoring();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        monitorThread = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // barHeight is the top edge of the bar. For example, a 200 px canvas and a load of 0.25
        // give a top of 150, so the lower 50 px are filled.
        int barHeight = (int) (canvas.getHeight() * (1.0f - cpuLoad));
        Rect barRect = new Rect(0, barHeight, canvas.getWidth(), canvas.getHeight());
        Paint selectedPaint = new Paint();
        selectedPaint.setColor(barColor);
        canvas.drawRect(barRect, selectedPaint);
    }
}
