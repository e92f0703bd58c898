/*
 * Shows one member's health readings as a month calendar, and shows a tapped day's vitals with
 * coloured status icons. onCreate starts two background tasks: one loads the member's profile,
 * which supplies age and BMI; the other loads day-wise readings for the month shown. Each day's
 * record becomes a HealthData tagged with a colour string and goes to the calendar adapter in a
 * map keyed by day millis, which the date-cell listener reads back. The month buttons change the
 * shared `month` calendar in place, clear the vitals and start a fresh month fetch. Each set*
 * method stores its reading in a field before the matching icon method reads that field, so that
 * order must be kept.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarUtil;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.iCalendar;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxGestureDetectedGridView;
import com.obvenix.healthmonitor.ccxmonitor.entity.HealthData;
import com.obvenix.healthmonitor.ccxmonitor.entity.HealthDataList;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the iCalendar callbacks setNextMonth, setPreviousMonth and refreshCalendar. Only the
 * two AsyncTask doInBackground bodies leave the UI thread; setTVtext posts its view updates back
 * to the UI thread.
 */
public class MemberHealthDataActivity extends FragmentActivity implements iCalendar {

    private static final String TAG = MemberHealthDataActivity.class.getSimpleName();
    /**
     * Singleton that holds the selected member's ids, latest details, icon URLs and the image
     * fetcher used below.
     */
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    
	public Handler handler; 
	/**
	 * `month` is kept on day 1 of the shown month by onCreate, setNextMonth and setPreviousMonth.
	 * `itemmonth` is a copy taken once in onCreate.
	 */
	public  GregorianCalendar month, itemmonth;   // calendar instances.

	public  CcxCalendarAdapter adapter;  // adapter instance
	public  ArrayList items = null;
	private TextView calender_title = null;

    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
    private CcxGestureDetectedGridView gridView = null;

    /**
     * `events` maps a day's millis to the colour tag the month task computed for it. `eventsData`
     * maps the same key to that day's raw JSON text. Both maps are cleared each time an array
     * response arrives.
     */
    private HashMap<Long, String> events = new HashMap<Long, String>();
    private HashMap<Long, String> eventsData = new HashMap<Long, String>();
    /**
     * Filled with one HealthData per record of the latest month response; its ITEMS list is
     * cleared before each refill.
     */
    private HealthDataList healthDataForTheMonth = new HealthDataList();

    private GetMemberProfileTask getMemberProfileTask = null;

    /**
     * Holds the "month=<MMMYYYY>" fragment, rebuilt whenever `month` changes and appended after
     * the user id in every month query.
     */
    private String healthDataForMonthParams;
    private GetHealthDataForMonthTask healthDataForMonth;
    /**
     * Field initializers like this run once when the activity instance is built, before onCreate.
     * A member selected later is not picked up by this instance.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();

    private TextView textviewTitle = null;
    
    private Button member_call_btn;
    private TextView member_name;
    private ImageView member_photo;
    private ImageView memberAddButton;
    private ImageView hamburgerMenu;
    private ProgressBar mProgressView;
    private boolean mProgressShow;

    private FragmentActivity mContext;
    private ActionBar abar;

    private String memberMedicalData = "";
    
    /**
     * Latest parsed readings, where 0 means no reading. The set* methods write them and the
     * get*ResultResource methods read them. `age` comes only from the profile task.
     */
    private int sys, dia, spo, pr, age, ecg;
    private float tmp, glu;
    /**
     * pr_desc and ecg_desc start empty. They are filled only when
     * getHeartOrPulseRateResultResource is called with a rate from 1 to 100.
     */
    private String bp_desc, tmp_desc, glu_desc, spo_desc, pr_desc = "", ecg_desc = "", age_desc, bmi_desc, pedo_desc, sleep_desc;
    private double pedo = 0.0;
    private double sleep = 0.0;
    /**
     * Starts as an empty object and is replaced only when the profile response has a "userProfile"
     * key.
     */
    private JSONObject userProfile = new JSONObject();
    private JSONObject dob_json = new JSONObject();
    private String memberGender = "";
    private double heightInMeters = 0.0;
    private double weightInKGs = 0.0;
    private double bmi = 0.0;
    private String bmiResult = "";

    private TextView day_events_title;

    private TextView tv_SYS, tv_DIA, tv_MODE, bp_description;
    private TextView tv_GLU, glu_description; 
    private TextView tv_TMP, slash, tmp_description;
    private TextView tv_SPO, spo_description;
    private TextView tv_PR, pr_description;
    private TextView tv_bmi, bmi_description;
    private TextView tv_pedo, pedo_description;
    private TextView tv_sleep, sleep_description;
    private TextView tv_age, age_description;
    private TextView tv_ecg, ecg_description;

    private TextView tv_MSG;

    private ImageView bp_details_btn;
    private ImageView bg_details_btn;
    private ImageView tmp_details_btn;
    private ImageView spo2_details_btn;
    private ImageView pr_details_btn;
    private ImageView ecg_details_btn;

    private ImageView bp_results;
    private ImageView bg_results;
    private ImageView tmp_results;
    private ImageView spo2_results;
    private ImageView pr_results;
    private ImageView ecg_results;

    private ImageFetcher mImageFetcher;
    private GestureDetectorCompat gestureDetector;


    /**
     * Shows the vitals stored for the tapped calendar day. It does nothing when the adapter has no
     * entry for that day, and shows a toast when the entry exists but is null.
     */
    private View.OnClickListener dateCellClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // The day number is taken from the cell's own date text, so that text must be a plain
            // integer; anything else makes parseInt throw.
            String selectedGridDate = ((TextView) v.findViewById(R.id.date)).getText().toString();
            // A copy takes the tapped day, so month stays on day 1 for the grid and the month buttons.
            GregorianCalendar day = (GregorianCalendar) month.clone();
            day.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(selectedGridDate));
            // The key comes from the date formatted with dashes as year-month-day, for example day
            // 7 of the shown month. The lookup finds data only when this key equals the key under
            // which the month task stored that day.
            Long dateluv = CcxCalendarUtil.dateToLong(Utilities.YYYY_MM_DD_DASH.format(day.getTime()));
            if (adapter.getDayEventValues().containsKey(dateluv)) {
                HealthData dayHealthData = (HealthData) adapter.getDayEventValues().get(dateluv);
                if (dayHealthData != null) {
                    setHealthVitalsData(dayHealthData);
                } else {
                    Toast.makeText(mContext, "No Data, Clcked at : " + ((TextView) v.findViewById(R.id.date)).getText(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below must finish before onCreate returns. The profile task's
        // onPostExecute is posted to the main thread and cannot run before then, so views such as
        // tv_bmi and tv_age exist when it writes to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthdata);
        // This changes the default locale for the whole process to US, which affects later month
        // names and date formatting. Field initializers such as currentCalender already ran under
        // the earlier default.
        Locale.setDefault(Locale.US);
        mContext = this;
        // The progress bar must be found before the profile task is built, because that task's
        // constructor already calls showProgress(true).
        mProgressView = (ProgressBar) findViewById(R.id.progressbar);

        // The profile query uses the member id read from the globals at this moment; the month
        // query below uses the `memberid` field.
        String myparams = "userid="+appGlobalValues.getSelectedMemberUserId();
        getMemberProfileTask = new GetMemberProfileTask(myparams);
        getMemberProfileTask.execute((Void) null);
        
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // Moving to day 1 keeps month arithmetic from spilling over. If the day stayed at 31 in
        // January, setting the month to February on this lenient calendar would land in early
        // March.
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);

        itemmonth = (GregorianCalendar) month.clone();
        items = new ArrayList();

        // The adapter receives the `month` instance itself, not a copy; setNextMonth and
        // setPreviousMonth change that same instance in place.
        adapter = new CcxCalendarAdapter(this, month);
        adapter.setCellClickListener(dateCellClicked);

        gridView = (CcxGestureDetectedGridView) findViewById(R.id.gridview);
        gridView.setAdapter(adapter);

        healthDataForMonthParams = "month=" + Utilities.MMMYYYY.format(month.getTime());
        // The first request is built as "userid=<memberid>&month=<MMMYYYY>" for the current month;
        // later months reuse the same pattern.
        healthDataForMonth = new GetHealthDataForMonthTask("userid=" + memberid + "&" + healthDataForMonthParams);
        healthDataForMonth.execute((Void) null);

        handler = new Handler();

        TextView title  = (TextView) findViewById(R.id.title);
        // "MMMM yyyy" gives the full month name and a four-digit year.
        title.setText(DateFormat.format("MMMM yyyy", month));

        RelativeLayout previous  = (RelativeLayout) findViewById(R.id.previous);

        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setPreviousMonth first moves `month` and starts the new fetch, then
                // refreshCalendar redraws the grid and title. The fetched data arrives later and
                // triggers its own notifyDataSetChanged.
                setPreviousMonth();
                refreshCalendar();
            }
        });

        RelativeLayout next = (RelativeLayout) findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setNextMonth();
                refreshCalendar();
            }
        });

        // Each reading view and its description line get the same light typeface; the blocks below
        // repeat this for every vital.
        tv_SYS = (TextView) findViewById(R.id.realplay_pc300_tv_sys);
        tv_SYS.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        tv_DIA = (TextView) findViewById(R.id.realplay_pc300_tv_dia);
        tv_DIA.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        bp_description = (TextView) findViewById(R.id.bp_description);
        bp_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_GLU = (TextView) findViewById(R.id.realplay_pc300_tv_glu);
        tv_GLU.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        glu_description = (TextView) findViewById(R.id.glu_description);
        glu_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_TMP = (TextView) findViewById(R.id.realplay_pc300_tv_temp);
        tv_TMP.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        tmp_description = (TextView) findViewById(R.id.tmp_description);
        tmp_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        
        slash = (TextView) findViewById(R.id.slash);
        slash.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        tv_SPO = (TextView) findViewById(R.id.realplay_pc300_tv_spo);
        tv_SPO.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        spo_description = (TextView) findViewById(R.id.spo_description);
        spo_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_PR = (TextView) findViewById(R.id.realplay_pc300_tv_pr);
        tv_PR.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        pr_description = (TextView) findViewById(R.id.pr_description);
        pr_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_bmi = (TextView) findViewById(R.id.tv_bmi);
        tv_bmi.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        bmi_description = (TextView) findViewById(R.id.bmi_description);
        bmi_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_pedo = (TextView) findViewById(R.id.tv_pedo);
        tv_pedo.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        pedo_description = (TextView) findViewById(R.id.pedo_description);
        pedo_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        
        tv_sleep = (TextView) findViewById(R.id.tv_sleep);
        tv_sleep.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        sleep_description = (TextView) findViewById(R.id.sleep_description);
        sleep_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_age.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        age_description = (TextView) findViewById(R.id.age_description);
        age_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        tv_ecg = (TextView) findViewById(R.id.realplay_pc300_tv_ecg);
        tv_ecg.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        ecg_description = (TextView) findViewById(R.id.ecg_description);
        ecg_description.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));

        // The detail screen to show is passed through the static CcxGlobals.INVOKE_FRAGMENT, not
        // through the intent, so it must be set before startActivity.
        bp_details_btn  = (ImageView)findViewById(R.id.bp_details_btn);
        bp_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberBPCalendarFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        bg_details_btn  = (ImageView)findViewById(R.id.bg_details_btn);
        bg_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberBGCalendarFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        tmp_details_btn  = (ImageView)findViewById(R.id.tmp_details_btn);
        tmp_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberTempCalendarFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        spo2_details_btn  = (ImageView)findViewById(R.id.spo2_details_btn);
        spo2_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberSpo2CalendarFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        pr_details_btn  = (ImageView)findViewById(R.id.pr_details_btn);
        pr_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberBPCalendarFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        ecg_details_btn  = (ImageView)findViewById(R.id.ecg_details_btn);
        ecg_details_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CcxGlobals.INVOKE_FRAGMENT = new MemberECGListFragment();
                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                startActivity(intent);
            }
        });

        // These green icons last only until resetHealthVitals runs at the end of onCreate. With
        // every reading at 0, the blood pressure icon turns red (systolic 0 is below 90) and the
        // others turn grey.
        bp_results = (ImageView) findViewById(R.id.bp_results);
        bp_results.setImageResource(R.drawable.round_fill_green);
        bg_results = (ImageView) findViewById(R.id.bg_results);
        bg_results.setImageResource(R.drawable.round_fill_green);
        tmp_results = (ImageView) findViewById(R.id.tmp_results);
        tmp_results.setImageResource(R.drawable.round_fill_green);
        spo2_results = (ImageView) findViewById(R.id.spo2_results);
        spo2_results.setImageResource(R.drawable.round_fill_green);
        pr_results = (ImageView) findViewById(R.id.pr_results);
        pr_results.setImageResource(R.drawable.round_fill_green);
        ecg_results = (ImageView) findViewById(R.id.ecg_results);
        ecg_results.setImageResource(R.drawable.round_fill_green);
        // The action bar's custom view comes from CcxActionBar, and the icon and menu views are
        // looked up inside that custom view.
        abar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, getResources().getString(R.string.title_activity_health_calendar));
        abar.setDisplayUseLogoEnabled(false);
        abar.setDisplayHomeAsUpEnabled(false);
        
        memberAddButton = (ImageView) abar.getCustomView().findViewById(R.id.generic_icon);
        if (memberAddButton != null) {
        	// The icon resource is chosen from the selected member's latest "deviceModel" detail.
        	memberAddButton.setImageResource(Utilities.getDeviceIconResourceId(appGlobalValues.getSelectedMemberLatestDetail("deviceModel")));
        	memberAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }
        
        member_photo = (ImageView) findViewById(R.id.member_photo);
        member_name = (TextView) findViewById(R.id.member_name);
        try {
            if (member_photo != null) {
                mImageFetcher = appGlobalValues.getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
                // The round radius is twice the member image dimension in pixels, cut to an int; a
                // dimension of 48.0 gives 96.
                mImageFetcher.setImageRoundRadius(Double.valueOf(2 * mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size)).intValue());
                // The photo URL is picked by the selected member's index in the icon URL array.
                // Any exception here goes to the catch below and only leaves the photo unloaded.
                mImageFetcher.loadImage(appGlobalValues.getMembersIconURLs()[appGlobalValues.getSelectedMemberIdx()], member_photo);
                member_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        hamburgerMenu = (ImageView) abar.getCustomView().findViewById(R.id.hamburger_menu_icon);
        if (hamburgerMenu != null) {
        	hamburgerMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }
        if (member_name != null) {
            member_name.setText(appGlobalValues.getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(mContext));
        }
        
        if (member_call_btn != null) {
            member_call_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The number dialled is the member's "deviceSIMNo" detail with surrounding
                    // spaces trimmed.
                    String phoneNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo").trim();
                    CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, phoneNo);
                }
            });
        }
        // Runs last so every reading view shows "--" and every icon and description reflects "no
        // reading" before any day is tapped.
        resetHealthVitals();
    }

    
    @Override
    public void setNextMonth() {
        // December is the last month index, so stepping past it moves to the first month of the
        // next year, day 1. Any other month just has its index raised by one.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
        }
        // The previous day's vitals are cleared first, so values from the old month never stay on
        // screen beside the new calendar.
        resetHealthVitals();
        healthDataForMonthParams = "month=" + Utilities.MMMYYYY.format(month.getTime());
        healthDataForMonth = new GetHealthDataForMonthTask("userid=" + memberid + "&" + healthDataForMonthParams);
        healthDataForMonth.execute((Void) null);
    }

    @Override
    public void setPreviousMonth() {
        // January is the first month index, so stepping back from it moves to the last month of
        // the previous year, day 1. Any other month just has its index lowered by one.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
        }
        resetHealthVitals();
        healthDataForMonthParams = "month=" + Utilities.MMMYYYY.format(month.getTime());
        healthDataForMonth = new GetHealthDataForMonthTask("userid=" + memberid + "&" + healthDataForMonthParams);
        healthDataForMonth.execute((Void) null);
    }

    protected void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refreshCalendar() {
        // The title is read from `month` again after the adapter rebuilds its days, so both always
        // show the same month.
        TextView title = (TextView) findViewById(R.id.title);
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        title.setText(DateFormat.format("MMMM yyyy", month));
    }

    /**
     * Both background tasks share this one bar; true shows and enables it, false hides it and
     * clears its background.
     */
    private void showProgress(boolean flag) {
        if (mProgressView != null) {
        	mProgressView.setEnabled(flag);
        	mProgressView.setFocusable(flag);
            mProgressView.setVisibility(flag ? View.VISIBLE : View.GONE);
            // When the bar is shown, its background is set to the view's drawing-cache background
            // colour; when hidden, it becomes transparent.
            mProgressView.setBackgroundColor(flag ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
	    }
    }

    /**
     * Gathers every day key in `events` into a list and passes it to the adapter as date items.
     * The order follows HashMap iteration, not date order.
     */
    private void addEvents(CcxGestureDetectedGridView gridView) {
        Calendar calendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        java.util.ArrayList<Long> currentMonthDaysWithEvents = new java.util.ArrayList<Long>();
        int night = -1;
        for (Long evmillis : events.keySet()) {
        	calendar.setTimeInMillis(evmillis);
            night = night + 1;
            // `night` starts at -1 and is raised before each add, so the index always equals the
            // list's current size and each key is appended at the end.
            currentMonthDaysWithEvents.add(night, evmillis);
            GregorianCalendar gc = new GregorianCalendar(1, 2, 5, 0, 0, 0);
        }

        adapter.setDateItems(currentMonthDaysWithEvents, null);
        if (gridView != null) {
        	gridView.invalidate();
        }
    }

    /**
     * Records one day's colour tag. A second record for the same day key replaces the first, so
     * the last record processed for a day wins.
     */
    public void addEvents(Long millis0, String strEvent) {
    	events.put(millis0, strEvent);
    }

    public String getEventsForTheDay(Long millis0) {
        return events.get(millis0);
    }

    public boolean hasEventsForTheDay(Long millis0) {
        return events.containsKey(millis0);
    }

    /**
     * True once the month task has stored at least one day; the month task checks this before
     * handing data to the adapter.
     */
    public boolean anyEventsToDisplay() {
        return ! events.isEmpty();
    }

    
    // Only the first matching reading decides: Red checks come first, then Yellow checks.
    private static final String getHealthStatusColor(HealthData healthRecord) {
    	// Returns "" when all eight readings are null. Otherwise it returns "[RED]", "[YELLOW]"
    	// or, when no rule matches, "[GREEN]". Example: systolic 125 with diastolic 80 passes the
    	// red blood pressure test (125 is between 100 and 140, 80 is between 61 and 99), then
    	// matches the yellow test because 125 lies in 120 to 140, giving "[YELLOW]".
    	Boolean Red = false, Green = false, Yellow = false;
    	String bgColor = "";
    	// With no reading at all, no flag is set and the method falls through to "".
    	if (healthRecord.getSystolic() != null || 
    		healthRecord.getDiastolic() != null || 
    		healthRecord.getMeanArterialPressure() != null || 
    		healthRecord.getOxygenpercent() != null ||
    		healthRecord.getTemperature() != null ||
    		healthRecord.getBloodglucose() != null || 
    		healthRecord.getPulserate() != null || 
    		healthRecord.getHeartrate() != null) 
    	{
    		// Blood Pressure Section
    		if (healthRecord.getSystolic() != null &&
    			((healthRecord.getSystolic().intValue() < 100 || healthRecord.getSystolic().intValue() > 140) ||
    			 (healthRecord.getDiastolic().intValue() <= 60 || healthRecord.getDiastolic().intValue() >= 100))) {
				Red = true;
			// Blood Oxygen Section
			} else if (healthRecord.getOxygenpercent() != null &&
					   (healthRecord.getOxygenpercent().intValue() < 90 || healthRecord.getOxygenpercent().intValue() > 100)) {
				Red = true;
			// Temperature Section
			} else if (healthRecord.getTemperature() != null &&
					   (healthRecord.getTemperature().floatValue() < 92.0 || healthRecord.getTemperature().floatValue() > 99.5)) {
				Red = true;
			// Glucose Section
			} else if (healthRecord.getBloodglucose() != null &&
					   (healthRecord.getBloodglucose().floatValue() < 72.0 || healthRecord.getBloodglucose().floatValue() > 130.0)) {
				Red = true;
			// Pulse Rate Section
			} else if (healthRecord.getPulserate() != null &&
					   (healthRecord.getPulserate().intValue() < 64 || healthRecord.getPulserate().intValue() > 130)) {
				Red = true;
			// Heart Rate Section
			} else if (healthRecord.getHeartrate() != null &&
					   (healthRecord.getHeartrate().intValue() < 64 || healthRecord.getHeartrate().intValue() > 130)) {
				Red = true;
			} else if (healthRecord.getSystolic() != null &&
					   ((healthRecord.getSystolic().intValue() >= 120 && healthRecord.getSystolic().intValue() <= 140) ||
					    (healthRecord.getDiastolic().intValue() > 60 && healthRecord.getDiastolic().intValue() <= 70))) {
				Yellow = true;
			} else if (healthRecord.getOxygenpercent() != null &&
					   healthRecord.getOxygenpercent().intValue() >= 90 &&
					   healthRecord.getOxygenpercent().intValue() < 95) {
				Yellow = true;
			} else if (healthRecord.getTemperature() != null &&
					   ((healthRecord.getTemperature().floatValue() >= 92.0 && healthRecord.getTemperature().floatValue() < 96.4) || 
					    (healthRecord.getTemperature().floatValue() >= 98.6 && healthRecord.getTemperature().floatValue() < 99.5))) {
				Yellow = true;
			} else if (healthRecord.getBloodglucose() != null &&
					   ((healthRecord.getBloodglucose().floatValue() >= 72.0 && healthRecord.getBloodglucose().floatValue() < 95.0) ||
					    (healthRecord.getBloodglucose().floatValue() >= 120.0 && healthRecord.getBloodglucose().floatValue() <= 130.0))) {
				Yellow = true;
			} else if (healthRecord.getPulserate() != null &&
					   ((healthRecord.getPulserate().intValue() >= 64 && healthRecord.getPulserate().intValue() < 70) ||
					    (healthRecord.getPulserate().intValue() >= 85 && healthRecord.getPulserate().intValue() <= 130))) {
				Yellow = true;
			} else if (healthRecord.getHeartrate() != null &&
					   ((healthRecord.getHeartrate().intValue() >= 64 && healthRecord.getHeartrate().intValue() < 70) ||
					    (healthRecord.getHeartrate().intValue() >= 85 && healthRecord.getHeartrate().intValue() <= 130))) {
				Yellow = true;
			}
			// Green is set only when some reading exists and no rule flagged it. Example: oxygen
			// 96 with every other reading null matches nothing and gives "[GREEN]".
			if (!Red && !Yellow) {
				Green = true;
			}
    	}
    	// Because the chain above is else-if, at most one of Red or Yellow is set. This ternary
    	// only turns that single flag into its tag string.
    	bgColor = (Green) ? COLOR_GREEN : 
    		      (Yellow) ? COLOR_YELLOW : 
    		      (Red) ? COLOR_RED : "";
    	return bgColor;
     }
    
    
    private void setSPO2(String spo2) {
        // The pattern's character class runs from '+' to '.', which covers '+', ',', '-' and '.',
        // plus digits. A null getter arrives here as the text "null" and falls to the "--" branch.
        if (spo2 != null && !spo2.trim().isEmpty() && !spo2.equals("null") && !spo2.equals("--") && spo2.matches("[+-.0-9]*")) {
            spo = Integer.parseInt(spo2.replaceAll("--", "0"));
            // `spo` is stored before the icon method runs, because getSpo2ResultResource reads the
            // field, not the argument.
            setTVtext(tv_SPO, spo2, spo2_results, getSpo2ResultResource(), spo_description, "Blood Oxygen 95-99 %");
        } else {
        	spo = 0;
            setTVtext(tv_SPO, "--", spo2_results, getSpo2ResultResource(), spo_description, "Blood Oxygen 95-99 %");
        }
    }

    private void setPR(String pr) {
        if (pr != null && !pr.trim().isEmpty() && !pr.equals("null") && !pr.equals("--") && pr.matches("[+-.0-9]*")) {
            this.pr  = Integer.parseInt(pr.replaceAll("--", "0"));
            // Java evaluates arguments left to right, so getHeartOrPulseRateResultResource runs,
            // and may update pr_desc, before "Pulse Rate " + pr_desc is built.
            setTVtext(tv_PR, pr, pr_results, getHeartOrPulseRateResultResource(this.pr), pr_description, "Pulse Rate " + pr_desc);
        } else {
        	this.pr = 0;
            // Passing -1 gives a grey icon and leaves pr_desc unchanged, so the description keeps
            // its last range text, or just "Pulse Rate " if no rate has been shown yet.
            setTVtext(tv_PR, "--", pr_results, getHeartOrPulseRateResultResource(-1), pr_description, "Pulse Rate " + pr_desc);
        }
    }

    private void setSYS(String sys) {
        if (sys != null && !sys.trim().isEmpty() && !sys.equals("null") && !sys.equals("--") && sys.matches("[+-.0-9]*")) {
            this.sys = Integer.parseInt(sys.replaceAll("--", "0"));
            // The blood pressure icon is worked out from both `sys` and the current `dia`, so the
            // icon is only final after setDIA has also run.
            setTVtext(tv_SYS, sys, bp_results, getBpResultResource(), bp_description, "Blood Pressure 120/80");
        } else {
        	this.sys = 0;
            setTVtext(tv_SYS, "--", bp_results, getBpResultResource(), bp_description, "Blood Pressure 120/80");
        }
    }

    private void setDIA(String dia) {
        if (dia != null && !dia.trim().isEmpty() && !dia.equals("null") && !dia.equals("--") && dia.matches("[+-.0-9]*")) {
            this.dia = Integer.parseInt(dia.replaceAll("--", "0"));
            // This runs after setSYS in setHealthVitalsData, so the icon chosen here uses the new
            // systolic and diastolic values together.
            setTVtext(tv_DIA, dia, bp_results, getBpResultResource(), bp_description, "Blood Pressure 120/80");
        } else {
        	this.dia = 0;
            setTVtext(tv_DIA, "--", bp_results, getBpResultResource(), bp_description, "Blood Pressure 120/80");
        }
    }

    private void setTMP(String tmp) {
        if (tmp != null && !tmp.trim().isEmpty() && !tmp.equals("null") && !tmp.equals("--") && tmp.matches("[+-.0-9]*")) {
            this.tmp = Float.parseFloat(tmp.replaceAll("--", "0"));
            // `tmp` is a float, so decimal readings such as "98.2" are accepted here, unlike the
            // integer readings.
            setTVtext(tv_TMP, tmp, tmp_results, getTmpResultResource(), tmp_description, "Body Temperature 96.4 - 98.6");
        } else {
        	this.tmp  = 0;
            setTVtext(tv_TMP, "--", tmp_results, getTmpResultResource(), tmp_description, "Body Temperature 96.4 - 98.6");
        }
    }

    private void setGLU(String glu) {
        if (glu != null && !glu.trim().isEmpty() && !glu.equals("null") && !glu.equals("--") && glu.matches("[+-.0-9]*")) {
            this.glu  = Float.parseFloat(glu.replaceAll("--", "0"));
            // Glucose is also parsed as a float before getBgResultResource reads it.
            setTVtext(tv_GLU, glu, bg_results, getBgResultResource(), glu_description, "Blood Sugar 95 - 140");
        } else {
        	this.glu = 0;
            setTVtext(tv_GLU, "--", bg_results, getBgResultResource(), glu_description, "Blood Sugar 95 - 140");
        }
    }

    private void setECG(String ecg) {
        if (ecg != null && !ecg.trim().isEmpty() && !ecg.equals("null") && !ecg.equals("--") && ecg.matches("[+-.0-9]*")) {
            this.ecg = Integer.parseInt(ecg.replaceAll("--", "0"));
            // As in setPR, the icon method runs before "Heart Rate " + ecg_desc is built, so this
            // description shows the range set during the same call.
            setTVtext(tv_ecg, ecg, ecg_results, getHeartOrPulseRateResultResource(this.ecg), ecg_description, "Heart Rate " + ecg_desc);
        } else {
            this.ecg = 0;
            setTVtext(tv_ecg, "--", ecg_results, getHeartOrPulseRateResultResource(-1), ecg_description, "Heart Rate " + ecg_desc);
        }
    }

    private void setSport(String sport) {
        // Unlike the vitals, this has no empty or "--" check. A value that fails the pattern
        // leaves `pedo` unchanged, while its text is still displayed below.
        if (sport != null && !sport.equals("null") && sport.matches("[+-.0-9]*")) {
        	this.pedo = Double.parseDouble(sport.replaceAll("--", "0"));
		} 
		// setTVtext shows the no-data string in place of "0", "0.0" or "", and skips the update
		// when the text is null.
		setTVtext(tv_pedo, sport);
    }
    
    private void setSleep(String sleep) {
        // Same rule as setSport: `sleep` changes only for values that pass the pattern, but the
        // text is always handed to setTVtext.
        if (sleep != null && !sleep.equals("null") && sleep.matches("[+-.0-9]*")) {
        	this.sleep = Double.parseDouble(sleep.replaceAll("--", "0"));
		} 
		setTVtext(tv_sleep, sleep);
    }
    
    private int getBpResultResource() {
        // Any systolic below 90 or diastolic below 60 is red, including the 0 that
        // resetHealthVitals sets.
        if (sys < 90 || dia < 60) {
            return R.drawable.round_fill_red;
        } else {
            // The bands are tested in order and the first match wins. 120/80 fits both the optimal
            // and the normal band and is reported as optimal because optimal is tested first.
            if (sys >= 90 && sys <= 120 && dia >= 60 && dia <= 80) {
                return R.drawable.round_fill_bp_optimal;
            }
            if (sys >= 120 && sys < 130 && dia >= 80 && dia < 85) {
                return R.drawable.round_fill_bp_normal;
            } 
            if (sys >= 130 && sys < 139 && dia >= 80 && dia < 89) {
                return R.drawable.round_fill_bp_high_normal;
            }
            if (sys >= 140 && sys < 159 && dia >= 90 && dia < 99) {
                return R.drawable.round_fill_bp_mild;
            }
            if (sys >= 160 && sys < 179 && dia >= 100 && dia < 109) {
                return R.drawable.round_fill_bp_moderate;
            } 
            if (sys >= 180 && dia >= 110) {
                return R.drawable.round_fill_bp_severe;
            } 
            // These later tests catch mixed readings. For 150/85, the mild band needs diastolic of
            // at least 90, so it fails; this test then gives moderate.
            if (sys >= 140 && sys < 159 && dia < 90) {
                return R.drawable.round_fill_bp_moderate;
            }
            if (sys >= 160 && dia < 90) {
                return R.drawable.round_fill_bp_severe;
            }
            if (sys <= 139 && dia >= 90 && dia < 99) {
                return R.drawable.round_fill_bp_mild;
            }
            if (sys >= 140 && sys < 160 && dia >= 100 && dia < 109) {
                return R.drawable.round_fill_bp_moderate;
            } else {
                // Any pair that reaches this point without matching a band gets the grey icon.
                return R.drawable.round_fill_grey;
            }
        }
    }
    
    // > 95 is Green
    // 91 - 95 is Yellow
    // <= 90 is Red
    private int getSpo2ResultResource() {
        // Values of 0 (no reading) or above 100 get grey. Examples: 97 gives green, 93 gives
        // yellow, 88 gives red.
        return ((spo > 0 && spo <= 100) &&
        		(spo > 95 && spo <= 100)) ? R.drawable.round_fill_green : 
        			   (spo > 90 && spo <= 95) ? R.drawable.round_fill_yellow : 
        					   (spo > 0 && spo <= 90) ? R.drawable.round_fill_red : R.drawable.round_fill_grey;
    }

    private int getTmpResultResource() {
        // Readings of 0 or less, or above 120, are grey, and so is any value that matches no band.
        // Examples: 97.5 gives green, 98.8 high-normal, 100.0 mild, 101.0 moderate, 103.0 red,
        // 95.0 grey.
        return ((tmp <= 0) || (tmp > 120.0)) ? R.drawable.round_fill_grey : 
        						(tmp > 96.4 && tmp <= 98.4) ? R.drawable.round_fill_green : 
        							   (tmp > 98.5 && tmp <= 99.0) ? R.drawable.round_fill_bp_high_normal : 
        								   (tmp > 99.0 && tmp <= 100.5) ? R.drawable.round_fill_bp_mild : 
        									   (tmp > 100.6 && tmp <= 102.0) ? R.drawable.round_fill_bp_moderate : 
        										   (tmp > 102.0) ? R.drawable.round_fill_red : R.drawable.round_fill_grey;
    }

    private int getBgResultResource() {
        // Readings of 60 or less, or above 500, are grey. Examples: 100 gives green, 150 yellow,
        // 250 red.
        return ((glu <= 60) || (glu > 500)) ? R.drawable.round_fill_grey : 
        	(glu > 60 && glu < 140) ? R.drawable.round_fill_green :  // Green
        		(glu >= 140 && glu <= 199) ? R.drawable.round_fill_yellow : // Yellow
        			(glu >= 200) ? R.drawable.round_fill_red : R.drawable.round_fill_grey; // Red
    }

    // The gender is fixed to "M", so only the male ranges are used.
    private int getHeartOrPulseRateResultResource(int heartRate) {
        final String gender = "M";
        // A rate of 0, -1 or above 100 skips the table and returns grey without touching pr_desc
        // or ecg_desc.
        if (heartRate > 0 && heartRate <= 100) {
            if (gender == "M") {
                pr_desc = "49-65";
                ecg_desc = "49-65";
                // The row is chosen by the profile `age` bracket together with the rate. Example:
                // age 30 with rate 60 skips the green rows (49 to 54 for ages 26 to 35) and
                // matches the normal row 55 to 61. If age is still 0 because the profile has not
                // loaded, or is under 18, no row matches and the result is grey.
                return ((age >= 18 && age <= 25) && (heartRate >= 49 && heartRate <= 55)) ? R.drawable.round_fill_green :
                       ((age >= 26 && age <= 35) && (heartRate >= 49 && heartRate <= 54)) ? R.drawable.round_fill_green :
                       ((age >= 36 && age <= 45) && (heartRate >= 50 && heartRate <= 56)) ? R.drawable.round_fill_green :
                       ((age >= 46 && age <= 55) && (heartRate >= 50 && heartRate <= 57)) ? R.drawable.round_fill_green :
                       ((age >= 56 && age <= 65) && (heartRate >= 51 && heartRate <= 56)) ? R.drawable.round_fill_green :
                       ((age > 65) && (heartRate >= 50 && heartRate <= 55)) ? R.drawable.round_fill_green :
                       ((age >= 18 && age <= 25) && (heartRate >= 56 && heartRate <= 61)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 26 && age <= 35) && (heartRate >= 55 && heartRate <= 61)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 36 && age <= 45) && (heartRate >= 57 && heartRate <= 62)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 46 && age <= 55) && (heartRate >= 58 && heartRate <= 63)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 56 && age <= 65) && (heartRate >= 57 && heartRate <= 61)) ? R.drawable.round_fill_bp_normal :
                       ((age > 65) && (heartRate >= 56 && heartRate <= 61)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 18 && age <= 25) && (heartRate >= 62 && heartRate <= 65)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 26 && age <= 35) && (heartRate >= 62 && heartRate <= 65)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 36 && age <= 45) && (heartRate >= 63 && heartRate <= 66)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 46 && age <= 55) && (heartRate >= 64 && heartRate <= 67)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 56 && age <= 65) && (heartRate >= 62 && heartRate <= 67)) ? R.drawable.round_fill_bp_high_normal :
                       ((age > 65) && (heartRate >= 62 && heartRate <= 65)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 18 && age <= 25) && (heartRate >= 66 && heartRate <= 69)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 26 && age <= 35) && (heartRate >= 66 && heartRate <= 70)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 36 && age <= 45) && (heartRate >= 67 && heartRate <= 70)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 46 && age <= 55) && (heartRate >= 68 && heartRate <= 71)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 56 && age <= 65) && (heartRate >= 68 && heartRate <= 71)) ? R.drawable.round_fill_bp_mild :
                       ((age > 65) && (heartRate >= 66 && heartRate <= 69)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 18 && age <= 25) && (heartRate >= 70 && heartRate <= 73)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 26 && age <= 35) && (heartRate >= 71 && heartRate <= 74)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 36 && age <= 45) && (heartRate >= 71 && heartRate <= 75)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 46 && age <= 55) && (heartRate >= 72 && heartRate <= 76)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 56 && age <= 65) && (heartRate >= 72 && heartRate <= 75)) ? R.drawable.round_fill_bp_moderate :
                       ((age > 65) && (heartRate >= 70 && heartRate <= 73)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 18 && age <= 25) && (heartRate >= 74 && heartRate <= 81)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 26 && age <= 35) && (heartRate >= 75 && heartRate <= 81)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 36 && age <= 45) && (heartRate >= 76 && heartRate <= 82)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 46 && age <= 55) && (heartRate >= 77 && heartRate <= 83)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 56 && age <= 65) && (heartRate >= 76 && heartRate <= 81)) ? R.drawable.round_fill_bp_severe :
                       ((age > 65) && (heartRate >= 74 && heartRate <= 79)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 18 && age <= 25) && (heartRate >= 82)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 26 && age <= 35) && (heartRate >= 82)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 36 && age <= 45) && (heartRate >= 83)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 46 && age <= 55) && (heartRate >= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 56 && age <= 65) && (heartRate >= 82)) ? R.drawable.round_fill_bp_severe :
                       ((age > 65) && (heartRate >= 80)) ? R.drawable.round_fill_bp_severe :
                       R.drawable.round_fill_grey;
            }
            if (gender == "F") {
                pr_desc = "54-68";
                ecg_desc = "54-68";
                return ((age >= 18 && age <= 25) && (heartRate >= 54 && heartRate <= 60)) ? R.drawable.round_fill_green : 
                       ((age >= 26 && age <= 35) && (heartRate >= 54 && heartRate <= 59)) ? R.drawable.round_fill_green : 
                       ((age >= 36 && age <= 45) && (heartRate >= 54 && heartRate <= 59)) ? R.drawable.round_fill_green :
                       ((age >= 46 && age <= 55) && (heartRate >= 54 && heartRate <= 60)) ? R.drawable.round_fill_green :
                       ((age >= 56 && age <= 65) && (heartRate >= 54 && heartRate <= 59)) ? R.drawable.round_fill_green :
                       ((age > 65) && (heartRate >= 54 && heartRate <= 59)) ? R.drawable.round_fill_green :
                       ((age >= 18 && age <= 25) && (heartRate >= 61 && heartRate <= 65)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 26 && age <= 35) && (heartRate >= 60 && heartRate <= 64)) ? R.drawable.round_fill_bp_normal : 
                       ((age >= 36 && age <= 45) && (heartRate >= 60 && heartRate <= 64)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 46 && age <= 55) && (heartRate >= 61 && heartRate <= 65)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 56 && age <= 65) && (heartRate >= 60 && heartRate <= 64)) ? R.drawable.round_fill_bp_normal :
                       ((age > 65) && (heartRate >= 60 && heartRate <= 64)) ? R.drawable.round_fill_bp_normal :
                       ((age >= 18 && age <= 25) && (heartRate >= 66 && heartRate <= 69)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 26 && age <= 35) && (heartRate >= 65 && heartRate <= 68)) ? R.drawable.round_fill_bp_high_normal : 
                       ((age >= 36 && age <= 45) && (heartRate >= 65 && heartRate <= 69)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 46 && age <= 55) && (heartRate >= 66 && heartRate <= 69)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 56 && age <= 65) && (heartRate >= 65 && heartRate <= 68)) ? R.drawable.round_fill_bp_high_normal :
                       ((age > 65) && (heartRate >= 65 && heartRate <= 68)) ? R.drawable.round_fill_bp_high_normal :
                       ((age >= 18 && age <= 25) && (heartRate >= 70 && heartRate <= 73)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 26 && age <= 35) && (heartRate >= 69 && heartRate <= 72)) ? R.drawable.round_fill_bp_mild : 
                       ((age >= 36 && age <= 45) && (heartRate >= 70 && heartRate <= 73)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 46 && age <= 55) && (heartRate >= 70 && heartRate <= 73)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 56 && age <= 65) && (heartRate >= 69 && heartRate <= 73)) ? R.drawable.round_fill_bp_mild :
                       ((age > 65) && (heartRate >= 69 && heartRate <= 72)) ? R.drawable.round_fill_bp_mild :
                       ((age >= 18 && age <= 25) && (heartRate >= 74 && heartRate <= 78)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 26 && age <= 35) && (heartRate >= 73 && heartRate <= 76)) ? R.drawable.round_fill_bp_moderate : 
                       ((age >= 36 && age <= 45) && (heartRate >= 74 && heartRate <= 78)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 46 && age <= 55) && (heartRate >= 74 && heartRate <= 77)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 56 && age <= 65) && (heartRate >= 74 && heartRate <= 77)) ? R.drawable.round_fill_bp_moderate :
                       ((age > 65) && (heartRate >= 73 && heartRate <= 76)) ? R.drawable.round_fill_bp_moderate :
                       ((age >= 18 && age <= 25) && (heartRate >= 79 && heartRate <= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 26 && age <= 35) && (heartRate >= 77 && heartRate <= 82)) ? R.drawable.round_fill_bp_severe : 
                       ((age >= 36 && age <= 45) && (heartRate >= 79 && heartRate <= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 46 && age <= 55) && (heartRate >= 78 && heartRate <= 83)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 56 && age <= 65) && (heartRate >= 78 && heartRate <= 83)) ? R.drawable.round_fill_bp_severe :
                       ((age > 65) && (heartRate >= 77 && heartRate <= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 18 && age <= 25) && (heartRate >= 85)) ? R.drawable.round_fill_bp_severe : 
                       ((age >= 26 && age <= 35) && (heartRate >= 83)) ? R.drawable.round_fill_bp_severe : 
                       ((age >= 36 && age <= 45) && (heartRate >= 85)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 46 && age <= 55) && (heartRate >= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age >= 56 && age <= 65) && (heartRate >= 84)) ? R.drawable.round_fill_bp_severe :
                       ((age > 65) && (heartRate >= 84)) ? R.drawable.round_fill_bp_severe :
                       R.drawable.round_fill_grey;
            }
            return R.drawable.round_fill_grey;
        }
        return R.drawable.round_fill_grey;
    }

    /**
     * Tag strings returned by getHealthStatusColor. They are stored on each HealthData and in
     * `events` for the calendar.
     */
    private static final String COLOR_GREEN="[GREEN]";
    private static final String COLOR_YELLOW="[YELLOW]";
    private static final String COLOR_RED="[RED]";
    
    
    private void setTVtext(TextView textview, String txtString) {
        // Text-only update; a null image and resource 0 leave any icon as it is.
        setTVtext(textview, txtString, null,       0,       null, null);
    }
    private void setTVtext(TextView textview, String txtString, ImageView imageview, int imgResource) {
        setTVtext(textview, txtString, imageview, imgResource, null, null);
    }
    /**
     * The body is posted with runOnUiThread, so callers on any thread can use it. On the UI thread
     * it runs at once.
     */
    private void setTVtext(final TextView tv, final String msg, 
    					   final ImageView iv, final int imageResource,
    					   final TextView tdv, final String tdvMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (tv != null && msg != null) {
                    // "0", "" and "0.0" are shown as the no-data string; any other text, including
                    // "--", is shown as given.
                    if (msg.equals("0") || msg.equals("") || msg.equals("0.0")) {
                    	tv.setText(getResources().getString(R.string.const_data_nodata));
                    } else {
                    	tv.setText(msg);
                    }
                    tv.invalidate();
                }
                // The icon changes only when a resource id above 0 is passed; the description
                // changes only when both the description view and its text are non-null.
                if (iv != null && imageResource > 0) {
                    iv.setImageResource(imageResource);
                    iv.invalidate();
                }
                if (tdv != null && tdvMsg != null) {
                	tdv.setText(tdvMsg);
                }
            }
        });
    }
    private void setHealthVitalsData(HealthData vitalsdata) {
    	// `"" + null` gives "null", so a missing reading on the tapped day goes down each setter's
    	// "--" branch. Systolic is set before diastolic so the final blood pressure icon uses both
    	// new values.
    	setSYS("" +vitalsdata.getSystolic());
        setDIA("" +vitalsdata.getDiastolic());
        setGLU("" +vitalsdata.getBloodglucose());
        setTMP("" +vitalsdata.getTemperature());
        setSPO2("" +vitalsdata.getOxygenpercent());
        setPR("" +vitalsdata.getPulserate());
        setECG("" +vitalsdata.getHeartrate());
    }
    private void resetHealthVitals() {
        // Sets every vital field to 0 and shows "--". This turns the blood pressure icon red and
        // the other icons grey. pedo and sleep are not reset.
        setSYS("--");
       	setDIA("--");
        setTMP("--");
        setGLU("--");
        setSPO2("--");
        setPR("--");
        setECG("--");
    }
    
    /**
     * Called from the profile task on the UI thread. bmiResult starts as "" and is replaced only
     * by a string from the response. The BMI number goes in the description view, and age is shown
     * only when it is above 0.
     */
    private void show_profile() {
        try {
            if (bmiResult != null) {
                tv_bmi.setText(bmiResult);
            }
            if (bmi > 0) {
                bmi_description.setText(""+bmi);
            }
            if (age > 0) {
            	tv_age.setText(""+age);
            }
        } catch (Exception e) {
            System.out.println("Exception in Showing the Data : " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // A task that is cancelled before it finishes has onCancelled run in place of
        // onPostExecute, so it no longer touches this activity's views.
        if (healthDataForMonth != null && healthDataForMonth.getStatus() != AsyncTask.Status.FINISHED) {
        	healthDataForMonth.cancel(true);
        }
        if (getMemberProfileTask != null && getMemberProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
        	getMemberProfileTask.cancel(true);
        }
        super.onDestroy();
    }

    
    /**
     * Loads the member's profile. Any failure in the request is kept in `e` and reported in
     * onPostExecute, which runs on the UI thread.
     */
    private class GetMemberProfileTask extends AsyncTask<Void, Void, Boolean>  {
        String result = null;
        private Exception e = null;
        String param;
        GetMemberProfileTask(String str) {
            this.param = str;
            // Shows the bar as soon as the task is built; onPreExecute shows it again when execute
            // is called.
            showProgress(true);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            String WEB_SERVICE_URL = getString(R.string.GetUserProfile) + "?" + param;
            try {
                    result = Utilities.executeWebService(WEB_SERVICE_URL, "GET", null, null, null, "PROFILE");
            } catch (Exception e) {
            	this.e = e;
            }
            // Always returns true; success or failure is judged by `e` and `result` in
            // onPostExecute.
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field means onDestroy sees no task left to cancel.
            getMemberProfileTask = null;
            if (this.e == null) {
                try {
                    // A reply that begins with '[' is parsed and then discarded. A null or empty
                    // reply throws here and ends in the catch below, which shows a toast.
                    if (result.trim().charAt(0) == '[') {
                        new JSONArray(result);
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply with "detailMessage" is treated as an error. For managed
                        // exceptions, "cause" holds a nested JSON text whose "message" is either
                        // the new-user marker or text shown to the user.
                        if (jsonObject.has("detailMessage")) {
                            String msg = jsonObject.getString("detailMessage");
                            if (msg.startsWith("exceptions.managedexceptions")) {
                                if(jsonObject.has("cause")) {
                                    String str_cause = jsonObject.getString("cause");
                                    JSONObject causeJSONObject = new JSONObject(str_cause);
                                    String causeMsg = causeJSONObject.getString("message");
                                    if (causeMsg != null && !causeMsg.trim().isEmpty()) {
                                        if (causeMsg.trim().equals("No Device User Found")) {
                                            // The exact text "No Device User Found" marks the
                                            // selected member as a new user in the globals and
                                            // shows no toast.
                                            CcxGlobals.getInstance().setIsNewUser(true);
                                        } else {
                                            Toast.makeText(mContext, causeMsg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else if (!msg.startsWith("exceptions.managedexceptions")) {
                                Toast.makeText(mContext, "System Error,  ", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The reply is parsed a second time here; profile fields that are
                            // missing keep their earlier values.
                            jsonObject = new JSONObject(result);
                            if (jsonObject.has("userProfile")) {
                                userProfile = jsonObject.getJSONObject("userProfile");
                            }
                            if (userProfile != null) {
                                if (userProfile.has("DOB")) {
                                    dob_json = userProfile.getJSONObject("DOB");
                                }
                                if (userProfile.has("Gender")) {
                                    memberGender  = userProfile.getString("Gender");
                                }
                                if (userProfile.has("Age")) {
                                    // Age and the body measures arrive as strings; text that is
                                    // not numeric throws here and leads to the "Getting User
                                    // Profile Failed" toast.
                                    age  = Integer.parseInt(userProfile.getString("Age"));
                                }
                                if (userProfile.has("WeightInKGs")) {
                                    weightInKGs  = Double.parseDouble(userProfile.getString("WeightInKGs"));
                                }
                                if (userProfile.has("HeightInMeters")) {
                                    heightInMeters  = Double.parseDouble(userProfile.getString("HeightInMeters"));
                                }
                                if (userProfile.has("BMI")) {
                                    bmi  = Double.parseDouble(userProfile.getString("BMI"));
                                }
                                // BMIResult is read from the top-level reply, not from inside
                                // userProfile.
                                if (jsonObject.has("BMIResult")) {
                                    bmiResult = jsonObject.getString("BMIResult");
                                }
                                show_profile();
                            }
                        }
                    }
                    
                } catch (Exception ex) {
                    Toast.makeText(mContext, "System Error.  Getting User Profile Failed...", Toast.LENGTH_LONG).show();
                }
                // After a parse error the toast above is shown, and the bar is still hidden here.
                showProgress(false);
            } else {
    	        showProgress(false);
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    
    /**
     * Loads one month of day-wise readings for the query built by the caller, then fills `events`,
     * `eventsData` and `healthDataForTheMonth` and gives the adapter its map of day data.
     */
    private class GetHealthDataForMonthTask extends AsyncTask<Void, Void, Boolean>  {
        String result = null;
        private Exception e = null;
        String param;
        GetHealthDataForMonthTask(String str) {
            this.param = str;
        }
        @Override
        protected void onPreExecute() {
            // The bar is shown only when the task runs, not when it is built.
            showProgress(true);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            String WEB_SERVICE_URL = getString(R.string.GetUserDayWiseHealthData) + "?" + param;
            try {
                    result = Utilities.executeWebService(WEB_SERVICE_URL, TAG);
            } catch (Exception e) {
            	this.e = e;
            }
            // Always returns true; failure is judged by `e` in onPostExecute.
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (this.e == null) {
                try {
                    if (result != null && !result.trim().isEmpty()) {
                        JSONObject jsonObject;
                        // A reply that starts with "{" is an error object; only when it has both
                        // "errorId" and "message" is its message shown.
                        if (result.startsWith("{")) {
                            jsonObject = new JSONObject(result);
                            if (jsonObject.has("errorId") && jsonObject.has("message")) {
                                jsonObject.getString("errorId");
                                String msg = jsonObject.getString("message");
                                if (msg != null && !msg.isEmpty()) {
                                	msg = msg.trim();
                                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                } else if (!msg.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            JSONArray jsonArray = new JSONArray(result);
                            // The old month's entries are cleared first, so a day from the
                            // previous month never stays keyed beside the new ones.
                            events.clear();
                            eventsData.clear();
                            HashMap<Long, HealthData> healthDataHashMap = new HashMap<Long, HealthData>();
                            JSONObject userJSONObject;
                            Calendar mydatetimecalendar;
                            healthDataForTheMonth.ITEMS.clear();
                            
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    // Each record's "healthRecordDay" object is turned into a
                                    // Calendar by Utilities.getDate. Its millis is the single key
                                    // used for `eventsData`, the adapter map and `events`.
                                    userJSONObject = jsonObject.getJSONObject("healthRecordDay");
                                    mydatetimecalendar = Utilities.getDate(userJSONObject);

                                    eventsData.put(mydatetimecalendar.getTimeInMillis(), jsonObject.toString());

                                    // HealthData is built from the whole record's JSON text, and
                                    // its colour tag is worked out before it is stored.
                                    HealthData healthData = new HealthData(jsonObject.toString());
                                    String statusColor = getHealthStatusColor(healthData);
                                    healthData.setStatusColor(statusColor);
                                    healthDataHashMap.put(mydatetimecalendar.getTimeInMillis(), healthData);
                                    healthDataForTheMonth.addItem(healthData);
                                    
                                    // Records the same colour tag under the same day key, so
                                    // `events` and the adapter map stay in step for each day.
                                    addEvents(mydatetimecalendar.getTimeInMillis(), statusColor);
                                }
                            }
                            // The adapter is given the new map only when at least one day was
                            // read; the date-cell listener then looks days up in it.
                            if (anyEventsToDisplay()) {
                            	adapter.setDayHealthDataValues(healthDataHashMap);
                            	adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                } catch (JSONException ex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show();
                }
                
            } else {
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Sits outside every branch, so the bar is hidden after success, after an error reply,
            // after a parse failure and after a request exception.
            showProgress(false);
        }
    }

}
