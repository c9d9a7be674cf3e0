package pt.pelbelix.exames.models;

/**
 * An image of a summary to download: the resource id it is saved under, its summary and its url.
 * Equal by resource id, so sets drop repeated images.
 */
public class SummaryImage {

	private String resourceId;
	private String summaryId;
	private String url;

	public SummaryImage(String resourceId, String summaryId, String url) {
		this.resourceId = resourceId;
		this.summaryId = summaryId;
		this.url = url;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getSummaryId() {
		return summaryId;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		// Only resourceId counts: the same id with another summary or url is equal, so a set keeps
		// the first one added.
		if (!(o instanceof SummaryImage)) {
			return false;
		}
		String otherId = ((SummaryImage) o).resourceId;
		return resourceId == null ? otherId == null : resourceId.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Hashes just what equals compares; two null ids are equal and both hash to 0.
		return resourceId == null ? 0 : resourceId.hashCode();
	}
}
