/*
 * Rewrites $[img id] markers in question content into HTML img tags that point at a local folder.
 * It also adds each referenced image, paired with its question id, to a set the caller supplies,
 * for later download. replaceWidgets finds the markers by regex, replaceWidget picks a handler
 * from the marker's first word, and replaceImg builds the tag and adds to the set. The set is held
 * by reference and keeps filling across calls. localPath can be changed between calls and only
 * affects tags built afterwards.
 */
package pt.pelbelix.exames.utils;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.pelbelix.exames.models.WidgetResource;

public class WidgetReplacer {
	
	CrashLog log = CrashLog.build(WidgetReplacer.class.getSimpleName());
	
	HashSet<WidgetResource> widgetResToDownload;
	String localPath;

	
	public WidgetReplacer(String localPath, HashSet<WidgetResource> widgetResToDownload) {
		
		this.localPath = localPath;
		this.widgetResToDownload = widgetResToDownload;
	}
	
	public String replaceWidgets(String content, String questionId) {
		
		// The lazy group stops at the first ], so "$[img a] and $[img b]" yields two markers, not
		// one that spans both.
		String linkRegex = "\\$\\[(img) (.*?)\\]";
		return replaceWidgetsRegex(content, linkRegex, questionId);
		
	}
	

	private String replaceWidgetsRegex(String content, String regex, String questionId) {
		
		Pattern pattern = Pattern.compile(regex);
	    Matcher matcher = pattern.matcher(content); 

	    StringBuffer sb = new StringBuffer(content.length()); 

	    while (matcher.find()) {
	    	String text = matcher.group();
	    	String replacedText = replaceWidget(text, questionId);

	        // quoteReplacement keeps any $ or \ in the built tag, for example from localPath, from
	        // being read as a group reference by appendReplacement.
	        matcher.appendReplacement(sb, Matcher.quoteReplacement(replacedText));
	    } 

	    matcher.appendTail(sb);
	    
	    return sb.toString();
		
	}
	
	private String replaceWidget(String widgetText, String questionId) {
		
		// Only img reaches case 1 here. getWidgetType can return 2 for doc, but the pattern that
		// replaceWidgets uses only matches img markers.
		int type = getWidgetType(widgetText);
		
		String newText;
		
		switch(type) {
			
			case 1: newText = replaceImg(widgetText, questionId); break;
			default:
                String msg = "replaceWidget() - ERROR, type: '" + type + "' didnt enter any of the cases";
                Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
				newText = null;
		}
		
		return newText;
		
	}
	
	
	private String replaceImg(String widgetText, String questionId) {
		
		String woWidget = stripWidget(widgetText);
		
		String[] parts = woWidget.split(" ");	
		// "$[img ]" splits into a single part, so the id may be missing
		String imageId = parts.length > 1 ? parts[1] : null;
		
		// Two spaces, as in "$[img  a]", split into ["img", "", "a"], which gives an empty id that
		// also ends up here.
		if(imageId == null || imageId.equals("")) {
            String msg = "replaceImg() - ERROR, imageId is null, or empty, will return widget text as it was.";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			return widgetText;
		}
		
		WidgetResource qRes = new WidgetResource(imageId, questionId);
		widgetResToDownload.add(qRes);
		
		// With localPath /data/x and id p1.png this gives <img src='/data/x/p1.png'>.
		String url = localPath + "/" + imageId;
		return "<img src='" + url + "'>";
		
	}
	
	private int getWidgetType(String widgetText) {
		
		int res;
		
		String woWidget = stripWidget(widgetText);
		
		String[] parts = woWidget.split(" ");	
		String typeStr = parts[0];
		if(typeStr.equals("img")) {
			res = 1;
		}
		else if(typeStr.equals("doc")) {
			res = 2;
		}
		else {
            String msg = "getWidgetType() - typeStr: '" + typeStr + "' didnt equal any of the types, will return -1.";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			res = -1;
		}
		return res;
		
	}
	
	// Removes the leading "$[" and the trailing "]"
	private String stripWidget(String widgetText) {
		
		return widgetText.substring(2, (widgetText.length() - 1));
		
	}

	
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}



}
