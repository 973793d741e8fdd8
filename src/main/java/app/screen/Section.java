/*
 * Holds a titled group of SectionItem entries tagged as album or study; the two-argument
 * constructor leaves title and subtitle null.
 */
package app.screen;

import java.util.List;

/**
 * A class used to determine an section of the ArrayList
 */
public class Section {

	public enum SectionKind {
		ALBUM,
		STUDY
	}

	public SectionKind kind;
	public String title;
	public String subtitle;
	public List<SectionItem> items;

	/**
	 * The four-argument form sets every field.
	 */
	public Section(SectionKind section, String title, String subtitle, List<SectionItem> items) {
		this.kind=section;
		this.title=title;
		this.subtitle=subtitle;
		this.items=items;
	}

	public Section(SectionKind kind, List<SectionItem> items) {
		this.kind=kind;
		this.items=items;
	}

}
