/*
 * Shows one stored summary as an HTML page in a WebView, downloading any missing resource files
 * first. onCreate reads the summary id and the tab flag from the arguments. onCreateView opens the
 * database helper, registers for bus events and calls setStuff, which either starts a download
 * behind a loader and returns, or builds the page with prepareContent and loads it. The
 * finished-download handler re-runs setStuff only while isDownloadingResources is set, and
 * progress events only update the loader text. The helper and the bus registration last from the
 * first created view until onDestroy, but the injected views are cleared in onDestroyView, so the
 * download handlers check getView() before touching them.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.ImageActivity;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.eventbus.ImageClickedEvent;
import pt.pelbelix.exames.eventbus.ProgressUpdateEvent;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.eventbus.TryDownloadAgainEvent;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.Summary;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilLoader;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.jsinterfaces.SummaryImageJSInterface;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.util.UtilScreenSizes;

/**
 * Fragment that shows a summary detail. The html is directly from the summary, but then it's changed
 * to add summary css, and to replace the MathML elements with MathJax markup.
 */
public class SummaryDetailFragment extends Fragment implements ResumableFragment {
    private static final String TAG = SummaryDetailFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate; when it is null, onCreateView skips all loading and the
     * layout stays as inflated.
     */
    private String summaryId;
    /** Extra padding needs to be added when it's single pane. */
    @InjectView(R.id.view_action_bar_padding) View vActionBarPadding;
    /**
     * In tabs, setStuff sets its padding and margins to zero.
     */
    @InjectView(R.id.rl_rounded_corners) RelativeLayout rlRoundedCorners;
    /**
     * In setStuff it gets JavaScript enabled, the SummaryImageJSI interface and the assembled
     * page.
     */
    @InjectView(R.id.wv_summary_content) WebView wvSummaryContent;
    /** Loader thing */
    @InjectView(R.id.rl_loader) RelativeLayout rlLoader;
    @InjectView(R.id.iv_spinning_loader) ImageView ivLoader;
    /**
     * Holds the download message, which the ProgressUpdateEvent handler extends with progress
     * text.
     */
    @InjectView(R.id.tv_message) TextView tvMessage;
    /** Summary thingies*/
    private Summary summary;
    /**
     * Opened in initializeStuff and kept open for setStuff and tryDownloadAgain; it is closed when
     * a new view replaces it and in onDestroy.
     */
    private SummarySH summaryHelper;
    /**
     * When true, the action bar is left untouched and the container's padding and margins are
     * zeroed; when false, the padding view is shown and the title and back button are set.
     */
    boolean isInTabs;
    CrashLog log = CrashLog.build(TAG);
    /** Flag to avoid acting twice on ResourcesDnlFinishedEvent event */
    boolean isDownloadingResources = false;


    /**
     * Returns a new instance of this fragment
     */
    public static SummaryDetailFragment newInstance(String summaryId, boolean isInTabs) {
        // Both values travel in the arguments Bundle, so onCreate reads them again when the system
        // recreates the fragment.
        SummaryDetailFragment f = new SummaryDetailFragment();
        Bundle args = new Bundle();
        args.putString("summaryId", summaryId);
        args.putBoolean("isInTabs", isInTabs);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments that newInstance sets.
        Bundle args = getArguments();

        summaryId = args.getString("summaryId");
        if (summaryId == null){
            log.e("onCreate() - summaryId came null");
        } else {
            log("onCreate() - summaryId received: "+summaryId);
        }

        // A missing key reads as false, which means the single-pane layout.
        isInTabs = args.getBoolean("isInTabs");
        log.i("onCreate() - isInTabs: "+isInTabs);
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_summary_detail, container,
                false);
        // The views must be bound before initializeStuff and setStuff, because both use them.
        ButterKnife.inject(this, rootView);

        if (summaryId != null) {
            initializeStuff(inflater, container, rootView);
            setStuff();
        }

		return rootView;
		
	}

    /**
     * Runs once per created view: it swaps in a freshly opened SummarySH, records the screen view,
     * registers on the default EventBus and, in single pane, shows the action-bar padding.
     */
    private void initializeStuff(LayoutInflater inflater, ViewGroup container, View rootView) {
        // A view created again for this fragment replaces the helper the earlier view opened.
        closeHelpers();
        summaryHelper = new SummarySH(getActivity());
        /** Google analytics */
        UtilAnalytics.sendScreenView(getActivity(), "SummaryDetail");
        /** App screen tracking */
        PEApp.trackScreen(getActivity().getApplicationContext(), "SummaryDetail");
        /** Register event bus, unless a view created earlier for this fragment already did */
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        /** Try to open db connection */
        openHelpers();
        if (!isInTabs) {
            /** Add extra padding to avoid content going behind the action bar when it's single pane */
            vActionBarPadding.setVisibility(View.VISIBLE);
        }
    }


    private void openHelpers() {
        summaryHelper.open();
    }

    private void closeHelpers() {
        // The null check covers the first view, when no helper exists yet.
        if (summaryHelper != null) {
            summaryHelper.close();
        }
    }

    /**
     * Loads the summary and renders it; it can run several times per view: from onCreateView,
     * after a download finishes, and from tryDownloadAgain. When resources are missing and the
     * device is online, it starts their download and returns without rendering. When offline, it
     * shows a dialog and renders with placeholders.
     */
    private void setStuff() {
        if (isInTabs) {
            rlRoundedCorners.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rlRoundedCorners.getLayoutParams();
            lParams.setMargins(0, 0, 0, 0);
        }

        summary = summaryHelper.getSummary(summaryId);
        // An unknown id leaves the WebView empty and skips the resource check.
        if (summary == null){
            log("setStuff() - summary came null");
            return;
        }

        String html = summary.getContent();
        Utils.showLongString(log, "setStuff() - untouched html: "+html);

        // Queried on every run, so a run after a finished download sees only what is still
        // missing.
        ArrayList<Resource> missingResources = summaryHelper.getNotDownloadedResources(summaryId);
        if (!missingResources.isEmpty()){ /** There are missing resources! */
            log.i("setStuff() - There are missing resources, will start downloading them.");
            if (UtilNetwork.isConnected(getActivity())) {
                startDnlMissingResources(missingResources);
                return;
            } else {
                String title = "Internet Desligada";
                String msg = "Não foi possível descarregar os recursos. Verifica a tua ligação à Internet e tenta novamente." +
                        " Entretanto é possível veres o resumo, mas sem os recursos em falta.";
                Utils.showOkDialog(getActivity(), title, msg, "OK");
                // Images whose files are absent become retry boxes, so the rest of the summary can
                // still be read.
                html = showPlaceholders(html);
            }
        }

        if (summary == null){
            log("setStuff() - summary came null");
        } else {
            setActionBarNavDrawer();
            html = prepareContent(html);
            Utils.showLongString(log, "html: "+html);
            wvSummaryContent.setWebChromeClient(new WebChromeClient());
            // JavaScript is needed for the math conversion, the jQuery click handler and the retry
            // buttons, which call the object registered as SummaryImageJSI.
            wvSummaryContent.getSettings().setJavaScriptEnabled(true);
            wvSummaryContent.addJavascriptInterface(new SummaryImageJSInterface(), "SummaryImageJSI");
            // The asset base URL makes the relative 'www/...' and 'MathJax/...' paths in the page
            // resolve to files in the app's assets folder.
            wvSummaryContent.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");

            /** Set sub cat as opened */
            setSummarySubCatAsOpened();
        }
    }

    /**
     * Replaces each img whose src is not an existing file path with its own copy of the retry box.
     * For example, with two images where only the first file is on disk, the first is kept and the
     * second becomes the box. The box is parsed anew for each image so that every replacement is a
     * separate element.
     */
    private String showPlaceholders(String html) {
        Document doc = Jsoup.parse(html);
        String divHtml = "<div class='nointernet-info'><img src='file:///android_asset/www/nonetwork@2x.png' alt='' /><button onclick='SummaryImageJSI.tryDownloadAgain()'>Tentar novamente</button></div>";
        Elements images = doc.select("img");
        for (Element image : images) {
            // The src attribute is used as a file path just as it stands.
            File imgFile = new File(image.attr("src"));
            if (!imgFile.exists()) {
                Document divDoc = Jsoup.parseBodyFragment(divHtml);
                Element div = divDoc.body().child(0);
                image.replaceWith(div);
            }
        }
        // Jsoup writes out the whole parsed document, so the result can carry html, head and body
        // tags around the original fragment.
        String newHtml = doc.html();


        Utils.showLongString(log, "showPlaceholders() - newHtml: \n"+newHtml);
        return newHtml;
    }

    private void checkFiles() {
        log.i("checkFiles()");
        File intStorageDir = Utils.getResourcesFolder(getActivity().getApplicationContext());
        SummarySH helper = new SummarySH(getActivity().getApplicationContext());
        helper.open();
        ArrayList<Resource> resources = helper.getResources(summaryId);
        helper.close();
        for (Resource res : resources) {
            res.show();
            File file = new File(intStorageDir + "/" + res.getId());
            log.i("checkFiles() - exists?: " + file.exists() + " file: " + file.getAbsolutePath());

        }
    }

    /**
     * Records the summary's sub category as opened on a background-priority thread, so the
     * database write stays off the main thread.
     */
    private void setSummarySubCatAsOpened() {
        Thread thread = new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                markSubCatAsOpened();
            }
        };
        thread.start();
    }

    private void markSubCatAsOpened() {
        // Uses the current user and pack ids together with the sub category of the summary set by
        // the last setStuff.
        CurrentUserPack cup = Utils.getCurrentUserPack(getActivity().getApplicationContext());
        SubCatProgressSH helper = new SubCatProgressSH(getActivity().getApplicationContext());
        helper.open();
        helper.setAsOpened(cup.userId, cup.packId, summary.getSubCategoryId());
        helper.close();
    }

    /**
     * Downloads the missing resources
     * @param missingResources - resources to be downloaded
     */
    private void startDnlMissingResources(ArrayList<Resource> missingResources) {
        log.i("startDnlMissingResources()");
        /** Show loader and message */
        UtilLoader.showLoader(getActivity().getApplicationContext(), true, ivLoader);
        tvMessage.setText("A descarregar os recursos do resumo...");
        rlLoader.setVisibility(View.VISIBLE);
        /** Start the download, or hand it to the main download thread if it's already running */
        isDownloadingResources = true;
        // The choice depends on a static flag that ThreadDownload exposes.
        if (!ThreadDownload.isMainDownloadThreadRunning) {
            ThreadDownload.downloadResources(getActivity().getApplicationContext(), missingResources);
        } else {
            UtilResourceDownload.startDnlMissingResources(missingResources);
        }
    }

    /**
     * Event received when missing resources have finished downloading
     * @param event - the event
     */
    public void onEventMainThread(ResourcesDnlFinishedEvent event) {
        log.i("onEvent(ResourcesDnlFinishedEvent) - received ResourcesDnlFinishedEvent!!!!");
        // Finish events are ignored unless this fragment is waiting for a download, and the flag
        // is cleared at once so each download is handled only once.
        if (!isDownloadingResources) {
            log.i("onEventMainThread(ResourcesDnlFinishedEvent) - isDownloadingResources is false, so i want do anything");
            return;
        }
        isDownloadingResources = false;
        // Without a view (destroyed while the fragment stays) there is nothing to show; a new
        // view runs setStuff itself.
        if (getView() == null) {
            return;
        }
        rlLoader.setVisibility(View.GONE);
        UtilLoader.showLoader(getAppCtx(), false, ivLoader);
        // Runs setStuff again, which queries the missing resources anew; if some are still missing
        // and the device is online, another download starts.
        setStuff();
    }

    private Context getAppCtx(){
        return getActivity().getApplicationContext();

    }

    /**
     * Event received when a download progresses
     * @param event
     */
    public void onEventMainThread(ProgressUpdateEvent event) {
        // The message is the fixed text followed by the event's progress value, shown only while
        // waiting and while a view exists.
        if (isDownloadingResources && getView() != null) {
            String message = "A descarregar os recursos do resumo... ";
            message+= event.getProgress();
            tvMessage.setText(message);
        }
    }

    /**
     * Builds the full page. The head holds inline CSS for body padding, image and table widths and
     * the retry box, plus a phone stylesheet link unless the device is a tablet. The body holds
     * the summary html followed by all the scripts.
     */
    private String prepareContent(String html) {
        // The string is never passed to a formatter, so each % reaches the CSS as written.
        String css = "body { padding: 20px; }" +
                " table{ max-width:100%; }" +
                " img {" +
                "height: auto;" +
                "max-width: 100%;}";

        css+= ".nointernet-info{background:#EAEAEA; text-align:center; text-shadow:1px 1px #000; color:#fff; padding: 30px 0;}";
        css+= ".nointernet-info img{width:70px;height: 70px;display: block;margin: 0 auto 20px;opacity: 0.6;}";
        css+= ".nointernet-info button{background: rgb(0, 175, 236);border-radius: 5px;color:#fff;border:0;height: 32px;text-align: center;padding: 0 10px;font-size: 17px;font-family: NettoOT, sans-serif;white-space: nowrap;}";

        StringBuilder sb = new StringBuilder();
        String extraCSS = "";
        if (!UtilScreenSizes.isTablet(getAppCtx())) {
            extraCSS = "<link href='www/style_summary_phone.css' rel='stylesheet' type='text/css'>";
        }
        sb.append("<HTML><HEAD><style>"+css+"</style>"+extraCSS+"</HEAD><body>");
        sb.append(html);
        /** Append replacer for mathjax tex thingies*/
        String replacScr = "<script>console.log('Starting replace of mathml tex widgets...');" +
                "var spans = document.getElementsByClassName('math-tex');" +
                "    for(var i=0;i<spans.length;i++){" +
                "        \tvar span = spans[i]; span.removeAttribute('style');" +
                "        \tvar decoded = decodeURIComponent(span.dataset.ckeWidgetData);" +
                "   \tconsole.log('Current decoded: '+decoded);\t" +
                "            \ttry {" +
                "             \t\tvar mathjax = JSON.parse(decoded);" +
                "              \t\t   \t\tmathjax.math = mathjax.math.substr(2, mathjax.math.length - 4);" +
                "            \t\tmathjax.math = mathjax.math.replace(/cfrac/g, 'frac');" +
                "  \t\tmathjax.math = mathjax.math.replace(/dfrac/g, 'frac');" +
                "          \t\tmathjax.math = mathjax.math.replace(/leqslant/g, 'leq');" +
                "\t\tmathjax.math = mathjax.math.replace(/geqslant/g, 'geq');" +
                "            \t\tmathjax.math = mathjax.math.replace('<', '&lt;');" +
                "            \t\tmathjax.math = mathjax.math.replace('>', '&gt;');" +
                "            \t\tmathjax.math = '$'+mathjax.math+'$';" +
                "            \t\tspan.innerHTML = mathjax.math;" +
                "  \t\tconsole.log('Replaced span.innerHTML: '+span.innerHTML);" +
                "          \t} catch(err) {" +
                "            \t}" +
                "            }console.log('Mathml  tex widgets replacement finished...');</script>" +
                "<style>.cke_reset{display: none;}</style>" +
                "<meta http-equiv='X-UA-Compatible' content='IE=edge' />" +
                "<script type='text/x-mathjax-config'>MathJax.Hub.Config({" +
                "\textensions: ['tex2jax.js']," +
                "\ttex2jax: {inlineMath: [['$','$']]}," +
                "\timageFont: null," +
                "\tSVG: {" +
                "\t    linebreaks: { automatic: true }" +
                "\t}," +
                "\tconfig: ['TeX-AMS-MML_SVG.js']" +
                "});</script>";
        // This script runs where it stands, after the summary html, so the math-tex spans already
        // exist. For each span it decodes the widget data as JSON and strips two characters from
        // each end of the math text. It maps cfrac and dfrac to frac, and leqslant and geqslant to
        // leq and geq. It then wraps the result in $ signs, the inline delimiter in the MathJax
        // config; for example \(x\) becomes $x$. A span whose data fails to parse is left as it
        // was.
        sb.append(replacScr);

        /** Add scripts */
        sb.append("<script src='www/jquery.js' type='application/javascript'></script>");
        // Waits for document ready, then makes every img, including the retry box icon, pass its
        // src to SummaryImageJSI.imageClicked when tapped.
        sb.append("<script>$(document).ready(function(){" +
                "$('img').on('click', function(){" +
                "SummaryImageJSI.imageClicked($(this).attr('src'));" +
                "});" +
                "});</script>");
        /** Add Mathjax scripts */
        sb.append(this.getMathJaxScripts());
        sb.append("</body></HTML>");

        return sb.toString();
    }

    /**
     * MathJax.js is appended last, after the text/x-mathjax-config block and the span rewrite, so
     * its configuration is present when MathJax starts; the style hides MathJax's status message
     * box.
     */
    private String getMathJaxScripts() {
        String scripts = "";
        scripts += "<style>#MathJax_Message{display:none;}</style>";
        scripts += "<script type='text/javascript' src='MathJax/MathJax.js'></script>";
        return scripts;
    }

    public void onEventMainThread(TryDownloadAgainEvent event) {
        log.i("onEventMainThread(TryDownloadAgainEvent)");
        tryDownloadAgain();
    }

    private void tryDownloadAgain() {
        log.i("tryDownloadAgain()");
        // Checks the database again: if nothing is missing it just renders again; otherwise it
        // downloads when online, or shows a short toast when offline.
        ArrayList<Resource> missingResources = summaryHelper.getNotDownloadedResources(summaryId);
        if (missingResources.isEmpty()) {
            log.i("imageClicked() - missingResources are empty!");
            setStuff();
        } else {
            if (UtilNetwork.isConnected(getActivity())) {
                startDnlMissingResources(missingResources);
            } else {
                String msg = "Para fazer o download dos recursos ligue a  Internet, por favor.";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEventMainThread(ImageClickedEvent event) {
        log.i("onImageClickedEvent() - path: "+event.getPath());
        // Opens ImageActivity for the path of the tapped image.
        Intent i = ImageActivity.getIntent(getActivity(), event.getPath());
        startActivity(i);
    }

    @Override
    public void onResumeFragment() {
        setActionBarNavDrawer();
    }

    private void setActionBarNavDrawer() {
        // In tabs nothing is changed; in single pane the title is set only once a summary has
        // loaded.
        if (!isInTabs) {
            UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
            UtilActionBar.enableActionBarPadding(getActivity(), false);
            if (summary != null) {
                UtilActionBar.setActionBarTitle(getActivity(), summary.getTitle());
            }
            UtilActionBar.showBackButton(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views; the event bus stays registered until onDestroy, so the event
        // handlers that touch views check that the view is still there.
        ButterKnife.reset(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper and the bus registration are released here rather than in onDestroyView,
        // because they outlive each single view.
        closeHelpers();
        EventBus.getDefault().unregister(this);
    }

    private void log(String msg){
        log.i(msg);
    }

}
