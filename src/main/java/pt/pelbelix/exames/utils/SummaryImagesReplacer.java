/*
 * Rewrites img sources by parsing the HTML with Jsoup and setting each img element's src
 * attribute, using the same rule as the regex-based replacer. Sources starting with "http" are
 * queued in the caller's imagesToDownload set as SummaryImage entries and replaced with
 * localFolderPath/summary+md5. All other sources are kept. The returned text is Jsoup's
 * serialization of the whole document, so a fragment comes back wrapped in html, head and body
 * elements and reformatted.
 */
package pt.pelbelix.exames.utils;

import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pt.pelbelix.exames.models.SummaryImage;

public class SummaryImagesReplacer {

    private CrashLog log = CrashLog.build(SummaryImagesReplacer.class.getSimpleName());
    HashSet<SummaryImage> imagesToDownload;
    String localFolderPath;

    public SummaryImagesReplacer(String localFolderPath, HashSet<SummaryImage> imagesToDownload) {
        this.imagesToDownload = imagesToDownload;
        this.localFolderPath = localFolderPath;
    }

    public String replace(String summaryId, String html) {
        log("start()");
        log("\nOLD HTML: \n" + html);

        Document doc = Jsoup.parse(html);
        Elements images = doc.select("img");

        // An img without src gives "" from attr. That fails the http test, so the element gets an
        // empty src attribute written back.
        for (Element image : images) {
            String oldSrc = image.attr("src");
            String newSrc = replaceSrc(summaryId, oldSrc);
            image.attr("src", newSrc);
        }
        log("\nNEW HTML: \n" + doc.html());
        return doc.html();
    }

    private String replaceSrc(String summaryId, String oldSrc) {
        log("replaceSrc() - summaryId: " + summaryId + " oldSrc: " + oldSrc);
        if (!oldSrc.startsWith("http")) {
            log("replaceSrc() - Image came in Base64, so I wont replace it.");
        }else {
            // The same URL always gives the same id and local path, so repeated images share one
            // file.
            String imageId = "summary" + Utils.md5(oldSrc);
            log("replaceSrc() - imageId: " + imageId);
            SummaryImage summImage = new SummaryImage(imageId, summaryId, oldSrc);
            log("replaceSrc() - Adding summary image to set. imageId: " + imageId + " summaryId: " + summaryId + " oldSrc: " + oldSrc);
            imagesToDownload.add(summImage);
            String newSrc = localFolderPath + "/" + imageId;
            log("replaceSrc() - newSrc: " + newSrc);
            return newSrc;
        }
        return oldSrc;
    }

    /**
     * Discards every message, so the HTML dumps in replace produce no output.
     */
    private void log(String msg) {
    }
}
