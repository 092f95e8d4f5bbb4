/*
 * Feeds a sectioned, pinned-header list where each section is one day's events and each row is one
 * CalendarEvent. Rows are numbered as one flat run across all sections: getCount adds up the
 * section sizes, while getItem, getSectionForPosition and getPositionForSection walk the sections
 * and keep a running offset. Section titles come from dayTitle. Row i's header is
 * dayTitle[getSectionForPosition(i)], so the two lists must stay index-aligned. bindSectionHeader
 * parses a title as d/M/yy and shows it as a weekday and a long date, in English or Traditional
 * Chinese. Rows and icons depend on BaseActivity.isEnglish and on the shared static
 * CalendarSettings, and a click opens CalendarDetailActivity.
 */
package gov.lordenor.android.hk.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.lordenor.starhoppers3.R;

import calendarui.CalendarSettings;
import gov.lordenor.android.hk.BaseActivity;
import gov.lordenor.android.hk.calendar.CalendarDetailActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import model.CalendarEvent;

/*
 * 月曆表天文活動資料的adapter
 */
public class CalanderMonthEventAdapter extends AmazingAdapter implements AdapterView.OnItemClickListener {
    private Context mContext;
    /** 暫時天文月曆表資料，每一個section一組活動。 */
    private ArrayList<ArrayList<CalendarEvent>> monthEventBeans = new ArrayList<ArrayList<CalendarEvent>>();
    /**
     * Holds one title per monthEventBeans entry, in d/M/yy form, because bindSectionHeader parses
     * it with sdf. Entry i must describe section i.
     */
    private ArrayList<String> dayTitle = new ArrayList<String>();
    /**
     * Each title check lower-cases titleEn with Locale.ENGLISH and then calls startsWith, so only
     * the lower-case parts of these resource strings can ever match.
     */
    protected String strNewMoon;
    protected String strFirstMon;
    protected String strFullMoon;
    protected String strLastMoon;
    /**
     * Read from a boolean resource. It gates only the selected-day highlight in getAmazingView.
     */
    boolean isTablet;

    /**
     * Parses section titles as day/month/two-digit year, without zero padding, using the default
     * locale.
     */
    private SimpleDateFormat sdf;
    /**
     * Gives header1 the full weekday name.
     */
    private SimpleDateFormat sdfHeader1;
    /**
     * Gives header2 the long date.
     */
    private SimpleDateFormat sdfHeader2;

    /**
     * mContext is cast to BaseActivity here and on every row bind, so it must be a BaseActivity or
     * a ClassCastException follows.
     */
    public CalanderMonthEventAdapter(Context mContext, ArrayList<String> dayTitle,
            ArrayList<ArrayList<CalendarEvent>> monthEventBeans) {
        super();
        this.mContext = mContext;
        strNewMoon = mContext.getString(R.string.moonface_1);
        strFirstMon = mContext.getString(R.string.moonface_2);
        strFullMoon = mContext.getString(R.string.moonface_3);
        strLastMoon = mContext.getString(R.string.moonface_4);
        isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        sdf = new SimpleDateFormat("d/M/yy");

        // The language is fixed when the adapter is built, so the header formats don't follow a
        // later change of language, although row text does.
        if(((BaseActivity) this.mContext).isEnglish())
        {
            sdfHeader1 = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            sdfHeader2 = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        }
        else
        {
            sdfHeader1 = new SimpleDateFormat("EEEE",  Locale.TRADITIONAL_CHINESE);
            // The year and day resource strings are spliced into the pattern without quotes. They
            // must hold no ASCII letters, because SimpleDateFormat would read those as pattern
            // fields.
            sdfHeader2 = new SimpleDateFormat(
                    "yyyy" +  this.mContext.getResources().getString(R.string.year)
                            + "MMMMdd" +  this.mContext.getResources().getString(R.string.day),
                     Locale.TRADITIONAL_CHINESE);
        }

        // clone copies only the outer list, so a later add or remove on the caller's list doesn't
        // reach the adapter. The inner lists and events are still shared.
        this.dayTitle.addAll((ArrayList<String>) dayTitle.clone());
        this.monthEventBeans.addAll((ArrayList<ArrayList<CalendarEvent>>) monthEventBeans.clone());
        // This sets the inflater field declared just below the constructor.
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    protected LayoutInflater inflater;

    /**
     * @see com.foound.widget.AmazingAdapter#bindSectionHeader(android.view.View,
     *      int, boolean)
     */
    @Override
    protected void bindSectionHeader(View v, int position, boolean displaySectionHeader)
    {
        // When false, the whole header container is hidden, so the row shows only its event.
        if (displaySectionHeader)
        {
            v.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView textHeader2 = ((TextView) v.findViewById(R.id.header2));


            // On a ParseException the stack trace is printed and header1 keeps whatever text a
            // recycled view already held.
            try
            {
                ((TextView) v.findViewById(R.id.header1)).setText(sdfHeader1.format(sdf.parse(getSections()[getSectionForPosition(position)])));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            try
            {
                // This repeats the section lookup and parse on purpose, so a failed header1 parse
                // doesn't stop header2 from being set.
                textHeader2.setText(sdfHeader2.format(sdf.parse(getSections()[getSectionForPosition(position)])));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        } else
            v.findViewById(R.id.header).setVisibility(View.GONE);
    }

    /**
     * @see com.foound.widget.AmazingAdapter#configurePinnedHeader(android.view.View,
     *      int, int)
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        ((TextView) header.findViewById(R.id.header1)).setText(getSections()[getSectionForPosition(position)]);
        ((TextView) header.findViewById(R.id.header1)).setBackgroundColor(0x006E8BA4);
        ((TextView) header.findViewById(R.id.header1)).setTextColor(Color.WHITE);

    }

    /**
     * 設定 Amazing listview 指定position上面的view
     *
     * @see com.foound.widget.AmazingAdapter#getAmazingView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        MonthEventViewHolder holder;
        // getItem returns null past the last row, so position must be below getCount.
        CalendarEvent bean = getItem(position);

        // Standard view-holder reuse: lookups run only when a row is first inflated, and the
        // holder then rides on the view's tag.
        if (convertView == null) {

            holder = new MonthEventViewHolder();
            convertView = inflater.inflate(R.layout.listitem_calendar_dayevent, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
            holder.descText = (TextView) convertView.findViewById(R.id.txtDesc);
            holder.actIcon = (ImageView) convertView.findViewById(R.id.imgAct);
            holder.moonIcon = (ImageView) convertView.findViewById(R.id.imgMoon);
            holder.eventIcon = (ImageView) convertView.findViewById(R.id.imgEvent);
            convertView.setTag(holder);
        } else {
            holder = (MonthEventViewHolder) convertView.getTag();
        }
        // "NIL" in any case marks an empty field and is shown as blank text.
        if (((BaseActivity) mContext).isEnglish()) {
            if (bean.titleEn.equalsIgnoreCase("NIL"))
                holder.titleText.setText("");
            else
                holder.titleText.setText(bean.titleEn);

            if (bean.startTime.equalsIgnoreCase("NIL"))
                holder.timeText.setText("");
            else {
                // A start equal to the end shows one time. Otherwise start "20:00" and end "22:00"
                // show "20:00 - 22:00".
                if (bean.startTime.equals(bean.endTime))
                    holder.timeText.setText(bean.startTime);
                else
                    holder.timeText.setText(bean.startTime + " - " + bean.endTime);
            }
            if (!bean.descEn.equalsIgnoreCase("NIL"))
                holder.descText.setText(bean.descEn);
            else
                holder.descText.setText("");
        } else {
            // The Chinese branch uses titleZh and descZh. The time fields are shared by both
            // languages.
            if (bean.titleZh.equalsIgnoreCase("NIL"))
                holder.titleText.setText("");
            else
                holder.titleText.setText(bean.titleZh);

            if (bean.startTime.equalsIgnoreCase("NIL"))
                holder.timeText.setText("");
            else {
                if (bean.startTime.equals(bean.endTime))
                    holder.timeText.setText(bean.startTime);
                else
                    holder.timeText.setText(bean.startTime + " - " + bean.endTime);
            }
            if (!bean.descZh.equalsIgnoreCase("NIL"))
                holder.descText.setText(bean.descZh);
            else
                holder.descText.setText("");

        }
        // A tablet highlights the row whose year, month and day all match CalendarSettings'
        // selected date, using white at alpha 0x30 (about 19%).
        if (isTablet) {

            if (bean.year == CalendarSettings.selectedYear
                    && bean.month == CalendarSettings.selectedMonth
                    && bean.day == CalendarSettings.selectedDay) {

                convertView.findViewById(R.id.content_layout).setBackgroundColor(0x30FFFFFF);
            } else {

                // The reset is needed because recycled rows would otherwise keep an earlier
                // highlight.
                convertView.findViewById(R.id.content_layout)
                .setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // The star is set on every bind, because the moon branches below change only moonIcon's
        // image.
        holder.eventIcon
        .setImageResource(R.drawable.calendar_icon_star_white);
        // Moon checks always use titleEn whatever the language, and the first matching prefix
        // wins. Every branch sets all three icons' visibility, so no state carries over from a
        // recycled row.
        if (bean.titleEn.toLowerCase(Locale.ENGLISH).startsWith(strNewMoon)) {
            holder.moonIcon.setVisibility(View.VISIBLE);
            holder.moonIcon
            .setImageResource(R.drawable.calendar_icon_new_moon);
            holder.eventIcon.setVisibility(View.INVISIBLE);
            holder.actIcon.setVisibility(View.INVISIBLE);

        } else if (bean.titleEn.toLowerCase(Locale.ENGLISH).startsWith(strFirstMon)) {
            holder.moonIcon.setVisibility(View.VISIBLE);
            holder.moonIcon
            .setImageResource(R.drawable.calendar_icon_first_moon);
            holder.eventIcon.setVisibility(View.INVISIBLE);
            holder.actIcon.setVisibility(View.INVISIBLE);

        } else if (bean.titleEn.toLowerCase(Locale.ENGLISH).startsWith(strFullMoon)) {
            holder.moonIcon.setVisibility(View.VISIBLE);
            holder.moonIcon
            .setImageResource(R.drawable.calendar_icon_full_moon);
            holder.eventIcon.setVisibility(View.INVISIBLE);
            holder.actIcon.setVisibility(View.INVISIBLE);

        } else if (bean.titleEn.toLowerCase(Locale.ENGLISH).startsWith(strLastMoon)) {
            holder.moonIcon.setVisibility(View.VISIBLE);
            holder.moonIcon
            .setImageResource(R.drawable.calendar_icon_last_moon);
            holder.eventIcon.setVisibility(View.INVISIBLE);
            holder.actIcon.setVisibility(View.INVISIBLE);

        } else {
            // Events with no level show the activity icon instead. Level 1 always shows the star.
            // Levels 2 and 3 show it only when CalendarSettings.level is above 1 or 2.
            if (bean.level.equalsIgnoreCase("NIL")) {
                holder.actIcon.setVisibility(View.VISIBLE);
                holder.moonIcon.setVisibility(View.INVISIBLE);
                holder.eventIcon.setVisibility(View.INVISIBLE);
            } else if (bean.level.equalsIgnoreCase("1")
                    || (bean.level.equalsIgnoreCase("2") && CalendarSettings.level > 1)
                    || (bean.level.equalsIgnoreCase("3") && CalendarSettings.level > 2)
                    ) {
                holder.actIcon.setVisibility(View.INVISIBLE);
                holder.moonIcon.setVisibility(View.INVISIBLE);
                holder.eventIcon.setVisibility(View.VISIBLE);
            } else {
                // Any level outside "1" to "3", or one that CalendarSettings.level doesn't enable,
                // shows no icon at all.
                holder.actIcon.setVisibility(View.INVISIBLE);
                holder.moonIcon.setVisibility(View.INVISIBLE);
                holder.eventIcon.setVisibility(View.INVISIBLE);
            }

        }

        return convertView;
    }

    /**
     * Caches the row's child views so that getAmazingView skips findViewById on recycled rows.
     */
    static class MonthEventViewHolder {
        TextView titleText;
        TextView descText;
        TextView timeText;
        ImageView actIcon;
        ImageView moonIcon;
        ImageView eventIcon;
    }

    @Override
    public int getCount() {
        // With section sizes 2, 0 and 3 the total is 5; empty sections add nothing.
        int totalCount = 0;
        for (int i = 0; i < monthEventBeans.size(); i++) totalCount += monthEventBeans.get(i).size();
        return totalCount;


    }

    @Override
    public CalendarEvent getItem(int position) {
        // With sizes 2, 0 and 3, position 3 fails [0,2) so the offset becomes 2, then fails the
        // empty [2,2), then falls in [2,5). It returns item 1 of section 2.
        int tempPosition = 0;
        for (int i = 0; i < monthEventBeans.size(); i ++)
        {
            // position >= tempPosition 當position不小於第i個sector的index時
            if (position >= tempPosition && position < tempPosition + monthEventBeans.get(i).size() )
            {
                return monthEventBeans.get(i).get(position - tempPosition);
            }
            else tempPosition += monthEventBeans.get(i).size();
        }
        // Any position at or beyond the total, or a negative one, gives null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position doubles as the id, so ids aren't stable when setData changes the
        // lists.
        return position;
    }

    /**
     * This does nothing: all data arrives through the constructor or setData.
     */
    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    public int getPositionForSection(int section) {

        // The section is clamped, so -5 becomes 0 and a too-large index becomes the last section.
        if (section < 0)
            section = 0;
        if (section >= monthEventBeans.size())
            section = monthEventBeans.size() - 1;

        // With sizes 2, 0 and 3, section 2 returns offset 2. With no sections the clamp gives -1,
        // the loop never matches, and the method returns 0.
        int tempPosition = 0;
        for (int i = 0; i < monthEventBeans.size(); i ++)
        {
            if (section == i) return tempPosition;
            else tempPosition += monthEventBeans.get(i).size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int postition) {
        int tempPosition = 0;
        for (int i = 0; i < monthEventBeans.size(); i ++)
        {
            // position >= tempPosition 當position不小於第i個sector的index時
            if (postition >= tempPosition && postition < tempPosition + monthEventBeans.get(i).size() )
            {
                return i;
            }
            else tempPosition += monthEventBeans.get(i).size();
        }
        // -1 means out of range. Callers index getSections() with the result, so such a position
        // would throw ArrayIndexOutOfBoundsException there.
        return -1;

    }

    @Override
    public String[] getSections() {
        // A new array is built on every call, and headers call this once per lookup.
        String[] sections = new String[dayTitle.size()];
        for (int i = 0; i < dayTitle.size(); i++)
            sections[i] = dayTitle.get(i);

        return sections;
    }

    /**
     * item點擊事件（事件跳轉）
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(mContext, CalendarDetailActivity.class);
        // Unlike the day adapter, no "type" extra is sent, so CalendarDetailActivity gets only the
        // event.
        i.putExtra("event", getItem(position));
        mContext.startActivity(i);
    }

    /**
     * 設定資料
     */
    public void setData(ArrayList<String> title,
            ArrayList<ArrayList<CalendarEvent>> bean){
        // The old contents are cleared before the new copies are added, so the adapter never mixes
        // data sets. notifyDataSetChanged then redraws the list.
        dayTitle.clear();
        monthEventBeans.clear();
        dayTitle.addAll((ArrayList<String>) title.clone());
        monthEventBeans.addAll((ArrayList<ArrayList<CalendarEvent>>) bean.clone());

        notifyDataSetChanged();
    }

}
