/*
 * Rewrites the src of each img tag in an HTML string with a regular expression, leaving the rest
 * of the text as it was. replace passes each regex match to replaceTag, which builds a new src
 * with replaceSrc. replaceSrc adds each http source to the caller's imagesToDownload set as a
 * SummaryImage and points the tag at localFolderPath. Any other source stays unchanged. The set is
 * filled as a side effect, so the caller reads it after replace returns.
 */
package pt.pelbelix.exames.utils;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.pelbelix.exames.models.SummaryImage;

public class FasterSumImgsReplacer {

    private CrashLog log = CrashLog.build(FasterSumImgsReplacer.class.getSimpleName());
    HashSet<SummaryImage> imagesToDownload;
    String localFolderPath;

    public FasterSumImgsReplacer(String localFolderPath, HashSet<SummaryImage> imagesToDownload) {
        this.imagesToDownload = imagesToDownload;
        this.localFolderPath = localFolderPath;
    }

    public String replace(String summaryId, String html) {
        log("start()");
        // Group 1 captures the quoted src value. For <img alt='a' src="x/p.png"> it is x/p.png.
        // [^>]+ needs at least one character between img and src.
        String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        // The \\s*=\\s* allows optional whitespace around the equals sign.
        return replaceImageSources(html, imgRegex, summaryId);
    }

    private String replaceImageSources(String content, String regex, String summaryId) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        // Matcher.appendReplacement takes a StringBuffer. It is sized to the input because the
        // output is usually about as long.
        StringBuffer sb = new StringBuffer(content.length());
        while (matcher.find()) {
            String imgTag = matcher.group();
            String src = matcher.group(1);
            String replacedTag = replaceTag(imgTag, src, summaryId);
            log("replaceImageSources() - replacedTag: " + replacedTag);
            // quoteReplacement keeps any $ or \ in the rebuilt tag from being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacedTag));
        }
        // Copies the text after the last match. Without it everything after the final img tag
        // would be dropped.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String replaceTag(String imgTag, String oldSrc, String summaryId) {
        log("replaceTag() - imgTag: " + imgTag);
        log("replaceTag() - oldSrc: " + oldSrc);
        String srcRegex = "src\\s*=\\s*['\"]([^'\"]+)['\"]";
        String newSrc = replaceSrc(summaryId, oldSrc);
        // Replaces every src attribute in the tag and always writes it with single quotes,
        // whatever quotes the original used.
        return imgTag.replaceAll(srcRegex, "src='" + newSrc + "'");
    }

    private String replaceSrc(String summaryId, String oldSrc) {
        log("replaceSrc() - summaryId: " + summaryId + " oldSrc: " + oldSrc);
        // Anything not starting with "http" (which also covers "https"), such as an inline data
        // URI, is returned as is and not queued.
        if (!oldSrc.startsWith("http")) {
            log("replaceSrc() - Image came in Base64, so I wont replace it.");
        }else {
            // The id depends only on the URL, so the same URL in any summary always maps to the
            // same local file name.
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
     * Discards every message, so the log calls in this class produce no output.
     */
    private void log(String msg) {
    }
}
