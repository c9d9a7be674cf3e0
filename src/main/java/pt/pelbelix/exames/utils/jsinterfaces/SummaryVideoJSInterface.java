package pt.pelbelix.exames.utils.jsinterfaces;

import android.webkit.JavascriptInterface;

import de.greenrobot.event.EventBus;

import pt.pelbelix.exames.eventbus.GetVideoAgainEvent;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Interface javascript para ser injectada numa webview.
 * Preparada especialmente para reagir aos eventos gerados no vídeo da webview
 *
 */
public class SummaryVideoJSInterface
{
    CrashLog log= CrashLog.build(SummaryVideoJSInterface.class.getSimpleName());

    /**
     * Called from page JavaScript. It posts GetVideoAgainEvent on the default EventBus for
     * subscribers to retry the video download.
     */
    @JavascriptInterface
    public void downloadVideoAgain()
    {
        log.i("downloadVideoAgain()");
        // Posta o evento avisando que queremos que seja feita a descarga do vídeo novamente
        EventBus.getDefault().post(new GetVideoAgainEvent());
    }
}
