/*
 * Holds a static logger tagged with the class name and a static method that takes a pack id.
 */
package pt.pelbelix.exames.threads;

import pt.pelbelix.exames.utils.CrashLog;

public class UtilThread {

    private static CrashLog log = CrashLog.build(UtilThread.class.getSimpleName());

    public static void startDownloadingResources(String packId) {
    }
}
