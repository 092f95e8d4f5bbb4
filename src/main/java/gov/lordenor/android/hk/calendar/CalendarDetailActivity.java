/*
 * Shows one calendar event from the launching intent, in English or Traditional Chinese, and lets
 * the user share it or copy it into the device calendar. onCreate fills the text views from the
 * event, hides each section whose value is "NIL", and wires the buttons. Each share path and the
 * calendar description reuse buildShareText, which reads the same event fields. Adding to the
 * calendar first asks isEventInCalendar for a row with the same title and start time, then inserts
 * through addEventToCalendar. A text summary of the rows is set on a separate view and announced
 * for accessibility half a second after creation.
 */
package gov.lordenor.android.hk.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.lordenor.starhoppers3.R;

import gov.lordenor.android.hk.BaseActivity;

import model.CalendarEvent;
import share.ShareDialog;
import share.ShareRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The view fields are looked up once in onCreate, and event is set there from the intent, so
 * buildShareText and every listener assume onCreate has run and event is non-null.
 */
public class CalendarDetailActivity extends BaseActivity {
	
	TextView titleView, descView, speakerView, dateView, timeView, venueView, detailsView, remarksView;
	TextView speakerHeader, dateHeader, timeHeader, venueHeader, detailsHeader, remarksHeader;
	CalendarEvent event;
	ImageView shareButton,addToCalendarButton;
	/**
	 * isTablet is read from a boolean resource in onCreate and decides whether the screen
	 * orientation is locked.
	 */
	boolean isTablet, sharePending=false;
	RelativeLayout menuBack;
	TextView facebookButton, emailButton, whatsappButton, smsButton,twitterButton;
	LinearLayout menuLayout;
	/**
	 * Prepended to a bare host name to build the default share link and the web tweet address.
	 */
	String httpsUrlPrefix = "https://";
	
	/**
	 * Turns a "***"-separated list of d/M/yyyy dates into one display line per date, joined by
	 * newlines, using the year and day suffix strings from resources and Traditional Chinese month
	 * and weekday names. An entry that throws ParseException is skipped without adding an empty
	 * line, so three entries with an unparsable middle one give two lines; if every entry fails
	 * the result is the empty string.
	 */
	public String formatDatesChinese(String dates){
		SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy" + getResources().getString(R.string.year)
				+ "MMMM" + "dd" + getResources().getString(R.string.day) + ", EEEE",Locale.TRADITIONAL_CHINESE);
		// The single-letter day and month fields accept one or two digits, so 3/5 and 03/05 parse
		// alike.
		SimpleDateFormat parseFormat = new SimpleDateFormat("d/M/yyyy");
		
		// split takes a regular expression, so each asterisk is escaped; a string without the
		// separator yields a single entry.
		String[] singleDates = dates.split("\\*\\*\\*");
		String result = "";
		for (String date: singleDates){
			Date tempDate;
			try {
				tempDate = parseFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				continue;
			}
			if (tempDate == null){
				continue;
			}
			// The newline goes before each entry after the first, so the result never starts or
			// ends with one.
			if (!result.isEmpty()){
				result += "\n";
			}
			result += displayFormat.format(tempDate);
		}
		return result;
	}
	
	/**
	 * Same parsing, skipping and joining as formatDatesChinese, but each line reads day,
	 * abbreviated English month, four-digit year, a comma and the full weekday name.
	 */
	public String formatDatesEnglish(String dates){
		SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM yyyy, EEEE",Locale.ENGLISH);
		SimpleDateFormat parseFormat = new SimpleDateFormat("d/M/yyyy");
		
		String[] singleDates = dates.split("\\*\\*\\*");
		String result = "";
		for (String date: singleDates){
			Date tempDate;
			try {
				tempDate = parseFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				continue;
			}
			if (tempDate == null){
				continue;
			}
			if (!result.isEmpty()){
				result += "\n";
			}
			result += displayFormat.format(tempDate);
		}
		return result;
	}
	
	// fields holding "NIL" are left out of the text
	private String buildShareText(){
		
		// Builds the plain text used by every share button and as the calendar description, in the
		// current language. The title always comes first, and each following section ends with a
		// blank line except details, which closes the text.
		String result = "";
		if (isEnglish()){
			
			result = event.titleEn + "\n\n";
			if (!event.descEn.equalsIgnoreCase("NIL"))
				result += event.descEn + "\n\n";
			if (!event.dates.equalsIgnoreCase("NIL"))
				result += formatDatesEnglish(event.dates) + "\n\n";
			// The time range is added only when both ends are present; unlike the screen, which
			// shows one time when start equals end, this text always writes "start - end".
			if (!event.startTime.equalsIgnoreCase("NIL") && !event.endTime.equalsIgnoreCase("NIL"))
				result += event.startTime +" - " + event.endTime +"\n\n";
			if (!event.venueEn.equalsIgnoreCase("NIL"))
				result += event.venueEn + "\n\n";
			if (!event.detailsEn.equalsIgnoreCase("NIL"))
				result += event.detailsEn;
		}
		else{
			result = event.titleZh + "\n\n";
			if (!event.descZh.equalsIgnoreCase("NIL"))
				result += event.descZh + "\n\n";
			if (!event.dates.equalsIgnoreCase("NIL"))
				result += formatDatesChinese(event.dates) + "\n\n";
			if (!event.startTime.equalsIgnoreCase("NIL")&& !event.endTime.equalsIgnoreCase("NIL"))
				result += event.startTime +" - " + event.endTime +"\n\n";
			if (!event.venueZh.equalsIgnoreCase("NIL"))
				result += event.venueZh + "\n\n";
			if (!event.detailsZh.equalsIgnoreCase("NIL"))
				result += event.detailsZh;
		}
		
		return result;
	}
	
	/**
	 * Shows a cancelable alert whose only button, labelled OK, dismisses it; every calendar
	 * outcome (added, failed, already present) is reported this way.
	 */
	private void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		builder.setMessage(message).setCancelable(true).
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {                        
	            dialog.dismiss();
            }
        });
		builder.show();
	}
	
	/**
	 * Inserts one event row and one reminder row through the calendar content provider and returns
	 * the reminder's URI, or null on a time parse failure or any exception, showing a success or
	 * failure alert either way. date must be dd/MM/yyyy and the times HH:mm, because each time is
	 * joined to the date with a space and parsed as one string.
	 */
	public Uri addEventToCalendar(Context context, String title, String desc, String date, String startTime, String endTime) {

    	long eventID = 0;

    	try {
	    	String eventUriString = "";

	    	String calendarIdString;
	    	Uri calendars = Uri.parse("content://com.android.calendar/calendars");
	    	// The event goes into whichever calendar the provider returns first; with no calendars
	    	// the id is an empty string, and any exception the insert then raises lands in the
	    	// outer catch.
	    	Cursor managedCursor = context.getContentResolver().query(calendars, null, null, null, null);
	    	// take the first calendar's id
	    	if (managedCursor.getCount() > 0) {
	    		managedCursor.moveToFirst();
	    		calendarIdString = managedCursor.getString(managedCursor.getColumnIndex("_id"));
	    	} else
	    		calendarIdString = "";
	    	managedCursor.close();
	    	eventUriString = "content://com.android.calendar/events";
	
	    	ContentValues eventValues = new ContentValues();
	    	eventValues.put("title", title);
	        eventValues.put("description",desc);
	    	eventValues.put("calendar_id", calendarIdString);
	    	
	        long start, end;
	        
	        try{
	        	// Parsing uses the device's default time zone, so dtstart and dtend are epoch
	        	// milliseconds for that local wall time; for example start 14:30 and end 16:00 on
	        	// the same date differ by 5,400,000 ms, ninety minutes.
	        	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			 	Date startDate = sdf.parse(date+" "+startTime);
			    Calendar calendar = Calendar.getInstance();
			    calendar.setTime(startDate);
			    
			    Date endDate = sdf.parse(date+" "+endTime);
			    Calendar calendarEnd = Calendar.getInstance();
			    calendarEnd.setTime(endDate);
			    
			    start = calendar.getTime().getTime();
			    end = calendarEnd.getTime().getTime();
	         } catch (ParseException e) {
	             e.printStackTrace();
	             showMessage(getResources().getString(R.string.add_to_calendar_fail));
	             return null;
	         }
	        
	    	eventValues.put("dtstart", start);
	    	eventValues.put("dtend", end);
	    	
	    	// use the device's time zone
	    	eventValues.put("eventTimezone", TimeZone.getDefault().getID());
	    	
	    	final Uri eventUri = context.getContentResolver().insert(Uri.parse(eventUriString), eventValues);
	    	// The provider returns the new event's URI ending in its row id, and that id is what
	    	// ties the reminder row to the event.
	    	eventID = Long.parseLong(eventUri.getLastPathSegment());
	    	ContentValues reminderValues = new ContentValues();
	    	reminderValues.put("event_id", eventID);
	    	Uri reminderUri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), reminderValues);

	    	showMessage(getResources().getString(R.string.add_to_calendar_success));
	    	return reminderUri;
    	} catch (Exception e){
    		e.printStackTrace();
    		showMessage(getResources().getString(R.string.add_to_calendar_fail));
            return null;
    	}
    }
	/**
	 * Reports whether an event exists whose title equals summary and whose start equals
	 * startDateString parsed as dd/MM/yyyy HH:mm in the default time zone. Without READ_CALENDAR
	 * it shows the failure alert and returns false; a query exception is logged and leaves the
	 * result false.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean isEventInCalendar(Context context, String summary, String startDateString){
		
		ContentResolver cr = context.getContentResolver(); 
		Uri EVENT_URI = CalendarContract.Events.CONTENT_URI; 
		 
		 Boolean result = false;

		 Long start=null;
		 try{
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			 	Date startDate = sdf.parse(startDateString);
			    Calendar calendar = Calendar.getInstance();
			    calendar.setTime(startDate);
			    
			    start = calendar.getTime().getTime();
	         } catch (ParseException e) {
	             e.printStackTrace();
	         }
		 try{
			 // Title and start are bound as selection arguments, so a title containing quotes or
			 // parentheses needs no escaping.
			 String selection = "((" + CalendarContract.Events.TITLE + " = ?) AND (" + CalendarContract.Events.DTSTART + " = ?))";
			 if ((PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)) != PackageManager.PERMISSION_GRANTED){
				 showMessage(getResources().getString(R.string.add_to_calendar_fail));
				 return false;
			 }
			 Cursor cursor = cr.query(EVENT_URI, null, selection, new String[]{summary, String.valueOf(start)}, null);

			 // When several rows match, only the last one returned decides: the result is true
			 // only if its DELETED column reads "0", so a row the provider has flagged deleted
			 // counts as absent.
			 if (cursor.getCount() > 0){ 
			        cursor.moveToLast();
			          String deleteVaule = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DELETED));

			          if (deleteVaule.equals("0")) 
			          result = true; 
			  
			 }

			cursor.close();
		 }catch(Exception e){
				e.printStackTrace();
		 }
		 return result;
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 
	 }
	 
	  /**
	   * Returns the first activity able to handle shareIntent whose package is
	   * com.twitter.android, as a ComponentName built from its application package and activity
	   * class name; null if none matches, and the caller then sends the intent without a fixed
	   * target.
	   */
	  public ComponentName findTwitterComponent(Intent shareIntent) {
		  final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
		  final int size = matches.size();

		  for (int i = 0; i < size; i++) {
			  ResolveInfo info = matches.get(i);

			  if (info.activityInfo.packageName.equals("com.twitter.android")) {
				  return new ComponentName(
						  info.activityInfo.applicationInfo.packageName,
						  info.activityInfo.name);
			  }

		  }
		  return null;
	  }
	 
	 /**
	  * Scans every installed application for an exact package-name match, returning true at the
	  * first hit and false if none matches.
	  */
	 public boolean isPackageInstalled(String packagename) {
		    final List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
		    
		 for (ApplicationInfo appInfo:apps) {
		   // appInfo.packageName is the package name of another installed app
		   if (appInfo.packageName.equals(packagename)){
		      return true;
		   }
		 }
		 return false;
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On phones the orientation is requested before super.onCreate; of the two requests the
		// portrait one is made last and is the one that stays.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if(!isTablet)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_detail);
		// type defaults to 0 when the extra is absent; 0 picks the museum picture and any other
		// value the generic event background. In landscape the image goes to the background view,
		// in portrait to the event image view, so each orientation's layout must contain the id
		// used for it.
		int type = getIntent().getIntExtra("type", 0);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			switch (type){
				case 0:
					((ImageView)findViewById(R.id.main_layout_bg)).setImageResource(R.drawable.museum_event_pic_transparent);
					break;
				default:
					((ImageView)findViewById(R.id.main_layout_bg)).setImageResource(R.drawable.event_bg);
					break;
			}
		}
		else{
			
			switch (type){
				case 0:
					((ImageView)findViewById(R.id.eventImage)).setImageResource(R.drawable.museum_event_pic_transparent);
					break;
				default:
					((ImageView)findViewById(R.id.eventImage)).setImageResource(R.drawable.event_bg);
					break;
			}
		}
		// The intent must carry a CalendarEvent under "event" whose text fields are non-null,
		// since the code below calls equalsIgnoreCase and startsWith on them directly.
		event = (CalendarEvent) getIntent().getSerializableExtra("event");
		titleView = (TextView) findViewById(R.id.txtTitle);
		descView = (TextView) findViewById(R.id.txtDesc);
		speakerView = (TextView) findViewById(R.id.txtSpeaker);
		dateView = (TextView) findViewById(R.id.txtDate);
		timeView = (TextView) findViewById(R.id.txtTime);
		venueView = (TextView) findViewById(R.id.txtVenue);
		detailsView = (TextView) findViewById(R.id.txtDetails);
		remarksView = (TextView) findViewById(R.id.txtRemarks);
		speakerHeader = (TextView) findViewById(R.id.txtSpeaker_header);
		dateHeader = (TextView) findViewById(R.id.txtDate_header);
		timeHeader = (TextView) findViewById(R.id.txtTime_header);
		venueHeader = (TextView) findViewById(R.id.txtVenue_header);
		detailsHeader = (TextView) findViewById(R.id.txtDetails_header);
		remarksHeader = (TextView) findViewById(R.id.txtRemarks_header);
		shareButton = (ImageView) findViewById(R.id.img_share);
		addToCalendarButton = (ImageView) findViewById(R.id.img_add_to_cal);
		menuBack = (RelativeLayout) findViewById(R.id.menu_back);
		menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		facebookButton = (TextView) findViewById(R.id.menu_facebook);
		emailButton = (TextView) findViewById(R.id.menu_email);
		whatsappButton = (TextView) findViewById(R.id.menu_whatsapp);
		smsButton = (TextView) findViewById(R.id.menu_sms);
		twitterButton = (TextView) findViewById(R.id.menu_twitter);		
		if (!isEnglish()){
			setText(dateView,formatDatesChinese(event.dates));
			setText(titleView, event.titleZh);
			setText(descView, event.descZh);
			if(event.descZh.equalsIgnoreCase("NIL"))
			{
				descView.setVisibility(View.GONE);
			}
			setText(speakerView, event.speakerZh);
			// A start equal to its end, including both being "NIL", is shown as one value; the
			// time row is hidden further down only when both are "NIL".
			if(event.startTime.equalsIgnoreCase(event.endTime))
				setText(timeView, event.startTime);
			else
				setText(timeView, event.startTime + " - " +event.endTime);
			setText(venueView, event.venueZh);
			setText(detailsView, event.detailsZh);
			setText(remarksView, event.remarksZh);
			if(event.speakerZh.equalsIgnoreCase("NIL"))
			{
				speakerView.setVisibility(View.GONE);
				speakerHeader.setVisibility(View.GONE);
			}
			if(event.dates.equalsIgnoreCase("NIL"))
			{
				dateView.setVisibility(View.GONE);
				dateHeader.setVisibility(View.GONE);
			}
			if(event.startTime.equalsIgnoreCase("NIL") && event.endTime.equalsIgnoreCase("NIL"))
			{
				timeView.setVisibility(View.GONE);
				timeHeader.setVisibility(View.GONE);
			}
			if(event.venueZh.equalsIgnoreCase("NIL"))
			{
				venueView.setVisibility(View.GONE);
				venueHeader.setVisibility(View.GONE);
			}
			if(event.detailsZh.equalsIgnoreCase("NIL"))
			{
				detailsView.setVisibility(View.GONE);
				detailsHeader.setVisibility(View.GONE);
			}
			if(event.remarksZh.equalsIgnoreCase("NIL"))
			{
				remarksView.setVisibility(View.GONE);
				remarksHeader.setVisibility(View.GONE);
			}
			
			if (event.detailsZh.startsWith("http://") || event.detailsZh.startsWith("https://"))
			{
				detailsView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.detailsZh));
						_self.startActivity(intent);
					}
				});
				detailsView.setTextColor(getResources().getColor(R.color.details_link));
			}
		}
		else{
			
			setText(dateView,formatDatesEnglish(event.dates));
			setText(titleView, event.titleEn);
			setText(descView, event.descEn);
			if(event.descEn.equalsIgnoreCase("NIL"))
			{
				descView.setVisibility(View.GONE);				
			}
			setText(speakerView, event.speakerEn);
			// Same test as the Chinese branch with the condition inverted, so a range is shown
			// only when start and end differ.
			if(!event.startTime.equalsIgnoreCase(event.endTime))
				setText(timeView, event.startTime + " - " +event.endTime);
			else
				setText(timeView, event.startTime);
			setText(venueView, event.venueEn);
			setText(detailsView, event.detailsEn);
			setText(remarksView, event.remarksEn);
			if(event.speakerEn.equalsIgnoreCase("NIL"))
			{
				speakerView.setVisibility(View.GONE);
				speakerHeader.setVisibility(View.GONE);
			}
			if(event.dates.equalsIgnoreCase("NIL"))
			{
				dateView.setVisibility(View.GONE);
				dateHeader.setVisibility(View.GONE);
			}
			if(event.startTime.equalsIgnoreCase("NIL") && event.endTime.equalsIgnoreCase("NIL"))
			{
				timeView.setVisibility(View.GONE);
				timeHeader.setVisibility(View.GONE);
			}
			if(event.venueEn.equalsIgnoreCase("NIL"))
			{
				venueView.setVisibility(View.GONE);
				venueHeader.setVisibility(View.GONE);
			}
			if(event.detailsEn.equalsIgnoreCase("NIL"))
			{
				detailsView.setVisibility(View.GONE);
				detailsHeader.setVisibility(View.GONE);
			}
			if(event.remarksEn.equalsIgnoreCase("NIL"))
			{
				remarksView.setVisibility(View.GONE);
				remarksHeader.setVisibility(View.GONE);
			}
			if (event.detailsEn.startsWith("http://") || event.detailsEn.startsWith("https://"))
			{
				detailsView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.detailsEn));
						_self.startActivity(intent);
					}
				});
				detailsView.setTextColor(getResources().getColor(R.color.details_link));
			}
		}	
		
		// The share menu and its backdrop are shown together; tapping the backdrop hides both, as
		// does sending an email, while the other share targets leave the menu open.
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.VISIBLE);
				menuBack.setVisibility(View.VISIBLE);
			}
		});
		
		addToCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar entry uses event.date, a single date that addEventToCalendar parses
				// as dd/MM/yyyy, rather than the "***"-joined dates list shown on screen, and the
				// whole share text as its description.
				String date = event.date;
				String desc = buildShareText();
				String startTime = event.startTime;
				String endTime = event.endTime;
				String title;
				if(isEnglish()) {
					title = event.titleEn;
					// If the duplicate check finds a match, the user is told and nothing is
					// inserted.
					if (isEventInCalendar(CalendarDetailActivity.this.getApplicationContext(),title,date+" "+startTime)){
						showMessage(getResources().getString(R.string.add_to_calendar_already));
						return;
					}
					// When READ_CALENDAR is missing, isEventInCalendar has already shown the
					// failure alert and returned false, so this check stops the insert without a
					// second message.
					if ((PermissionChecker.checkSelfPermission(CalendarDetailActivity.this.getApplicationContext(), Manifest.permission.READ_CALENDAR)) != PackageManager.PERMISSION_GRANTED){
						return;
					}
				} else {
					title = event.titleZh;
					if (isEventInCalendar(CalendarDetailActivity.this.getApplicationContext(),title,date+" "+startTime)){
						showMessage(getResources().getString(R.string.add_to_calendar_already));
						return;
					}
					if ((PermissionChecker.checkSelfPermission(CalendarDetailActivity.this.getApplicationContext(), Manifest.permission.READ_CALENDAR)) != PackageManager.PERMISSION_GRANTED){
						return;
					}
				}

				addEventToCalendar(CalendarDetailActivity.this.getApplicationContext(), title, desc, date, startTime, endTime);
				
		}});
					// One dialog instance, created with this activity, serves every tap on
					// facebookButton.
					ShareDialog shareDialog = new ShareDialog(this);
					facebookButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sharePending = false;
							String content, link, text;
							content = buildShareText();

							if (isEnglish()){
								text = event.titleEn;
							} else {
								text = event.titleZh;
							}
							// The default link is the fixed site address; an English details value
							// that is a web address takes precedence over a Chinese one, whatever
							// the current language.
							link = httpsUrlPrefix + "www.museum-site.example";
				
							if (event.detailsEn.startsWith("http://") || event.detailsEn.startsWith("https://"))
								link = event.detailsEn;
							else if (event.detailsZh.startsWith("http://") || event.detailsZh.startsWith("https://"))
								link = event.detailsZh;
				
							ShareRequest shareRequest = new ShareRequest.Builder().setQuote(content).setLink(Uri.parse(link))
							.build();
				
							// show is called only when canShow returns true for the same request and mode.
							if (shareDialog.canShow(shareRequest, ShareDialog.Mode.AUTOMATIC))
								shareDialog.show(shareRequest, ShareDialog.Mode.AUTOMATIC);
						}
					});
				
					emailButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
							// A mailto URI with an empty address leaves the recipient blank, and
							// ACTION_SENDTO limits the chooser to apps that handle mailto.
							emailIntent.setData(Uri.fromParts("mailto","",null));
							String title = "";
							if (isEnglish())
								title = event.titleEn;
							else 
								title = event.titleZh;
							String content = buildShareText();
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
							emailIntent.putExtra(Intent.EXTRA_TEXT, content);
							startActivity(Intent.createChooser(emailIntent, "Email"));
							menuLayout.setVisibility(View.GONE);
							menuBack.setVisibility(View.GONE);
						}
					});
					whatsappButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The send intent is aimed only at the com.whatsapp package; when that
							// package is not installed a toast is shown and nothing is sent.
							if (isPackageInstalled("com.whatsapp")){
								Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
								whatsappIntent.setType("text/plain");
								whatsappIntent.setPackage("com.whatsapp");
								final String text = buildShareText();
								whatsappIntent.putExtra(Intent.EXTRA_TEXT, text);
								startActivity(Intent.createChooser(whatsappIntent, "Share with"));
							}
							else {
								Toast.makeText(CalendarDetailActivity.this, getResources().getString(R.string.whatsapp_not_found), Toast.LENGTH_LONG).show();
							}
						}
					});
					smsButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							 // The sms: URI carries no number, so a messaging app opens with the
							 // share text prefilled through the sms_body extra and no recipient.
							 Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							    smsIntent.setData(Uri.parse("sms:"));
							    smsIntent.putExtra("sms_body", buildShareText());
							  startActivity(smsIntent);
						}
					});
					twitterButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String text = buildShareText();
							// With the named package installed, the text goes out as ACTION_SEND,
							// aimed at that app's matching activity when one is found; otherwise
							// it is encoded with Uri.encode, appended to the web tweet address and
							// opened through ACTION_VIEW.
							if (isPackageInstalled("com.twitter.android")){
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/*");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
								

								ComponentName twitter = findTwitterComponent(intent);

								if (twitter != null) {
									intent.setComponent(twitter);
								}
								startActivity(intent);
							}
							else {
								String tweetIntentURL = httpsUrlPrefix +"www.twitter.com/intent/tweet?text=";
								Intent tweetIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(tweetIntentURL + Uri.encode(text)));
								startActivity(tweetIntent);
							}
						}
					});
					
		menuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				menuBack.setVisibility(View.GONE);
			}
		});
		// The accessibility summary lists title and description, then a header and value pair for
		// each row whose text is non-empty, each item followed by a comma; it tests the text, not
		// whether the row was hidden.
		final View talkbackView = findViewById(R.id.for_talkback);
		String buffer = "";
		buffer += titleView.getText().toString() + ",";
		buffer += (descView.getText().toString() + ",");
		if(!speakerView.getText().toString().isEmpty())
			buffer += (speakerHeader.getText().toString() +","+ speakerView.getText().toString() + ",");
		if(!dateView.getText().toString().isEmpty())
			buffer += (dateHeader.getText().toString() +","+ dateView.getText().toString() + ",");
		if(!timeView.getText().toString().isEmpty())
			buffer += (timeHeader.getText().toString() +","+ timeView.getText().toString() + ",");
		if(!venueView.getText().toString().isEmpty())
			buffer += (venueHeader.getText().toString() +","+ venueView.getText().toString() + ",");
		if(!detailsView.getText().toString().isEmpty())
			buffer += (detailsHeader.getText().toString() +","+ detailsView.getText().toString() + ",");
		if(!remarksView.getText().toString().isEmpty())
			buffer += (remarksHeader.getText().toString() +","+ remarksView.getText().toString() + ",");
		talkbackView.setContentDescription(buffer);
    	// The focus event is posted to run 500 ms after onCreate, so the summary view is announced
    	// once the screen has opened.
    	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	talkbackView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
}
