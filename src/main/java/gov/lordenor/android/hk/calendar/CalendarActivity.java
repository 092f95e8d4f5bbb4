/*
 * Shows a calendar screen: a month grid beside a sectioned list of the month's events, both fed
 * from an event file that is downloaded and parsed into allEvents. The selected day, the activity
 * and event toggles and the highest event level shown live in static CalendarSettings fields.
 * Handlers write there first and then redraw through refreshMonthList, refreshEventFilters or
 * scrollToDate. On tablets a selected day also gets a popup beside its cell and an hour timeline
 * whose overlapping events are split into columns; on phones its events go to a plain list.
 * onCreate builds the views and adapters that the download callback later fills.
 */
package gov.lordenor.android.hk.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.foound.widget.AmazingListView;
import com.lordenor.starhoppers3.R;

import gov.lordenor.android.hk.BaseActivity;
import gov.lordenor.android.hk.FileDownloadTask;
import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.share.adapter.CalanderMonthEventAdapter;
import gov.lordenor.android.hk.share.adapter.CalendarDayEventAdapter;
import dateutil.CalendarDateFactory;
import helper.WeekdayAdapter;
import calendarui.CalendarSettings;
import calendarui.MonthYearPickerDialog;
import date.CalendarDate;
import androidx.core.content.PermissionChecker;
import model.CalendarEvent;
import common.DisplayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own click and checked-change listener. onClick dispatches on the clicked view's id
 * and onCheckedChanged on the checkbox's id, so a new control needs a listener set in onCreate or
 * bindViews and a case added to the matching switch.
 */
public class CalendarActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Index 0 is a placeholder so that a 1-based month number indexes its abbreviation directly.
     * updateMonthLabels reads month - 1 and month + 1, so month 5 shows APR and JUN; months 1 and
     * 12 are wrapped by separate branches there, so index 0 and 13 are never read.
     */
    public static final String[] MONTH_ABBREVIATIONS = { "NOTUSED", "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

    private ListView eventListView;
    private LinearLayout rightBlankLayout;
    private LinearLayout calendarListLayout;
    private LinearLayout calendarMonthLayout;
    private AmazingListView monthEventList;

    TextView listMonthYearTablet;
    TextView listMonthYearMobile;
    TextView monthYearTablet;
    Button monthYearMobile;
    Button monthRightArrow;
    Button monthLeftArrow;
    Button listRightArrow;
    Button listLeftArrow;
    private ImageView todayIcon;
    private ImageView listViewIcon;
    private ImageView monthViewIcon;
    private CheckBox activityCheckBox;
    private CheckBox eventCheckBox;
    private ImageView level1Icon;
    private ImageView level2Icon;
    private ImageView level3Icon;
    private ImageView level1LineIcon;
    private ImageView level2LineIcon;
    private LinearLayout categoryLayout;
    /**
     * Orientation recorded when the activity was created or last re-laid out; onResume compares
     * the current configuration against it to decide whether to redo the selection layout.
     */
    private int orientation;
    private MatchParentGridView calendarGrid;
    private CalendarAdapter calendarAdapter;
    private ImageView calLeftArrow;
    private ImageView calRightArrow;
    private LinearLayout bottomSelectBar;
    private LinearLayout bottomSelectBarOnList;
    private TextView yearNextLabel;
    private TextView yearPrevLabel;
    private TextView yearNowLabel;
    private TextView toMonth1Label;
    private TextView toMonth2Label;
    private TextView toMonth3Label;
    private TextView toMonth4Label;
    private TextView toMonth5Label;
    private TextView toMonth6Label;
    private TextView toMonth7Label;
    private TextView toMonth8Label;
    private TextView toMonth9Label;
    private TextView toMonth10Label;
    private TextView toMonth11Label;
    private TextView toMonth12Label;
    private TextView monthPrevLabel;
    private TextView monthNextLabel;
    private TextView toDay1Label;
    private TextView toDay2Label;
    private TextView toDay3Label;
    private TextView toDay4Label;
    private TextView toDay5Label;
    private TextView toDay6Label;
    private TextView toDay7Label;
    private TextView toDay8Label;
    private TextView toDay9Label;
    private TextView toDay10Label;
    private TextView toDay11Label;
    private TextView toDay12Label;
    private TextView toDay13Label;
    private TextView toDay14Label;
    private TextView toDay15Label;
    private TextView toDay16Label;
    private TextView toDay17Label;
    private TextView toDay18Label;
    private TextView toDay19Label;
    private TextView toDay20Label;
    private TextView toDay21Label;
    private TextView toDay22Label;
    private TextView toDay23Label;
    private TextView toDay24Label;
    private TextView toDay25Label;
    private TextView toDay26Label;
    private TextView toDay27Label;
    private TextView toDay28Label;
    private TextView toDay29Label;
    private TextView toDay30Label;
    private TextView toDay31Label;
    /**
     * Read from a boolean resource at the start of onCreate. It picks tablet behaviour (popup,
     * hour timeline, year and day bars) or phone behaviour (day list, detail screen, portrait
     * lock) throughout the class.
     */
    boolean isTablet;
    private CalendarDayEventAdapter dayEventAdapter;
    private LinearLayout popupWindowLayout;
    private CalanderMonthEventAdapter monthEventAdapter;
    /**
     * Grid cell whose black mask currently marks the selection. selectDay hides the mask on the
     * previous cell before showing it on the new one; resetSelection hides it without clearing the
     * reference.
     */
    View selectedCell;
    private Button backButton;
    private ScrollView rightScrollView;
    private LinearLayout rightTimeLayout;
    private LinearLayout rightListLayout;
    /**
     * Timed-event views that addTimedEventView put into rightEventContainer. clearEventViews
     * removes exactly these, so other children of that container stay in place.
     */
    private List<TextView> eventViews;
    private RelativeLayout rightEventContainer;
    /**
     * Every dated event parsed from the file, sorted by date and then start time. The same list
     * object is handed to CalendarAdapter in setupGrid and setEvents, and loadEventsFromFile
     * parses the file only while this list is empty.
     */
    private ArrayList<CalendarEvent> allEvents = new ArrayList<CalendarEvent>();
    /**
     * Events of the selected day, kept as one list instance that the day adapter is given. Popup
     * rows store their index into this list as a tag, so its order must match the rows built from
     * it in showEventPopup.
     */
    private ArrayList<CalendarEvent> dayEvents = new ArrayList<CalendarEvent>();
    /**
     * Parallel to monthEventGroups: monthKeys.get(i) is a day's dateKey and
     * monthEventGroups.get(i) holds that day's events. Both are cleared and refilled together and
     * passed as a pair to the month adapter.
     */
    private ArrayList<String> monthKeys = new ArrayList<String>();
    private LinearLayout allDayEventContainer;
    /**
     * Receives download progress and results; each handler in it runs the file load and list
     * refresh against this activity's fields.
     */
    FileDownloadTask.DownloadCallback downloadCallback = new CalendarDownloadCallback();
    ProgressDialog progressDialog;

    /**
     * Selects what the arrows and the bottom prev/next labels step: a whole year while the month
     * grid is shown, a single month while the list is shown.
     */
    boolean isMonthView = true;
    private ArrayList<ArrayList<CalendarEvent>> monthEventGroups = new ArrayList<ArrayList<CalendarEvent>>();

    /**
     * Empties the all-day strip and hides its top layout. addAllDayEvent makes the layout visible
     * again, so the strip shows only while it holds at least one all-day event.
     */
    private void clearDayEventPanel() {
        allDayEventContainer.removeAllViews();
        findViewById(R.id.calendar_right_top_layout).setVisibility(View.GONE);
    }
    /**
     * Drops everything shown for a selected day: the timeline views, all-day strip and popup on
     * tablets, the day list on phones. The grid mask is hidden and CalendarSettings is told to
     * clear its selection. Month and year moves call this first, so no content from the old month
     * lingers.
     */
    private void resetSelection() {
        if (isTablet) {
            clearEventViews();
            clearDayEventPanel();
            clearPopupWindow();
        } else {
            clearDayEvents();
        }
        // selectedCell stays set after the mask is hidden, so a later selectDay hides the same
        // mask again, which has no further effect.
        if (selectedCell != null) {
            View cellMask = selectedCell.findViewById(R.id.black_mask);
            cellMask.setVisibility(View.GONE);
        }
        CalendarSettings.clearSelection();
    }
    /**
     * Removes the tracked timed-event views from their container and forgets them, leaving the
     * hour rows behind them in place.
     */
    private void clearEventViews() {
        for (TextView view : eventViews) {
            rightEventContainer.removeView(view);
        }
        eventViews.clear();
    }
    /**
     * Passes the emptied list back to the adapter so the phone's day list redraws empty. Before
     * the first selection there is no adapter and nothing to refresh.
     */
    private void clearDayEvents() {
        dayEvents.clear();
        if (dayEventAdapter != null) {
            dayEventAdapter.setEventBeans(dayEvents);
        }
    }
    /**
     * Looks the popup container up again on each call. This also gives showEventPopup a non-null
     * popupWindowLayout, because that method calls this first.
     */
    private void clearPopupWindow() {
        popupWindowLayout = (LinearLayout) findViewById(R.id.calendar_eventwindow);
        popupWindowLayout.removeAllViews();
    }
    /**
     * Handles a tap on a row of the month list. On tablets it rebuilds the day panel for the
     * tapped event's date and highlights that event. On phones it opens the detail screen with
     * type 0 for an activity or 1 for an event, and does nothing for a row that is neither.
     */
    private void handleEventItemClick(int position) {
        int dayInt = monthEventAdapter.getItem(position).day;
        int month = monthEventAdapter.getItem(position).month;
        int year = monthEventAdapter.getItem(position).year;

        if (isTablet) {
            // Clears the old timeline, strip, popup and settings selection before the new day's
            // views are added.
            resetSelection();

            List<CalendarEvent> eventList = new ArrayList<>();
            int pos = -1;

            // Walks every row of the month adapter, sending all-day rows (start time NIL) to the
            // top strip and collecting the same date's timed rows in list order. pos becomes the
            // tapped row's index within eventList: with rows NIL A, 20:00 B, 21:00 C for one day
            // and C tapped at position 2, eventList is [B, C] and pos is 1. A tapped all-day row
            // leaves pos at -1, so nothing is highlighted.
            for (int i = 0; i < monthEventAdapter.getCount(); i++) {
                CalendarEvent event = monthEventAdapter.getItem(i);
                if ((event.day == dayInt) && (event.month == month) && (event.year == year)) {
                    if (event.startTime.equalsIgnoreCase("NIL")) {
                        addAllDayEvent(event);
                    } else {
                        eventList.add(monthEventAdapter.getItem(i));
                        if (i == position) {
                            pos = eventList.size() - 1;
                        }
                    }
                }
            }
            // Lays out the timed rows in overlap columns and scrolls the hour panel to the
            // highlighted one, or to the first when pos is -1.
            layoutOverlappingEvents(eventList, pos);
        } else {
            Intent launchIntent;
            if (monthEventAdapter.getItem(position).isActivity) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", monthEventAdapter.getItem(position));
                launchIntent.putExtra("type", 0);
                _self.startActivity(launchIntent);
            } else if (monthEventAdapter.getItem(position).isEvent) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", monthEventAdapter.getItem(position));
                launchIntent.putExtra("type", 1);
                _self.startActivity(launchIntent);
            }
        }
    }
    /**
     * Selects the grid cell at position. itemCount is the number of grid cells and sets the row
     * count used to place the tablet popup; cell is the clicked view whose mask is shown;
     * shouldScroll rebuilds the tablet hour panel for the new day. A cell of a neighbouring month
     * ends the call early without changing the selection.
     */
    private void selectDay(int position, int itemCount, View cell, boolean shouldScroll) {
        calendarAdapter.notifyDataSetChanged();

        CalendarDate selectedDay = calendarAdapter.getDays().get(position);
        // A leading or trailing cell from another month is not selectable. The day list is still
        // scrolled to its last row when it holds more than one entry.
        if (selectedDay.getMonth() != calendarAdapter.getMonth()) {
            if (dayEventAdapter != null && dayEventAdapter.getCount() > 1) {
                eventListView.smoothScrollToPosition(dayEventAdapter.getCount() - 1);
            }
            return;
        }

        // The selection is stored before refreshDayPanel runs, because that method reads the day,
        // month and year from CalendarSettings.
        CalendarSettings.selectedDay = selectedDay.getDay();
        CalendarSettings.selectedMonth = selectedDay.getMonth();
        CalendarSettings.selectedYear = selectedDay.getYear();
        CalendarSettings.hasSelection = true;

        if(shouldScroll) {
            refreshDayPanel();
        }

        if (selectedCell != null) {
            View cellMaskOld = selectedCell.findViewById(R.id.black_mask);
            cellMaskOld.setVisibility(View.GONE);
        }

        View cellMask = cell.findViewById(R.id.black_mask);
        cellMask.setVisibility(View.VISIBLE);
        selectedCell = cell;

        // Builds the selected day's list from allEvents. All-day events (start time NIL) are
        // always kept. Timed activities follow the activity toggle. Timed events need the event
        // toggle and a level not above CalendarSettings.level, so with level 2 events of level 1
        // and 2 pass and level 3 is dropped.
        ArrayList<CalendarEvent> dayEventList = new ArrayList<>();
        for (CalendarEvent event : allEvents) {
            boolean onSelectedDay = (event.year == selectedDay.getYear()) &&
                    (event.month == selectedDay.getMonth()) &&
                    (event.day == selectedDay.getDay());

            if (onSelectedDay) {
                if (event.startTime.equalsIgnoreCase("NIL")) {
                    dayEventList.add(event);
                } else {
                    boolean showEvent = false;
                    if (event.isActivity) {
                        showEvent = CalendarSettings.showActivities;
                    } else {
                        if (CalendarSettings.showEvents) {
                            if (event.level.equalsIgnoreCase("1")) {
                                showEvent = true;
                            } else if (event.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                                showEvent = true;
                            } else if (event.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                                showEvent = true;
                            }
                        }
                    }
                    if (showEvent) {
                        dayEventList.add(event);
                    }
                }
            }
        }

        // The contents are swapped in place, so dayEvents stays the same object that the adapter
        // and the popup tags refer to.
        dayEvents.clear();
        dayEvents.addAll(dayEventList);

        // The day adapter is made lazily on the first selection. Only phones register it as the
        // row click listener; on tablets the popup rows handle taps instead.
        if (dayEventAdapter == null) {
            dayEventAdapter = new CalendarDayEventAdapter(_self, dayEvents);
            eventListView.setAdapter(dayEventAdapter);
            if (!isTablet)
                eventListView.setOnItemClickListener(dayEventAdapter);
        } else {
            dayEventAdapter.setEventBeans(dayEvents);
        }

        // Places the tablet popup beside the cell on a seven-column grid. Position 31 in a 42-cell
        // grid gives numRows 6, row 4 and column 3. Rows up to numRows / 2 count as top and
        // columns up to 3 as left, so that cell is bottom-left, corner 3, and the popup opens
        // above and to the right of it.
        if (isTablet) {
            int numRows = itemCount / 7;
            int row = position / 7;
            int column = position % 7;

            int cellHeight = cell.getHeight();
            int cellWidth = cell.getWidth();

            int corner = -1;
            if (row <= (numRows / 2)) { // TOP
                if (column <= 3) { // LEFT
                    corner = 1;
                } else {
                    corner = 2;
                }
            } else { // BOTTOM
                if (column <= 3) { // LEFT
                    corner = 3;
                } else {
                    corner = 4;
                }
            }
            // xOff and yOff become padding from the edges the popup aligns to. Left corners pad by
            // (column + 1) cell widths, so the popup starts at the cell's right side. Right
            // corners pad by (7 - column) widths from the right edge, so column 5 gives 2 widths
            // and the popup ends at the cell's left side. Top corners pad by the rows above plus
            // 50 dp, bottom corners by the rows below plus 20 dp; corner 3 above gets 4 widths and
            // one height plus 20 dp.
            switch (corner) {
                case 1:
                    showEventPopup((column + 1) * cellWidth, row * cellHeight + DisplayUtils.dpToPx(50, _self), dayEvents,
                            corner);
                    break;
                case 2:
                    showEventPopup((7 - column) * cellWidth, row * cellHeight + DisplayUtils.dpToPx(50, _self), dayEvents,
                            corner);
                    break;
                case 3:
                    showEventPopup((column + 1) * cellWidth, (numRows - row - 1) * cellHeight + DisplayUtils.dpToPx(20, _self),
                            dayEvents, corner);
                    break;
                case 4:
                    showEventPopup((7 - column) * cellWidth, (numRows - row - 1) * cellHeight + DisplayUtils.dpToPx(20, _self),
                            dayEvents, corner);
                    break;
            }
        } else {
            // On phones the day list is scrolled to its last row when it holds more than one
            // event.
            if (dayEventAdapter != null && dayEventAdapter.getCount() > 1) {
                eventListView.smoothScrollToPosition(dayEventAdapter.getCount() - 1);
            }
        }
    }
    /**
     * Opens the month-year picker preset to the month and year the grid shows, and sends the
     * picked values to listener. The dialog is shown through the framework fragment manager and
     * returned to the caller.
     */
    private MonthYearPickerDialog showMonthYearPicker(final DatePickerDialog.OnDateSetListener listener) {
        MonthYearPickerDialog dialog = new MonthYearPickerDialog();

        Bundle args = new Bundle();
        args.putInt("defaultMonth", calendarAdapter.getMonth());
        args.putInt("defaultYear", calendarAdapter.getYear());
        dialog.setArguments(args);

        dialog.setOnDateSetListener(listener);

        dialog.show(getFragmentManager(), "MonthYearPickerDialog");

        return dialog;
    }
    /**
     * Selects the grid cell at an adapter position using the grid's child view at the same index.
     * The two indices agree only while the grid shows all its cells from the first one.
     */
    private void selectDayAt(int position, boolean shouldScroll) {
        selectDay(position, calendarAdapter.getCount(), calendarGrid.getChildAt(position), shouldScroll);
    }
    /**
     * Selects day and scrolls the month list to it. The selection is written to CalendarSettings
     * first; the grid cell is selected only if the displayed month's cell list contains the date,
     * otherwise the settings alone hold it. shouldScroll is handed on to selectDay to decide
     * whether the tablet hour panel is rebuilt.
     */
    private void scrollToDate(final CalendarDate day, boolean shouldScroll) {

        CalendarSettings.hasSelection = true;
        CalendarSettings.selectedDay = day.getDay();
        CalendarSettings.selectedMonth = day.getMonth();
        CalendarSettings.selectedYear = day.getYear();

        for (int i = 0; i < calendarAdapter.getDays().size(); i++) {
            CalendarDate d = calendarAdapter.getDays().get(i);
            if (d.isSameDate(day)) {
                selectDayAt(i, shouldScroll);
            }
        }

        // The list scroll is posted because the sections may still describe the previous month
        // when this runs. The first section header is parsed as d/M/yyyy; Date.getMonth counts
        // from 0, hence the + 1. The retry repeats every 200 ms. With no sections, or an
        // unparsable first header, it stops without retrying.
        final Handler listHandler = new Handler();
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] sections = monthEventAdapter.getSections();
                if (sections.length == 0) {
                    return;
                }

                Date date = null;
                try {
                    date = new SimpleDateFormat("d/M/yyyy").parse(sections[0]);
                } catch (ParseException e) {
                }

                if (date != null) {
                    // Retry until the list shows the selected month
                    if ((date.getMonth() + 1) != CalendarSettings.selectedMonth) {
                        listHandler.postDelayed(this, 200);
                    } else {
                        CalendarDate selected = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                                CalendarSettings.selectedDay, 0, 0, 0, 0);
                        // Scrolls to the first section for which sectionDay.isOnOrAfter(selected)
                        // is true. getYear counts from 1900 and getMonth from 0, hence the offsets
                        // when building sectionDay. If no section qualifies, the list is not
                        // scrolled; a header that fails to parse is skipped.
                        for (int i = 0; i < sections.length; i = i + 1) {
                            try {
                                date = new SimpleDateFormat("d/M/yyyy").parse(sections[i]);
                                CalendarDate sectionDay = new CalendarDate(date.getYear() + 1900, date.getMonth() + 1,
                                        date.getDate(), 0, 0, 0, 0);
                                if (sectionDay.isOnOrAfter(selected)) {
                                    monthEventList.smoothScrollToPosition(monthEventAdapter.getPositionForSection(i));
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Selects the adapter's today, passing shouldScroll on to scrollToDate.
     */
    private void scrollToToday(boolean shouldScroll) {
        scrollToDate(calendarAdapter.getToday(), shouldScroll);
    }
    /**
     * Returns a new list of the allEvents entries in the grid's month and year, in allEvents'
     * date-and-time order. Callers may sort or group it without touching allEvents. An empty
     * allEvents, before the file is loaded, gives an empty list.
     */
    private ArrayList<CalendarEvent> getMonthEvents() {
        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
        for (int i = 0; i < allEvents.size(); i++) {
            if (allEvents.get(i).month == calendarAdapter.getMonth() && allEvents.get(i).year == calendarAdapter.getYear())
                list.add(allEvents.get(i));
        }
        return list;
    }
    /**
     * Copies the first seven entries of the weekday string array for the phone's weekday header;
     * the array needs at least seven items.
     */
    private ArrayList<String> getWeekdayNames() {
        ArrayList<String> weekdayNames = new ArrayList<String>();
        String[] weekdays = getResources().getStringArray(R.array.weekday);
        for (int i = 0; i < 7; i++)
            weekdayNames.add(weekdays[i]);
        return weekdayNames;
    }
    /**
     * Jumps to a month picked in the dialog. The month arrives 0-based, so 0 becomes month 1. The
     * day is always 1, so no month is given a day it lacks. The selection is dropped and the
     * titles and list rebuilt.
     */
    private void setMonthYear(int year, int month0indexed) {
        calendarAdapter.setDate(new CalendarDate(year, month0indexed + 1, 1, 0, 0, 0, 0));

        resetSelection();
        updateHeaderTitles();
        refreshMonthList();
    }
    @Override
    public void onClick(View v) {
        CalendarDate day;
        switch (v.getId()) {
            // Arrow on the tablet grid header. It steps a year in month view or a month in list
            // view, then refreshes the year and month bars and rebuilds the month list for the new
            // date.
            case R.id.img_cal_left:
                if (isMonthView) {
                    goPrevYear();
                } else {
                    goPrevMonth();
                }
                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;
            case R.id.img_cal_right:
                if (isMonthView) {
                    goNextYear();
                } else {
                    goNextMonth();
                }
                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;
            // Clears the selection, moves CalendarSettings to today, then shows today's month and
            // selects today. The list and hour panel are rebuilt afterwards, so they use the new
            // selection.
            case R.id.imgToday:
                resetSelection();
                CalendarSettings.setToToday();
                goToday();
                refreshMonthList();
                refreshDayPanel();
                break;
            // Switches to list mode. The grid is made invisible rather than gone, so it keeps its
            // space in the layout. On tablets the hour panel and the day bar replace the month
            // bar.
            case R.id.imgList:
                listViewIcon.setSelected(true);
                monthViewIcon.setSelected(false);

                isMonthView = false;
                calendarListLayout.setVisibility(View.VISIBLE);
                calendarMonthLayout.setVisibility(View.INVISIBLE);
                rightBlankLayout.setVisibility(View.VISIBLE);
                if (isTablet) {
                    rightListLayout.setVisibility(View.VISIBLE);

                    bottomSelectBar.setVisibility(View.GONE);
                    bottomSelectBarOnList.setVisibility(View.VISIBLE);
                    // The hour panel is sized by its width, which it has once it is laid out.
                    rightEventContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshDayPanel();
                        }
                    });
                }
                refreshMonthList();
                break;
            // Switches back to the grid. On tablets the hour panel and day bar are hidden and the
            // month bar returns; the list is not rebuilt here.
            case R.id.imgMonth:
                listViewIcon.setSelected(false);
                monthViewIcon.setSelected(true);
                isMonthView = true;
                calendarListLayout.setVisibility(View.INVISIBLE);
                calendarMonthLayout.setVisibility(View.VISIBLE);
                if (isTablet) {
                    rightListLayout.setVisibility(View.GONE);

                    bottomSelectBar.setVisibility(View.VISIBLE);
                    bottomSelectBarOnList.setVisibility(View.GONE);
                }
                break;
            // Shows events of level 1 only. It acts only while events are shown and the level
            // actually changes. The filters are reapplied and a selected day is reselected, so its
            // popup or list follows the new level.
            case R.id.imgLevel1:
                if (CalendarSettings.showEvents && CalendarSettings.level != 1) {

                    level1Icon.setSelected(true);
                    level2Icon.setSelected(false);
                    level3Icon.setSelected(false);
                    level1LineIcon.setSelected(false);
                    level2LineIcon.setSelected(false);

                    // Hide level 2 and 3 icon
                    CalendarSettings.level = 1;
                    refreshEventFilters();
                    if(CalendarSettings.hasSelection) {
                        day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                                CalendarSettings.selectedDay, 0, 0, 0, 0);
                        scrollToDate(day, true);
                    }
                }
                break;
            // Level 2 lights the level 1 and 2 icons and the first connector line; level2LineIcon
            // lights only at level 3.
            case R.id.imgLevel2:
                if (CalendarSettings.showEvents && CalendarSettings.level != 2) {
                    // Show level 1 and 2 icon
                    level1Icon.setSelected(true);
                    level2Icon.setSelected(true);
                    level3Icon.setSelected(false);
                    level1LineIcon.setSelected(true);
                    level2LineIcon.setSelected(false);

                    CalendarSettings.level = 2;
                    refreshEventFilters();
                    if(CalendarSettings.hasSelection) {
                        day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                                CalendarSettings.selectedDay, 0, 0, 0, 0);
                        scrollToDate(day, true);
                    }
                }
                break;
            // Level 3 lights every level icon and both connectors; reselecting the day here
            // rebuilds its content with all levels.
            case R.id.imgLevel3:
                if (CalendarSettings.showEvents && CalendarSettings.level != 3) {
                    // Show level 1, level 2, level 3 icon
                    level1Icon.setSelected(true);
                    level2Icon.setSelected(true);
                    level3Icon.setSelected(true);
                    level1LineIcon.setSelected(true);
                    level2LineIcon.setSelected(true);

                    CalendarSettings.level = 3;
                    refreshEventFilters();
                    if(CalendarSettings.hasSelection) {
                        day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                                CalendarSettings.selectedDay, 0, 0, 0, 0);
                        scrollToDate(day, true);
                    }
                }

                break;

            // Toggles the category panel; INVISIBLE keeps the panel's space while it is closed.
            // When it opens with accessibility on, focus is sent to the activity checkbox. The
            // header's content description switches between the categories text and the
            // filtering-completed text.
            case R.id.txtCat:
                TextView typeView = (TextView) findViewById(v.getId());
                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    categoryLayout.setVisibility(View.INVISIBLE);
                    typeView.setContentDescription(getString(R.string.content_description_categories));
                } else {
                    categoryLayout.setVisibility(View.VISIBLE);
                    AccessibilityManager accessibilityManager = (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                        activityCheckBox.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                    typeView.setContentDescription(getString(R.string.content_description_filtering_completed));
                }

                break;

            // Bottom-bar previous label, with the same stepping rule as the header arrow: a year
            // in month view or a month in list view.
            case R.id.txtBottomYearPrev:
                if (isMonthView) {
                    goPrevYear();
                } else {
                    goPrevMonth();
                }

                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;

            case R.id.txtBottomYearNext:
                if (isMonthView) {
                    goNextYear();
                } else {
                    goNextMonth();
                }

                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;

            // Each day label picks that day of the displayed month, selects it and scrolls the
            // list, then rebuilds the list. updateMonthLabels hides labels 29 to 31 past the
            // month's length, so a day the month lacks cannot be picked this way.
            case R.id.txtToDay1:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 1, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay2:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 2, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay3:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 3, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay4:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 4, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay5:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 5, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay6:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 6, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay7:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 7, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay8:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 8, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay9:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 9, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay10:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 10, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay11:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 11, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay12:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 12, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay13:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 13, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay14:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 14, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay15:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 15, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay16:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 16, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay17:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 17, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay18:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 18, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay19:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 19, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay20:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 20, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay21:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 21, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay22:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 22, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay23:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 23, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay24:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 24, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay25:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 25, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay26:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 26, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay27:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 27, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay28:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 28, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay29:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 29, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay30:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 30, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            case R.id.txtToDay31:
                day = new CalendarDate(calendarAdapter.getYear(), calendarAdapter.getMonth(), 31, 0, 0, 0, 0);
                scrollToDate(day, true);
                refreshMonthList();
                break;
            // Month labels jump to that month of the displayed year through setMonth, which resets
            // the selection, moves the grid and updates the titles.
            case R.id.txtToMonth1:
                setMonth(1);
                break;
            case R.id.txtToMonth2:
                setMonth(2);
                break;
            case R.id.txtToMonth3:
                setMonth(3);
                break;
            case R.id.txtToMonth4:
                setMonth(4);
                break;
            case R.id.txtToMonth5:
                setMonth(5);
                break;
            case R.id.txtToMonth6:
                setMonth(6);
                break;
            case R.id.txtToMonth7:
                setMonth(7);
                break;
            case R.id.txtToMonth8:
                setMonth(8);
                break;
            case R.id.txtToMonth9:
                setMonth(9);
                break;
            case R.id.txtToMonth10:
                setMonth(10);
                break;
            case R.id.txtToMonth11:
                setMonth(11);
                break;
            case R.id.txtToMonth12:
                setMonth(12);
                break;

            // Previous label on the list-mode bar. It follows the same year-or-month rule as the
            // other prev controls, so in list mode it steps one month.
            case R.id.txtBottomMonthPrev:
                if (isMonthView) {
                    goPrevYear();
                } else {
                    goPrevMonth();
                }

                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;

            case R.id.txtBottomMonthNext:
                if (isMonthView) {
                    goNextYear();
                } else {
                    goNextMonth();
                }

                updateYearLabels();
                updateMonthLabels();
                refreshMonthList();
                break;

            // Both phone titles open the month-year picker, and its result goes through
            // setMonthYear.
            case R.id.list_month_year_textview_for_mobile:
            case R.id.month_month_year_textview_for_mobile:

                showMonthYearPicker(new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        CalendarActivity.this.setMonthYear(year, monthOfYear);
                    }
                });

                break;
            // Phone arrows always step one month, whatever the view mode, and rebuild the list.
            case R.id.month_right_arrow_for_mobile:
            case R.id.list_right_arrow_for_mobile:
                goNextMonth();
                refreshMonthList();
                break;
            case R.id.month_left_arrow_for_mobile:
            case R.id.list_left_arrow_for_mobile:
                goPrevMonth();
                refreshMonthList();
                break;
            // Back starts the main screen in a new task with the old task cleared, then finishes
            // this activity.
            case R.id.btn_back:
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
                break;
        }

    }
    /**
     * Reacts to the two category checkboxes. Each updates its CalendarSettings flag, reapplies the
     * filters and, when a day is selected, reselects it at the end. Without a selection, or for
     * any other button, it returns early.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CalendarDate day;
        switch (buttonView.getId()) {
            case R.id.cbActivity:
                CalendarSettings.showActivities = isChecked;

                refreshEventFilters();
                if(CalendarSettings.hasSelection) {
                    day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                            CalendarSettings.selectedDay, 0, 0, 0, 0);
                } else {
                    return;
                }
                break;
            case R.id.cbEvent:
                CalendarSettings.showEvents = isChecked;
                // Switching events on restores the level icons from the stored level: with level
                // 2, the level 1 and 2 icons and the first connector are lit, while level 3 and
                // the second connector are not. Switching off clears all of them and resets the
                // level icons' content descriptions.
                if (isChecked) {
                    level1Icon.setSelected(true);
                    if (CalendarSettings.level > 1) {
                        level2Icon.setSelected(true);
                        level1LineIcon.setSelected(true);
                    } else {
                        level2Icon.setSelected(false);
                        level1LineIcon.setSelected(false);
                    }
                    if (CalendarSettings.level > 2) {
                        level3Icon.setSelected(true);
                        level2LineIcon.setSelected(true);
                    } else {
                        level3Icon.setSelected(false);
                        level2LineIcon.setSelected(false);
                    }
                } else {
                    level1Icon.setSelected(false);
                    level2Icon.setSelected(false);
                    level3Icon.setSelected(false);

                    level1Icon.setContentDescription(getString(R.string.content_description_level1));
                    level2Icon.setContentDescription(getString(R.string.content_description_level2));
                    level3Icon.setContentDescription(getString(R.string.content_description_level3));

                    level1LineIcon.setSelected(false);
                    level2LineIcon.setSelected(false);
                }
                refreshEventFilters();
                if (CalendarSettings.hasSelection) {
                    day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                            CalendarSettings.selectedDay, 0, 0, 0, 0);
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        // Reached only with a selection; reselecting rebuilds the popup or day list under the new
        // filters.
        scrollToDate(day, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // isTablet is read before super.onCreate, so the phone portrait lock is requested before
        // the base class's onCreate runs.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        orientation = getResources().getConfiguration().orientation;

        // Settings are loaded before any later call in this method reads filters or the selection.
        CalendarSettings.load();

        allDayEventContainer = (LinearLayout) findViewById(R.id.calender_right_alldayevent_container);

        calendarListLayout = (LinearLayout) findViewById(R.id.llCalendarList);
        calendarMonthLayout = (LinearLayout) findViewById(R.id.llCalendarMonth);

        eventListView = (ListView) findViewById(R.id.eventCalendar);
        monthEventList = (AmazingListView) findViewById(R.id.eventListCalendar);

        todayIcon = (ImageView) findViewById(R.id.imgToday);
        listViewIcon = (ImageView) findViewById(R.id.imgList);
        monthViewIcon = (ImageView) findViewById(R.id.imgMonth);

        activityCheckBox = (CheckBox) findViewById(R.id.cbActivity);
        eventCheckBox = (CheckBox) findViewById(R.id.cbEvent);
        level1Icon = (ImageView) findViewById(R.id.imgLevel1);
        level2Icon = (ImageView) findViewById(R.id.imgLevel2);
        level3Icon = (ImageView) findViewById(R.id.imgLevel3);
        level1LineIcon = (ImageView) findViewById(R.id.imgLevel_line1);
        level2LineIcon = (ImageView) findViewById(R.id.imgLevel_line2);

        categoryLayout = (LinearLayout) findViewById(R.id.llCatLayout);

        calLeftArrow = (ImageView) findViewById(R.id.img_cal_left);
        calRightArrow = (ImageView) findViewById(R.id.img_cal_right);
        bottomSelectBar = (LinearLayout) findViewById(R.id.llBottomSelectBar);
        yearNextLabel = (TextView) findViewById(R.id.txtBottomYearNext);
        yearPrevLabel = (TextView) findViewById(R.id.txtBottomYearPrev);
        yearNowLabel = (TextView) findViewById(R.id.txtBottomYearNow);
        toMonth1Label = (TextView) findViewById(R.id.txtToMonth1);
        toMonth2Label = (TextView) findViewById(R.id.txtToMonth2);
        toMonth3Label = (TextView) findViewById(R.id.txtToMonth3);
        toMonth4Label = (TextView) findViewById(R.id.txtToMonth4);
        toMonth5Label = (TextView) findViewById(R.id.txtToMonth5);
        toMonth6Label = (TextView) findViewById(R.id.txtToMonth6);
        toMonth7Label = (TextView) findViewById(R.id.txtToMonth7);
        toMonth8Label = (TextView) findViewById(R.id.txtToMonth8);
        toMonth9Label = (TextView) findViewById(R.id.txtToMonth9);
        toMonth10Label = (TextView) findViewById(R.id.txtToMonth10);
        toMonth11Label = (TextView) findViewById(R.id.txtToMonth11);
        toMonth12Label = (TextView) findViewById(R.id.txtToMonth12);

        bottomSelectBarOnList = (LinearLayout) findViewById(R.id.llBottomSelectBarOnList);
        monthPrevLabel = (TextView) findViewById(R.id.txtBottomMonthPrev);
        monthNextLabel = (TextView) findViewById(R.id.txtBottomMonthNext);
        toDay1Label = (TextView) findViewById(R.id.txtToDay1);
        toDay2Label = (TextView) findViewById(R.id.txtToDay2);
        toDay3Label = (TextView) findViewById(R.id.txtToDay3);
        toDay4Label = (TextView) findViewById(R.id.txtToDay4);
        toDay5Label = (TextView) findViewById(R.id.txtToDay5);
        toDay6Label = (TextView) findViewById(R.id.txtToDay6);
        toDay7Label = (TextView) findViewById(R.id.txtToDay7);
        toDay8Label = (TextView) findViewById(R.id.txtToDay8);
        toDay9Label = (TextView) findViewById(R.id.txtToDay9);
        toDay10Label = (TextView) findViewById(R.id.txtToDay10);
        toDay11Label = (TextView) findViewById(R.id.txtToDay11);
        toDay12Label = (TextView) findViewById(R.id.txtToDay12);
        toDay13Label = (TextView) findViewById(R.id.txtToDay13);
        toDay14Label = (TextView) findViewById(R.id.txtToDay14);
        toDay15Label = (TextView) findViewById(R.id.txtToDay15);
        toDay16Label = (TextView) findViewById(R.id.txtToDay16);
        toDay17Label = (TextView) findViewById(R.id.txtToDay17);
        toDay18Label = (TextView) findViewById(R.id.txtToDay18);
        toDay19Label = (TextView) findViewById(R.id.txtToDay19);
        toDay20Label = (TextView) findViewById(R.id.txtToDay20);
        toDay21Label = (TextView) findViewById(R.id.txtToDay21);
        toDay22Label = (TextView) findViewById(R.id.txtToDay22);
        toDay23Label = (TextView) findViewById(R.id.txtToDay23);
        toDay24Label = (TextView) findViewById(R.id.txtToDay24);
        toDay25Label = (TextView) findViewById(R.id.txtToDay25);
        toDay26Label = (TextView) findViewById(R.id.txtToDay26);
        toDay27Label = (TextView) findViewById(R.id.txtToDay27);
        toDay28Label = (TextView) findViewById(R.id.txtToDay28);
        toDay29Label = (TextView) findViewById(R.id.txtToDay29);
        toDay30Label = (TextView) findViewById(R.id.txtToDay30);
        toDay31Label = (TextView) findViewById(R.id.txtToDay31);

        // Only tablets wire the year, month and day bars and show the grid arrows. Phones hide the
        // arrows and the month bar and navigate with the header buttons bound in bindViews.
        if (isTablet) {
            calLeftArrow.setOnClickListener(this);
            calRightArrow.setOnClickListener(this);
            yearPrevLabel.setOnClickListener(this);
            yearNextLabel.setOnClickListener(this);
            toMonth1Label.setOnClickListener(this);
            toMonth2Label.setOnClickListener(this);
            toMonth3Label.setOnClickListener(this);
            toMonth4Label.setOnClickListener(this);
            toMonth5Label.setOnClickListener(this);
            toMonth6Label.setOnClickListener(this);
            toMonth7Label.setOnClickListener(this);
            toMonth8Label.setOnClickListener(this);
            toMonth9Label.setOnClickListener(this);
            toMonth10Label.setOnClickListener(this);
            toMonth11Label.setOnClickListener(this);
            toMonth12Label.setOnClickListener(this);
            monthPrevLabel.setOnClickListener(this);
            monthNextLabel.setOnClickListener(this);
            toDay1Label.setOnClickListener(this);
            toDay2Label.setOnClickListener(this);
            toDay3Label.setOnClickListener(this);
            toDay4Label.setOnClickListener(this);
            toDay5Label.setOnClickListener(this);
            toDay6Label.setOnClickListener(this);
            toDay7Label.setOnClickListener(this);
            toDay8Label.setOnClickListener(this);
            toDay9Label.setOnClickListener(this);
            toDay10Label.setOnClickListener(this);
            toDay11Label.setOnClickListener(this);
            toDay12Label.setOnClickListener(this);
            toDay13Label.setOnClickListener(this);
            toDay14Label.setOnClickListener(this);
            toDay15Label.setOnClickListener(this);
            toDay16Label.setOnClickListener(this);
            toDay17Label.setOnClickListener(this);
            toDay18Label.setOnClickListener(this);
            toDay19Label.setOnClickListener(this);
            toDay20Label.setOnClickListener(this);
            toDay21Label.setOnClickListener(this);
            toDay22Label.setOnClickListener(this);
            toDay23Label.setOnClickListener(this);
            toDay24Label.setOnClickListener(this);
            toDay25Label.setOnClickListener(this);
            toDay26Label.setOnClickListener(this);
            toDay27Label.setOnClickListener(this);
            toDay28Label.setOnClickListener(this);
            toDay29Label.setOnClickListener(this);
            toDay30Label.setOnClickListener(this);
            toDay31Label.setOnClickListener(this);

            calLeftArrow.setVisibility(View.VISIBLE);
            calRightArrow.setVisibility(View.VISIBLE);
            bottomSelectBar.setVisibility(View.VISIBLE);
            bottomSelectBarOnList.setVisibility(View.GONE);
        } else {

            calLeftArrow.setVisibility(View.GONE);
            calRightArrow.setVisibility(View.GONE);
            bottomSelectBar.setVisibility(View.GONE);
        }
        todayIcon.setOnClickListener(this);
        listViewIcon.setOnClickListener(this);
        monthViewIcon.setOnClickListener(this);
        findViewById(R.id.txtCat).setOnClickListener(this);

        level1Icon.setOnClickListener(this);
        level2Icon.setOnClickListener(this);
        level3Icon.setOnClickListener(this);
        activityCheckBox.setOnCheckedChangeListener(this);
        eventCheckBox.setOnCheckedChangeListener(this);

        // Initial icon state: month view, with all three levels and both connectors lit.
        listViewIcon.setSelected(false);
        monthViewIcon.setSelected(true);

        level1Icon.setSelected(true);
        level2Icon.setSelected(true);
        level3Icon.setSelected(true);

        level1Icon.setContentDescription(getString(R.string.content_description_to_show_astronomical_events_lv_0));
        level2Icon.setContentDescription(getString(R.string.content_description_to_show_astronomical_events_lv_1));
        level3Icon.setContentDescription(getString(R.string.content_description_to_show_astronomical_events_lv_2));

        level1LineIcon.setSelected(true);
        level2LineIcon.setSelected(true);

        // bindViews must run before updateHeaderTitles, which writes into the views it looks up.
        // setupGrid must also run first, because the titles read the grid adapter it creates.
        bindViews();
        setupGrid();
        updateHeaderTitles();

        calendarGrid.setOnItemClickListener(new DayCellClickListener());

        // Only the tablet list layout gets 10 dp padding on every side.
        int padding = DisplayUtils.dpToPx(10, this);
        if(isTablet) {
            calendarListLayout.setPadding(padding, padding, padding, padding);
        }

        // Groups the displayed month's events by dateKey into monthKeys and monthEventGroups for
        // the month adapter. allEvents is still empty on a new instance, so this yields no
        // sections; the download callback fills it, and refreshMonthList rebuilds the groups.
        ArrayList<CalendarEvent> monthList = getMonthEvents();
        Collections.sort(monthList, new DayComparator());

        for (int i = 0; i < monthList.size(); i++) {
            ArrayList<CalendarEvent> eventGroup = new ArrayList<>();
            // indexOf finds the group already made for this dateKey; a new key starts a new group
            // at the same index in both lists.
            int index = monthKeys.indexOf(monthList.get(i).dateKey);

            if (index == -1) {
                eventGroup.add(monthList.get(i));
                monthKeys.add(monthList.get(i).dateKey);
                monthEventGroups.add(eventGroup);
            } else {
                monthEventGroups.get(index).add(monthList.get(i));
            }
        }

        monthEventAdapter = new CalanderMonthEventAdapter(_self, monthKeys, monthEventGroups);
        monthEventList.setAdapter(monthEventAdapter);
        monthEventList.setOnItemClickListener(new MonthEventClickListener());

        rightScrollView = (ScrollView) findViewById(R.id.calender_right_scrollview);
        rightListLayout = (LinearLayout) findViewById(R.id.rl_calender_list_right);

        eventViews = new ArrayList<>();
        rightEventContainer = (RelativeLayout) findViewById(R.id.calender_right_eventcontainer);
        rightBlankLayout = (LinearLayout) findViewById(R.id.calender_right_blank_linearlayout);
        rightTimeLayout = (LinearLayout) findViewById(R.id.calender_right_time_linearlayout);

        // Builds the hour scale: a spacer one cell height less 10 px, then labels 01:00 to 23:00
        // each one cell tall, with single-digit hours zero-padded so 7 gives 07:00. Twenty-four
        // inflated rows, one per hour, fill the blank layout behind the events. addTimedEventView
        // places hour h at h cell heights from the top.
        int cellHeight = getResources().getDimensionPixelSize(R.dimen.right_list_height);
        View spacer = new View(this);
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight - 10));
        rightTimeLayout.addView(spacer);

        for (int i = 1; i <= 23; i++) {
            String text;
            text = i < 10 ? new StringBuilder("0").append(i).append(":00").toString()
                    : new StringBuilder().append(i).append(":00").toString();

            TextView textView = new TextView(this);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellHeight));
            textView.setText(text);
            textView.setPadding(20, 0, 20, 0);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            rightTimeLayout.addView(textView);
        }

        for (int i = 0; i < 24; i++) {
            View view = getLayoutInflater().inflate(R.layout.listitem_calender_rightlist, null);
            rightBlankLayout.addView(view);
        }

        // If reading external storage is not granted, permission is requested, with an explanation
        // dialog first when the system says one should be shown. Request code 9000 is matched
        // again in onRequestPermissionsResult, which starts the download once both permissions are
        // granted. On API level 34 and above the download also starts right away here without
        // waiting.
        if (PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            String permissions[] = {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionDialog(getResources().getString(R.string.title_notice),
                        getResources().getString(R.string.permission_request_read_external_storage_for_calendar),
                        permissions,
                        9000);
            } else {
                ActivityCompat.requestPermissions(this, permissions, 9000);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                FileDownloadTask downloadTask = new FileDownloadTask();
                downloadTask.startDownload(this, FileDownloadTask.eventLogUrl, FileDownloadTask.eventLogFileName, downloadCallback);
            }

        } else {
            // With permission already granted, the download starts immediately.
            FileDownloadTask downloadTask = new FileDownloadTask();
            downloadTask.startDownload(this, FileDownloadTask.eventLogUrl, FileDownloadTask.eventLogFileName, downloadCallback);
        }

        updateYearLabels();

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

    }

    /**
     * Shows an explanation dialog whose OK button issues the permission request with the given
     * code; it has no other button.
     */
    private void showPermissionDialog(String title, String message, String permissions[], int requestCode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(CalendarActivity.this, permissions, requestCode);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * For request 9000 the download starts only when the read and write grants both succeed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    FileDownloadTask downloadTask = new FileDownloadTask();
                    downloadTask.startDownload(this, FileDownloadTask.eventLogUrl, FileDownloadTask.eventLogFileName, downloadCallback);
                }
                break;
        }
    }

    /**
     * Re-lays out the selection if the orientation differs from the one recorded, then records the
     * new orientation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation != orientation) {
            onLayoutChanged(); // handle orientation change
            orientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Delivered when the activity handles a configuration change itself; the selection is laid out
     * again after it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLayoutChanged();
    }
    /**
     * Captures the selection before resetSelection clears it. On tablets the same day is
     * reselected one second later through DelayedSelectRunnable, and selectDay then reads the
     * cells' current width and height. On phones the selection is simply dropped.
     */
    private void onLayoutChanged() {
        int month = CalendarSettings.selectedMonth;
        int year = CalendarSettings.selectedYear;
        int day = CalendarSettings.selectedDay;
        boolean hadSelection = CalendarSettings.hasSelection;

        resetSelection();

        if(isTablet) {
            Handler handler = new Handler();
            handler.postDelayed(new DelayedSelectRunnable(year, month, day, hadSelection), 1000);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the tablet day panel for the date in CalendarSettings. All-day events of the
     * displayed month go to the top strip, and timed ones are laid out in overlap columns with
     * none highlighted. On phones it only clears. A selection outside the displayed month finds
     * nothing and leaves the panel empty.
     */
    private void refreshDayPanel() {
        clearEventViews();
        clearDayEventPanel();

        // Re-layout for hour panel
        if(isTablet) {
            List<CalendarEvent> events = new ArrayList<>();
            for (int i = 0; i < getMonthEvents().size(); i++) {
                CalendarEvent event = getMonthEvents().get(i);
                if ((event.day == CalendarSettings.selectedDay) &&
                        (event.month == CalendarSettings.selectedMonth) &&
                        (event.year == CalendarSettings.selectedYear)) {
                    if (event.startTime.equalsIgnoreCase("NIL")) {
                        addAllDayEvent(event);
                    } else {
                        events.add(event);
                    }
                }
            }
            layoutOverlappingEvents(events, -1);
        }
    }
    /**
     * Orders events by day of month only. Days are formatted with two digits, so string order
     * equals numeric order: 09 sorts before 10, whereas 9 would sort after 10. Collections.sort is
     * stable, so events of one day keep their time order from allEvents.
     */
    public class DayComparator implements Comparator<CalendarEvent> {
        NumberFormat formatter = new DecimalFormat("00");

        @Override
        public int compare(CalendarEvent lhs, CalendarEvent rhs) {

            String s1, s2;
            s1 = formatter.format(lhs.day);
            s2 = formatter.format(rhs.day);
            return s1.compareTo(s2);
        }

    }
    /**
     * Moves the grid to day 1 of month in the displayed year; callers pass 1 to 12.
     */
    private void setMonth(int month) {
        resetSelection();
        calendarAdapter.setDate(new CalendarDate(calendarAdapter.getYear(), month, 1, 0, 0, 0, 0));
        updateHeaderTitles();
    }
    /**
     * Creates the grid adapter over the shared allEvents list. On tablets the grid's measured
     * height is passed to the adapter through setCellHeight and the cells are redrawn.
     */
    private void setupGrid() {
        calendarGrid = (MatchParentGridView) findViewById(R.id.calendar_gridview);
        calendarAdapter = new CalendarAdapter(this, allEvents);
        calendarGrid.setAdapter(calendarAdapter);
        calendarGrid.setOnHaveHeightListener(new MatchParentGridView.HeightListener() {
            @Override
            public void onHeightMeasured(int height) {
                if(isTablet) {
                    calendarAdapter.setCellHeight(height);
                    calendarAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Looks up the header titles and phone navigation buttons and shows the tablet or phone set.
     * Only phones get the weekday row; tablets hide it and show the horizontal line. Listeners are
     * set on the phone controls in both cases, but on tablets those controls are gone and cannot
     * be tapped.
     */
    private void bindViews() {
        listMonthYearTablet = (TextView) findViewById(R.id.list_month_year_textview_for_tablet);
        listMonthYearMobile = (TextView) findViewById(R.id.list_month_year_textview_for_mobile);
        monthYearTablet = (TextView) findViewById(R.id.month_month_year_textview_for_tablet);
        monthYearMobile = (Button) findViewById(R.id.month_month_year_textview_for_mobile);
        monthRightArrow = (Button) findViewById(R.id.month_right_arrow_for_mobile);
        monthLeftArrow = (Button) findViewById(R.id.month_left_arrow_for_mobile);
        listRightArrow = (Button) findViewById(R.id.list_right_arrow_for_mobile);
        listLeftArrow = (Button) findViewById(R.id.list_left_arrow_for_mobile);
        GridView weekdayGridview = (GridView) findViewById(R.id.weekday_gridview);

        if (isTablet) {
            listMonthYearTablet.setVisibility(View.VISIBLE);
            listMonthYearMobile.setVisibility(View.GONE);
            monthYearTablet.setVisibility(View.VISIBLE);
            monthYearMobile.setVisibility(View.GONE);
            weekdayGridview.setVisibility(View.GONE);
            findViewById(R.id.horizontalline).setVisibility(View.VISIBLE);

            listMonthYearTablet.setVisibility(View.VISIBLE);
            monthYearTablet.setVisibility(View.VISIBLE);
            listMonthYearMobile.setVisibility(View.GONE);
            monthYearMobile.setVisibility(View.GONE);

            monthRightArrow.setVisibility(View.GONE);
            monthLeftArrow.setVisibility(View.GONE);
            listRightArrow.setVisibility(View.GONE);
            listLeftArrow.setVisibility(View.GONE);
        } else {
            listMonthYearMobile.setVisibility(View.VISIBLE);
            listMonthYearTablet.setVisibility(View.GONE);
            monthYearMobile.setVisibility(View.VISIBLE);
            monthYearTablet.setVisibility(View.GONE);
            weekdayGridview.setAdapter(new WeekdayAdapter(this, R.layout.simple_list_item_1, getWeekdayNames()));
        }

        listMonthYearMobile.setOnClickListener(this);
        monthYearMobile.setOnClickListener(this);
        monthRightArrow.setOnClickListener(this);
        monthLeftArrow.setOnClickListener(this);
        listRightArrow.setOnClickListener(this);
        listLeftArrow.setOnClickListener(this);
    }
    /**
     * Parses the downloaded event file into allEvents, only while allEvents is empty, so later
     * calls keep the first load. The file sits in the app's external DCIM directory under the
     * shared folder and file names. It is read as Big5 text, and its first line is skipped as a
     * header.
     */
    private void loadEventsFromFile() {
        SimpleDateFormat shortYearFormat = new SimpleDateFormat("d/M/yy");
        SimpleDateFormat fullYearFormat = new SimpleDateFormat("d/M/yyyy");
        if (allEvents.size() == 0) {
            String path = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
            path = path + "/" + FileDownloadTask.appFolderName + "/" + FileDownloadTask.eventLogFileName;

            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "BIG5"));
                // Skip the header line
                br.readLine();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines with more than 49 comma-separated fields are data rows; shorter lines
                    // are ignored. Field 35 may hold several dates joined by ***. Each date yields
                    // its own CalendarEvent built from the same line, so an event listed on two
                    // dates appears twice.
                    if (line.split(",").length > 49) {
                        // Column 35 holds one or more dates separated by "***"
                        String[] dates = line.split(",")[35].split("\\*\\*\\*");
                        for (int i = 0; i < dates.length; i++) {
                            Date d = null;
                            // Each date is parsed as d/M/yy and then as d/M/yyyy, and one that
                            // fails both is skipped. The date is reformatted as d/M/yyyy before it
                            // goes to CalendarEvent, so both input forms reach it in one form.
                            try {
                                d = shortYearFormat.parse(dates[i]);
                            } catch (ParseException e1) {
                                try {
                                    d = fullYearFormat.parse(dates[i]);
                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            if (d != null) {
                                String dateDMY = fullYearFormat.format(d);
                                CalendarEvent event = new CalendarEvent(line, dateDMY);
                                allEvents.add(event);
                            }
                        }
                    } else {
                        if (line.split(",").length > 36)
                            continue;
                    }
                }
                br.close();
                // Sort by date, then by start time; all-day entries ("NIL") come first in their day
                Collections.sort(allEvents, new Comparator<CalendarEvent>() {
                    @Override
                    public int compare(CalendarEvent lhs, CalendarEvent rhs) {
                        // Year, month and day are compared as numbers, each only when the fields
                        // before it are equal.
                        if (lhs.year != rhs.year) {
                            return lhs.year - rhs.year;
                        }
                        if (lhs.month != rhs.month) {
                            return lhs.month - rhs.month;
                        }
                        if (lhs.day != rhs.day) {
                            return lhs.day - rhs.day;
                        }
                        // Equal start times, compared ignoring case, tie. Otherwise lhs sorts
                        // after rhs when it starts no earlier or rhs is all-day: 14:00 against
                        // 09:30 gives 1, and 09:30 against 14:00 gives -1. An all-day lhs against
                        // a timed rhs gives -1, since isTimeNotBefore returns false for NIL.
                        if (lhs.startTime.equalsIgnoreCase(rhs.startTime)) {
                            return 0;
                        }
                        if (CalendarActivity.this.isTimeNotBefore(lhs.startTime, rhs.startTime)
                                || rhs.startTime.equalsIgnoreCase("NIL")) {
                            return 1;
                        }
                        return -1;
                    }
                });
                // The grid adapter is given the loaded list. On IOException the stack trace is
                // printed and this call is skipped.
                calendarAdapter.setEvents(allEvents);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
    /**
     * Steps back one month, wrapping month 1 to month 12 of the previous year, always to day 1 of
     * the new month.
     */
    private void goPrevMonth() {
        resetSelection();
        int month = calendarAdapter.getMonth() - 1;
        int year = calendarAdapter.getYear();
        if (month <= 0) {
            month = 12;
            year--;
        }
        calendarAdapter.setDate(new CalendarDate(year, month, 1, 0, 0, 0, 0));
        updateHeaderTitles();
    }
    /**
     * Steps back a year, keeping the month; day 1 keeps the date valid in every month.
     */
    private void goPrevYear() {
        resetSelection();
        int year = calendarAdapter.getYear() - 1;
        int month = calendarAdapter.getMonth();
        calendarAdapter.setDate(new CalendarDate(year, month, 1, 0, 0, 0, 0));
        updateHeaderTitles();
    }
    /**
     * Steps forward a month, wrapping month 12 to month 1 of the next year.
     */
    private void goNextMonth() {
        resetSelection();
        int month = calendarAdapter.getMonth() + 1;
        int year = calendarAdapter.getYear();
        if (month > 12) {
            month = 1;
            year++;
        }
        calendarAdapter.setDate(new CalendarDate(year, month, 1, 0, 0, 0, 0));
        updateHeaderTitles();
    }
    private void goNextYear() {
        resetSelection();
        int year = calendarAdapter.getYear() + 1;
        int month = calendarAdapter.getMonth();
        calendarAdapter.setDate(new CalendarDate(year, month, 1, 0, 0, 0, 0));
        updateHeaderTitles();
    }
    /**
     * Adds one row to the all-day strip with the English or Chinese title, and shows the strip.
     */
    private void addAllDayEvent(CalendarEvent event) {
        TextView textview = new TextView(this);
        String eventTitle = isEnglish() ? event.titleEn : event.titleZh;
        textview.setText(eventTitle);
        int padding = DisplayUtils.dpToPx(10, this);
        textview.setPadding(padding, padding, padding, padding);
        allDayEventContainer.addView(textview);
        findViewById(R.id.calendar_right_top_layout).setVisibility(View.VISIBLE);
    }
    /**
     * Adds one timed event to the hour panel and returns its top offset in pixels, or -1 when a
     * time fails to parse. The container width is split evenly into totalOverlaps columns, and the
     * view goes in column overlapIndexFromLeft. Times are HH:MM: hours come from characters 0 and
     * 1, minutes from character 3 on.
     */
    private int addTimedEventView(final CalendarEvent event, int totalOverlaps, int overlapIndexFromLeft, boolean highlighted) {
        int viewWidth = rightEventContainer.getWidth() / totalOverlaps;
        try {
            // set the height and position based on start time and end time
            int hourStart = Integer.parseInt(event.startTime.substring(0, 2));
            int hourEnd = Integer.parseInt(event.endTime.substring(0, 2));
            int minuteStart = Integer.parseInt(event.startTime.substring(3));
            int minuteEnd = Integer.parseInt(event.endTime.substring(3));

            int cellHeight = getResources().getDimensionPixelSize(R.dimen.right_list_height);
            // Each hour is one cell height. With 60 px cells, 09:30 to 11:15 gives top 570, bottom
            // 675 and height 105. A zero-length event is sized to its text instead, with no
            // vertical padding.
            int top = (int) (hourStart * cellHeight + minuteStart * cellHeight / 60.00);
            int bottom = (int) (hourEnd * cellHeight + minuteEnd * cellHeight / 60.00);

            TextView textview = new TextView(this);

            RelativeLayout.LayoutParams lp;
            if (hourStart == hourEnd && minuteStart == minuteEnd) {
                lp = new RelativeLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                int padding = DisplayUtils.dpToPx(10, this);
                textview.setPadding(padding, 0, padding, 0);
            } else {
                lp = new RelativeLayout.LayoutParams(viewWidth, (bottom - top));
                int padding_h = DisplayUtils.dpToPx(10, this);
                int padding_v = DisplayUtils.dpToPx(5, this);
                textview.setPadding(padding_h, padding_v, padding_h, padding_v);
            }

            // The left margin shifts the view into its column: column 2 of 3 in a 900 px container
            // starts at 600 px.
            lp.setMargins(overlapIndexFromLeft * viewWidth, top, 0, 0);
            textview.setLayoutParams(lp);
            String eventTitle = isEnglish() ? event.titleEn : event.titleZh;
            textview.setText(eventTitle);

            // highlighted marks the event picked from the list, which is drawn with a
            // stronger translucent white than the others.
            if (highlighted) {
                textview.setBackgroundColor(0x50ffffff);
            } else {
                textview.setBackgroundColor(0x20ffffff);
            }
            // Tapping opens the detail screen with type 0 for an activity or 1 for an event; other
            // entries do nothing.
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if (event.isActivity) {
                        intent = new Intent(_self, CalendarDetailActivity.class);
                        intent.putExtra("event", event);
                        intent.putExtra("type", 0);
                        _self.startActivity(intent);
                    } else if (event.isEvent) {
                        intent = new Intent(_self, CalendarDetailActivity.class);
                        intent.putExtra("event", event);
                        intent.putExtra("type", 1);
                        _self.startActivity(intent);
                    }
                }
            });
            // The view is tracked in eventViews so clearEventViews can remove it.
            eventViews.add(textview);
            rightEventContainer.addView(textview);

            return top;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Draws timed events in side-by-side columns. Each node's level is its column: one right of
     * the highest-column earlier event it overlaps. Its children hold the overlapping nodes in the
     * column just left of it. The order of events decides which event claims a column first.
     */
    private void layoutOverlappingEvents(List<CalendarEvent> events, int selectedIndex) {
        if (events.isEmpty())
            return;

        EventNode[] eventNode = new EventNode[events.size()];

        boolean done;
        for (int i = 0; i < events.size(); i++) {
            eventNode[i] = new EventNode();
            eventNode[i].event = events.get(i);
            eventNode[i].children = new ArrayList<>();
            eventNode[i].level = 0;
            eventNode[i].done = false;

            // Test overlap with earlier events
            for (int j = 0; j < i; j++) {
                if (eventsOverlap(eventNode[i].event, eventNode[j].event)) {
                    if (eventNode[j].level >= eventNode[i].level) {
                        eventNode[i].level = eventNode[j].level + 1;
                        eventNode[i].children.clear();
                        eventNode[i].children.add(eventNode[j]);
                    } else if (eventNode[j].level == eventNode[i].level - 1) {
                        eventNode[i].children.add(eventNode[j]);
                    }
                }
            }
        }
        for (int i = 0; i < events.size(); i++) {
        }

        EventNode maxNode;

        // Repeatedly takes the unfinished node with the highest level, the first on ties, and
        // gives it and its children, recursively, a depth of level + 1. In the example C gets
        // depth 3 and passes it to B and A, so all three are drawn a third of the width wide in
        // columns 0, 1 and 2. The loop ends when every node is done.
        done = false;
        while (!done) {
            done = true;
            maxNode = null;
            for (int i = 0; i < events.size(); i++) {

                if (!eventNode[i].done && (maxNode == null || eventNode[i].level > maxNode.level)) {
                    maxNode = eventNode[i];
                }
            }
            if (maxNode != null) {
                done = false;
                maxNode.setDepthRecursively(maxNode.level + 1);
            }
        }
        for (int i = 0; i < events.size(); i++) {

        }
        // Adds every view and scrolls the hour panel to one of them: the first event when nothing
        // is highlighted, otherwise the highlighted one at selectedIndex.
        if (selectedIndex == -1) {
            rightScrollView.smoothScrollTo(0, addTimedEventView(eventNode[0].event, eventNode[0].depth, eventNode[0].level, false));
            for (int j = 1; j < events.size(); j++)
                addTimedEventView(eventNode[j].event, eventNode[j].depth, eventNode[j].level, false);
        } else {
            for (int j = 0; j < events.size(); j++) {
                if (j == selectedIndex) {
                    rightScrollView.smoothScrollTo(0,
                            addTimedEventView(eventNode[j].event, eventNode[j].depth, eventNode[j].level, true));
                } else {
                    addTimedEventView(eventNode[j].event, eventNode[j].depth, eventNode[j].level, false);
                }
            }
        }
    }
    /**
     * Overlap test with inclusive ends: ev1 starts inside ev2, ends inside ev2, or encloses ev2.
     * Touching events count, so 09:00-10:00 and 10:00-11:00 overlap because 10:00 lies within
     * both.
     */
    private boolean eventsOverlap(CalendarEvent ev1, CalendarEvent ev2) {
        return (isTimeNotBefore(ev1.startTime, ev2.startTime) && isTimeNotAfter(ev1.startTime, ev2.endTime))
                || (isTimeNotBefore(ev1.endTime, ev2.startTime) && isTimeNotAfter(ev1.endTime, ev2.endTime))
                || (isTimeNotAfter(ev1.startTime, ev2.startTime) && isTimeNotBefore(ev1.endTime, ev2.endTime));
    }
    /**
     * True when time0 is at or after time1, comparing the hour and then the minute of HH:MM
     * strings; 10:05 against 10:05 is true. A non-numeric time such as NIL fails to parse and
     * gives false.
     */
    private boolean isTimeNotBefore(String time0, String time1) {
        try {
            int time0_hour = Integer.parseInt(time0.substring(0, 2));
            int time0_min = Integer.parseInt(time0.substring(3));
            int time1_hour = Integer.parseInt(time1.substring(0, 2));
            int time1_min = Integer.parseInt(time1.substring(3));

            if (time0_hour > time1_hour) {
                return true;
            } else if (time0_hour == time1_hour && time0_min >= time1_min) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * True when time0 is at or before time1. Unlike isTimeNotBefore, it does not catch a parse
     * failure, which reaches the caller.
     */
    private boolean isTimeNotAfter(String time0, String time1) {
        int time0_hour = Integer.parseInt(time0.substring(0, 2));
        int time0_min = Integer.parseInt(time0.substring(3));
        int time1_hour = Integer.parseInt(time1.substring(0, 2));
        int time1_min = Integer.parseInt(time1.substring(3));

        if (time0_hour < time1_hour) {
            return true;
        } else if (time0_hour == time1_hour && time0_min <= time1_min) {
            return true;
        }
        return false;
    }

    /**
     * Grid tap: the item count comes from the adapter's day list, and the panel is rebuilt for the
     * tapped day.
     */
    class DayCellClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectDay(position, calendarAdapter.getDays().size(), view, true);
        }
    }
    /**
     * List tap. handleEventItemClick runs first and on tablets clears the settings selection, so
     * the tapped event's date is written back afterwards. The list is rebuilt, then the grid cell
     * is selected with shouldScroll false, so the hour panel built with the highlight is not
     * redrawn without it.
     */
    class MonthEventClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleEventItemClick(position);

            CalendarEvent calendarEvent = monthEventAdapter.getItem(position);
            CalendarSettings.selectedDay = calendarEvent.day;
            CalendarSettings.selectedMonth = calendarEvent.month;
            CalendarSettings.selectedYear = calendarEvent.year;

            CalendarSettings.hasSelection = true;

            refreshMonthList();

            if(CalendarSettings.hasSelection) {
                CalendarDate day = new CalendarDate(CalendarSettings.selectedYear, CalendarSettings.selectedMonth,
                        CalendarSettings.selectedDay, 0, 0, 0, 0);
                scrollToDate(day, false);
            }
        }
    }

    /**
     * Replaces any open progress dialog with a new indeterminate one that cannot be cancelled;
     * dismissProgressDialog closes it.
     */
    public void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(_self);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Does nothing when no dialog exists; otherwise dismisses it if showing and drops the
     * reference.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Rebuilds monthKeys and monthEventGroups for the displayed month under the current filters,
     * hands them to the month adapter, then updates the bottom month labels. An event passes when
     * alwaysShown is set, when it is an activity and activities are shown, or when events are
     * shown and its level is at most CalendarSettings.level.
     */
    private void refreshMonthList() {
        ArrayList<CalendarEvent> monthList = getMonthEvents();
        Collections.sort(monthList, new DayComparator());

        monthKeys.clear();
        monthEventGroups.clear();

        for (CalendarEvent calendarEvent : monthList) {
            ArrayList<CalendarEvent> eventGroup = new ArrayList<CalendarEvent>();
            int index = monthKeys.indexOf(calendarEvent.dateKey);

            // A day gets its section only when one of its events passes. If the first event of a
            // day is filtered out, the next passing one creates the section; a day with none
            // passing has no section at all.
            if (index == -1) {
                boolean filtered = calendarEvent.alwaysShown;

                if (calendarEvent.isActivity) {
                    filtered |= CalendarSettings.showActivities;
                } else {
                    if (CalendarSettings.showEvents) {
                        if (calendarEvent.level.equalsIgnoreCase("1")) {
                            filtered = true;
                        } else if (calendarEvent.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                            filtered = true;
                        } else if (calendarEvent.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                            filtered = true;
                        }
                    }
                }

                if (filtered) {
                    eventGroup.add(calendarEvent);
                    monthKeys.add(calendarEvent.dateKey);
                    monthEventGroups.add(eventGroup);
                }
            } else {
                boolean filtered = calendarEvent.alwaysShown;

                if (calendarEvent.isActivity) {
                    filtered |= CalendarSettings.showActivities;
                } else {
                    if (CalendarSettings.showEvents) {
                        if (calendarEvent.level.equalsIgnoreCase("1")) {
                            filtered = true;
                        } else if (calendarEvent.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                            filtered = true;
                        } else if (calendarEvent.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                            filtered = true;
                        }
                    }
                }

                if (filtered) {
                    monthEventGroups.get(index).add(calendarEvent);
                }
            }
        }

        monthEventAdapter.setData(monthKeys, monthEventGroups);

        updateMonthLabels();
    }
    /**
     * Reapplies the toggles and level. It redraws the grid, refilters the selected day's list if
     * that list exists, and rebuilds the month groups like refreshMonthList but without touching
     * the month labels.
     */
    public void refreshEventFilters() {
        calendarAdapter.notifyDataSetChanged();

        if (dayEventAdapter != null) {
            ArrayList<CalendarEvent> dayEventList = new ArrayList<>();
            for (CalendarEvent event : getMonthEvents()) {
                // The day list keeps events of the displayed month whose day number equals the
                // selected day, under the same pass rules as the month list.
                boolean shouldFilter = event.month == calendarAdapter.getMonth() && event.day == CalendarSettings.selectedDay;
                if (shouldFilter) {
                    boolean filtered = event.alwaysShown;
                    if (event.isActivity) {
                        filtered |= CalendarSettings.showActivities;
                    } else {
                        if (CalendarSettings.showEvents) {
                            if (event.level.equalsIgnoreCase("1")) {
                                filtered = true;
                            } else if (event.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                                filtered = true;
                            } else if (event.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                                filtered = true;
                            }
                        }
                    }
                    if (filtered) {
                        dayEventList.add(event);
                    }
                }
            }

            dayEvents.clear();
            dayEvents.addAll(dayEventList);

            dayEventAdapter.setEventBeans(dayEvents);
        }

        if (monthEventAdapter != null) {
            ArrayList<CalendarEvent> monthList = getMonthEvents();
            Collections.sort(monthList, new DayComparator());

            monthKeys.clear();
            monthEventGroups.clear();

            for (CalendarEvent calendarEvent : monthList) {
                ArrayList<CalendarEvent> eventGroup = new ArrayList<CalendarEvent>();
                int index = monthKeys.indexOf(calendarEvent.dateKey);

                if (index == -1) {
                    boolean filtered = calendarEvent.alwaysShown;

                    if (calendarEvent.isActivity) {
                        filtered |= CalendarSettings.showActivities;
                    } else {
                        if (CalendarSettings.showEvents) {
                            if (calendarEvent.level.equalsIgnoreCase("1")) {
                                filtered = true;
                            } else if (calendarEvent.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                                filtered = true;
                            } else if (calendarEvent.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                                filtered = true;
                            }
                        }
                    }

                    if (filtered) {
                        eventGroup.add(calendarEvent);
                        monthKeys.add(calendarEvent.dateKey);
                        monthEventGroups.add(eventGroup);
                    }
                } else {
                    boolean filtered = calendarEvent.alwaysShown;

                    if (calendarEvent.isActivity) {
                        filtered |= CalendarSettings.showActivities;
                    } else {
                        if (CalendarSettings.showEvents) {
                            if (calendarEvent.level.equalsIgnoreCase("1")) {
                                filtered = true;
                            } else if (calendarEvent.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) {
                                filtered = true;
                            } else if (calendarEvent.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                                filtered = true;
                            }
                        }
                    }

                    if (filtered) {
                        monthEventGroups.get(index).add(calendarEvent);
                    }
                }
            }

            monthEventAdapter.setData(monthKeys, monthEventGroups);
        }
    }
    /**
     * Shows a non-cancellable network notice whose OK button only dismisses it.
     */
    protected void showNetworkPrompt() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.network_prompt).setTitle(R.string.network_prompt_title)
                .setCancelable(false).setPositiveButton(getResources().getString(android.R.string.ok),
                new DismissClickListener());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    class DismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }
    /**
     * Sets the bottom bar's previous and next month labels around the displayed month, wrapping at
     * the year ends: month 1 in English shows DEC and FEB. Chinese labels are the number followed
     * by the month string, with dedicated strings for 12 and 1 at the wrap. Each label's content
     * description adds the button word.
     */
    public void updateMonthLabels() {
        Resources r = getResources();
        if (isEnglish()) {
            // English Calendar
            if (calendarAdapter.getMonth() == 1) {
                monthPrevLabel.setText(MONTH_ABBREVIATIONS[12]);
                monthNextLabel.setText(MONTH_ABBREVIATIONS[2]);
            } else if (calendarAdapter.getMonth() == 12) {
                monthPrevLabel.setText(MONTH_ABBREVIATIONS[11]);
                monthNextLabel.setText(MONTH_ABBREVIATIONS[1]);
            } else {
                monthPrevLabel.setText(MONTH_ABBREVIATIONS[calendarAdapter.getMonth() - 1]);
                monthNextLabel.setText(MONTH_ABBREVIATIONS[calendarAdapter.getMonth() + 1]);
            }
        } else {
            // Traditional Chinese Calendar
            if (calendarAdapter.getMonth() == 1) {
                monthPrevLabel.setText(r.getString(R.string.month_12));
                monthNextLabel.setText(calendarAdapter.getMonth() + 1 + r.getString(R.string.month));
            } else if (calendarAdapter.getMonth() == 12) {
                monthPrevLabel.setText(calendarAdapter.getMonth() - 1 + r.getString(R.string.month));
                monthNextLabel.setText(r.getString(R.string.month_1));
            } else {
                monthPrevLabel.setText(calendarAdapter.getMonth() - 1 + r.getString(R.string.month));
                monthNextLabel.setText(calendarAdapter.getMonth() + 1 + r.getString(R.string.month));
            }
        }

        monthPrevLabel.setContentDescription(
                monthPrevLabel.getText().toString() + " " + getString(R.string.content_description_button)
        );
        monthNextLabel.setContentDescription(
                monthNextLabel.getText().toString() + " " + getString(R.string.content_description_button)
        );

        // Day labels 29 to 31 are shown and then hidden past the month's length, so moving from a
        // short month to a long one restores them. A 28-day month hides all three; a 30-day month
        // hides only 31.
        int daysInMonth = new CalendarDate(calendarAdapter.getYear(),
                calendarAdapter.getMonth(), 1, 0, 0, 0, 0)
                .getDaysInMonth();
        toDay31Label.setVisibility(View.VISIBLE);
        toDay30Label.setVisibility(View.VISIBLE);
        toDay29Label.setVisibility(View.VISIBLE);
        if (daysInMonth < 31) {
            toDay31Label.setVisibility(View.GONE);
        }
        if (daysInMonth < 30) {
            toDay30Label.setVisibility(View.GONE);
        }
        if (daysInMonth < 29) {
            toDay29Label.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the three year labels with the previous, displayed and next year, and adds the button
     * word to each content description.
     */
    public void updateYearLabels() {
        yearPrevLabel.setText("" + (calendarAdapter.getYear() - 1));
        yearNowLabel.setText("" + calendarAdapter.getYear());
        yearNextLabel.setText("" + (calendarAdapter.getYear() + 1));

        yearPrevLabel.setContentDescription(
                yearPrevLabel.getText().toString() + " " + getString(R.string.content_description_button)
        );
        yearNowLabel.setContentDescription(
                yearNowLabel.getText().toString() + " " + getString(R.string.content_description_button)
        );
        yearNextLabel.setContentDescription(
                yearNextLabel.getText().toString() + " " + getString(R.string.content_description_button)
        );
    }
    /**
     * Shows the month of the device's current date, then selects the adapter's today and scrolls
     * the list there before updating the titles.
     */
    private void goToday() {
        resetSelection();
        Date today = new Date();
        calendarAdapter.setDate(CalendarDateFactory.fromDate(today));
        scrollToToday(true);

        updateHeaderTitles();
    }
    /**
     * Writes the same title to all four month-year views, of which only the tablet or the phone
     * pair is visible. English gives the uppercase full month name, a space and the year. Chinese
     * gives the year, the year string and the month name in Traditional Chinese.
     */
    private void updateHeaderTitles() {
        int month = calendarAdapter.getMonth();
        int year = calendarAdapter.getYear();

        if (isEnglish()) {
            listMonthYearTablet
                    .setText(new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.ENGLISH).toUpperCase() + " " + year);
            listMonthYearMobile
                    .setText(new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.ENGLISH).toUpperCase() + " " + year);
            monthYearMobile.setText(
                    new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.ENGLISH).toUpperCase() + " " + year);
            monthYearTablet.setText(
                    new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.ENGLISH).toUpperCase() + " " + year);
        } else {
            listMonthYearTablet.setText(year + getResources().getString(R.string.year)
                    + new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.TRADITIONAL_CHINESE).toUpperCase());
            listMonthYearMobile.setText(year + getResources().getString(R.string.year)
                    + new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.TRADITIONAL_CHINESE).toUpperCase());
            monthYearMobile.setText(year + getResources().getString(R.string.year)
                    + new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.TRADITIONAL_CHINESE).toUpperCase());
            monthYearTablet.setText(year + getResources().getString(R.string.year)
                    + new CalendarDate(year, month, 1, 0, 0, 0, 0).format("MMMM", Locale.TRADITIONAL_CHINESE).toUpperCase());
        }

    }
    /**
     * Chooses one icon for a popup row. If the lowercased English title starts with one of the
     * four moon-phase strings, that moon drawable is shown and the other icons are hidden; the
     * match needs those strings in lowercase. Otherwise level NIL shows the activity icon, and a
     * level the filter allows shows the event icon. A level 2 or 3 event above the filter leaves
     * the icons as the layout inflated them.
     */
    private void setMoonIcon(CalendarEvent event, ImageView imgMoon, ImageView imgAct, ImageView imgEvent) {
        String newMoonTitle = getString(R.string.moonface_1);
        String firstQuarterTitle = getString(R.string.moonface_2);
        String fullMoonTitle = getString(R.string.moonface_3);
        String lastQuarterTitle = getString(R.string.moonface_4);
        if (event.titleEn.toLowerCase(Locale.ENGLISH).startsWith(newMoonTitle)) {
            imgMoon.setVisibility(View.VISIBLE);
            imgMoon.setImageResource(R.drawable.calendar_icon_new_moon);
            imgAct.setVisibility(View.INVISIBLE);
            imgEvent.setVisibility(View.INVISIBLE);
        } else if (event.titleEn.toLowerCase(Locale.ENGLISH).startsWith(firstQuarterTitle)) {
            imgMoon.setVisibility(View.VISIBLE);
            imgMoon.setImageResource(R.drawable.calendar_icon_first_moon);
            imgAct.setVisibility(View.INVISIBLE);
            imgEvent.setVisibility(View.INVISIBLE);
        } else if (event.titleEn.toLowerCase(Locale.ENGLISH).startsWith(fullMoonTitle)) {
            imgMoon.setVisibility(View.VISIBLE);
            imgMoon.setImageResource(R.drawable.calendar_icon_full_moon);
            imgAct.setVisibility(View.INVISIBLE);
            imgEvent.setVisibility(View.INVISIBLE);
        } else if (event.titleEn.toLowerCase(Locale.ENGLISH).startsWith(lastQuarterTitle)) {
            imgMoon.setVisibility(View.VISIBLE);
            imgMoon.setImageResource(R.drawable.calendar_icon_last_moon);
            imgAct.setVisibility(View.INVISIBLE);
            imgEvent.setVisibility(View.INVISIBLE);
        } else {
            if (event.level.equalsIgnoreCase("NIL")) {
                imgAct.setVisibility(View.VISIBLE);
                imgMoon.setVisibility(View.INVISIBLE);
                imgEvent.setVisibility(View.INVISIBLE);
                return;
            } else if (event.level.equalsIgnoreCase("1") ||
                    event.level.equalsIgnoreCase("2") && CalendarSettings.level > 1 ||
                    event.level.equalsIgnoreCase("3") && CalendarSettings.level > 2) {
                imgEvent.setVisibility(View.VISIBLE);
                imgAct.setVisibility(View.INVISIBLE);
                imgMoon.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Fills the popup with one row per event, anchored to the grid corner given by corner. The
     * corner picks the parent edges the popup aligns to and the padding sides that carry xOff and
     * yOff. Rows are built the same way in every case, differing only in background drawables and
     * click listener class.
     */
    private void showEventPopup(int xOff, int yOff, List<CalendarEvent> events, int corner) {
        clearPopupWindow();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (corner) {
            case 1: // Top Left
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // Top-left: xOff pads from the left edge and yOff from the top.
                popupWindowLayout.setPadding(xOff, yOff, 0, 0);
                popupWindowLayout.setLayoutParams(lp);

                for (int i = 0; i < events.size(); i++) {

                    final CalendarEvent event = events.get(i);

                    View subLayout = getLayoutInflater().inflate(R.layout.item_calendar_popupevent, null);

                    TextView eventTitle = (TextView) subLayout.findViewById(R.id.item_calendar_popup_title);
                    TextView eventTime = (TextView) subLayout.findViewById(R.id.item_calendar_popup_time);
                    TextView eventDescription = (TextView) subLayout.findViewById(R.id.item_calendar_popup_description);
                    ImageView imgMoonView = (ImageView) subLayout.findViewById(R.id.imgMoon);
                    ImageView imgActivityView = (ImageView) subLayout.findViewById(R.id.imgAct);
                    ImageView imgEventView = (ImageView) subLayout.findViewById(R.id.imgEvent);
                    View talkbackBtn = subLayout.findViewById(R.id.talkback_button);
                    // The talkback button shows only for entries that are an event or an activity,
                    // the same entries the detail screen opens for.
                    if (!(event.isEvent || event.isActivity)) {
                        talkbackBtn.setVisibility(View.GONE);
                    } else {
                        talkbackBtn.setVisibility(View.VISIBLE);
                    }

                    // Title and description follow the language in use. A description of NIL is
                    // not set, leaving whatever the inflated row holds.
                    if (isEnglish()) {
                        eventTitle.setText(event.titleEn);
                        if (!event.descEn.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descEn);
                        }
                    } else {
                        eventTitle.setText(event.titleZh);
                        if (!event.descZh.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descZh);
                        }
                    }
                    // The time shows once when start equals end, otherwise as a range; all-day
                    // rows hide it.
                    eventTime.setText(event.startTime.equals(event.endTime) ? event.startTime
                            : event.startTime + " - " + event.endTime);

                    setMoonIcon(event, imgMoonView, imgActivityView, imgEventView);

                    if (event.startTime.equalsIgnoreCase("NIL"))
                        eventTime.setVisibility(View.GONE);
                    else
                        eventTime.setVisibility(View.VISIBLE);

                    // Background follows the row's place in the stack: a one-row drawable for a
                    // single event, otherwise top, bottom and middle pieces for the first, last
                    // and other rows.
                    if (events.size() == 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_lefttop_top_b);
                    } else if (i == 0) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_lefttop_top);
                    } else if (i >= 0 && i == events.size() - 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_lefttop_bottom);
                    } else {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_lefttop_mid);
                    }

                    // The tag is the row's index in events. The listener reads dayEvents at that
                    // index, which matches because selectDay passes dayEvents here.
                    subLayout.setTag(i);
                    subLayout.setOnClickListener(new LeftTopEventClickListener());
                    popupWindowLayout.addView(subLayout);
                }
                break;
            case 2: // Top Right
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Top-right: xOff pads from the right edge, yOff from the top.
                popupWindowLayout.setPadding(0, yOff, xOff, 0);
                popupWindowLayout.setLayoutParams(lp);

                for (int i = 0; i < events.size(); i++) {

                    final CalendarEvent event = events.get(i);

                    View subLayout = getLayoutInflater().inflate(R.layout.item_calendar_popupevent, null);

                    TextView eventTitle = (TextView) subLayout.findViewById(R.id.item_calendar_popup_title);
                    TextView eventTime = (TextView) subLayout.findViewById(R.id.item_calendar_popup_time);
                    TextView eventDescription = (TextView) subLayout.findViewById(R.id.item_calendar_popup_description);
                    ImageView imgMoonView = (ImageView) subLayout.findViewById(R.id.imgMoon);
                    ImageView imgActivityView = (ImageView) subLayout.findViewById(R.id.imgAct);
                    ImageView imgEventView = (ImageView) subLayout.findViewById(R.id.imgEvent);
                    View talkbackBtn = subLayout.findViewById(R.id.talkback_button);
                    if (!(event.isEvent || event.isActivity)) {
                        talkbackBtn.setVisibility(View.GONE);
                    } else {
                        talkbackBtn.setVisibility(View.VISIBLE);
                    }

                    if (isEnglish()) {
                        eventTitle.setText(event.titleEn);
                        if (!event.descEn.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descEn);
                        }
                    } else {
                        eventTitle.setText(event.titleZh);
                        if (!event.descZh.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descZh);
                        }
                    }
                    eventTime.setText(event.startTime.equals(event.endTime) ? event.startTime
                            : event.startTime + " - " + event.endTime);

                    setMoonIcon(event, imgMoonView, imgActivityView, imgEventView);
                    if (event.startTime.equalsIgnoreCase("NIL"))
                        eventTime.setVisibility(View.GONE);
                    else
                        eventTime.setVisibility(View.VISIBLE);

                    if (events.size() == 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_righttop_top_b);
                    } else if (i == 0) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_righttop_top);
                    } else if (i >= 0 && i == events.size() - 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_righttop_bottom);
                    } else {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_righttop_mid);
                    }

                    subLayout.setTag(i);
                    subLayout.setOnClickListener(new RightTopEventClickListener());
                    popupWindowLayout.addView(subLayout);
                }
                break;
            case 3: // Bottom Left
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // Bottom-left: xOff pads from the left edge and yOff from the bottom, so the popup
                // rises from below.
                popupWindowLayout.setPadding(xOff, 0, 0, yOff);
                popupWindowLayout.setLayoutParams(lp);

                for (int i = 0; i < events.size(); i++) {

                    final CalendarEvent event = events.get(i);

                    View subLayout = getLayoutInflater().inflate(R.layout.item_calendar_popupevent, null);

                    TextView eventTitle = (TextView) subLayout.findViewById(R.id.item_calendar_popup_title);
                    TextView eventTime = (TextView) subLayout.findViewById(R.id.item_calendar_popup_time);
                    TextView eventDescription = (TextView) subLayout.findViewById(R.id.item_calendar_popup_description);
                    ImageView imgMoonView = (ImageView) subLayout.findViewById(R.id.imgMoon);
                    ImageView imgActivityView = (ImageView) subLayout.findViewById(R.id.imgAct);
                    ImageView imgEventView = (ImageView) subLayout.findViewById(R.id.imgEvent);
                    View talkbackBtn = subLayout.findViewById(R.id.talkback_button);
                    if (!(event.isEvent || event.isActivity)) {
                        talkbackBtn.setVisibility(View.GONE);
                    } else {
                        talkbackBtn.setVisibility(View.VISIBLE);
                    }

                    if (isEnglish()) {
                        eventTitle.setText(event.titleEn);
                        if (!event.descEn.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descEn);
                        }
                    } else {
                        eventTitle.setText(event.titleZh);
                        if (!event.descZh.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descZh);
                        }
                    }
                    eventTime.setText(event.startTime.equals(event.endTime) ? event.startTime
                            : event.startTime + " - " + event.endTime);

                    setMoonIcon(event, imgMoonView, imgActivityView, imgEventView);

                    if (event.startTime.equalsIgnoreCase("NIL"))
                        eventTime.setVisibility(View.GONE);
                    else
                        eventTime.setVisibility(View.VISIBLE);

                    if (events.size() == 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_leftbottom_bottom_b);
                    } else if (i == 0) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_leftbottom_top);
                    } else if (i >= 0 && i == events.size() - 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_leftbottom_bottom);
                    } else {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_leftbottom_mid);
                    }

                    subLayout.setTag(i);
                    subLayout.setOnClickListener(new LeftBottomEventClickListener());
                    popupWindowLayout.addView(subLayout);
                }
                break;
            case 4: // Bottom Right
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Bottom-right: xOff pads from the right edge and yOff from the bottom.
                popupWindowLayout.setPadding(0, 0, xOff, yOff);
                popupWindowLayout.setLayoutParams(lp);

                for (int i = 0; i < events.size(); i++) {

                    final CalendarEvent event = events.get(i);

                    View subLayout = getLayoutInflater().inflate(R.layout.item_calendar_popupevent, null);

                    TextView eventTitle = (TextView) subLayout.findViewById(R.id.item_calendar_popup_title);
                    TextView eventTime = (TextView) subLayout.findViewById(R.id.item_calendar_popup_time);
                    TextView eventDescription = (TextView) subLayout.findViewById(R.id.item_calendar_popup_description);
                    ImageView imgMoonView = (ImageView) subLayout.findViewById(R.id.imgMoon);
                    ImageView imgActivityView = (ImageView) subLayout.findViewById(R.id.imgAct);
                    ImageView imgEventView = (ImageView) subLayout.findViewById(R.id.imgEvent);
                    View talkbackBtn = subLayout.findViewById(R.id.talkback_button);
                    if (!(event.isEvent || event.isActivity)) {
                        talkbackBtn.setVisibility(View.GONE);
                    } else {
                        talkbackBtn.setVisibility(View.VISIBLE);
                    }

                    if (isEnglish()) {
                        eventTitle.setText(event.titleEn);
                        if (!event.descEn.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descEn);
                        }
                    } else {
                        eventTitle.setText(event.titleZh);
                        if (!event.descZh.equalsIgnoreCase("NIL")) {
                            eventDescription.setText(event.descZh);
                        }
                    }
                    eventTime.setText(event.startTime.equals(event.endTime) ? event.startTime
                            : event.startTime + " - " + event.endTime);

                    setMoonIcon(event, imgMoonView, imgActivityView, imgEventView);

                    if (event.startTime.equalsIgnoreCase("NIL"))
                        eventTime.setVisibility(View.GONE);
                    else
                        eventTime.setVisibility(View.VISIBLE);

                    if (events.size() == 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_rightbottom_bottom_b);
                    } else if (i == 0) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_rightbottom_top);
                    } else if (i >= 0 && i == events.size() - 1) {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_rightbottom_bottom);
                    } else {
                        subLayout.setBackgroundResource(R.drawable.detail_bg_rightbottom_mid);
                    }

                    subLayout.setTag(i);
                    subLayout.setOnClickListener(new RightBottomEventClickListener());
                    popupWindowLayout.addView(subLayout);
                }
                break;
        }
    }

    /**
     * Opens the detail screen for the tapped popup row, found in dayEvents by the row's index tag.
     * Type 0 is an activity and 1 an event; any other entry opens nothing.
     */
    class LeftTopEventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CalendarEvent event = dayEvents.get((Integer) v.getTag());
            Intent launchIntent;
            if (event.isActivity) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 0);
                _self.startActivity(launchIntent);
            } else if (event.isEvent) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 1);
                _self.startActivity(launchIntent);
            }
        }
    }

    /**
     * Same behaviour as LeftTopEventClickListener, for rows of a top-right popup.
     */
    class RightTopEventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CalendarEvent event = dayEvents.get((Integer) v.getTag());
            Intent launchIntent;
            if (event.isActivity) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 0);
                _self.startActivity(launchIntent);
            } else if (event.isEvent) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 1);
                _self.startActivity(launchIntent);
            }
        }
    }

    /**
     * Same behaviour as LeftTopEventClickListener, for rows of a bottom-left popup.
     */
    class LeftBottomEventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CalendarEvent event = dayEvents.get((Integer) v.getTag());
            Intent launchIntent;
            if (event.isActivity) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 0);
                _self.startActivity(launchIntent);
            } else if (event.isEvent) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 1);
                _self.startActivity(launchIntent);
            }
        }
    }

    /**
     * Same behaviour as LeftTopEventClickListener, for rows of a bottom-right popup.
     */
    class RightBottomEventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CalendarEvent event = dayEvents.get((Integer) v.getTag());
            Intent launchIntent;
            if (event.isActivity) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 0);
                _self.startActivity(launchIntent);
            } else if (event.isEvent) {
                launchIntent = new Intent(_self, CalendarDetailActivity.class);
                launchIntent.putExtra("event", event);
                launchIntent.putExtra("type", 1);
                _self.startActivity(launchIntent);
            }
        }
    }


    /**
     * Layout record for one timed event. level is its column, children are the overlapping nodes
     * one column to the left, depth is the total column count it shares, and done marks nodes
     * whose depth is final.
     */
    private class EventNode {
        CalendarEvent event;
        List<EventNode> children;
        boolean done;
        int level;
        int depth;

        /**
         * Gives this node and every node reachable through children the same depth and marks them
         * done. Children are always earlier events, so the recursion ends.
         */
        public void setDepthRecursively(int depth) {
            this.depth = depth;
            done = true;
            for (EventNode child : children) {
                child.setDepthRecursively(depth);
            }
        }
    }

    /**
     * Download callback. On success the file is parsed, the progress dialog closed and the list
     * rebuilt. On failure or no network the network notice is shown, and an already saved file, if
     * present, is loaded instead.
     */
    class CalendarDownloadCallback implements FileDownloadTask.DownloadCallback {

        @Override
        public void onPrepare() {

        }

        @Override
        public void onFailure() {

            // A failed download still shows events from a file saved earlier when one exists.
            showNetworkPrompt();
            File eventFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/" +
                            FileDownloadTask.appFolderName + "/" +
                            FileDownloadTask.eventLogFileName);
            if (eventFile.exists()) {
                loadEventsFromFile();
                refreshMonthList();
            }
            dismissProgressDialog();
        }

        @Override
        public void onSuccess() {
            // loadEventsFromFile does nothing once allEvents holds events, so a repeated success
            // keeps the first load.
            loadEventsFromFile();
            dismissProgressDialog();
            refreshMonthList();
        }

        @Override
        public void onNoNetwork() {
            showNetworkPrompt();
            File eventFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/" +
                            FileDownloadTask.appFolderName + "/" +
                            FileDownloadTask.eventLogFileName);
            if (eventFile.exists()) {
                loadEventsFromFile();
                refreshMonthList();
            }
        }

        @Override
        public void onDownloadStart() {
            // The progress dialog appears once the transfer starts.
            showProgressDialog();
        }
    }

    /**
     * Reselects a saved day after a layout change. selectFlag records whether a day was selected;
     * without one, nothing happens.
     */
    private class DelayedSelectRunnable implements Runnable {
        int year;
        int month;
        int day;
        boolean selectFlag;

        public DelayedSelectRunnable(int year, int month, int day, boolean selectFlag) {
            super();
            this.year = year;
            this.month = month;
            this.day = day;
            this.selectFlag = selectFlag;
        }

        @Override
        public void run() {
            if(selectFlag) {
                CalendarDate oldDay = new CalendarDate(
                        year, month, day, 0, 0, 0, 0);
                scrollToDate(oldDay, true);
            }
        }
    }
}
