package pt.pelbelix.exames.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pt.pelbelix.exames.utils.CrashLog;

public class UserStateThread implements Runnable {

    CrashLog log = CrashLog.build(UserStateThread.class.getSimpleName());
    String text;

    /**
     * Set by PEApp.startUserStateThread/stopUserStateThread; once false the scheduler shuts down.
     */
    public static volatile boolean isRunning = false;

    public UserStateThread(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        log.i("run()");
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The task repeats every 2 seconds, starting at once, whatever the method name says, until
        // isRunning is cleared.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!isRunning) {
                    scheduler.shutdown();
                    return;
                }
                calledFrom2To2Minutes();
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    public void calledFrom2To2Minutes() {
        log.i("calledFrom2To2Minutes() - text: " + text);
    }
}
