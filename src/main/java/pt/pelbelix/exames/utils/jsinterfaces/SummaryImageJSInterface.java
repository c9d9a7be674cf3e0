package pt.pelbelix.exames.utils.jsinterfaces;

import android.webkit.JavascriptInterface;

import de.greenrobot.event.EventBus;

import pt.pelbelix.exames.eventbus.ImageClickedEvent;
import pt.pelbelix.exames.eventbus.TryDownloadAgainEvent;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Interface javascript para ser injectada numa webview com imagens.
 *
 */
public class SummaryImageJSInterface
{
    CrashLog log= CrashLog.build(SummaryImageJSInterface.class.getSimpleName());

    /**
     * Called from page JavaScript. It only posts an event on the default EventBus; whoever
     * subscribes does the actual download.
     */
    @JavascriptInterface
    public void tryDownloadAgain()
    {
        log.i("tryDownloadAgain()");
        // Posta o evento avisando que queremos que seja feita a descarga da imagem novamente
        EventBus.getDefault().post(new TryDownloadAgainEvent());
    }

    /**
     * path is passed to the event unchecked and may be null or empty if the page sends that.
     */
    @JavascriptInterface
    public void imageClicked(String path)
    {
        log.i("imageClicked() - path: " + path);
        // Posta o evento avisando que a imagem foi clicada
        EventBus.getDefault().post(new ImageClickedEvent(path));
    }
}
