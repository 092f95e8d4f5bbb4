/*
 * Supplies the cells of a month grid, one per entry of the day list that CalendarDateFactory
 * builds for the displayed month and year. setDate and setEvents each recompute that list or the
 * month's events and then call notifyDataSetChanged, after which getView binds each cell. getView
 * takes one of two paths by the isTablet resource: the tablet path inflates a row with an icon and
 * a title for each shown event, while the other path toggles three shared icons. Both paths read
 * the static selection and filter flags in CalendarSettings on every bind, and setCellHeight
 * spreads a given height across the grid's rows.
 */
package gov.lordenor.android.hk.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import dateutil.CalendarDateFactory;
import calendarui.CalendarSettings;
import date.CalendarDate;
import gov.lordenor.android.hk.BaseActivity;
import model.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Static and shared by every adapter; it is copied into weekStartDay only inside setDate, so a
     * change shows up on the next setDate call.
     */
    public static int firstDayOfWeek = Calendar.SUNDAY;
    protected Context context;
    protected Resources resources;
    protected ArrayList<CalendarEvent> events;
    protected LayoutInflater inflater;
    protected ArrayList<CalendarDate> days;
    protected ArrayList<CalendarEvent> monthEvents;
    protected int month;
    protected int year;
    protected boolean loaded;
    protected int weekStartDay;
    protected CalendarDate today;
    /**
     * Prefixes matched against the English event title after that title is lowercased with
     * Locale.ENGLISH, so a prefix containing uppercase letters A to Z can never match.
     */
    protected  String newMoonText,firstMoonText,fullMoonText,lastMoonText;
    /**
     * Grid position of the displayed month's first day; it is -1 until that cell has been bound,
     * and it is set only as a side effect of getView.
     */
    int monthStartIndex = -1;
    /**
     * Total height to spread across all rows; -1 means no height has been given yet, and cells
     * keep their own layout height.
     */
    private int cellHeight = -1;

    public CalendarAdapter(Context context, ArrayList<CalendarEvent> events) {
        this.context = context;
        this.resources = context.getResources();
        this.events = events;
        newMoonText = this.resources.getString(R.string.moonface_1);
        firstMoonText = this.resources.getString(R.string.moonface_2);
        fullMoonText = this.resources.getString(R.string.moonface_3);
        lastMoonText = this.resources.getString(R.string.moonface_4);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts on the month containing today, so days and monthEvents are filled before the
        // first getCount or getView call.
        setDate(getToday());
    }

    /**
     * Linear scan that keeps events whose month and year fields equal the adapter's. The result is
     * a new list, so an empty source or a month without events yields an empty list rather than
     * null.
     */
    private ArrayList<CalendarEvent> filterEvents() {
        ArrayList<CalendarEvent> monthEvents = new ArrayList<CalendarEvent>();
        for (int i = 0; i < this.events.size(); i++) {
            if (this.events.get(i).month == this.getMonth() && this.events.get(i).year == this.getYear()) {
                monthEvents.add(this.events.get(i));
            }
        }

        return monthEvents;
    }

    public ArrayList<CalendarDate> getDays() {
        return this.days;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * Cached after the first call, so later calls return the same date even after midnight;
     * getView does its own today check with a fresh Date instead.
     */
    protected CalendarDate getToday() {
        if (this.today == null) {
            this.today = CalendarDateFactory.fromDate(new Date());
        }
        return this.today;
    }

    /**
     * Only the month and year of date are used, and the day is ignored. The day list and the
     * month's events are rebuilt for that month before observers are told to rebind.
     */
    public void setDate(CalendarDate date) {
        this.month = date.getMonth();
        this.year = date.getYear();
        this.weekStartDay = firstDayOfWeek;

        this.loaded = false;
        this.days = CalendarDateFactory.getDaysOfMonth(this.month, this.year,
                this.weekStartDay, false);
        this.monthEvents = filterEvents();
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole event source and refilters it for the month already shown; the month
     * itself does not change.
     */
    public void setEvents(ArrayList<CalendarEvent> events) {
        this.events = events;
        this.monthEvents = filterEvents();
        notifyDataSetChanged();
    }

    /**
     * One cell per entry of the day list; getView checks each date's month, because entries
     * outside the displayed month get no events.
     */
    public int getCount() {
        return this.days.size();
    }

    /**
     * Cells expose no item objects; a caller maps a position to its date through
     * getDays().get(position).
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the child views of one recycled cell. The tablet path fills cellDateLayout,
     * eventLayout, dayText, todayText, dateText and blackMask, and the other path fills dateText,
     * the three icons and blackMask, so the fields of the unused path stay null.
     */
    class ViewHolder {
        TextView dateText;
        ImageView actIcon,eventIcon,moonIcon;
        RelativeLayout cellDateLayout;
        LinearLayout eventLayout;
        TextView dayText,todayText;
        View blackMask;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // isTablet is read on every call, and both paths keep their holder in the view tag, so a
        // recycled view is expected to come from the same path.
        if (context.getResources().getBoolean(R.bool.isTablet)){
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.date_cell, null);
                holder.cellDateLayout = (RelativeLayout) convertView
                        .findViewById(R.id.cell_date_layout);
                holder.eventLayout = (LinearLayout)convertView
                        .findViewById(R.id.cell_event_layout);
                holder.dayText = (TextView) convertView
                        .findViewById(R.id.txtDay);
                holder.todayText = (TextView) convertView
                        .findViewById(R.id.txtToday);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.txtDate);
                holder.blackMask = convertView.findViewById(R.id.black_mask);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cellHeight > 0){
                // Splits the given height evenly across rows of seven cells. With 42 days and
                // cellHeight 600, each cell is 600 / (42 / 7) = 100 pixels high, and integer
                // division drops any remainder.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,cellHeight/(getCount()/7)));
            }

            String[] weekdays = context.getResources().getStringArray(R.array.weekday);

            // The first seven positions form the top row and carry a weekday label taken from the
            // weekday array by position, so that array needs at least seven entries.
            if (position < 7) {
                holder.dayText.setVisibility(View.VISIBLE);
                holder.dayText.setText(weekdays[position]);
            } else{
                holder.dayText.setVisibility(View.GONE);
            }
            holder.todayText.setVisibility(View.GONE);

            // A recycled cell still holds the event rows of the date it showed before, so they are
            // cleared before new rows are added.
            holder.eventLayout.removeAllViews();

            CalendarDate date = this.days.get(position);
            holder.dateText.setText(Integer.toString(date.getDay()));
            // Reset so that a recycled cell never keeps the spoken description of its previous
            // date when this date has no events.
            holder.dateText.setContentDescription(null);

            // Highlights the cell only when year, month and day all match the static selection,
            // and only while hasSelection is true.
            if (CalendarSettings.hasSelection
                    && CalendarSettings.selectedYear == date
                    .getYear()
                    && CalendarSettings.selectedMonth == date
                    .getMonth()
                    && CalendarSettings.selectedDay == date
                    .getDay()) {
                holder.blackMask.setVisibility(View.VISIBLE);
            } else {
                holder.blackMask.setVisibility(View.GONE);
            }

            // Compares against day 1 of the displayed month at midnight; a match records this
            // position in monthStartIndex.
            if (date.isSameDate(new CalendarDate(
                    this.year, this.month, 1, 0, 0, 0, 0)))
                this.monthStartIndex = position;

            // Today is recomputed from the clock on each bind. The first row keeps its weekday
            // label and gets only the translucent background, not the today label.
            if (date.isSameDate(CalendarDateFactory.fromDate(new Date()))) {
                if (position >= 7) {
                    holder.todayText.setVisibility(View.VISIBLE);
                }
                holder.cellDateLayout.setBackgroundColor(	0x33000000);
            }else{
                holder.todayText.setVisibility(View.GONE);
                holder.cellDateLayout.setBackgroundColor(	Color.TRANSPARENT);
            }

            // Restricting events to the displayed month keeps a neighbouring month's day, such as
            // the 30th of the previous month, from showing this month's 30th, because events are
            // matched by day number alone.
            if (date.getMonth() == this.month) {
                for (CalendarEvent e : this.monthEvents) {
                    if (date.getDay() == e.day) {
                        boolean shown = false;
                        View view = View.inflate(context, R.layout.date_cell_event, null);
                        ImageView act  = (ImageView) view.findViewById(R.id.imgAct);
                        ImageView moon = (ImageView) view.findViewById(R.id.imgMoon);
                        ImageView event= (ImageView) view.findViewById(R.id.imgEvent);
                        TextView title = (TextView) view.findViewById(R.id.eventTitle);
                        String datename = date.getDay() + "/" + CalendarActivity.MONTH_ABBREVIATIONS[month] + "/" + year;

                        // Moon phases are checked first, and against the English title whatever
                        // the display language, so a moon event is shown even when activities and
                        // events are hidden.
                        if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(newMoonText)){
                            shown = true;
                            moon.setVisibility(View.VISIBLE);
                            moon.setImageResource(R.drawable.calendar_icon_new_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(firstMoonText)){
                            shown = true;
                            moon.setVisibility(View.VISIBLE);
                            moon.setImageResource(R.drawable.calendar_icon_first_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(fullMoonText)){
                            shown = true;
                            moon.setVisibility(View.VISIBLE);
                            moon.setImageResource(R.drawable.calendar_icon_full_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(lastMoonText)){
                            shown = true;
                            moon.setVisibility(View.VISIBLE);
                            moon.setImageResource(R.drawable.calendar_icon_last_moon);
                        }else if (e.level.equalsIgnoreCase("NIL") && CalendarSettings.showActivities){
                            shown = true;
                            act.setVisibility(View.VISIBLE);
                        } else if (e.level.equalsIgnoreCase("1") && CalendarSettings.showEvents){
                            shown = true;
                            event.setVisibility(View.VISIBLE);
                        } else if ((e.level.equalsIgnoreCase("2") && CalendarSettings.level > 1 && CalendarSettings.showEvents)
                                || (e.level.equalsIgnoreCase("3") && CalendarSettings.level > 2 && CalendarSettings.showEvents)){
                            shown = true;
                            event.setVisibility(View.VISIBLE);
                        }

                        // Each event has its own inflated row, but the row is added to the cell
                        // only when one of the branches above marked it shown.
                        if (shown){
                            holder.eventLayout.addView(view);
                            title.setText(((BaseActivity) context).isEnglish()? e.titleEn : e.titleZh);
                        }

                        String desp=((BaseActivity) context).isEnglish()?
                                datename + " " +e.titleEn:
                                datename + " " +e.titleZh;

                        // Runs for every event on this day, hidden ones included, so the last
                        // matching event replaces earlier ones. With events A then B on day 5, the
                        // description ends as "5/<month abbreviation>/<year> B".
                        holder.dateText.setContentDescription(desp);
                    }
                }

            }

            return (convertView);
        }else {

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.date_cell, null);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.txtDate);
                holder.actIcon = (ImageView) convertView
                        .findViewById(R.id.imgAct);
                holder.moonIcon = (ImageView) convertView
                        .findViewById(R.id.imgMoon);
                holder.eventIcon = (ImageView) convertView
                        .findViewById(R.id.imgEvent);
                holder.blackMask = convertView.findViewById(R.id.black_mask);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cellHeight > 0){
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,cellHeight/(getCount()/7)));
            }

            // Icons are reset because a recycled cell may still show the icons of its previous
            // date.
            holder.actIcon.setVisibility(View.GONE);
            holder.moonIcon.setVisibility(View.GONE);
            holder.eventIcon.setVisibility(View.GONE);

            CalendarDate date = this.days.get(position);
            holder.dateText.setText(Integer.toString(date.getDay()));
            holder.dateText.setContentDescription(null);

            if (CalendarSettings.hasSelection
                    && CalendarSettings.selectedYear == date
                    .getYear()
                    && CalendarSettings.selectedMonth == date.getMonth()
                    && CalendarSettings.selectedDay == date.getDay()) {
                holder.blackMask.setVisibility(View.VISIBLE);
            } else {
                holder.blackMask.setVisibility(View.GONE);
            }

            if (date.isSameDate(new CalendarDate(this.year, this.month, 1, 0,
                    0, 0, 0))) {
                this.monthStartIndex = position;
            }

            // As on the tablet path, only days of the displayed month get events; days of other
            // months keep a null description.
            if (date.getMonth() == this.month) {
                Iterator<CalendarEvent> iter = this.monthEvents.iterator();
                String datename = date.getDay() + "/"
                        + CalendarActivity.MONTH_ABBREVIATIONS[this.month] + "/" + this.year;

                while (iter.hasNext()) {
                    CalendarEvent e = iter.next();
                    if (date.getDay() == e.day) {
                        // There is one shared icon per kind. Several moon events on one day leave
                        // the image of the last one, and several events still show one event icon.
                        if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(newMoonText)){
                            holder.moonIcon.setVisibility(View.VISIBLE);
                            holder.moonIcon.setImageResource(R.drawable.calendar_icon_new_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(firstMoonText)){
                            holder.moonIcon.setVisibility(View.VISIBLE);
                            holder.moonIcon.setImageResource(R.drawable.calendar_icon_first_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(fullMoonText)){
                            holder.moonIcon.setVisibility(View.VISIBLE);
                            holder.moonIcon.setImageResource(R.drawable.calendar_icon_full_moon);
                        } else if (e.titleEn.toLowerCase(Locale.ENGLISH).startsWith(lastMoonText)){
                            holder.moonIcon.setVisibility(View.VISIBLE);
                            holder.moonIcon.setImageResource(R.drawable.calendar_icon_last_moon);
                        }else if (e.level.equalsIgnoreCase("NIL")) {
                            holder.actIcon.setVisibility(View.VISIBLE);
                        } else if ((e.level.equalsIgnoreCase("1")) ||
                                (e.level.equalsIgnoreCase("2") && CalendarSettings.level > 1) ||
                                (e.level.equalsIgnoreCase("3") && CalendarSettings.level > 2)) {
                            holder.eventIcon.setVisibility(View.VISIBLE);
                        }

                        // Titles accumulate: for day 5 with events A and B the description becomes
                        // "5/<abbr>/<year> A B", and a day without events is described by its date
                        // alone.
                        datename= ((BaseActivity) context).isEnglish()?
                                datename + " " +e.titleEn:
                                datename + " " +e.titleZh;
                    }
                }

                holder.dateText.setContentDescription(datename);
            }

            // Applied last, so the show flags override whatever the loop made visible; moon icons
            // are not affected by them.
            if (!CalendarSettings.showEvents){
                holder.eventIcon.setVisibility(View.GONE);
            }
            if (!CalendarSettings.showActivities){
                holder.actIcon.setVisibility(View.GONE);
            }
        }
        return (convertView);
    }

    /**
     * Rebinds only when the height actually changes, so repeated calls with the same height cause
     * no extra rebind.
     */
    public void setCellHeight(int height){
        if (cellHeight != height){
            cellHeight = height;
            notifyDataSetChanged();
        }
    }
}
