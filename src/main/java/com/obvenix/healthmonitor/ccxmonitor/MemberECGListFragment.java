/*
 * Shows the selected member's recorded ECG sessions as a horizontal grid, a trend chart and the
 * image of one chosen session. Each listing query is a string of the form "deviceid=…" or
 * "userid=…" plus optional date and count parts, and GetListTask sends it to the listing service.
 * GetListTask's onPostExecute rebuilds ecgsList.ITEMS from the JSON reply, refreshes the grid
 * adapter, selects index 0 and redraws the chart. getSelectedEcg starts a GetImageTask whose
 * bitmap lands in bmp and bitmap, and the share button writes that bitmap to the cache. Clicking a
 * cell reads its index from the cell's content description, so selectedEcgIdx, lastSelected and
 * layoutParams are state shared between the click handler and the tasks.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxFromNToDatesPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxMonthPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxEntityGridAdapter;
import com.obvenix.healthmonitor.ccxmonitor.entity.Ecg;
import com.obvenix.healthmonitor.ccxmonitor.entity.EcgList;
import com.obvenix.healthmonitor.ccxmonitor.entity.EcgsList;
import com.obvenix.healthmonitor.ccxmonitor.ui.TouchImageView;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberECGListFragment extends Fragment {

    private static final int NUM_ITEMS = 100;
    /**
     * Gates the debug logging in the grid's child-selection listener.
     */
    private static final boolean DEBUG = true;
    private static final boolean STAGGERED = true;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String TAG =  MemberECGListFragment.class.getSimpleName();
    /**
     * Static, so one instance is shared by every instance of this fragment; getEcgsForSelectedDate
     * builds its single-day query from it.
     */
    private static Calendar selectedDate = Calendar.getInstance();
    private static final String SELECT_ACTION = "android.test.leanback.widget.SELECT";

    private Context mContext;
    /**
     * Looked up with the same view id as ecgListAsOfFromDate, so both fields refer to one
     * TextView.
     */
    private TextView ecgListAsOfDate;
    private View horizontalListView;
    private Button btn_select_date, member_call_btn;
    private ImageButton ecg_zoom_btn, ecg_analytics_btn, ecg_share_btn, date_from_btn, date_to_btn, ecg_test_btn;
    private ImageView datePickerButton, monthPickerButton, member_photo;
    private TouchImageView ecg;
    private ProgressBar mProgressView;
    private ListView listView = null;
    private SeekBar mSeekBarX, mSeekBarY;
    private TextView tvX, tvY;

    /**
     * Most recently selected or clicked grid cell; the click listener restores its recorded layout
     * params before it moves the selection to another cell.
     */
    private View lastSelected;

    /**
     * Both ids are read from CcxGlobals when the fragment object is built, so a later change of
     * the selected member does not reach an existing instance; with setRetainInstance(true) that
     * instance can also outlive a rotation.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid  = CcxGlobals.getInstance().getSelectedMemberUserId();

    /**
     * Last scroll state reported by mScrollListener; it starts as idle.
     */
    private int mScrollState = HorizontalGridView.SCROLL_STATE_IDLE;
    private LineChart mChart;
    /**
     * ITEMS is the list that backs the grid adapter; GetListTask clears it and refills it on every
     * reply.
     */
    private EcgsList ecgsList = new EcgsList();
    /**
     * Holds only the newest listing task; onDestroy cancels it if it has not finished.
     */
    private GetListTask listTask = null;
    /**
     * Holds the newest image task; GetImageTask.onPostExecute compares itself with this field and
     * drops any result that is not from this task.
     */
    private GetImageTask imageTask = null;
    private Bitmap bmp ;
    /**
     * Starts as the no-op sDummyCallbacks, so the field is never null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Copy of the last image shown, set by setEcg; createShareIntent saves this bitmap.
     */
    private Bitmap bitmap ;
    private CcxEntityGridAdapter<Ecg> ecgsListAdapter;
    private boolean mProgressShow;
    private TextView ecgListAsOfFromDate;
    private TextView ecgListAsOfToDate;
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    private TextView selected_ecg_date;
    private TextView selected_ecg_crr;
    private TextView member_name;
    /**
     * Layout params recorded from the selected cell, so they can be put back on that cell when
     * another one is clicked.
     */
    private ViewGroup.LayoutParams layoutParams;

    /**
     * Set from the "isForToday" argument in onCreate; it picks the query used for the first load.
     */
    private boolean getEcgsForTodayOnly = false;
    /**
     * Chooses which picker's static result onActivityResult reads: 0 ignores the result, 1 reads
     * the from/to range and 2 reads the month.
     */
    private int calendarChoice = 0;
    /**
     * Index into ecgsList.ITEMS of the session whose image is shown; each successful load sets it
     * to 0, and a cell click sets it to that cell's index.
     */
    private int selectedEcgIdx = 0;

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Names for the three RecyclerView scroll states 0, 1 and 2; any higher value is
            // logged as its number, because the guard below keeps the array index in range.
            String[] stateNames = {"IDLE", "DRAGGING", "SETTLING"};
            Log.v(TAG.substring(0, 20), "onScrollStateChanged " +
                    (newState < 3 ? stateNames[newState] : newState));
            mScrollState = newState;
        }
    };

    private HorizontalGridView mHorizontalGridView;
    private int mActivatedPosition = ListView.INVALID_POSITION;

    public MemberECGListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including ecgsList and any running task, across
        // configuration changes, and onCreateView is then called again on the same object.
        setRetainInstance(true);
        mContext = getActivity();

        if(getArguments() != null) {
            Boolean isForToday;
            // Bundle.getBoolean returns the primitive false when the key is absent, so the boxed
            // value is never null and the flag is true only when the caller passed true.
            isForToday = getArguments().getBoolean("isForToday");
            this.getEcgsForTodayOnly = (isForToday != null && isForToday == true) ? true: false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout that is returned as the fragment's content is horizontalListView, so every
        // lookup below except the progress bar searches that view.
        View rootView = inflater.inflate(R.layout.activity_ecg, container, false);
        horizontalListView  = inflater.inflate(R.layout.horizontal_ecgs_grid, null, false);
        mProgressView       = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mProgressShow = false;
        ecgListAsOfDate     = (TextView) horizontalListView.findViewById(R.id.ecgListAsOfFromDate);
        ecg                 = (TouchImageView) horizontalListView.findViewById(R.id.selected_ecg_view);
        ecg_zoom_btn        = (ImageButton) horizontalListView.findViewById(R.id.ecg_zoom_btn);
        ecg_analytics_btn   = (ImageButton) horizontalListView.findViewById(R.id.ecg_analytics_btn);
        ecg_share_btn       = (ImageButton) horizontalListView.findViewById(R.id.ecg_share_btn);
        ecg_test_btn        = (ImageButton) horizontalListView.findViewById(R.id.ecg_test_btn);
        date_from_btn       = (ImageButton) horizontalListView.findViewById(R.id.date_from_btn);
        date_to_btn         = (ImageButton) horizontalListView.findViewById(R.id.date_to_btn);
        ecgListAsOfFromDate = (TextView) horizontalListView.findViewById(R.id.ecgListAsOfFromDate);
        ecgListAsOfToDate   = (TextView) horizontalListView.findViewById(R.id.ecgListAsOfToDate);
        btn_select_date     = (Button)   horizontalListView.findViewById(R.id.btn_select_date);
        member_photo        = (ImageView) horizontalListView.findViewById(R.id.member_photo);
        member_name         = (TextView) horizontalListView.findViewById(R.id.member_name);
        selected_ecg_date   = (TextView) horizontalListView.findViewById(R.id.selected_ecg_date);
        selected_ecg_crr    = (TextView) horizontalListView.findViewById(R.id.selected_ecg_crr);

        // Both queries send the device id unless it is null or the literal "XXX", and in those
        // cases they send the member's user id. For example, device "A1" gives
        // "deviceid=A1&nos=25" for the last 25 records, and the today-only form adds "&stdate="
        // with today's date formatted by DD_MM_YYYY_SLASH.
        if(this.getEcgsForTodayOnly) {
            listTask = new GetListTask(  new StringBuffer("")
                    .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" +
                            devise_id : "userid=" + memberid)
                    .append("&stdate=").append(Utilities.DD_MM_YYYY_SLASH.format(Calendar.getInstance().getTime()))
                    .append("&nos=25")
                    .toString());
        } else {    // the last 25 records
            listTask = new GetListTask(  new StringBuffer("")
                    .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" +
                            devise_id : "userid=" + memberid)
                    .append("&nos=25")
                    .toString());
        }
        // The task starts before the grid is set up. This still works because onPostExecute runs
        // on the main thread, which only happens after onCreateView has returned and
        // mHorizontalGridView and its adapter exist.
        listTask.execute((Void) null);

        mHorizontalGridView = (HorizontalGridView) horizontalListView.findViewById(R.id.gridview);
        mHorizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE);
        // With both-edge alignment, the selected cell is placed 35% of the way across the grid
        // instead of at an edge, unless it is near either end of the row.
        mHorizontalGridView.setWindowAlignmentOffsetPercent(35f);
        mHorizontalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                if (DEBUG) {
                    Log.d(TAG.substring(0, 20), "onChildSelected position="
                            + position + " id=" + id);
                }
                // Records the newly selected cell and its layout params so that mItemClickListener
                // can restore that cell when the selection moves.
                lastSelected = view;
                if(lastSelected != null) {
                    layoutParams = view.getLayoutParams();
                    view.setFocusable(true);
                    view.invalidate();
                }
            }
        });

        // The adapter is built on ecgsList.ITEMS itself, so clearing or filling that list changes
        // what the grid shows once notifyDataSetChanged is called.
        ecgsListAdapter = new CcxEntityGridAdapter<>(getActivity(), ecgsList.ITEMS, R.layout.ccx_list_row);
        ecgsListAdapter.setListRowViewResourceId(R.layout.horizontal_grid_cell_model_new);
        ecgsListAdapter.setOverrideFontToSeqeoui(true);
        HashMap<Integer, String> mapResourceIdToAttribute = new HashMap<Integer, String>();
        // Maps each cell view id to the Ecg attribute it displays: the row label shows crrRate and
        // the info line shows ecgTime.
        mapResourceIdToAttribute.put(R.id.row_label, "crrRate");
        mapResourceIdToAttribute.put(R.id.row_info, "ecgTime");
        ecgsListAdapter.setResourceAttributeMapper(mapResourceIdToAttribute);
        ecgsListAdapter.setCellOnClickListner(mItemClickListener);
        // Only a click on the row_label view of a cell reaches mItemClickListener.
        ecgsListAdapter.setCellOnClickResourceId(R.id.row_label);
        ecgsListAdapter.setItemFocusChangeListener(mItemFocusChangeListener);
        mHorizontalGridView.setAdapter(ecgsListAdapter);
        mHorizontalGridView.setOnScrollListener(mScrollListener);


        // Render the chart
        if(ecgsList.ITEMS.size() > 0) {
            setChart();
        }

        if((getActivity().getActionBar() != null))
        {
            TextView screenTitle = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.screenTitle);
            if(screenTitle != null) {
                screenTitle.setText("ECG Monitor");
                screenTitle.setTextSize(20);
            }
        }

        if(ecgListAsOfFromDate != null) {
            // The range fields start at the first and last day of the current month. They are only
            // shown here; the initial query above does not use them.
            ecgListAsOfFromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
            ecgListAsOfFromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if(date_from_btn != null) {
            date_from_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar newCalendar = Calendar.getInstance();
                    // The picker opens at today's date, not at the date currently shown in the
                    // field; choosing a date only rewrites the text, and no query runs until
                    // btn_select_date is pressed.
                    fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            if(ecgListAsOfFromDate != null) {
                                Calendar newCalendar = Calendar.getInstance();
                                // DatePicker reports a zero-based month, which is the same base
                                // Calendar.set expects, so the values pass straight through.
                                newCalendar.set(year, month, day);
                                ecgListAsOfFromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newCalendar.getTime()));
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if(fromDatePickerDialog != null) {
                        fromDatePickerDialog.setOwnerActivity(getActivity());
                        fromDatePickerDialog.show();
                    }
                }
            });
        }  // end from dates

        if(ecgListAsOfToDate != null) {
            ecgListAsOfToDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
            ecgListAsOfToDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if(date_to_btn != null) {
            date_to_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar newCalendar = Calendar.getInstance();
                    // Works like the from-date picker: it opens at today and only rewrites the
                    // to-date text.
                    toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            if(ecgListAsOfToDate != null) {
                                Calendar newCalendar = Calendar.getInstance();
                                newCalendar.set(year, month, day);
                                ecgListAsOfToDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newCalendar.getTime()));

                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if(toDatePickerDialog != null) {
                        toDatePickerDialog.setOwnerActivity(getActivity());
                        toDatePickerDialog.show();
                    }
                }
            });
        }  // end to dates

        if(btn_select_date != null) {
            btn_select_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // get the from date and to date and call the list adapter based on it.
                    String stDate = ecgListAsOfFromDate.getText().toString().trim();
                    String enDate = ecgListAsOfToDate.getText().toString().trim();
                    // A query runs only when both fields hold text. This range query carries no
                    // "&nos=" part, so it is the only listing query here without the 25-record
                    // limit.
                    if(stDate.isEmpty() != true && enDate.isEmpty() != true) {
                        listTask = new GetListTask( new StringBuffer("")
                                .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                                .append("&stdate=").append(stDate)
                                .append("&endate=").append(enDate).toString());
                        listTask.execute((Void) null);
                    }
                }
            });
        }

        if(ecg_zoom_btn != null) {
            ecg_zoom_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // just call with the selected entity
                    if (!(ecgsList == null || ecgsList.ITEMS.isEmpty() || ecgsList.ITEMS.get(selectedEcgIdx) == null)) {
                        Intent intent = new Intent(getActivity(), ECGDetailActivity.class);
                        // The detail activity receives the entity's getId() value as a decimal
                        // string under "session_id".
                        intent.putExtra("session_id", "" + ecgsList.ITEMS.get(selectedEcgIdx).getId().longValue());
                        startActivity(intent);
                    }
                }
            });
        }

        if (ecg_share_btn != null) {
            ecg_share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share intent is built from the bitmap field, which holds the last image
                    // that setEcg displayed, not necessarily the image for selectedEcgIdx.
                    if (!(ecgsList == null || ecgsList.ITEMS.isEmpty() || ecgsList.ITEMS.get(selectedEcgIdx) == null)) {
                        Intent shareIntent = createShareIntent();
                        if (shareIntent != null) {
                            startActivity(Intent.createChooser(shareIntent, "Choose action"));
                        } else {
                            Toast.makeText(getActivity(), "Unable to share the ECG image", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        if (member_photo != null) {
            try {
                ImageFetcher mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                // The round radius is twice the image size dimension in pixels; for example, a
                // 40px dimension gives a radius of 80.
                double raduis = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size) * 2.0;
                mImageFetcher.setImageRoundRadius( Double.valueOf(raduis).intValue() );
                // The icon URL is the entry in the member icon array at the selected member's
                // index; any failure here is printed and the photo view keeps its layout image.
                mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        if(member_name != null) {
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        member_call_btn = (Button)   horizontalListView.findViewById(R.id.member_call_btn);
        if (member_call_btn != null) {
            member_call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dials the SIM number of the selected member's device, read from the member's
                    // latest details.
                    String deviceSIMNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                    CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(), deviceSIMNo);
                }
            });
        }

        return horizontalListView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The pickers do not return their dates in the result Intent; case 1 reads the static
        // from/to dates of CcxFromNToDatesPicker and case 2 reads the static month of
        // CcxMonthPicker, and both requests run only on RESULT_OK.
        switch (calendarChoice) {
            case 0:
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    listTask = new GetListTask(  new StringBuffer("")
                            .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                            .append("&stdate=").append(Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedFromDate.getTime()))
                            .append("&endate=").append(Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedToDate.getTime()))
                            .append("&nos=25").toString());
                    listTask.execute((Void) null);
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    listTask = new GetListTask(  new StringBuffer("")
                            .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                            .append("&month=").append(Utilities.MMMYYYY.format(CcxMonthPicker.selectedDate.getTime()))
                            .append("&nos=25").toString());
                    listTask.execute((Void) null);
                }
                break;
        }
    } // end onActivityResult


    // Progress Bar
    private void showProgress(final boolean show) {
        // Hides the bar with GONE rather than INVISIBLE, so it takes no layout space while hidden;
        // a null view, when the layout has no progress bar, skips all of this.
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }


    // Get list of ecgs for selected Date
    private void getEcgsForSelectedDate() {
        // A single-day query: the start date comes from the shared static selectedDate, with the
        // same device-or-user choice and 25-record limit as the other queries.
        listTask =  new GetListTask(  new StringBuffer("")
                .append(((devise_id != null) && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                .append("&stdate=").append(Utilities.DD_MM_YYYY_SLASH.format(selectedDate.getTime()))
                .append("&nos=25")
                .toString());
        listTask.execute((Void) null);
    }

    public interface Callbacks {
        String onEcgListFragmentLoad();
        void onSelectionOfEcg(int idx);
        void onImageDone(Bitmap bitmap);
    }

    public interface ImageCallbacks {
        void onImageLoadFinish(Bitmap bitmap);
    }

    // Default Callbacks
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public String onEcgListFragmentLoad() {
            return null;
        }

        @Override
        public void onSelectionOfEcg(int idx) {
            return;
        }

        @Override
        public void onImageDone(Bitmap bmp) {
            return;
        }

    };

    // Get List of ECGs for the given query
    public class GetListTask extends AsyncTask<Void, Void, Boolean> {
        private Exception e = null;
        String param ;
        /**
         * Raw reply text from the service; it is trimmed and parsed in onPostExecute.
         */
        String result = null;

        GetListTask(String param) {
            super();
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request URL is the GetUserPastEcg string resource, then "?", then the query
            // built by the caller.
            String urlToInvoke = getString(R.string.GetUserPastEcg) + "?" + param;
            try {
                result = Utilities.executeWebService(urlToInvoke, TAG);
            } catch(Exception e) {
                this.e = e;
            }
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            Ecg    ecg = null;
            JSONObject jsonObject = null;
            // The list is cleared before the response is checked, so after a failed request, an
            // error reply or an empty one the grid shows no session and the zoom and share guards
            // do nothing.
            ecgsList.ITEMS.clear();              /* removes all the ecgs */
            mHorizontalGridView.getAdapter().notifyDataSetChanged();

            // If the service call threw, e is set and the E013 toast is shown. A null result
            // without an exception fails at trim, is caught by the generic handler and gives the
            // E012 toast.
            if(this.e == null ) {
                try {
                    JSONObject jsonObj = null;
                    JSONArray  jsonArry= null;

                    result = result.trim();
                    // The shape is judged only by the first and last characters of the trimmed
                    // text: a bracket pair is parsed as an array, and anything else as an object,
                    // which throws JSONException when it is not one.
                    if ( result.startsWith("[") && result.endsWith("]") )  //Its a JSONArray
                    {
                        /* we have JSONArray to process */
                        jsonArry = new JSONArray(result);
                    }
                    else
                    {
                        jsonObj = new JSONObject(result);    // we have JSONObject to process
                    }

                    // An object that holds both errorId and message is treated as a service error
                    // and its message is shown. An object without them, or an empty array, leaves
                    // the list empty with no toast.
                    if(((jsonObj != null) && (jsonObj instanceof JSONObject)) && (jsonObj.has("errorId") && jsonObj.has("message")) ) {
                        String errorId = jsonObj.getString("errorId");
                        String message = jsonObj.getString("message");
                        if (message != null && !message.isEmpty()) {
                            message = message.trim();

                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        } else {
                            if (!message.startsWith("exceptions.managedexceptions".trim())) {
                                Toast.makeText(mContext, "System Error. Get ECGs Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if(jsonArry != null && jsonArry.length() > 0) {
                        for (int j = 0; j < jsonArry.length(); j++) {
                            jsonObject = jsonArry.getJSONObject(j);
                            ecg = new Ecg();
                            ecg.setJson(jsonObject.toString());
                            // ecgTime is a nested object converted by Utilities.getDate, and id is
                            // parsed as a long, so an element without either throws and falls into
                            // the JSONException toast.
                            ecg.setEcgTime(Utilities.getDate(jsonObject.getJSONObject("ecgTime")));
                            // Elements added before a failing element stay in ecgsList.ITEMS, but
                            // a failure skips the adapter update, the selection and the chart
                            // below.
                            ecg.setSessionId(Long.parseLong(jsonObject.getString("id")));

                            if (jsonObject.has("crrRate"))    {
                                // getString also returns numeric JSON values as text, so a crrRate
                                // of "72" or 72 both parse to 72; a missing field gives 0. For
                                // example, {"id":"42","crrRate":"72"} yields session 42, CRR 72
                                // and threshold 0.
                                ecg.setCrrRate(Integer.parseInt(jsonObject.getString("crrRate")));
                            } else {
                                ecg.setCrrRate(0);
                            }

                            if (jsonObject.has("MaximumHeartRateThreshold")) {
                                ecg.setMaximumHearRateThreshold(Integer.parseInt(jsonObject.getString("MaximumHeartRateThreshold")));
                            } else {
                                ecg.setMaximumHearRateThreshold(0);
                            }

                            ecgsList.addItem(ecg);
                        }
                        if (ecgsList.ITEMS.size() > 0) {
                            ((CcxEntityGridAdapter) mHorizontalGridView.getAdapter()).setData(ecgsList.ITEMS);
                            mHorizontalGridView.getAdapter().notifyDataSetChanged();
                            selectedEcgIdx = 0;
                            // Index 0 is the first element of the reply array; this code does not
                            // sort the list.
                            getSelectedEcg(ecgsList.ITEMS.get(selectedEcgIdx));
                            if(lastSelected != null) {
                                layoutParams = lastSelected.getLayoutParams();
                                lastSelected.setFocusable(true);
                                lastSelected.invalidate();
                            }
                            // The chart is rebuilt from the refreshed list, one point per session
                            // in list order.
                            setChart();
                        }
                    }

                } catch(JSONException jou) {
                    Toast.makeText(getActivity(), "Parser Exception" + jou, Toast.LENGTH_SHORT).show();
                } catch(Exception ex) {
                    Toast.makeText(getActivity(), "Unknown Error : E012 ", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "Unknown Error : E013 ", Toast.LENGTH_LONG).show();
            }

            // Runs on every path, including errors, so the bar is always hidden once the list
            // reply has been handled.
            showProgress(false);
        }

    }


    @Override
    public void onDestroy() {
        // cancel(true) interrupts a running request, and a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so no result reaches the destroyed views.
        if( (listTask != null) && (listTask.getStatus() != AsyncTask.Status.FINISHED)) {
            listTask.cancel(true);
        }
        // Clears the list held by the EcgList class, which is a separate list from this fragment's
        // ecgsList.
        EcgList.ITEMS.clear();

        if( (imageTask != null) && (imageTask.getStatus() != AsyncTask.Status.FINISHED)) {
            imageTask.cancel(true);
        }

        if(datePickerButton != null) {
            datePickerButton.setClickable(false);
            datePickerButton.setFocusable(false);
            datePickerButton.setVisibility(View.GONE);
        }

        super.onDestroy();
    }


    // Get ECG image for the given sessionId

    public class GetImageTask extends AsyncTask<Void, Void, Boolean> {
        private Exception e = null;
        String param ;
        private Bitmap image = null;

        GetImageTask(String param) {
            super();
            this.param = param;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request URL is the getEcg string resource, then "?sessionid=" and the number, as
            // built in getSelectedEcg.
            String urlToInvoke = getString(R.string.getEcg) + "?" + param;
            // image is reset before each request, so null after a call without an exception means
            // the service returned no image.
            image = null;

            try {
                image = Utilities.executeBitmapWebService(urlToInvoke, "GET", null, null, null, TAG);
            } catch(Exception e) {
                this.e = e;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Each new selection replaces imageTask, so when cells are clicked quickly only the
            // last requested image is shown; results from earlier tasks are dropped here, before
            // bmp is touched.
            if (this != imageTask) {
                return;
            }
            // bmp takes the result even when it is null, so the null check below decides between
            // the "No ECG Found" toast and setEcg.
            bmp = image;

            try {
                showProgress(false);
                if(this.e == null ) {
                    if(bmp == null) {
                        Toast.makeText(getActivity(),  "No ECG Found ", Toast.LENGTH_LONG).show();
                    } else {
                        setEcg();
                    }
                } else {
                    Toast.makeText(getActivity(), "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } catch(Exception ee) {
                ee.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
        }
    }



    /**
     * Starts the image download first, then fills the date and CRR labels at once, so the labels
     * change before the new image arrives. For example, a CRR of 72 shows as "CRR: 72 BPM".
     */
    private void getSelectedEcg(Ecg ecg) {
        if(ecg != null) {
            // A new task object is needed for each request because an AsyncTask can be executed
            // only once.
            imageTask = new GetImageTask("sessionid=" + ecg.getSessionId());
            imageTask.execute((Void) null);
            selected_ecg_date.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(ecg.getDateValue("ecgTime").getTime()));
            selected_ecg_date.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));;
            selected_ecg_crr.setText("CRR: " + ecg.getCrrRate() + " BPM");
            selected_ecg_crr.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
    }


    /**
     * Shows bmp in the zoomable view and copies it to bitmap, which is the image sharing uses;
     * share is enabled only once an image has been shown.
     */
    private void setEcg() {
        if (ecg != null) {
            ecg.setImageBitmap(bmp);
            ecg.setPadding(5,5,5,5);
            ecg.invalidate();
            bitmap = bmp;
            if(ecg_share_btn != null) {
                ecg_share_btn.setFocusable(true);
                ecg_share_btn.setClickable(true);
            }
        }
    }


    private void setChart() {
        // The chart view is looked up again on each call, and it is fully reconfigured every time
        // the list changes.
        mChart  = (LineChart) horizontalListView.findViewById(R.id.chart1);
        mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");
        mChart.setHighlightEnabled(true);
        mChart.setTouchEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setBackgroundColor(Color.parseColor("#EDEDED"));

        // One point is plotted per item in the list.
        setData(ecgsList.ITEMS.size(), 200);
        mChart.animateX(2500);
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Both axes top out at 200 and the right axis starts at 0, so the CRR line on the left
        // axis and the threshold line on the right axis are drawn on matching scales.
        leftAxis.setAxisMaxValue(200f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaxValue(200);
        rightAxis.setStartAtZero(false);
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawGridLines(false);
    }   // end of setChart


    /**
     * Builds x labels "0" to "count-1", a CRR series and a threshold series, each holding one
     * entry per item at the item's index. For example, CRR values 70, 85 and 90 with no thresholds
     * give blue points at 70, 85 and 90 and a red line flat at 0.
     */
    private void setData(int count, float range) {
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            xVals.add((i) + "");
        }

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        for (int i = 0; i < count; i++) {
            // count must not exceed the list size; both callers pass ecgsList.ITEMS.size().
            float val = (float) (ecgsList.ITEMS.get(i).getCrrRate());
            yVals.add(new Entry(val, i));
        }
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals, "CRR Rate");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(2f);
        set1.setCircleSize(3f);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircleHole(false);

        // create a dataset and give it a type
        ArrayList<Entry> yRedVals = new ArrayList<Entry>();
        for (int i = 0; i < count; i++) {
            float val = (float) (ecgsList.ITEMS.get(i).getMaximumHearRateThreshold());
            yRedVals.add(new Entry(val, i));
        }

        LineDataSet set2 = new LineDataSet(yRedVals, "Max Threshold");
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.RED);
        set2.setCircleColor(Color.WHITE);
        set2.setLineWidth(2f);
        set2.setCircleSize(3f);
        set2.setFillAlpha(65);
        set2.setFillColor(Color.RED);
        set2.setDrawCircleHole(false);
        set2.setHighLightColor(Color.rgb(244, 117, 117));

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        // The threshold set is added before the CRR set, so the chart draws it first and the CRR
        // line is drawn over it.
        dataSets.add(set2); // add the datasets
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(xVals, dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        mChart.setData(data);
    }   // end setData


    // Share this image
    private Intent createShareIntent() {
        try {
            // Save this bitmap to a file.
            File cache = saveBitmap(bitmap);
            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws and the method returns null.
            Uri uri = FileProvider.getUriForFile(
                    getActivity(),
                    "com.obvenix.healthmonitor.ccxmonitor.utility.FileProvider",
                    cache);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/png");
            // The read grant lets the app the user picks open the content URI without any storage
            // permission.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri); // Add the URI

            return share;
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Writes the bitmap to a fixed file, temp.png, in the cache directory, so each share replaces
     * the previous file. It returns null if the write throws.
     */
    private File saveBitmap(Bitmap bm) {
        Context context = getActivity().getBaseContext();
        File imagePath = new File(context.getCacheDir(), "temp.png");

        if(imagePath.exists()) {
            imagePath.delete();
            imagePath = new File(context.getCacheDir(), "temp.png");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return imagePath;
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the stream again on every path; closing a FileOutputStream that is already
            // closed has no effect.
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Has an empty body, so focus changes on grid cells have no effect.
     */
    private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
        }
    };


    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Clicks are handled only while mProgressShow is false; onCreateView sets it to false.
            if( !mProgressShow ) {
                if (lastSelected != null) {
                    if(layoutParams != null) {
                        // Puts back the layout params recorded when the previous cell was
                        // selected, and resets an ImageView cell to center-crop.
                        lastSelected.setLayoutParams(layoutParams);
                    }

                    if(lastSelected instanceof ImageView) {
                        ((ImageView)lastSelected).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    lastSelected.invalidate();
                }

                lastSelected = view;
                layoutParams = view.getLayoutParams();
                view.setFocusable(true);
                view.invalidate();

                if (view.getContentDescription() != null) {
                    // The content description must have the form "ItemId: <n>", where n is an
                    // index into ecgsList.ITEMS; for example, "ItemId: 3" selects the fourth
                    // session and starts its image download.
                    String cDesc = view.getContentDescription().toString().replace("ItemId: ", "").trim();
                    int itemId = Integer.parseInt(cDesc);  // returns index of where the ecg item position is
                    selectedEcgIdx = itemId;
                    getSelectedEcg(ecgsList.ITEMS.get(selectedEcgIdx));
                }
            }
        }
    };

}
