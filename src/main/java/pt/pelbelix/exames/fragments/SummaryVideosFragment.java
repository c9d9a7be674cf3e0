/*
 * Shows a summary's videos inside a WebView. The summary id travels through the fragment arguments
 * and the video ids are read from the local database. A page holding a loading placeholder is
 * loaded first. Once the page reports 100% progress, a KalturaTask runs with those ids, and its
 * HTML result is pushed into the page through the appendKalturaVideos JavaScript function. A
 * GetVideoAgainEvent from the bus resets the placeholder and repeats the fetch when the device is
 * online. View binding and bus registration happen when the view is created and are undone in
 * onDestroyView.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.eventbus.GetVideoAgainEvent;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.fullscreenvideos.FSVWebViewClient;
import pt.pelbelix.exames.utils.fullscreenvideos.FullScreenVideoWCC;
import pt.pelbelix.exames.utils.jsinterfaces.SummaryVideoJSInterface;
import pt.pelbelix.exames.utils.views.ProperWebView;
import pt.pelbelix.exames.webservice.KalturaTask;
import pt.taltero.lib.util.UtilNetwork;

public class SummaryVideosFragment extends Fragment
                                    implements KalturaTask.KalturaRequester{

    CrashLog log = CrashLog.build(SummaryVideosFragment.class.getSimpleName());

    /* butterknife injections */

    @InjectView(R.id.wv_videos)
    ProperWebView wvVideos;

    /* my stuff */

    private String summaryId;
    /**
     * Filled by getVideosHTML before the page loads and passed as the task arguments by getVideos.
     * It is an empty array when the summary has no videos.
     */
    private String[] videoIds;

    ActionBar actionBar;
    /**
     * Taken from MainActivity and handed to the full-screen chrome client together with the action
     * bar.
     */
    FrameLayout customViewContainer;

    /**
     * Stores the id under the "summaryId" argument key so onCreate can read it back, also when the
     * fragment is recreated from its arguments.
     */
    public static SummaryVideosFragment newInstance(String summaryId) {
        SummaryVideosFragment f = new SummaryVideosFragment();

        Bundle args = new Bundle();
        args.putString("summaryId", summaryId);
        f.setArguments(args);

        return f;
    }

    /****	Android  ****/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set as in newInstance; without them getArguments() returns null and
        // this line throws.
        summaryId = getArguments().getString("summaryId");
        log.i("onCreate() - summaryId: " + summaryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summary_videos, container, false);
        setStuff(rootView);
        return rootView;
    }

    private void setStuff(View rootView){

        // Binding must come first, because every later step uses wvVideos.
        ButterKnife.inject(this, rootView);
        // Paired with unregister in onDestroyView, so the subscription lasts as long as the view.
        EventBus.getDefault().register(this);

        actionBar = UtilActionBar.getActionBar(getActivity());
        // The host must be MainActivity, or this cast throws.
        customViewContainer = ((MainActivity)getActivity()).getFlFullScreenVideo();

        String mimeType = "text/html";
        String encoding = "UTF-8";
        String html = "";

        // Centres each video, limits it to the page width, hides the built-in download control and
        // widens the controls panel 35px inside its clipped enclosure.
        html = html + "<style>video{display: block; margin: 0 auto; max-width:100%;} video::-internal-media-controls-download-button { display:none; } video::-webkit-media-controls-enclosure { overflow:hidden; } video::-webkit-media-controls-panel { width: calc(100% + 35px); }</style>";
        html = html + "<script src='file:///android_asset/www/jquery.js' type='application/javascript'></script>";
        html = html + "<script src='file:///android_asset/www/preparaexames.js'></script>";

        // Page-side function that forwards to the Java bridge registered below under the same
        // global name.
        html = html + "<script type='text/javascript'>function downloadVideoAgain() {SummaryVideoJSInterface.downloadVideoAgain();}</script>";

        // Must run before the page loads: besides returning the placeholder, it fills videoIds,
        // which getVideos needs.
        html = html + getVideosHTML();

        Utils.showLongString(log, "setStuff() - html: " + html);

        wvVideos.addJavascriptInterface(new SummaryVideoJSInterface(), "SummaryVideoJSInterface");

        FSVWebViewClient mWebViewClient = new FSVWebViewClient();
        wvVideos.setWebViewClient(mWebViewClient);

        /* full screen videos; loads the videos once the page has finished loading */

        FullScreenVideoWCC mWebChromeClient = new FullScreenVideoWCC(getActivity(),
                            wvVideos, customViewContainer, actionBar) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the page and its scripts are loaded, so the placeholder div exists before
                // the task result is appended.
                if(newProgress == 100){
                    getVideos();
                }
            }
        };

        wvVideos.setWebChromeClient(mWebChromeClient);

        /* normal stuff */

        wvVideos.getSettings().setJavaScriptEnabled(true);
        wvVideos.getSettings().setAppCacheEnabled(true);
        wvVideos.getSettings().setSaveFormData(true);

        // The asset base URL lets relative references in the page resolve against the app's www
        // assets; the empty last argument is the history URL.
        wvVideos.loadDataWithBaseURL("file:///android_asset/www/", html, mimeType, encoding, "");

    }

    /**
     * Returns only a fixed loading placeholder, but this is also where the ids are loaded: it
     * opens the summary helper, reads the summary's video resources, closes the helper, and maps
     * each resource to its video id.
     */
    private String getVideosHTML(){

        /* getting videos stuff */

        SummarySH helper = new SummarySH(getActivity().getApplicationContext());
        helper.open();
        ArrayList<Resource> videos = helper.getVideos(summaryId);
        helper.close();

        /* mapping videos */

        ArrayList<String> videoList = new ArrayList<String>();
        for(int i = 0 ; i < videos.size() ; i++){
            videoList.add(videos.get(i).getVideo());
        }
        videoIds = new String[videoList.size()];
        // The array is sized exactly to the list, so toArray fills and returns it in the list's
        // order.
        videoIds = videoList.toArray(videoIds);

        /* returning html */

        return "<div class=\"video-kaltura\">" +
                "A carregar vídeos...</div>";
    }

    private void getVideos(){
        // Each call starts a new task; the result comes back through onKalturaFinished.
        new KalturaTask(this).execute(videoIds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.i("onDestroyView()");

        // Nulls wvVideos, which is why the later callbacks check it.
        ButterKnife.reset(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onKalturaFinished(String html){

        log.i("onKalturaFinished() - summaryId: " + summaryId);
        log.i("onKalturaFinished() - html: " + html);

        // An empty result leaves the placeholder showing.
        if(!html.equals("")){

            // Turns the HTML into a JavaScript string literal, e.g. <div class="a"> becomes "<div
            // class=\"a\">", so it can be passed as the function argument.
            String s = JSONObject.quote(html);

            // The task can finish after onDestroyView has cleared the view.
            if(wvVideos != null){

                log.i("onKalturaFinished() - javascript:appendKalturaVideos()");

                wvVideos.loadUrl("javascript:appendKalturaVideos(" + s + ");");

                /* nudge the scroll position by one pixel and restore it */

                int temp_ScrollY = this.wvVideos .getScrollY();
                this.wvVideos.scrollTo(this.wvVideos.getScrollX(), this.wvVideos.getScrollY() + 1);
                this.wvVideos.scrollTo(this.wvVideos.getScrollX(), temp_ScrollY);

            }
        }
    }

    /****	Bus  ****/

    public void onEventMainThread(GetVideoAgainEvent event){
        log.i("onEventMainThread(GetVideoAgainEvent)");
        downloadVideoAgain();
    }

    public void downloadVideoAgain(){

        log.i("downloadVideoAgain()");

        // When offline, nothing is fetched and the page keeps what it already shows.
        if(UtilNetwork.isConnected(getAppCtx())){

            String msgDiv = "<div class=\"video-kaltura\">" +
                    "A carregar vídeos...</div>";

            msgDiv = JSONObject.quote(msgDiv);

            // Puts the loading placeholder back before the new fetch replaces it.
            wvVideos.loadUrl("javascript:appendKalturaVideos(" + msgDiv + ");");
            getVideos();

        } else {
            String msg = "Para conseguires ver os videos liga-te à  Internet.";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /****	Utils  ****/

    private Context getAppCtx(){
        return getActivity().getApplicationContext();
    }

    /****	Lifecycle  ****/

    @Override
    public void onResume() {
        super.onResume();
        log.i("onResume()");
        if(wvVideos != null){
            // The view is null before onCreateView and after onDestroyView, hence the checks here
            // and in onPause.
            wvVideos.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.i("onPause()");
        if(wvVideos != null){
            wvVideos.onPause();
        }
    }
}
