/*
 * Builds the study search form, which has patient, study and server cards that open and close, a
 * grid of modality toggles, a date-range spinner with typed date fields, and a server spinner
 * backed by the stored servers. onCreateView wires all of this once, reading the saved modalities
 * and the date display style from the activity's private preferences. Choosing a preset range
 * writes yyyyMMdd bounds into dateFrom and dateTo and shows them in the fields. Touching a date
 * field moves the spinner to the free-range entry. The server list ends with a blank Server whose
 * selection opens the create-server dialog, and selectServer reloads that list when a server
 * arrives by argument or update. DateTextWatcher masks typed dates into two, two and four digits
 * separated by slashes, and clamps them to real calendar days.
 */
package app.pacs.query;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ServerDialog;
import app.util.DisplayUtils;
import app.util.Utils;
import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StudyQueryFragment extends Fragment {

    /**
     * Server the query targets. On creation it is the first stored server, and it stays null when
     * none is stored; spinner picks and selectServer replace it later.
     */
    public Server selectedServer;
    public Spinner dateRangeSpinner;
    public Spinner serverSpinner;
    public EnumArrayAdapter dateRangeAdapter;
    public ServerArrayAdapter serverAdapter;
    /**
     * Query bounds in yyyyMMdd form. When both are null there is no date limit. Only the range
     * presets assign them.
     */
    public String dateFrom;
    public String dateTo;
    public EditText nameEdit;
    public EditText idEdit;
    public EditText birthEdit;
    public EditText fromEdit;
    public EditText toEdit;
    public Button newServerButton;

    public RecyclerView modalityRecycler;
    public ModalityAdapter modalityAdapter;
    public GridLayoutManager gridLayoutManager;
    /**
     * Display style read from preferences. It picks the pattern in formatDate and the order in
     * which DateTextWatcher reads day and month.
     */
    public DateFormatType dateFormat;
    /**
     * Shared scratch calendar. Each preset resets it to now before shifting it, so one shift never
     * carries into the next.
     */
    public final Calendar calendar = Calendar.getInstance();
    @SuppressLint("SimpleDateFormat")
    public final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd");
    public final SimpleDateFormat euFormat = new SimpleDateFormat("dd/MM/yyyy");
    public final SimpleDateFormat usFormat = new SimpleDateFormat("MM/dd/yyyy");

    // Collapsible components
    public boolean patientExpanded;
    /**
     * Whether each card's rows are shown, flipped by the card clicks. The patient card starts
     * open; the server card starts open only when no server is stored.
     */
    public boolean studyExpanded;
    public boolean serverExpanded;
    public CardView patientCard;
    public CardView studyCard;
    public CardView serverCard;
    public ConstraintLayout patientIdLayout;
    public ConstraintLayout patientNameLayout;
    public ConstraintLayout patientBirthLayout;
    public ConstraintLayout studyDescriptionLayout;
    public ConstraintLayout studyModalityLayout;
    public ConstraintLayout studyDateLayout;
    public ConstraintLayout serverLayout;
    public EditText descriptionEdit;
    public ImageView patientExpandIcon;
    public ImageView studyExpandIcon;
    public ImageView serverExpandIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_query, null);

        dateRangeSpinner = result.findViewById(R.id.spinnerDateQuery);
        serverSpinner = result.findViewById(R.id.spinnerServer);
        descriptionEdit = result.findViewById(R.id.editTextDescriptionStudy);
        nameEdit = result.findViewById(R.id.editTextFindNameStudy);
        idEdit = result.findViewById(R.id.editTextFindIdStudy);
        birthEdit = result.findViewById(R.id.editTextFindBirthStudy);
        fromEdit = result.findViewById(R.id.editTextFrom);
        toEdit = result.findViewById(R.id.editTextTo);
        newServerButton = result.findViewById(R.id.buttonNewServer);

        modalityRecycler = result.findViewById(R.id.recyclerModality);
        patientCard = result.findViewById(R.id.cardViewPatient);
        studyCard = result.findViewById(R.id.cardViewStudy);
        serverCard = result.findViewById(R.id.cardViewServer);
        patientIdLayout = result.findViewById(R.id.constraintPatientId);
        patientNameLayout = result.findViewById(R.id.constraintPatientName);
        patientBirthLayout = result.findViewById(R.id.constraintPatientBirth);
        studyDescriptionLayout = result.findViewById(R.id.constraintStudyDescription);
        studyModalityLayout = result.findViewById(R.id.constraintStudyModality);
        studyDateLayout = result.findViewById(R.id.constraintStudyDate);
        serverLayout = result.findViewById(R.id.constraintServer);
        patientExpandIcon = result.findViewById(R.id.imageViewExtendPatient);
        studyExpandIcon = result.findViewById(R.id.imageViewExtendStudy);
        serverExpandIcon = result.findViewById(R.id.imageViewExtendServer);
        // AllCaps filters upper-case the ID, name and description as they are typed.
        idEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        nameEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        descriptionEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        final SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        final List<String> modalities;
        // Saved modalities are a comma list of Modality ordinals, mapped back to enum names.
        // Without a saved value, a fixed set of seven codes is used.
        final String storedModalities = settings.getString(getResources().getString(R.string.modalities), null);
        if (storedModalities == null) {
            modalities = new ArrayList<>();
            modalities.add("CR");
            modalities.add("CT");
            modalities.add("MR");
            modalities.add("NM");
            modalities.add("US");
            modalities.add("PT");
            modalities.add("XA");
        } else {
            modalities = new ArrayList<>();
            for (String modalityName : storedModalities.split(",")) {
                final int ordinal = DisplayUtils.parseInt(modalityName);
                modalities.add(Modality.values()[ordinal].name());
            }
        }
        modalityAdapter = new ModalityAdapter(this, modalities);
        // The column count needs the measured width, which exists only after layout, so a layout
        // listener computes floor(width / 70dp) with a minimum of 1. For example, 1080 px at
        // density 3 gives 1080 / 210 = 5.14, so 5 columns.
        modalityRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once, instead of on every later layout
                // pass.
                modalityRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float width = modalityRecycler.getMeasuredWidth();
                final float itemWidth = DisplayUtils.dpToPx(70, getResources());
                int spans = (int) Math.floor(width / itemWidth);
                spans = spans < 1 ? 1 : spans;
                gridLayoutManager.setSpanCount(spans);
                gridLayoutManager.requestLayout();
            }
        });
        // Built with one column after the listener is registered but before any layout, so
        // gridLayoutManager is already set when the callback fires.
        gridLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        modalityRecycler.setLayoutManager(gridLayoutManager);
        modalityRecycler.setAdapter(modalityAdapter);

        dateRangeAdapter = new EnumArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item);
        dateRangeSpinner.setAdapter(dateRangeAdapter);
        dateRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DateRangeOption selected = null;
                // Finds the option whose ordinal equals the spinner position. A position with no
                // match falls back to TODAY.
                for (DateRangeOption option : DateRangeOption.values()) {
                    if (option.ordinal() == position) {
                        selected = option;
                        break;
                    }
                }
                if (selected == null) {
                    selected = DateRangeOption.TODAY;
                }
                // A free range leaves both the typed fields and the query bounds as they are.
                if (selected == DateRangeOption.SELECT_RANGE) {
                    // do nothing
                    return;
                }
                fromEdit.clearFocus();
                toEdit.clearFocus();
                // The fields are emptied first, so the clearing preset leaves them blank while the
                // others refill them.
                fromEdit.setText("");
                toEdit.setText("");
                // 0 clears the range, 1 today, 2 yesterday, 3 one week back, 4 one month back
                switch (selected.ordinal()) {
                    case 0:
                        dateTo = null;
                        dateFrom = null;
                        break;
                    case 1:
                        calendar.setTime(new Date());
                        dateFrom = dateTo = ymdFormat.format(calendar.getTime());
                        fromEdit.setText(formatDate(calendar.getTime()));
                        toEdit.setText(formatDate(calendar.getTime()));
                        break;
                    case 2:
                        calendar.setTime(new Date());
                        // Setting a field one lower relies on the lenient Calendar normalising it,
                        // so day 1 minus one becomes the last day of the previous month.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
                        dateFrom = dateTo = ymdFormat.format(calendar.getTime());
                        fromEdit.setText(formatDate(calendar.getTime()));
                        toEdit.setText(formatDate(calendar.getTime()));
                        break;
                    case 3:
                        calendar.setTime(new Date());
                        dateTo = ymdFormat.format(calendar.getTime());
                        toEdit.setText(formatDate(calendar.getTime()));
                        // one week earlier
                        calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) - 1);
                        dateFrom = ymdFormat.format(calendar.getTime());
                        fromEdit.setText(formatDate(calendar.getTime()));
                        break;
                    case 4:
                        calendar.setTime(new Date());
                        dateTo = ymdFormat.format(calendar.getTime());
                        toEdit.setText(formatDate(calendar.getTime()));
                        // one month earlier
                        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                        dateFrom = ymdFormat.format(calendar.getTime());
                        fromEdit.setText(formatDate(calendar.getTime()));
                        break;
                    default:
                        return;
                }
                // After any preset, the adapter's show-all flag is turned off. Touching a date
                // field turns it back on.
                dateRangeAdapter.setShowAll(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // If the list is empty, the spinner is hidden, the create button is shown, the server
        // section is opened, and the activity's add button is hidden until selectServer shows it
        // again.
        List<Server> servers = Utils.loadServers(ApplicationInstance.setupHelper.database);
        serverLayout.setVisibility(View.GONE);
        if (servers.isEmpty()) {
            serverSpinner.setVisibility(View.GONE);
            newServerButton.setVisibility(View.VISIBLE);

            // expand the server section
            serverLayout.setVisibility(View.VISIBLE);
            serverExpanded = true;
            serverExpandIcon.setRotation(180);

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.addFab.setVisibility(View.GONE);
            }
        } else {
            selectedServer = servers.get(0);
        }
        // A blank Server is appended as the last spinner entry. Choosing it acts as the new-server
        // choice handled below.
        servers.add(new Server());
        serverAdapter = new ServerArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, servers);
        serverSpinner.setAdapter(serverAdapter);
        newServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create dialog cannot be cancelled and is added by the tag SERVER_DIALOG. The
                // spinner placeholder opens the same dialog.
                DialogFragment newFragment = ServerDialog.newInstance(ServerDialog.ServerDialogMode.CREATE, null);
                newFragment.setCancelable(false);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(newFragment, "SERVER_DIALOG");
                transaction.commit();
            }
        });

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<Server> elements = serverAdapter.servers;
                // Positions past the current list are ignored, for when the spinner reports an
                // index before the adapter's list catches up.
                if (position >= elements.size()) {
                    return;
                }

                selectedServer = elements.get(position);
                // A server without a name is treated as the blank placeholder, so picking it opens
                // the create dialog instead of targeting a server.
                if (selectedServer.name == null) {
                    DialogFragment newFragment = ServerDialog.newInstance(ServerDialog.ServerDialogMode.CREATE, null);
                    newFragment.setCancelable(false);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(newFragment, "SERVER_DIALOG");
                    transaction.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        calendar.setTime(new Date());
        // The stored format is an enum ordinal, defaulting to 0. A value matching no
        // DateFormatType falls back to EU.
        int ordinal = settings.getInt(getResources().getString(R.string.date_format), 0);
        dateFormat = null;
        for (DateFormatType type : DateFormatType.values()) {
            if (type.ordinal() == ordinal) {
                dateFormat = type;
                break;
            }
        }
        if (dateFormat == null) {
            dateFormat = DateFormatType.EU;
        }
        birthEdit.setHint(dateFormat.displayFormat);
        fromEdit.setHint(dateFormat.displayFormat);
        toEdit.setHint(dateFormat.displayFormat);

        // Each field gets its own watcher that holds the style chosen here. A later change to
        // dateFormat does not reach these watchers.
        birthEdit.addTextChangedListener(new DateTextWatcher(birthEdit, dateFormat));
        fromEdit.addTextChangedListener(new DateTextWatcher(fromEdit, dateFormat));
        toEdit.addTextChangedListener(new DateTextWatcher(toEdit, dateFormat));

        fromEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dateRangeAdapter.setShowAll(true);
                // Touching a date field shows every spinner entry and jumps to position 5.
                // Returning false lets the field still handle the touch as usual.
                dateRangeSpinner.setSelection(5);
                return false;
            }
        });
        toEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dateRangeAdapter.setShowAll(true);
                dateRangeSpinner.setSelection(5);
                return false;
            }
        });

        // collapsible layouts
        patientExpanded = true;
        // The patient card starts open. The study card starts closed, matching studyExpanded's
        // default of false.
        patientExpandIcon.setRotation(180);
        studyDescriptionLayout.setVisibility(View.GONE);
        studyModalityLayout.setVisibility(View.GONE);
        studyDateLayout.setVisibility(View.GONE);
        patientCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patientExpanded = !patientExpanded;
                if (patientExpanded) {
                    patientIdLayout.setVisibility(View.VISIBLE);
                    patientNameLayout.setVisibility(View.VISIBLE);
                    patientBirthLayout.setVisibility(View.VISIBLE);
                    patientExpandIcon.setRotation(180);
                } else {
                    patientIdLayout.setVisibility(View.GONE);
                    patientNameLayout.setVisibility(View.GONE);
                    patientBirthLayout.setVisibility(View.GONE);
                    patientExpandIcon.setRotation(0);
                }
            }
        });
        studyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studyExpanded = !studyExpanded;
                if (studyExpanded) {
                    studyDescriptionLayout.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the modality row in the layout so the recycler gets
                    // measured. It becomes VISIBLE only after the column count is set from that
                    // width, so the grid never shows with an outdated count.
                    studyModalityLayout.setVisibility(View.INVISIBLE);
                    studyDateLayout.setVisibility(View.VISIBLE);
                    studyExpandIcon.setRotation(180);
                    modalityRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            modalityRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            final float width = modalityRecycler.getMeasuredWidth();
                            final float itemWidth = DisplayUtils.dpToPx(70, getResources());
                            int spans = (int) Math.floor(width / itemWidth);
                            spans = spans < 1 ? 1 : spans;
                            gridLayoutManager.setSpanCount(spans);
                            gridLayoutManager.requestLayout();
                            studyModalityLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    studyDescriptionLayout.setVisibility(View.GONE);
                    studyModalityLayout.setVisibility(View.GONE);
                    studyDateLayout.setVisibility(View.GONE);
                    studyExpandIcon.setRotation(0);
                }
            }
        });
        serverCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverExpanded = !serverExpanded;
                if (serverExpanded) {
                    serverLayout.setVisibility(View.VISIBLE);
                    serverExpandIcon.setRotation(180);
                } else {
                    serverLayout.setVisibility(View.GONE);
                    serverExpandIcon.setRotation(0);
                }
            }
        });

        // An optional serializable server argument preselects that server once the spinner is
        // built.
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            final Server server = (Server) arguments.getSerializable("server");
            if (server != null) {
                selectServer(server);
            }
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation can change the recycler's width, so the column
        // count is recomputed after the next layout.
        modalityRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                modalityRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float width = modalityRecycler.getMeasuredWidth();
                final float itemWidth = DisplayUtils.dpToPx(70, getResources());
                int spans = (int) Math.floor(width / itemWidth);
                spans = spans < 1 ? 1 : spans;
                gridLayoutManager.setSpanCount(spans);
                gridLayoutManager.requestLayout();
            }
        });
    }

    /**
     * With null, the spinner just returns to its first entry. Otherwise the spinner and add button
     * are shown, and the list is reloaded from the database with a new blank entry, so a newly
     * created server appears. Then the first entry whose name equals server's name is selected, or
     * entry 0 if none matches.
     */
    public void selectServer(Server server) {
        if (server == null) {
            serverSpinner.setSelection(0);
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.addFab.setVisibility(View.VISIBLE);
        }

        selectedServer = server;
        serverSpinner.setVisibility(View.VISIBLE);
        newServerButton.setVisibility(View.GONE);
        final List<Server> servers = Utils.loadServers(ApplicationInstance.setupHelper.database);
        servers.add(new Server());
        serverAdapter.servers = servers;
        serverAdapter.notifyDataSetChanged();
        int position = 0;
        for (int index = 0; index < serverAdapter.servers.size(); index++) {
            if (serverAdapter.servers.get(index).name.equals(server.name)) {
                position = index;
                break;
            }
        }
        serverSpinner.setSelection(position);
    }

    /**
     * Called after a server is created or edited. It reuses selectServer so the list is reloaded
     * and the server selected.
     */
    public void onServerUpdated(Server server) {
        selectServer(server);
    }

    /**
     * Uses the US pattern only for DateFormatType.US; every other style gets the day-first EU
     * pattern.
     */
    public final String formatDate(Date date) {
        return dateFormat == DateFormatType.US ? usFormat.format(date) : euFormat.format(date);
    }

    /**
     * Rewrites a date field on each edit into a masked slashed form, keeping the cursor just after
     * the digits typed so far. Missing digits are filled from the style's storageFormat, and a
     * full eight digits is clamped to a real date.
     */
    public class DateTextWatcher implements TextWatcher {

        public EditText editText;
        /**
         * The text this watcher last wrote back, so its own setText call can be recognised.
         */
        public String lastText = "";
        public int currentYear;
        public Calendar calendar;
        public DateFormatType dateStyle;

        public DateTextWatcher(EditText editText, DateFormatType dateStyle) {
            calendar = Calendar.getInstance();
            this.editText = editText;
            this.currentYear = calendar.get(Calendar.YEAR);
            this.dateStyle = dateStyle;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText below fires this method again with lastText. Returning here ends that second
            // pass, so the watcher does not recurse.
            if (s.toString().equals(lastText)) {
                return;
            }

            final String currentText = s.toString();
            // The pattern removes every character that is not a digit, dots included, leaving only
            // the typed digits.
            String clean = currentText.replaceAll("[^\\d.]|\\.", "");
            String oldClean = lastText.replaceAll("[^\\d.]|\\.", "");
            int cursorPosition = clean.length();

            // One position is added for each slash already passed. For example, 4 digits gives 4 +
            // 2 = 6, which is just after the second slash, while 1 digit adds none.
            for (int index = 2; index <= clean.length() && index < 6; index += 2) {
                cursorPosition++;
            }

            // If the digits are unchanged, only a slash or filler character was deleted, so the
            // cursor steps back one instead of jumping forward.
            if (clean.equals(oldClean)) {
                cursorPosition--;
            }

            String formattedText;
            if (clean.length() < 8) {
                // With fewer than 8 digits, the remaining positions come from the same offsets of
                // storageFormat. The mask below therefore needs storageFormat to be at least 8
                // characters long.
                formattedText = new StringBuilder(clean).append(dateStyle.storageFormat.substring(clean.length())).toString();
            } else {
                int day;
                int month;
                // The first pair is read as the day and the second as the month; the US style
                // swaps them.
                day = Integer.parseInt(clean.substring(0, 2));
                month = Integer.parseInt(clean.substring(2, 4));
                if (dateStyle == DateFormatType.US) {
                    day = Integer.parseInt(clean.substring(2, 4));
                    month = Integer.parseInt(clean.substring(0, 2));
                }
                int year = Integer.parseInt(clean.substring(4, 8));

                if (day < 1) {
                    day = 1;
                } else if (day > 31) {
                    day = 31;
                }
                // The day is set to 1 before the month and year change, so the calendar cannot
                // overflow. getActualMaximum then gives the real length of the month. For example,
                // day 31 in month 4 becomes 30, and day 30 in month 2 becomes 28 or 29.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                if (month < 1) {
                    month = 1;
                } else if (month > 12) {
                    month = 12;
                }
                calendar.set(Calendar.MONTH, month - 1);

                // A year below 1000 becomes 1900, and a year after the current one becomes the
                // current year, so future birth and study dates are cut back.
                year = year < 1000 ? 1900 : (year > currentYear ? currentYear : year);
                calendar.set(Calendar.YEAR, year);
                day = Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                if (dateStyle == DateFormatType.EU) {
                    // %02d writes a four-digit year in full, so formattedText is always 8
                    // characters long, ready for the slicing below.
                    formattedText = String.format("%02d%02d%02d", day, month, year);
                } else {
                    formattedText = String.format("%02d%02d%02d", month, day, year);
                }
            }

            // mask the text
            final String maskedText = String.format("%s/%s/%s", formattedText.substring(0, 2),
                    formattedText.substring(2, 4),
                    formattedText.substring(4, 8));

            cursorPosition = Math.max(cursorPosition, 0);
            // Text with no digits is cleared completely. Otherwise a partial date is kept but
            // marked with an error, which only happens with fewer than 8 digits.
            if (countDigits(maskedText) == 0) {
                lastText = "";
            } else {
                lastText = maskedText;
                if (countDigits(maskedText) < 8) {
                    editText.setError("Not a correct date");
                }
            }
            editText.setText(lastText);
            // The cursor is capped at the text length, because an empty field cannot take a
            // position beyond 0.
            editText.setSelection(Math.min(cursorPosition, lastText.length()));
        }

        /**
         * Counts digit characters, returning 0 for null or empty text. The slashes and filler
         * characters of the mask are not counted.
         */
        public final int countDigits(@Nullable String inputText) {
            if (inputText == null || inputText.isEmpty()) {
                return 0;
            }

            int result = 0;
            for (int index = 0; index < inputText.length(); ++index) {
                if (Character.isDigit(inputText.charAt(index))) {
                    result++;
                }
            }
            return result;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
