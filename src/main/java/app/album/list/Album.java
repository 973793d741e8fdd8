package app.album.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.screen.StudyItem;

public class Album implements Serializable {
    public final UUID uuid;
    public String description;
    public String name;
    public final Date created;
    public List<StudyItem> studies;
    public int order;

    public Album(String name, String description, int order) {
        // A new album gets a random UUID, the current time and an empty study list.
        this.uuid = UUID.randomUUID();
        this.description = description;
        this.name = name;
        this.created = new Date();
        this.studies = new ArrayList<>();
        this.order = order;
    }

    /**
     * Restores a stored album. Identity, date and study list are taken exactly as passed.
     */
    public Album(UUID uuid, String name, Date created, List<StudyItem> studies, String description, int order) {
        this.uuid = uuid;
        this.name = name;
        this.created = created;
        this.studies = studies;
        this.description = description;
        this.order = order;
    }
}
