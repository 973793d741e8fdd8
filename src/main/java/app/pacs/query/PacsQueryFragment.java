/*
 * Shows a list of studies in a RecyclerView grid and exposes the studies the user has selected.
 * The studies arrive as a Serializable list under the "study_list" argument, which
 * StudyRetriever's QueryResultTask sets before committing the fragment. The grid starts with one
 * column, and after the first layout it is resized to as many 300 dp cards as fit the measured
 * width. The host activity must be a MainActivity and must implement PacsQueryListener.
 */
package app.pacs.query;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.StudyItem;
import app.util.DisplayUtils;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PacsQueryFragment extends Fragment {

    /**
     * Set in onAttach from the host context, so it is non-null from attach onward.
     */
    public PacsQueryListener listener;
    public StudyPacsAdapter studyAdapter;
    public RecyclerView studyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pacs, null);
        studyList = rootView.findViewById(R.id.recyclerViewStudyPacs);

        // The cast assumes the host is MainActivity; any other activity throws ClassCastException
        // here.
        MainActivity act = (MainActivity) getActivity();
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Arguments must be set before the view is created, or getArguments() is null and this
        // line throws; a missing key only yields null, which is replaced by an empty list below.
        List<StudyItem> studyIds = (List<StudyItem>) getArguments().getSerializable("study_list");

        if (studyIds == null) {
            studyIds = new ArrayList<>();
        }

        // One column is a placeholder until the list's width is known in the layout callback.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);

        studyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the sizing run once; the requestLayout below
                // starts another layout pass that would otherwise call it again.
                studyList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewWidth = studyList.getMeasuredWidth();
                float cardViewWidth = DisplayUtils.dpToPx(300, getResources());
                // viewWidth is divided as a float, then floored: at 1300 px wide with 600 px cards
                // this gives 2 columns, and a list narrower than one card gives 0, raised to 1
                // below.
                int newSpanCount = (int) Math.floor(viewWidth / cardViewWidth);
                if(newSpanCount == 0)
                {
                    newSpanCount = 1;
                }

                layoutManager.setSpanCount(newSpanCount);
                layoutManager.requestLayout();
            }
        });

        studyList.setLayoutManager(layoutManager);
        studyAdapter = new StudyPacsAdapter(this, studyIds);
        studyList.setAdapter(studyAdapter);

        return rootView;
    }

    /**
     * Returns the adapter's own selection list, or an empty list if called before onCreateView has
     * built the adapter.
     */
    public List<StudyItem> getStudyList() {

        if (studyAdapter == null) {
            return new ArrayList<>();
        }

        return studyAdapter.selectedStudies;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is checked here so a host without the interface fails at attach time, with
            // a message naming the context.
            listener = (PacsQueryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PacsQueryFragmentListener");
        }
    }

    public interface PacsQueryListener {
        void onStudiesFound(List<StudyItem> studyItemList);
    }
}
