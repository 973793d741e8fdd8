/*
 * Holds one study's display data, zip archive paths, custom sort position and retrieval state,
 * shared by the study adapter, its listeners and the retriever.
 */
package app.screen;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A class for loading images and information in the app
 */
public class StudyItem implements Serializable {
	/**
	 * Random per object in the first constructor, taken from the caller in the third and left null
	 * in the second.
	 */
	public UUID uuid;
	/**
	 * ItemUpdater and StudyDeleteListener match items on id, not on uuid.
	 */
	public String id;
	public String title;
	public Bitmap thumbnail;
	public String description;
	public Date date;
	public Date createdAt;
	public final String modality;
	public List<String> zipFiles;
	/**
	 * Every constructor overwrites this default with its argument.
	 */
	public int sortOrder = -1;
	/**
	 * New items start SAVED; StudyClickListener only opens SAVED studies.
	 */
	public StudyState state = StudyState.SAVED;
	/**
	 * Copied onto matching list entries by ItemUpdater.
	 */
	public int progress = 0;
	public enum StudyState { IN_PROGRESS, SAVED }

	public StudyItem(String id, Bitmap thumbnail, String title, String description, Date date, String modality, List<String> zipFiles, int sortOrder) {
		this.thumbnail = thumbnail;
		this.title = title;
		this.description = description;
		this.date = date;
		this.modality = modality;
		this.zipFiles = zipFiles;
		this.uuid = UUID.randomUUID();
		this.id = id;
		// Set to the construction time here, while the third constructor takes it from the caller.
		this.createdAt = new Date();
		this.sortOrder = sortOrder;
	}

	/**
	 * Leaves uuid, createdAt, thumbnail and zipFiles null. A study without zipFiles cannot be opened by
	 * StudyClickListener.
	 */
	public StudyItem(String id, String title, String description, Date date, String modality, int sortOrder) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.date = date;
		this.modality = modality;
		this.sortOrder = sortOrder;
	}

	public StudyItem(UUID uuid, Date createdAt, String id, Bitmap thumbnail, String title, String description, Date date, String modality, List<String> zipFiles, int sortOrder) {
		this.thumbnail = thumbnail;
		this.title = title;
		this.description = description;
		this.date = date;
		this.modality = modality;
		this.zipFiles = zipFiles;
		this.uuid = uuid;
		this.id = id;
		this.createdAt = createdAt;
		this.sortOrder = sortOrder;
	}
}
