/*
 * Binds a list of StudyItem records to RecyclerView cards, with text filtering, multi-selection
 * and drag reordering. The adapter holds two list references: studies, the full list, and
 * displayed, what is shown. They point to the same list until StudyFilter publishes a filtered
 * list, and setStudies, addStudies and a reorder in StudyReorderCallback point displayed back at
 * studies. onBindViewHolder draws one card per displayed item and attaches fresh listeners that
 * hold the adapter. The mode flags dragEnabled and checkable change what every card shows, so
 * their setters redraw the whole list.
 */
package app.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.ItemTouchHelper;

public class StudyAdapter extends RecyclerView.Adapter implements Filterable {

    public final MainActivity activity;
    /**
     * Final list that onBindViewHolder checks through contains, which uses StudyItem.equals, to
     * set each checkbox; clearSelected empties it in place rather than replacing it.
     */
    public final List<StudyItem> selected = new ArrayList<>();
    public List<StudyItem> studies;
    /**
     * Source for getItemCount and for binding by position; either the same object as studies or a
     * separate filtered list.
     */
    public List<StudyItem> displayed;
    public boolean dragEnabled;
    public boolean checkable;
    public ItemTouchHelper touchHelper;

    /**
     * Looks up every child view once per inflated study_element card, so binding does not repeat
     * findViewById.
     */
    public static class StudyViewHolder extends RecyclerView.ViewHolder {

        public final ImageView previewImage;
        public final TextView nameText;
        public final TextView descriptionText;
        public final TextView dateText;
        public final TextView modalityText;
        public final CheckBox checkBox;
        public final CardView elementCard;
        public final ImageView dragHandle;
        public final ImageView folderIcon;
        public final CardView imageCard;
        public final ProgressBar circularProgress;
        public final ProgressBar lineProgress;
        public final ImageView cancelImage;

        public StudyViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.imageViewPreviewStudy);
            nameText = itemView.findViewById(R.id.textViewNameStudy);
            descriptionText = itemView.findViewById(R.id.textViewDescriptionStudy);
            dateText = itemView.findViewById(R.id.textViewDateStudy);
            modalityText = itemView.findViewById(R.id.textViewModality);
            checkBox = itemView.findViewById(R.id.checkBoxStudy);
            elementCard = itemView.findViewById(R.id.cardViewElement);
            dragHandle = itemView.findViewById(R.id.imageViewDragHandle);
            folderIcon = itemView.findViewById(R.id.imageViewFolder);
            imageCard = itemView.findViewById(R.id.cardViewImage);
            circularProgress = itemView.findViewById(R.id.progressBarCircleStudy);
            lineProgress = itemView.findViewById(R.id.progressBarLineStudy);
            cancelImage = itemView.findViewById(R.id.imageViewCancel);
        }
    }

    /**
     * Scans studies rather than displayed, so an item hidden by the current filter still counts;
     * an empty list returns false.
     */
    public boolean hasInProgress() {
        for (StudyItem item : studies) {
            if (item.state == StudyItem.StudyState.IN_PROGRESS) {
                return true;
            }
        }

        return false;
    }

    public StudyAdapter(MainActivity activity, List<StudyItem> studies) {
        this.activity = activity;
        this.studies = studies;
        // Aliases the same list rather than copying it, so in-place changes to studies appear on
        // screen until a filter result replaces displayed.
        displayed = this.studies;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.study_element, parent, false);
        return new StudyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StudyViewHolder studyViewHolder = (StudyViewHolder) holder;
        StudyItem item = displayed.get(position);
        // A null entry binds nothing, so the card keeps its earlier contents.
        if (item != null) {
            studyViewHolder.itemView.setVisibility(View.VISIBLE);
            studyViewHolder.imageCard.setVisibility(View.VISIBLE);
            studyViewHolder.folderIcon.setVisibility(View.GONE);
            // Layout params are reset on each bind so every card spans the parent's width with
            // content height.
            studyViewHolder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            ));

            // An item in progress shows the progress bars and cancel button in place of the
            // preview; item.progress goes to the line bar only.
            if (item.state == StudyItem.StudyState.IN_PROGRESS) {
                studyViewHolder.cancelImage.setVisibility(View.VISIBLE);
                studyViewHolder.lineProgress.setVisibility(View.VISIBLE);
                studyViewHolder.circularProgress.setVisibility(View.VISIBLE);
                studyViewHolder.previewImage.setVisibility(View.GONE);
                studyViewHolder.lineProgress.setProgress(item.progress);
            } else if (item.state == StudyItem.StudyState.SAVED) {
                studyViewHolder.previewImage.setVisibility(View.VISIBLE);
                studyViewHolder.lineProgress.setVisibility(View.GONE);
                studyViewHolder.circularProgress.setVisibility(View.GONE);
                studyViewHolder.cancelImage.setVisibility(View.GONE);
                studyViewHolder.previewImage.setImageBitmap(item.thumbnail);
            }

            String description = item.description;
            String theTitle = item.title;

            // Blank or missing text falls back to resource placeholders, so a study with no title
            // shows the unknown string.
            if (description == null || description.isEmpty()) {
                description = activity.getResources().getString(R.string.description_unknown);
            }

            if (theTitle == null || theTitle.isEmpty()) {
                theTitle = activity.getResources().getString(R.string.unknown);
            }

            studyViewHolder.nameText.setText(theTitle);
            studyViewHolder.descriptionText.setText(description);
            studyViewHolder.modalityText.setText(item.modality);
            // Cleared first so a recycled card does not keep an earlier item's date when this item
            // has none.
            studyViewHolder.dateText.setText("");
            if (item.date != null) {
                // Uses the default locale's date style, so the same date reads differently on
                // devices with different locales.
                DateFormat dateFormat = DateFormat.getDateInstance();
                String dateString = dateFormat.format(item.date);
                studyViewHolder.dateText.setText(dateString);
            }

            if (dragEnabled) {
                studyViewHolder.dragHandle.setVisibility(View.VISIBLE);
            } else studyViewHolder.dragHandle.setVisibility(View.GONE);

            // Runs after the drag step, so checkable mode hides the handle even when dragEnabled
            // is true.
            if (checkable) {
                studyViewHolder.checkBox.setVisibility(View.VISIBLE);
                studyViewHolder.dragHandle.setVisibility(View.GONE);
            } else studyViewHolder.checkBox.setVisibility(View.GONE);

            // Detaching the listener before setChecked keeps the old listener, which on a recycled
            // card may belong to another item, from firing on this programmatic change.
            studyViewHolder.checkBox.setOnCheckedChangeListener(null);

            if (selected != null && selected.contains(item)) {
                studyViewHolder.checkBox.setChecked(true);
            } else {
                studyViewHolder.checkBox.setChecked(false);
            }

            // New listeners on each bind carry this item, so clicks act on the item now shown
            // rather than the one first bound to the card.
            studyViewHolder.checkBox.setOnCheckedChangeListener(new StudyCheckListener(this, item));

            studyViewHolder.elementCard.setOnClickListener(new StudyClickListener(this, studyViewHolder, item));

            studyViewHolder.elementCard.setOnTouchListener(new StudyTouchListener(this, studyViewHolder));

            studyViewHolder.elementCard.setOnLongClickListener(new StudyLongClickListener(this));

            studyViewHolder.dragHandle.setOnTouchListener(new StudyDragTouchListener(this, studyViewHolder));

            studyViewHolder.cancelImage.setOnClickListener(new StudyDeleteListener(this, item));
        }
    }

    @Override
    public int getItemCount() {
        // Counts displayed, so while a filter is active the count is the number of matches.
        return displayed.size();
    }

    @Override
    public Filter getFilter() {
        return new StudyFilter(this);
    }

    /**
     * Replaces both references with the given list and drops any filter result; null becomes an
     * empty list so getItemCount and binding always have a list to read.
     */
    public void setStudies(List<StudyItem> studies) {
        if (studies == null) {
            studies = new ArrayList<>();
        }
        this.studies = studies;
        displayed = this.studies;
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing list in place; since displayed is reset to studies, an active
     * filter's result is discarded and the full list shows.
     */
    public void addStudies(List<StudyItem> studies) {
        if (this.studies == null) {
            this.studies = new ArrayList<>();
        }
        this.studies.addAll(studies);
        displayed = this.studies;
        notifyDataSetChanged();
    }

    public void clearSelected() {
        if (selected == null) return;
        selected.clear();
        notifyDataSetChanged();
    }

    public void setDragEnabled(boolean b) {
        dragEnabled = b;
        notifyDataSetChanged();
    }

    public void setCheckable(boolean b) {
        checkable = b;
        notifyDataSetChanged();
    }
}
