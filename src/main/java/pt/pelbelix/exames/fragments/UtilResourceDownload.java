/*
 * Hands a list of missing resources to a bus subscriber by wrapping it in a DownloadResourcesEvent
 * and posting it on the default EventBus. The list must not be null, since its size is logged
 * first.
 */
package pt.pelbelix.exames.fragments;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import pt.pelbelix.exames.eventbus.DownloadResourcesEvent;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.utils.CrashLog;

public class UtilResourceDownload {

    private static CrashLog log = CrashLog.build(UtilResourceDownload.class.getSimpleName());

    public static void startDnlMissingResources(ArrayList<Resource> missingResources){

        log.i("startDnlMissingResources() - missingResources size: " + missingResources.size());

        DownloadResourcesEvent event = new DownloadResourcesEvent(missingResources);

        log.i("startDnlMissingResources() - posting event...");

        EventBus.getDefault().post(event);

    }
}
