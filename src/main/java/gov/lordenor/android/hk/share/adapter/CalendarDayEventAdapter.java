/*
 * Feeds a plain list of one day's CalendarEvent rows, one row per element. The list is held by
 * reference, not copied, so the caller's changes show on the next redraw. getView fills each row
 * with localized title, time and description text. It picks a moon, star or activity icon from the
 * English title prefix and from the event level compared with the shared static
 * CalendarSettings.level. A talkback button shows only on rows flagged as event or activity, and
 * those are also the only rows whose click opens CalendarDetailActivity, with a "type" extra
 * telling the two kinds apart.
 */
package gov.lordenor.android.hk.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import calendarui.CalendarSettings;
import gov.lordenor.android.hk.BaseActivity;
import gov.lordenor.android.hk.calendar.CalendarDetailActivity;

import java.util.ArrayList;
import java.util.Locale;

import model.CalendarEvent;

/**
 * 單日天文活動資料的adapter
 */
public class CalendarDayEventAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * mContext is cast to BaseActivity on every row bind, so it must be a BaseActivity or a
     * ClassCastException follows.
     */
    private Context mContext;

    /**
     * 暫時存放單日天文活動資料, for listview
     */
    private ArrayList<CalendarEvent> beans = new ArrayList<CalendarEvent>();
    protected LayoutInflater inflater;
    /**
     * Each moon check lower-cases titleEn and then calls startsWith, so only the lower-case parts
     * of these strings can match.
     */
    protected String strNewMoon;
    protected String strFirstMon;
    protected String strFullMoon;
    protected String strLastMoon;

    /**
     * If beans is null, getCount throws a NullPointerException the first time the list asks for
     * its size.
     */
    public CalendarDayEventAdapter(Context mContext, ArrayList<CalendarEvent> beans) {
        super();
        this.mContext = mContext;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The caller's list itself is kept, so editing it changes this adapter's contents. Call
        // notifyDataSetChanged after such an edit so the list redraws.
        this.beans = beans;
        strNewMoon = mContext.getString(R.string.moonface_1);
        strFirstMon = mContext.getString(R.string.moonface_2);
        strFullMoon = mContext.getString(R.string.moonface_3);
        strLastMoon = mContext.getString(R.string.moonface_4);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return beans.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public CalendarEvent getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException outside 0 to getCount()-1.
        return beans.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced or
        // reordered.
        return position;
    }

    /**
     * Caches the row's child views in the view's tag, so recycled rows skip findViewById.
     */
    static class DayEventViewHolder {
        TextView titleText;
        TextView descText;
        TextView timeText;
        ImageView actIcon;
        ImageView moonIcon;
        ImageView eventIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayEventViewHolder holder;
        CalendarEvent bean = getItem(position);

        // Inflation and view lookups run only for new rows; recycled rows reuse the tagged holder.
        if (convertView == null) {
            holder = new DayEventViewHolder();
            convertView = inflater.inflate(R.layout.listitem_calendar_dayevent, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
            holder.descText = (TextView) convertView.findViewById(R.id.txtDesc);
            holder.actIcon = (ImageView) convertView.findViewById(R.id.imgAct);
            holder.moonIcon = (ImageView) convertView.findViewById(R.id.imgMoon);
            holder.eventIcon = (ImageView) convertView.findViewById(R.id.imgEvent);
            convertView.setTag(holder);
        } else {
            holder = (DayEventViewHolder) convertView.getTag();
        }

        // The button is shown only for rows that onItemClick acts on. Both branches set visibility
        // because rows are recycled.
        if (bean.isEvent || bean.isActivity)
            convertView.findViewById(R.id.talkback_button).setVisibility(
                    View.VISIBLE);
        else
            convertView.findViewById(R.id.talkback_button).setVisibility(
                    View.GONE);

        // "NIL" in any case marks an empty field and is shown as blank text.
        if (((BaseActivity) mContext).isEnglish()) {
            if (bean.titleEn.equalsIgnoreCase("NIL"))
                holder.titleText.setText("");
            else
                holder.titleText.setText(bean.titleEn);
            if (bean.startTime.equalsIgnoreCase("NIL"))
                holder.timeText.setText("");
            else {
                // A start equal to the end shows one time. Otherwise start "09:00" and end "11:30"
                // show "09:00 - 11:30".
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
            // The Chinese branch reads titleZh and descZh, but shares startTime and endTime with
            // English.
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

        // Moon checks always use titleEn whatever the language, and the first matching prefix
        // wins. Only moonIcon's image is changed here, so eventIcon shows the image set in the
        // layout.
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
            // A "NIL" level marks an activity and gets the activity icon. Numeric levels 2 and 3
            // get the star only when CalendarSettings.level allows them; level 1 always
            // gets it.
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
                // Any level other than "1" to "3", or one that CalendarSettings.level doesn't
                // enable, shows no icon.
                holder.actIcon.setVisibility(View.INVISIBLE);
                holder.moonIcon.setVisibility(View.INVISIBLE);
                holder.eventIcon.setVisibility(View.INVISIBLE);
            }

        }

        return convertView;
    }

    /* (non-Javadoc)
     * listview item 點擊事件
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The -1 start value is never sent, because the final branch returns before the extra is
        // added.
        int mode = -1;
        Intent i;

        // isActivity is checked first, so an item with both flags opens as type 0. Items with
        // neither flag ignore the click, and no activity is started.
        if (getItem(position).isActivity) {
            i = new Intent(mContext, CalendarDetailActivity.class);
            mode = 0;
            // The event is fetched from the list at click time, so it follows the data current
            // when the click happens.
            i.putExtra("event", getItem(position));

        } else if (getItem(position).isEvent) {
            i = new Intent(mContext, CalendarDetailActivity.class);
            mode = 1;
            i.putExtra("event", getItem(position));

        } else {
            return;
        }

        // The "type" extra tells CalendarDetailActivity which kind of detail to show: 0 for an
        // activity, 1 for an event.
        i.putExtra("type", mode);
        // Starting from mContext works because it is the hosting activity, as the casts in getView
        // require.
        mContext.startActivity(i);
    }

    /**
     * 更新活動資料
     */
    public void setEventBeans(ArrayList<CalendarEvent> beans) {
        // This swaps the reference and redraws, and later changes to the caller's list also reach
        // the adapter.
        this.beans = beans;
        notifyDataSetChanged();
    }
}
