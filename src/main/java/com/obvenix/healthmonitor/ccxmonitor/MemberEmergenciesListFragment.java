/*
 * Shows a selected member's emergencies in a horizontal leanback grid and marks the chosen one on
 * a Google map. onCreate reads the "isForToday" argument and the selected member's ids from
 * CcxGlobals. onCreateView then starts a GetListTask, builds the grid, adapter and map, and wires
 * the date pickers, which start further GetListTasks. Each task calls the emergencies web service
 * off the main thread, parses the JSON reply into emergenciesList.ITEMS, refreshes the adapter and
 * sends the first item to locateOnMap. Grid selection and cell clicks also call locateOnMap. The
 * grid adapter and the listeners all read the same ITEMS list, and the map is only usable once the
 * asynchronous map callback has stored it.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxFromNToDatesPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxMonthPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxEntityGridAdapter;
import com.obvenix.healthmonitor.ccxmonitor.entity.EmergenciesList;
import com.obvenix.healthmonitor.ccxmonitor.entity.Emergency;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EMERGENCY_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because it sets mContext and the member ids that the
 * query strings and dialogs use.
 */
public class MemberEmergenciesListFragment extends Fragment {
    /**
     * Passed with each request URL to Utilities.executeWebService; the log calls in the listeners
     * use their own literal tag.
     */
    private static final String TAG = "MemberEmergenciesActy";
    /**
     * Gates the onChildSelected and scroll-state log lines.
     */
    private static final boolean DEBUG = true;

    private HorizontalGridView mHorizontalGridView;
    private CcxEntityGridAdapter<Emergency> emergenciesListAdapter;
    private int position;

    private ImageButton date_from_btn, date_to_btn;
    private TextView fromDate, toDate;
    private Button btn_select_date;

    private ProgressBar mProgressView;
    /**
     * Set true by locateOnMap(null) after its first "no emergencies" toast, so that same call
     * skips the second toast; each GetListTask resets it to false in onPreExecute, giving at most
     * one such toast per request.
     */
    private boolean mProgressShow;
    /**
     * Root view inflated in onCreateView; createView reads the date controls and call button from
     * it, so it is usable only after onCreateView.
     */
    private View horizontalListView;

    private SupportMapFragment mapView;

    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    private static Calendar selectedDate = Calendar.getInstance();
    private static final int NUM_ITEMS = 100;
    private static final String SELECT_ACTION = "android.test.leanback.widget.SELECT";
    private static final boolean STAGGERED = true;
    /**
     * Whenever devise_id is null or equals "XXX", every query built in this class uses "userid="
     * plus memberid instead of "deviceid=".
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    
    /**
     * Set only in the onMapReady callback; until then locateOnMap hides the progress bar and
     * returns without adding a marker.
     */
    private GoogleMap map;
    /**
     * Last value reported to mScrollListener, one of RecyclerView's SCROLL_STATE_* constants.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private Context mContext;
    /**
     * Its ITEMS list is passed to the adapter and indexed by the selection and click listeners;
     * GetListTask clears and refills it, and onDestroy clears it.
     */
    private EmergenciesList emergenciesList = new EmergenciesList();
    /**
     * Position of the most recent marker, written by locateOnMap from the emergency or from the
     * member's latest detail.
     */
    private LatLng memberLocation = null;

    /**
     * Most recently started list request; onDestroy cancels this task if it has not finished.
     */
    private GetListTask listTask = null;
    /**
     * Read from the "isForToday" argument in onCreate and used by onCreateView to pick between the
     * today-only query and the id-only query.
     */
    private boolean getEmergenciesForTodayOnly = false;
    private ImageView datePickerButton, monthPickerButton;
    private ImageView member_photo;
    private TextView emergenciesListAsOfDate;
    private TextView member_name;
    private Button member_call_btn;

    // 0 = none, 1 = from/to dates picker, 2 = month picker
    private int calendarChoice = 0;

    // Builds a standalone copy of the screen with the notifications title
    private View createView() {
        // Grid and progress bar come from this freshly inflated view, while the date controls and
        // call button below come from horizontalListView, so this needs onCreateView to have run
        // first.
        View view = getActivity().getLayoutInflater().inflate(R.layout.horizontal_grid_1, null, false);
        mProgressView = (ProgressBar) view.findViewById(R.id.progressbar);

        // Works on the activity's framework action bar and expects its custom view to hold
        // screenTitle and generic_icon.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.screenTitle);
        if (titleView != null) {
            titleView.setText(R.string.notifications_title);
        }

        ImageView genericIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
        if (genericIcon != null) {
            // Icon is picked from the member's latest "deviceModel" detail; tapping it opens
            // MemberDeviceDetailsActivity.
            genericIcon.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
            genericIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, MemberDeviceDetailsActivity.class);
                    startActivity(intent);
                }
            });
        }

        date_from_btn = (ImageButton) this.horizontalListView.findViewById(R.id.date_from_btn);
        date_to_btn = (ImageButton) this.horizontalListView.findViewById(R.id.date_to_btn);
        fromDate = (TextView) this.horizontalListView.findViewById(R.id.fromDate);
        toDate = (TextView) this.horizontalListView.findViewById(R.id.toDate);
        btn_select_date = (Button) this.horizontalListView.findViewById(R.id.btn_select_date);

        //Load the photo icon
        if (member_photo != null) {
            try {
                ImageFetcher imageFetch = CcxGlobals.getInstance().getImageFetcher();
                imageFetch.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                float dimension = this.mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
                // The round radius is twice the dimension; a 40px dimension gives a radius of 80.
                double imgSize = Double.valueOf(dimension) * 2;
                imageFetch.setImageRoundRadius(Double.valueOf(imgSize).intValue());
                // Indexes the icon URL array with the selected member index; any exception here,
                // including an out-of-range index, is caught and only printed.
                imageFetch.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        if (member_name != null)
        {
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        mHorizontalGridView = (HorizontalGridView) view.findViewById(R.id.gridview);
        // The focused cell is kept 35% across the grid, and BOTH_EDGE alignment keeps the first
        // and last cells against the grid's edges.
        mHorizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE);
        mHorizontalGridView.setWindowAlignmentOffsetPercent(35);
        mHorizontalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                if (DEBUG)
                    Log.d("MemberEmergenciesAct", "onChildSelected position=" + position + " id=" + id);

                // A reported position may fall outside ITEMS, for example just after the list is
                // cleared for a new request, so such positions are ignored.
                if((position < 0) || (position >= emergenciesList.ITEMS.size()))
                    return;

                locateOnMap(emergenciesList.ITEMS.get(position));
            }
        });

        if (fromDate != null) {
            // Default range is the first to the last day of the current month, both formatted with
            // Utilities.DD_MM_YYYY_SLASH.
            fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
            fromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if (date_from_btn != null) {
            date_from_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on today's date, not on the date shown in the field.
                    Calendar newCalendar = Calendar.getInstance();
                    fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (fromDate != null) {
                                Calendar newDate = Calendar.getInstance();
                                // Calendar.set keeps the current time of day; monthOfYear is
                                // zero-based, as Calendar expects.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if (fromDatePickerDialog != null) {
                        fromDatePickerDialog.setOwnerActivity(getActivity());
                        fromDatePickerDialog.show();
                    }
                }
            });
        }

        if (toDate != null) {
            toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
            toDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if (date_to_btn != null) {
            date_to_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar = Calendar.getInstance();
                    toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (toDate != null) {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if (toDatePickerDialog != null) {
                        toDatePickerDialog.setOwnerActivity(getActivity());
                        toDatePickerDialog.show();
                    }
                }
            });
        }

        if (btn_select_date != null) {
            btn_select_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fdate, tdate;
                    fdate = fromDate.getText().toString().trim();
                    tdate = toDate.getText().toString().trim();

                    // If either date field is blank, the click does nothing.
                    if (fdate.isEmpty() || tdate.isEmpty()) {

                    } else {
                        // Builds e.g. "deviceid=D1&stdate=<from>&endate=<to>" from the two fields'
                        // text as shown.
                        listTask = new GetListTask(new StringBuffer("").append((devise_id != null && !devise_id.equals("XXX")) ? "deviceid=" + devise_id : "userid=" + memberid).append("&stdate=").append(fdate).append("&endate=").append(tdate).toString());
                        // The single null argument is ignored by doInBackground; execute also runs
                        // onPreExecute right away, showing the progress bar.
                        listTask.execute((Void)null);
                    }
                }
            });
        }

        //Load the Button member_call_btn
        this.member_call_btn = horizontalListView.findViewById(R.id.member_call_btn);
        if (member_call_btn != null) {
            member_call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumber = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                    // Dials the member's latest "deviceSIMNo" detail through the shared phone-call
                    // helper.
                    CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(),phoneNumber);
                }
            });
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity serves as the context for the date dialogs, toasts, fonts and resource
        // lookups in the rest of the class.
        mContext = getActivity();
        if (getArguments() != null) {
            // A missing "isForToday" key reads as false; with no arguments at all the flag keeps
            // its default of false.
            this.getEmergenciesForTodayOnly = this.getArguments().getBoolean("isForToday");
        }

        // devise_id and memberid are read again here because the field initializers ran when the
        // fragment was constructed. The selected member may have changed since then.
        this.devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
        this.memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        this.horizontalListView = inflater.inflate(R.layout.horizontal_grid_1, null, false);
        mProgressView = this.horizontalListView.findViewById(R.id.progressbar);
        mProgressShow=false;
        // Points at the same fromDate TextView that is looked up again below.
        this.emergenciesListAsOfDate = horizontalListView.findViewById(R.id.fromDate);
        if (getEmergenciesForTodayOnly) {
            // Today-only query: the id parameter, today's date as stdate, and "&nods=1", e.g.
            // "userid=U1&stdate=<today>&nods=1".
            this.listTask = new GetListTask(new StringBuffer("").append((this.devise_id != null && !this.devise_id.equals("XXX")) ? "deviceid=" + this.devise_id : "userid=" + this.memberid).append("&stdate=" + Utilities.DD_MM_YYYY_SLASH.format(Calendar.getInstance().getTime()) + "&nods=1").toString());
        } else {
            // Without the flag, only the id parameter is sent.
            this.listTask = new GetListTask((this.devise_id != null && !this.devise_id.equals("XXX")) ? "deviceid=" + this.devise_id : "userid=" + this.memberid);
        }

        // The task starts before the adapter is created, but onPostExecute runs on the main thread
        // after this method returns, so the grid adapter is set by then.
        this.listTask.execute((Void)null);

        mHorizontalGridView = (HorizontalGridView) this.horizontalListView.findViewById(R.id.gridview);
        mHorizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE);
        mHorizontalGridView.setWindowAlignmentOffsetPercent(35);
        mHorizontalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                if (DEBUG)
                    Log.d("MemberEmergenciesAct", "onChildSelected position=" + position + " id=" + id);
                // Each selection resets the grid's own background to transparent.
                parent.setBackgroundResource(android.R.color.transparent);

                if((position < 0) || (position >= emergenciesList.ITEMS.size()))
                    return;

                locateOnMap(emergenciesList.ITEMS.get(position));
            }
        });

        // The adapter gets the same ITEMS list reference; ccx_list_row and horizontal_grid_cell
        // are the row and cell layouts it inflates.
        emergenciesListAdapter = new CcxEntityGridAdapter<>(getActivity(), emergenciesList.ITEMS, R.layout.ccx_list_row);
        emergenciesListAdapter.setListRowViewResourceId(R.layout.horizontal_grid_cell);

        //Column Mapping
        HashMap<Integer, String> cols = new HashMap<Integer, String>();
        cols.put(R.id.row_date, "Utilities.DATE.emergencyTime");
        cols.put(R.id.row_icon, "R.id.test");
        cols.put(R.id.row_time, "Utilities.TIME.emergencyTime");
        emergenciesListAdapter.setResourceAttributeMapper(cols);
        emergenciesListAdapter.setCellOnClickListner(mItemClickListener);
        emergenciesListAdapter.setItemFocusChangeListener(mItemFocusChangeListener);
        mHorizontalGridView.setAdapter(emergenciesListAdapter);
        mHorizontalGridView.setOnScrollListener(mScrollListener);

        // Looked up in the child fragment manager, where a map fragment declared in the inflated
        // layout is registered.
        mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.memberemergencylocationonmap_location);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stores the map for locateOnMap and clears any existing markers.
                map = googleMap;

                map.clear();
            }
        });


        // Has an effect only if ITEMS already holds items and the map is ready; otherwise
        // onPostExecute places the first item once data arrives.
        if (emergenciesList.ITEMS.size() > 0) {
            locateOnMap(emergenciesList.ITEMS.get(0));
        }


        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        ImageView actionIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.screenTitle);
        if (titleView != null) {
            titleView.setText(R.string.emergencies_title);
        }

        ImageView genericIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);

        // Looked up here so the photo and name blocks below can fill them.
        member_photo = (ImageView) horizontalListView.findViewById(R.id.member_photo);
        member_name = (TextView) horizontalListView.findViewById(R.id.member_name);

        //Load the photo icon
        if (member_photo != null) {
            try {
                ImageFetcher imageFetch = CcxGlobals.getInstance().getImageFetcher();
                imageFetch.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                float dimension = this.mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
                double imgSize = Double.valueOf(dimension) * 2;
                imageFetch.setImageRoundRadius(Double.valueOf(imgSize).intValue());
                // Same rounded-image loading as in createView; failures are printed and the photo
                // is left as inflated.
                imageFetch.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        if (member_name != null)
        {
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }


        date_from_btn = (ImageButton) this.horizontalListView.findViewById(R.id.date_from_btn);
        date_to_btn = (ImageButton) this.horizontalListView.findViewById(R.id.date_to_btn);
        fromDate = (TextView) this.horizontalListView.findViewById(R.id.fromDate);
        toDate = (TextView) this.horizontalListView.findViewById(R.id.toDate);
        btn_select_date = (Button) this.horizontalListView.findViewById(R.id.btn_select_date);

        if (fromDate != null) {
            fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
            fromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if (date_from_btn != null) {
            date_from_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar = Calendar.getInstance();
                    fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (fromDate != null) {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if (fromDatePickerDialog != null) {
                        fromDatePickerDialog.setOwnerActivity(getActivity());
                        fromDatePickerDialog.show();
                    }
                }
            });
        }

        if (toDate != null) {
            toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
            toDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if (date_to_btn != null) {
            date_to_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar = Calendar.getInstance();
                    toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (toDate != null) {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    if (toDatePickerDialog != null) {
                        toDatePickerDialog.setOwnerActivity(getActivity());
                        toDatePickerDialog.show();
                    }
                }
            });
        }

        if (btn_select_date != null) {
            btn_select_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fdate, tdate;
                    fdate = fromDate.getText().toString().trim();
                    tdate = toDate.getText().toString().trim();

                    if (fdate.isEmpty() || tdate.isEmpty()) {

                    } else {
                        // Same range query as in createView: the fields' text is sent as-is for
                        // stdate and endate.
                        listTask = new GetListTask(new StringBuffer("").append((devise_id != null && !devise_id.equals("XXX")) ? "deviceid=" + devise_id : "userid=" + memberid).append("&stdate=").append(fdate).append("&endate=").append(tdate).toString());
                        listTask.execute((Void)null);
                    }
                }
            });
        }

        return this.horizontalListView;
    }

    /**
     * Handles taps on grid cells by mapping the cell's index back to an emergency.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Makes the tapped cell focusable so the focus listener can restyle it, then redraws
            // it.
            v.setFocusable(true);
            v.invalidate();

            if (v.getContentDescription() != null) {
                String description = v.getContentDescription().toString();
                // Cells carry their index as a content description like "ItemId: 3", which parses
                // to 3. Any other text throws NumberFormatException, and an index outside ITEMS is
                // ignored.
                int pos = Integer.parseInt(description.replace("ItemId: ", "").trim());

                if (pos >= 0 && pos < emergenciesList.ITEMS.size())
                    locateOnMap(emergenciesList.ITEMS.get(pos));
            }
        }
    };

    /**
     * Restyles a cell when it gains or loses focus.
     */
    private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The drawable set next replaces this color, so in both branches the cell ends up
                // with the selector drawable.
                v.setBackgroundColor(Color.YELLOW);

                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_button_selector));
            } else {
                v.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_button_selector));
            }
        }
    };

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the running request; a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so a late reply does not touch the view.
        if ((this.listTask != null) && (this.listTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.listTask.cancel(true);
        }
        // Clears the list the adapter also holds, leaving no stale items if the fragment is
        // rebuilt.
        emergenciesList.ITEMS.clear();
        super.onDestroy();
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (DEBUG) {
                // The array order matches SCROLL_STATE_IDLE, DRAGGING and SETTLING (0, 1, 2); any
                // other state is logged as its number.
                String[] states = {"IDLE", "DRAGGING", "SETTLING"};
                Log.v("MemberEmergenciesAct", "onScrollStateChanged " + ((newState < states.length) ? states[newState] : newState));
            }
            mScrollState = newState;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // calendarChoice picks how the result is read: 1 uses the from/to dates stored statically
        // by CcxFromNToDatesPicker, 2 uses the month stored by CcxMonthPicker, and 0 ignores the
        // result. requestCode is not checked.
        if (this.calendarChoice == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Builds e.g. "deviceid=D1&stdate=<from>&endate=<to>&nods=1" from the picker's
                // static selection.
                this.listTask = new GetListTask(new StringBuilder("").append((this.devise_id != null && !this.devise_id.equals("XXX")) ? "deviceid=" + this.devise_id : "userid=" + this.memberid).append("&stdate=" + Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedFromDate.getTime()) + "&endate=" + Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedToDate.getTime()) + "&nods=1").toString());
                this.listTask.execute((Void)null);

            }
        }
        else if (this.calendarChoice == 2)
        {
            if (resultCode == Activity.RESULT_OK) {

                // Month query, e.g. "userid=U1&month=<month>&nods=1", with the month formatted by
                // Utilities.MMMYYYY.
                this.listTask = new GetListTask(new StringBuffer("").append((devise_id != null && !devise_id.equals("XXX")) ? "deviceid=" + this.devise_id : "userid=" + this.memberid).append("&month=" + Utilities.MMMYYYY.format(CcxMonthPicker.selectedDate.getTime()) + "&nods=1").toString());
                this.listTask.execute((Void)null);
            }
        }
    }

    private void showProgress(final boolean show) {
        // Returns quietly if no progress bar was found in the layout.
        if (mProgressView == null) {
            return;
        }

        mProgressView.setEnabled(show);
        mProgressView.setFocusable(show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // When hidden, the background is made transparent; when shown, it uses the view's
        // drawing-cache background color.
        mProgressView.setBackgroundColor((show) ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
    }

    /**
     * Places one marker for the given emergency; with null, it marks the member's latest known
     * position instead.
     */
    private void locateOnMap(final Emergency emergency) {

        // A null emergency shows the toast once and sets mProgressShow, then falls through so the
        // map can still show the member's current location.
        if (emergency == null) {
            if (!mProgressShow) {
                Toast.makeText(getActivity(), "Sorry, No Emergencies to show on the Map. ", Toast.LENGTH_LONG).show();
                mProgressShow = true;
            }


        }

        // Without a map fragment or a ready map, nothing can be drawn, so only the progress bar is
        // hidden.
        if (mapView == null) {
            showProgress(false);
            return;
        }

        if (map == null) {
            showProgress(false);
            return;
        }

        // Keeps the user's zoom but never less than 10; e.g. a zoom of 4 becomes 10, while 14
        // stays 14.
        float zoom = map.getCameraPosition().zoom;
        if((zoom <= 0) || (zoom < 10)) {
            zoom = 10f;
        }

        // Clearing first leaves exactly one marker, for the latest selection.
        map.clear();

        String memberUserName, EventId;
        int emergencyIconDrawableResourceId;
        if (emergency != null) {
            memberLocation = new LatLng(emergency.getLatititude(), emergency.getLongitude());
            memberUserName = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
            EventId = emergency.getEventId().toString();
            emergencyIconDrawableResourceId = emergency.getEmergencyIconDrawableId();
        } else {
            String lat = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
            String lng = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
            // Null or blank latitude or longitude falls back to 0, so with no details the marker
            // lands at 0,0; non-numeric text throws NumberFormatException.
            this.memberLocation = new LatLng( !((lat == null) || lat.trim().isEmpty()) ? Double.parseDouble(lat) : 0, !((lng == null) || lng.trim().isEmpty()) ? Double.parseDouble(lng) : 0);
            memberUserName = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
            emergencyIconDrawableResourceId = R.drawable.man;

            // Skipped when the null check above has already shown the toast for this request.
            if (!mProgressShow)
                Toast.makeText(getActivity(), "Sorry, No Emergencies to show on the Map. ", Toast.LENGTH_LONG).show();
            EventId = "Current Location";
        }

        // The marker title is the member's username, its snippet is the event id or "Current
        // Location", and its icon is the emergency's drawable or R.drawable.man.
        map.addMarker(new MarkerOptions().position(memberLocation).title(memberUserName).snippet(EventId).icon(BitmapDescriptorFactory.fromResource(emergencyIconDrawableResourceId)));

        /** Move camera to the current member location **/
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation, zoom));
		
		/** animate zoom for the google map ***/
		map.animateCamera(CameraUpdateFactory.zoomTo(zoom), 4, null);

        // Hides the progress bar that GetListTask showed, since the map now reflects the request.
        showProgress(false);
    }

    /**
     * Carries one query string; the web call runs in doInBackground and the parsing and UI updates
     * run in onPostExecute.
     */
    private class GetListTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * result holds the raw reply and e any exception from the call; onPostExecute checks e to
         * choose between parsing and the failure toast.
         */
        String param, result = null;
        private Exception e = null;

        GetListTask(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Re-enables the single "no emergencies" toast for this request.
            mProgressShow = false;
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Base URL comes from the GetUserEmergencies string resource, with param added after
            // "?", e.g. "<base>?userid=U1".
            String url = getString(R.string.GetUserEmergencies);

            url += "?" + param;

            try {
                result = Utilities.executeWebService(url, TAG);

            } catch (Exception e) {
                this.e = e;
            }
            // Always returns true; a failed call is signalled by the stored exception, which
            // onPostExecute checks instead of success.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // ITEMS is emptied and the grid refreshed before parsing, so a failed or empty reply
            // leaves an empty grid.
            emergenciesList.ITEMS.clear();
            mHorizontalGridView.getAdapter().notifyDataSetChanged();

            if (this.e == null) {
                JSONObject objJSON = null;
                JSONArray jsonArr = null;
                try {
                    result = result.trim();
                    // A reply wrapped in [ and ] is parsed as an array of emergencies; anything
                    // else is parsed as an object.
                    if(result.startsWith("[") && result.endsWith("]"))
                    {
                        jsonArr = new JSONArray(result);
                    }
                    else {
                        objJSON = new JSONObject(result);
                    }

                    // An object with both errorId and message is a service error; its message is
                    // shown unless it starts with "exceptions.managedexceptions", which gets the
                    // generic failure text.
                    if( (objJSON != null) && objJSON.has("errorId") && objJSON.has("message"))
                    {
                        String eid = objJSON.getString("errorId");
                        String msg = objJSON.getString("message");

                        if(msg.startsWith("exceptions.managedexceptions"))
                            Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed...", Toast.LENGTH_LONG).show();

                        else
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                        // After an error, the map falls back to the member's current location.
                        locateOnMap(null);
                    }
                    else
                    {
                        if(jsonArr != null) {
                            // An empty array adds nothing and leaves the map as it was, with no
                            // toast.
                            if (jsonArr.length() > 0) {
                                for (int k = 0; k < jsonArr.length(); k++) {

                                    // Each element must have emergencyTime, eventid,
                                    // emergencytype, Latitude and Longitude; a missing key throws
                                    // JSONException and bad numbers throw NumberFormatException,
                                    // both leading to the failure toast and skipping the remaining
                                    // elements.
                                    JSONObject job = jsonArr.getJSONObject(k);
                                    Emergency emergency = new Emergency();
                                    emergency.setJson(job.toString());
                                    // emergencyTime is a nested JSON object that Utilities.getDate
                                    // turns into the date.
                                    emergency.setEmergencyDateTime(Utilities.getDate(job.getJSONObject("emergencyTime")));
                                    emergency.setEventId(Long.parseLong(job.getString("eventid")));
                                    emergency.setEmergencyType(EMERGENCY_TYPE.getEmergencyType(Integer.parseInt(job.getString("emergencytype"))));
                                    emergency.setLatititude(Double.parseDouble(job.getString("Latitude")));
                                    emergency.setLongitude(Double.parseDouble(job.getString("Longitude")));

                                    // Items are appended in array order, so index k in the array
                                    // matches grid position k.
                                    emergenciesList.addItem(emergency);
                                }
                                if (emergenciesList.ITEMS.size() > 0) {
                                    ((CcxEntityGridAdapter<Emergency>) mHorizontalGridView.getAdapter()).setData(emergenciesList.ITEMS);
                                    mHorizontalGridView.getAdapter().notifyDataSetChanged();

                                    // The first emergency is shown on the map right away.
                                    locateOnMap(emergenciesList.ITEMS.get(0));
                                }
                            }
                        }
                        else
                        {
                            // A JSON object with no error fields is treated as no data, and the
                            // map shows the member's current location.
                            locateOnMap(null);

                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed...", Toast.LENGTH_LONG).show();

                } catch (Exception e){
                    // Any other failure during parsing, including a null reply or a bad number,
                    // ends with the same generic toast.
                    Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed...", Toast.LENGTH_LONG).show();

                }
            }
            else
            {
                Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed...", Toast.LENGTH_LONG).show();
            }
            // Runs on every path so the progress bar never stays visible after a reply.
            showProgress(false);
        }



    }


}
