/*
 * Carries a list of Series and a list of ImageHolder together, keeping the passed list references.
 */
package app.viewer;

import java.util.List;

public class AnnotationBundle {
    public List<app.image.Series> annotations;
    public List<app.image.ImageHolder> points;

    public AnnotationBundle(List<app.image.Series> annotations, List<app.image.ImageHolder> points) {
        this.annotations = annotations;
        this.points = points;
    }
}
