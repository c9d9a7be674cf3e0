package pt.pelbelix.exames.utils.fullscreenvideos;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Classe WebViewClient customizada para a apresentação de vídeos em fullscreen
 *
 */
public class FSVWebViewClient extends WebViewClient
{
    /**
     * Defers to the default WebViewClient behaviour for every URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
