package app.pacs.query;

import app.screen.ItemUpdater;
import app.screen.StudyItem;

public class StudyProgressListener implements t.c.a.b.h {

    public final StudyRetriever screen;
    public final StudyItem study;

    @Override
    public void a(final t.c.a.b.f file) {
        int numSuccess = file.b();
        int numFailed = file.c();
        int numWarning = file.d();

        // Warnings count toward the total but not the progress. For example, 3 success, 1 failed
        // and 1 warning give 4 * 100 / 5 = 80, and the int cast truncates. A zero total is skipped
        // to avoid a 0/0 NaN.
        int total = numSuccess + numFailed + numWarning;
        if (total > 0 ) {
            double percent = (double) (numFailed + numSuccess) * 100 / total;
            study.progress = (int) percent;
            // The item update is posted to the UI thread.
            screen.activity.runOnUiThread(new ItemUpdater(screen.activity, study));
        }
    }

    public StudyProgressListener(final StudyRetriever screen, final StudyItem study) {
        this.screen = screen;
        this.study = study;
    }
}
