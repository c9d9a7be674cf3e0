package pt.pelbelix.exames.eventbus;

/**
 * Event used when an image is clicked.
 */
public class ImageClickedEvent {

    /**
     * Holds the clicked image's source; getPath and setPath read and write this same value.
     */
    String src;

    public ImageClickedEvent(String src) {
        this.src = src;
    }

    public String getPath() {
        return src;
    }

    public void setPath(String src) {
        this.src = src;
    }
}
