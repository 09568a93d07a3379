/*
 * Runs reconciliation on a background Timer. start reads the interval from the app config and
 * schedules a task that starts ReconcilerService to reconcile everything, either once right away
 * or right away and then repeatedly. cancel stops the timer.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;

import java.util.Timer;
import java.util.TimerTask;

public class Reconciler {
    
    private MstrApplication application;
    
    private Timer timer = new Timer();

    public Reconciler(MstrApplication application) {
        this.application = application;
    }
    
    public void start() {
        MobileConfig config = application.getConfigObject();
        long milli = config.getReconcileIntervalInMillis();
        // An interval of zero or less means a single run, since Timer rejects a period that is not
        // positive.
        if (milli <= 0) {
            timer.schedule(new ReconcilerTask(), 0);
        }
        else {
            timer.schedule(new ReconcilerTask(), 0, milli);
        }
    }
    
    public void cancel() {
        timer.cancel();
    }
    
    private class ReconcilerTask extends TimerTask {

        @Override
        public void run() {
            ReconcilerService.startService(application, ReconcilerService.RECONCILE_ALL);                
        }

    }
}
