package pt.pelbelix.exames.eventbus;

/**
 * Event with the resources download progress as text, e.g. "(3/10)".
 */
public class ProgressUpdateEvent {

    /**
     * Stored as given. The class neither formats nor checks it.
     */
    String progress;

    public ProgressUpdateEvent(String progress) {
        this.progress = progress;
    }

    public String getProgress() {
        return progress;
    }
}
