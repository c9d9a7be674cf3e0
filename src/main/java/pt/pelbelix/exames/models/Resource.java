/*
 * Mutable holder for one resource's metadata and download state, with a debug dump of all fields.
 * equals and hashCode look only at the id, so two objects with the same id but different content
 * count as the same resource in hash-based collections.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * A resource of a question or summary (type IMAGE/AUDIO/PDF/TEXT/STREAM).
 * Equal by id, so sets drop resources shared by several questions.
 */
public class Resource {

	/**
	 * Each instance builds its own logger, which is used only by show().
	 */
	private CrashLog log = CrashLog.build(Resource.class.getSimpleName());

	private String id;
	private String title;
	private String type;
	private String location;
	private String video;
	private int width;
	private int height;
	private String content;
	/**
	 * False until setDownloaded(true) is called; localPath is set separately, and nothing here
	 * keeps the two consistent.
	 */
	private boolean downloaded;
	private String localPath;
	private String url;

	public Resource() {
	}

	public void show() {
		log.i("show() - id: " + id);
		log.i("show() - title: " + title);
		log.i("show() - type: " + type);
		log.i("show() - location: " + location);
		log.i("show() - video: " + video);
		log.i("show() - width: " + width);
		log.i("show() - height: " + height);
		log.i("show() - content: " + content);
		log.i("show() - downloaded: " + downloaded);
		log.i("show() - localPath: " + localPath);
		log.i("show() - url: " + url);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Resource)) {
			return false;
		}
		String otherId = ((Resource) o).id;
		// Null-safe. Two resources with null ids are equal, and instanceof lets a subclass
		// instance equal a Resource with the same id.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and a null id hashes to 0. Changing the id
		// of a resource already in a HashSet leaves it in the wrong bucket.
		return id == null ? 0 : id.hashCode();
	}
}
