package pt.pelbelix.exames.utils.fullscreenvideos;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Classe WebChromeClient customizada para a apresentação de vídeos em fullscreen
 */
@SuppressWarnings("all")
public class FullScreenVideoWCC extends WebChromeClient
{
    CrashLog log= CrashLog.build(FullScreenVideoWCC.class.getSimpleName());

    private View mCustomView, mVideoProgressView;

    private WebView wvVideos;

    private WebChromeClient.CustomViewCallback customViewCallback;

    private android.app.ActionBar actionBar;

    private android.support.v7.app.ActionBar supportActionBar;

    private FrameLayout customViewContainer;

    private Activity activity;

    /**
     * Without an action bar, nothing is hidden or shown when the video goes fullscreen.
     */
    public FullScreenVideoWCC(Activity act, WebView wvVideos, FrameLayout customViewContainer)
    {
        this.activity = act;
        this.wvVideos = wvVideos;
        this.customViewContainer = customViewContainer;
    }

    /**
     * If both action bar kinds could be set, the platform ActionBar wins; the constructors only
     * ever set one.
     */
    public FullScreenVideoWCC(Activity act, WebView wvVideos, FrameLayout customViewContainer, ActionBar actionBar)
    {
        this.activity = act;
        this.wvVideos = wvVideos;
        this.customViewContainer = customViewContainer;
        this.actionBar = actionBar;
    }

    public FullScreenVideoWCC(Activity act, WebView wvVideos, FrameLayout customViewContainer, android.support.v7.app.ActionBar supportActionBar)
    {
        this.activity = act;
        this.wvVideos = wvVideos;
        this.customViewContainer = customViewContainer;
        this.supportActionBar = supportActionBar;
    }

    /**
     * The orientation the page asks for is ignored; fullscreen always forces landscape.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {

        log("onShowCustomView()");

        // Caso já exista uma view a ser mostrada, a nova é escondida logo
        if (mCustomView != null)
        {
            callback.onCustomViewHidden();
            return;
        }

        // Fica a activity em modo landscape
        putActivityInLandscape();

        // A non-null mCustomView is the "fullscreen active" flag that onHideCustomView() checks.
        mCustomView = view;
        // Para esconder as views de onShowCustomView() foi usada uma FrameLayout, que em
        // estado "HIDE" fica sem tamanho, só tendo tamanho quando a view está
        // visível
        // Esconde a webview que mostra a lista de vídeos e mostra a FrameLayout onde o vídeo vai ser mostrado
        wvVideos.setVisibility(View.GONE);
        customViewContainer.setVisibility(View.VISIBLE);
        // Adiciona a view que foi recebida de argumento para mostrar o vídeo
        customViewContainer.addView(view);
        // Guarda o callback para ser chamado quando o vídeo for escondido
        customViewCallback = callback;

        // Caso exista uma actionbar deve desaparecer para o vídeo ficar em
        // fullscreen
        if (actionBar != null)
            actionBar.hide();
        else if (supportActionBar != null)
            supportActionBar.hide();
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        // The progress view is inflated lazily, once, and then reused for every video.
        if (mVideoProgressView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(activity);
            mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public void onHideCustomView()
    {
        // This method may be called when nothing is shown. The guard below makes a repeated or
        // early call do nothing.
        super.onHideCustomView();

        log("onHideCustomView()");

        if (mCustomView == null)
            return;

        // Retira a activity do modo landscape
        putActivityInPortrait();

        // Esconde o Fullscreen de videos
        wvVideos.setVisibility(View.VISIBLE);
        customViewContainer.setVisibility(View.GONE);

        // Remove a view que mostra o vídeo em Fullscreen
        mCustomView.setVisibility(View.GONE);
        customViewContainer.removeView(mCustomView);
        // The callback stored in onShowCustomView() must be called so the page knows the video
        // left fullscreen. It runs after the view is removed from the container.
        customViewCallback.onCustomViewHidden();

        // Seta a variável da view com o vídeo em null
        mCustomView = null;

        // Caso exista uma actionbar, mostra-a novamente
        if (actionBar != null)
            actionBar.show();
        else if (supportActionBar != null)
            supportActionBar.show();
    }

    /**
     * Método para colocar a activity em "Modo Landscape"
     */
    private void putActivityInLandscape()
    {
        log("putActivityInLandscape()");
        // The check only avoids re-requesting an orientation that is already requested. The
        // mismatch is logged as an error.
        int orientation = activity.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            loge("putActivityInLandscape() - ERROR, activity already in landscape");
    }

    /**
     * Método para colocar a activity em "Modo Portrait"
     */
    private void putActivityInPortrait()
    {
        log("putActivityInPortrait()");
        // Leaving fullscreen always requests portrait, whatever the orientation was before.
        int orientation = activity.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            loge("putActivityInPortrait() - ERROR, activity already in portrait");
    }

    private void log(String msg) {
        log.i(msg);
    }

    private void loge(String msg){
        log.e(msg);
    }
}
