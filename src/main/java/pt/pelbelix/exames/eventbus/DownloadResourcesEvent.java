/*
 * Wraps a list of Resource objects passed in at construction, and the getter returns that same
 * list reference.
 */
package pt.pelbelix.exames.eventbus;

import java.util.ArrayList;

import pt.pelbelix.exames.models.Resource;

public class DownloadResourcesEvent {
    ArrayList<Resource> resources;

    public DownloadResourcesEvent(ArrayList<Resource> resources) {
        // Stores the caller's list as it is, so later changes to that list show through
        // getResources.
        this.resources = resources;
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }
}
