package app.pacs.query;

import app.screen.ItemUpdater;
import app.screen.StudyItem;

import org.weasis.dicom.param.DicomProgress;
import org.weasis.dicom.param.ProgressListener;

public class StudyProgressListener implements ProgressListener {

    public final StudyRetriever retriever;
    public final StudyItem study;

    @Override
    public void handleProgression(final DicomProgress progress) {
        int numSuccess = progress.getNumberOfCompletedSuboperations();
        int numFailed = progress.getNumberOfFailedSuboperations();
        int numRemaining = progress.getNumberOfRemainingSuboperations();

        // Remaining sub-operations count toward the total but not the progress. For example, 3
        // success, 1 failed and 1 remaining give 4 * 100 / 5 = 80, and the int cast truncates. A
        // zero total is skipped to avoid a 0/0 NaN.
        int total = numSuccess + numFailed + numRemaining;
        if (total > 0 ) {
            double percent = (double) (numFailed + numSuccess) * 100 / total;
            study.progress = (int) percent;
            // The item update is posted to the UI thread.
            retriever.activity.runOnUiThread(new ItemUpdater(retriever.activity, study));
        }
    }

    public StudyProgressListener(final StudyRetriever retriever, final StudyItem study) {
        this.retriever = retriever;
        this.study = study;
    }
}
