/*
 * Keeps the CPU awake for a set number of minutes with a partial wake lock. timerReset cancels any
 * pending timer and releases the lock. For a positive time it acquires the lock again and
 * schedules WakeLockTask to release it, while zero or less just leaves it released.
 */
package com.kw.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodWakeLock {

    private final static boolean D=false;
    private final static String TAG="PeriodWakeLock";
    private PowerManager.WakeLock wl;  //only for wakelock
    private Timer wakeLockTimer;
    private TimerTask wakeLockTask;
    private Context context;

    public PeriodWakeLock(Context baseContext){
        context = baseContext;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm!=null) {
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
    }

    public void timerReset(Context context, int time){
        this.context = context;
        if(wakeLockTimer != null){
            wakeLockTimer.cancel();
            wakeLockTimer.purge();
        }

        if (wakeLockTask!= null) {
            wakeLockTask.cancel();
        }

        wakeLockOff();

        if(time>0){
            wakeLockOn();
            wakeLockTimer = new Timer();
            wakeLockTask = new WakeLockTask();
            // time is in minutes, so 3 gives a delay of 60*1000*3 = 180000 ms.
            wakeLockTimer.schedule(wakeLockTask,60*1000*time);
        }
    }

    public void wakeLockOff(){
        if(wl!=null && wl.isHeld()){
            wl.release();
        }
    }

    private void wakeLockOn(){
        if(wl==null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }
        }
        // The acquire carries its own 10-minute timeout, so the system releases the lock then even
        // if the timer delay is longer.
        wl.acquire(10*60*1000L /*10 minutes*/);
    }

    private class WakeLockTask extends TimerTask {
        /**
         * Captures wakeLockTimer when the task is constructed, which timerReset does right after
         * creating the new Timer, so the task cancels its own timer thread.
         */
        private final Timer timer = wakeLockTimer; // timer tego zadania

        @Override
        public void run() {
            wakeLockOff();
            timer.cancel(); // konczy watek timera
        }
    }
}
