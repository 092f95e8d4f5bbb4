package model;

import java.io.Serializable;

/**
 * One row of the events CSV on one of its dates. Empty fields hold "NIL"; no field is null.
 */
public class CalendarEvent implements Serializable {
	public int day, month, year;
	/** This occurrence, "d/M/yyyy". */
	public String date;
	public String dateKey;
	/** All the row's dates, "d/M/yyyy" joined by "***". */
	public String dates;
	/** "HH:mm", or "NIL" for an all-day entry. */
	public String startTime, endTime;
	public String titleEn, titleZh;
	public String descEn, descZh;
	public String venueEn, venueZh;
	public String speakerEn, speakerZh;
	public String detailsEn, detailsZh;
	public String remarksEn, remarksZh;
	/** "1" to "3" for events, "NIL" otherwise. */
	public String level;
	public boolean isActivity, isEvent, alwaysShown;

	public CalendarEvent(String csvLine, String dateDMY) {
		// A plain split: a field holding a comma would shift every later column. A row needs at
		// least 36 columns, since column 35 is read.
		String[] column = csvLine.split(",");
		String[] dmy = dateDMY.split("/");
		day = Integer.parseInt(dmy[0]);
		month = Integer.parseInt(dmy[1]);
		year = Integer.parseInt(dmy[2]);
		date = dateDMY;
		// Built from the parsed numbers, so leading zeros go: "03/11/2023" gives the key
		// "3/11/2023".
		dateKey = day + "/" + month + "/" + year;
		dates = column[35];
		String category = column[1];
		// Matching ignores case. Any other category leaves all three flags false.
		isActivity = category.equalsIgnoreCase("activity");
		isEvent = category.equalsIgnoreCase("event");
		alwaysShown = category.equalsIgnoreCase("other");
		level = column[2];
		titleEn = column[3];
		titleZh = column[4];
		descEn = column[5];
		descZh = column[6];
		venueEn = column[7];
		venueZh = column[8];
		speakerEn = column[9];
		speakerZh = column[10];
		detailsEn = column[11];
		detailsZh = column[12];
		remarksEn = column[13];
		remarksZh = column[14];
		startTime = column[15];
		endTime = column[16];
	}
}
