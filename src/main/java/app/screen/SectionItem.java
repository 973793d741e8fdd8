package app.screen;

/**
 * An entry of a Section's list.
 */
public interface SectionItem {
}
