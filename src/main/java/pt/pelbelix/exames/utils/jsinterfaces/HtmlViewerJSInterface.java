/*
 * Exposed to page JavaScript; showHTML logs a marker line, then hands the received HTML and the
 * same log to Utils.showLongString.
 */
package pt.pelbelix.exames.utils.jsinterfaces;

import android.webkit.JavascriptInterface;

import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;

/**
 * Interface javascript que regista nos logs o HTML recebido
 *
 */
public class HtmlViewerJSInterface
{
    CrashLog log= CrashLog.build(HtmlViewerJSInterface.class.getSimpleName());

    @JavascriptInterface
    public void showHTML(String html)
    {
        log.i("showHTML()");
        Utils.showLongString(log, html);
    }
}
