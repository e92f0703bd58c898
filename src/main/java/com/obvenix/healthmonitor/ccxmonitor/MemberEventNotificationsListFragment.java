/*
 * Shows the selected member's event notifications as a horizontal grid of cells, with the chosen
 * event plotted on a map. onCreate reads the "isForToday" argument, and onCreateView builds the
 * views and starts GetListTask with a query string. GetListTask fills
 * eventNotificationsList.ITEMS, a list that is shared with the grid adapter, and then plots the
 * first item through locateOnMap. Selecting or clicking a cell also calls locateOnMap. For a
 * geofence-crossed event, locateOnMap starts GetGeoFenceTask, whose result flows through
 * showGeoFence to drawGeoFence and then to drawCircle or drawPolygon. The map arrives later
 * through onMapReady, and until then no drawing happens. Geofence failures are posted to a logging
 * service through LogErrorEventHandler.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxFromNToDatesPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxMonthPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxEntityGridAdapter;
import com.obvenix.healthmonitor.ccxmonitor.entity.CcxLatLng;
import com.obvenix.healthmonitor.ccxmonitor.entity.EventNotification;
import com.obvenix.healthmonitor.ccxmonitor.entity.EventNotificationAdditionalInfo;
import com.obvenix.healthmonitor.ccxmonitor.entity.EventNotificationsList;
import com.obvenix.healthmonitor.ccxmonitor.entity.GeoFence;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EVENT_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemberEventNotificationsListFragment extends Fragment {

    /**
     * Collects the fence points while they are drawn. showGeoFence creates a fresh builder before
     * it calls drawGeoFence, so drawCircle and drawPolygon depend on that call order to find it
     * non-null.
     */
    private LatLngBounds.Builder builder;
    /**
     * One MarkerOptions is reused for every fence dot. Its position and icon are overwritten on
     * each use, and each addMarker call takes a snapshot of them.
     */
    private MarkerOptions markerOptions;
    /**
     * Rebuilt by drawPolygon with the current polygon's points.
     */
    private PolylineOptions options;
    private static final int NUM_ITEMS = 100;
    /**
     * Passed as the log tag to every web-service call made here.
     */
    private static final String TAG = "MbrEvtNotifyListDDDDD";
    private static final String SELECT_ACTION = "android.test.leanback.widget.SELECT";
    private static final boolean STAGGERED = true;
    /**
     * Gates the verbose scroll-state logging in mScrollListener.
     */
    private static final boolean DEBUG = true;
    /**
     * Assigned in onCreateView. GetListTask.onPostExecute reaches the adapter through this view to
     * refresh it.
     */
    private HorizontalGridView mHorizontalGridView;
    private View horizontalListView;
    private SupportMapFragment mapView;
    private ProgressBar mProgressView;
    /**
     * Read by locateOnMap, where the "no events" toast appears only while this is false.
     * onCreateView sets it to false.
     */
    private boolean mProgressShow;
    private CcxEntityGridAdapter<EventNotification> eventNotificationsListAdapter;
    /**
     * Its ITEMS list is handed to the grid adapter itself. Clearing it or adding to it changes
     * what the grid shows once notifyDataSetChanged is called.
     */
    private EventNotificationsList eventNotificationsList = new EventNotificationsList();
    private Context mContext;
    /**
     * Stays null until onMapReady fires. locateOnMap does nothing on the map while it is null.
     */
    private GoogleMap map;
    /**
     * The last point plotted for the member. drawCircle and drawPolygon draw a line from the fence
     * to this point when it is set.
     */
    private LatLng memberLocation = null;
    /**
     * Read once, when the fragment is constructed. Every query uses deviceid=<id> when this is
     * non-null and not "XXX", and userid=<memberid> otherwise.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    /**
     * The most recent list fetch. onDestroy cancels it if it is still running.
     */
    private GetListTask listTask = null;
    /**
     * Set from the "isForToday" argument. When true, the first fetch asks for a single day
     * starting today.
     */
    private boolean getEventNotificationsForTodayOnly = false;
    private ImageView monthPickerButton, datePickerButton;
    private ImageButton date_from_btn;
    private ImageButton date_to_btn;
    private Button btn_select_date;
    private static Calendar selectedDate = Calendar.getInstance();
    private TextView eventNotificationsListAsOfDate;
    private TextView fromDate;
    private TextView toDate;
    /**
     * The type of the event last plotted or clicked. The marker listener opens the emergency
     * screen only while this is USER_NEED_HELP.
     */
    private EVENT_TYPE selectedEventType;
    private GetGeoFenceTask getGeoFence;
    /**
     * Replaced with an empty GeoFence when a geofence-crossed event is located, and later with the
     * parsed fence in GetGeoFenceTask.onPostExecute.
     */
    private GeoFence fence;
    /**
     * Records which picker was launched: 1 is the date-range picker and 2 is the month picker.
     * Both are started with request code 1, so onActivityResult branches on this field instead of
     * requestCode.
     */
    private int calendarChoice = 0;
    /**
     * The stroke and fill colour for the fence shape: the unsafe colour when the fence's
     * geofenceinout flag is true, and the safe colour otherwise.
     */
    private int zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
    private ImageView member_photo;
    private TextView member_name;
    private Button member_call_btn;
    /**
     * showGeoFence sets this to 14 before it moves the camera to the fence.
     */
    private int mapZoomLevel = 15;
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Index of the last clicked cell.
     */
    private int position;
    /**
     * The last response from the error-logging service. It is shown under the generic error
     * message.
     */
    private String serverErrorId = "";

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        // The index matches RecyclerView's states: 0 is IDLE, 1 is DRAGGING and 2 is SETTLING. Any
        // other value is logged as its number.
        private final String[] statesTexts = {"IDLE", "DRAGGING", "SETTLING"};

        @Override
        public void onScrollStateChanged(RecyclerView parent, int state) {
            if (DEBUG)
                Log.v("MbrEvtNotifyListDDDD", "onScrollStateChanged " + (state < 3 ? statesTexts[state] : state));
            mScrollState = state;
        }
    };

    private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // A focused cell turns transparent, and a cell that loses focus gets the grid cell
            // colour back, so the focused cell stands out.
            if (hasFocus)
                v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            else
                v.setBackgroundColor(getResources().getColor(R.color.ccx_horizontal_grid_cell_background_color));

        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            view.setFocusable(true);
            view.invalidate();

            if (view.getContentDescription() != null) {
                // Cell content descriptions must read "ItemId: N". "ItemId: 7" gives position 7,
                // and non-numeric text throws NumberFormatException. The position field keeps the
                // last clicked index.
                position = Integer.parseInt(view.getContentDescription().toString().replace("ItemId: ", "").trim());
                // The index must fall inside ITEMS. For example, with 3 items a parsed position of
                // 5 takes the else branch, which forgets memberLocation and empties the map.
                if (position >= 0 && eventNotificationsList != null && eventNotificationsList.ITEMS.size() > 0 && eventNotificationsList.ITEMS.size() > position) {
                    selectedEventType = eventNotificationsList.ITEMS.get(position).getEventNotificationType();
                    memberLocation = new LatLng(eventNotificationsList.ITEMS.get(position).getLatititude(), eventNotificationsList.ITEMS.get(position).getLongitude());
                    // Clearing first removes the previous marker and any fence shapes, so only the
                    // clicked event is shown.
                    map.clear();
                    locateOnMap(eventNotificationsList.ITEMS.get(position));
                } else {
                    memberLocation = null;
                    map.clear();
                }
            }
        }
    };

    private GoogleMap.OnMarkerClickListener mapMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // compareTo returns 0 only for the same enum constant, so this is an identity test on
            // the event type.
            if (selectedEventType != null && selectedEventType.compareTo(EVENT_TYPE.USER_NEED_HELP) == 0) {
                // The marker title (the event's user id, as set in locateOnMap) and its position
                // are stored in CcxGlobals before MemberEmergencyHelpActivity is started.
                CcxGlobals.getInstance().setUserInDanger(marker.getTitle());
                CcxGlobals.getInstance().setUserInDangerLocation(marker.getPosition());

                Intent intent = new Intent(getActivity(), MemberEmergencyHelpActivity.class);

                startActivity(intent);
            }

            // Returning true consumes the click, so the map skips its default marker behaviour of
            // opening the info window and centring the camera.
            return true;
        }
    };


    /**
     * Inflates its own copy of the grid layout and wires a selection listener that plots the
     * selected item. onCreateView builds its views separately.
     */
    private View createView() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.horizontal_grid_1, null,
                false);

        mHorizontalGridView = ((HorizontalGridView) view
                .findViewById(R.id.gridview));
        // Keeps the selected cell 35% in from the start edge of the window, while both edges of
        // the grid stay aligned near the ends of the list.
        mHorizontalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);

        mHorizontalGridView.setWindowAlignmentOffsetPercent(35);
        mHorizontalGridView
                .setOnChildSelectedListener(new OnChildSelectedListener() {

                    @Override
                    public void onChildSelected(ViewGroup parent, View view,
                                                int position, long id) {
                        Log.d("MbrEvtNotifyListDDDD", "onChildSelected position=" + position +  " id=" + id);
                        if (position >= 0 && position < eventNotificationsList.ITEMS.size()) {
                            locateOnMap(eventNotificationsList.ITEMS.get(position));
                        }

                    }
                });

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept as the context for toasts, dialogs, fonts and intents used later,
        // including from the async tasks.
        mContext = getActivity();
        if (getArguments() != null) {
            // A missing key yields false, so the full, undated list is fetched by default.
            Boolean doToday = getArguments().getBoolean("isForToday");
            getEventNotificationsForTodayOnly = doToday != null && doToday;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        horizontalListView = inflater.inflate(R.layout.horizontal_grid_1, null,
                false);
        mProgressView = (ProgressBar) horizontalListView.findViewById(R.id.progressbar);
        mProgressShow =  false;
        eventNotificationsListAsOfDate = (TextView) horizontalListView.findViewById(R.id.ecgListAsOfFromDate);
        member_photo = (ImageView) horizontalListView.findViewById(R.id.member_photo);
        member_name = (TextView) horizontalListView.findViewById(R.id.member_name);

        Calendar currentDate = Calendar.getInstance(); //Get the current date and time
        currentDate.add(Calendar.MONTH, -3); //Current date and time minus 3 months
        // Today-only query, for example "deviceid=D1&stdate=<today>&nods=1", with the date
        // formatted by Utilities.DD_MM_YYYY_SLASH. Otherwise only the id is sent, with no date
        // parameters.
        if (getEventNotificationsForTodayOnly) {
            listTask = new GetListTask(new StringBuffer("")
                    .append((devise_id != null && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                    .append("&stdate=")
                    .append(Utilities.DD_MM_YYYY_SLASH.format(Calendar.getInstance().getTime())).append("&nods=1")
                    .toString());
        } else {
            listTask = new GetListTask(new StringBuffer("")
                    .append((devise_id != null && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                    .toString());
        }
        // onPostExecute runs on the main thread, so it cannot run before this method finishes
        // setting up mHorizontalGridView and the adapter that it uses.
        listTask.execute((Void) null);

        // The screen title and device icon live in the activity's custom action-bar view. Each
        // lookup is null-checked before use.
        ActionBar mActionBar = getActivity().getActionBar();
        mActionBar
                .setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        TextView screenTitle = (TextView) mActionBar.getCustomView()
                .findViewById(R.id.screenTitle);
        if (screenTitle != null) {
            screenTitle
                    .setText(R.string.notifications_title);
        }
        ImageView generic_icon = (ImageView) mActionBar.getCustomView().findViewById(R.id.generic_icon);
        if (generic_icon != null) {
            // The icon is chosen from the member's "deviceModel" detail. Tapping it opens
            // MemberDeviceDetailsActivity.
            generic_icon.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
            generic_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MemberDeviceDetailsActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (member_photo != null) {
            try {
                ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
                imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                // The rounding radius is twice the photo size dimension, truncated to an int by
                // intValue.
                imageFetcher.setImageRoundRadius(Double.valueOf(mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size) * 2.0).intValue());
                // The photo URL is taken from the members' URL array at the selected member's
                // index. Any exception is printed and leaves the photo unset.
                imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        if (member_name != null) {
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }


        // This grid's selection listener clears the parent's background and then plots the
        // selected event, if the index is inside ITEMS.
        mHorizontalGridView = ((HorizontalGridView) horizontalListView
                .findViewById(R.id.gridview));
        mHorizontalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);

        mHorizontalGridView.setWindowAlignmentOffsetPercent(35);
        mHorizontalGridView
                .setOnChildSelectedListener(new OnChildSelectedListener() {

                    @Override
                    public void onChildSelected(ViewGroup parent, View view,
                                                int position, long id) {
                        // setBackground only exists from API 16 (Jelly Bean), so older devices use
                        // setBackgroundDrawable instead.
                        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN) {
                            parent.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                        } else {
                            parent.setBackground(getResources().getDrawable(android.R.color.transparent));
                        }
                        if (position >= 0 && eventNotificationsList != null && position < eventNotificationsList.ITEMS.size()) {
                            locateOnMap(eventNotificationsList.ITEMS.get(position));
                        }
                    }
                });

        // The adapter receives ITEMS itself, not a copy made here, so GetListTask's changes to the
        // list show in the grid after a notify.
        eventNotificationsListAdapter = new CcxEntityGridAdapter<EventNotification>(
                getActivity(), eventNotificationsList.ITEMS,
                R.layout.ccx_list_row);
        eventNotificationsListAdapter
                .setListRowViewResourceId(R.layout.horizontal_grid_cell);

        // Maps each cell view id to an attribute expression that CcxEntityGridAdapter resolves
        // against every EventNotification when it fills a cell.
        HashMap<Integer, String> mapResourceAttributes = new HashMap<Integer, String>();
        mapResourceAttributes.put(R.id.row_date, "Utilities.DATE.eventDateTime");
        mapResourceAttributes.put(R.id.row_icon, "R.id.test");
        mapResourceAttributes.put(R.id.row_time, "Utilities.TIME.eventDateTime");

        eventNotificationsListAdapter.setResourceAttributeMapper(mapResourceAttributes);

        // Clicks go to mItemClickListener, which parses the cell's position, and focus changes go
        // to mItemFocusChangeListener.
        eventNotificationsListAdapter.setCellOnClickListner(mItemClickListener);
        eventNotificationsListAdapter.setItemFocusChangeListener(mItemFocusChangeListener);

        mHorizontalGridView.setAdapter(eventNotificationsListAdapter);
        mHorizontalGridView.setOnScrollListener(mScrollListener);

        // MapFragment
        mapView = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.memberemergencylocationonmap_location);
        // The map is delivered asynchronously. Until this callback runs, map is null and
        // locateOnMap skips all drawing.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.clear();
            }
        });

        // Date and month picker buttons in the toolbar are disabled
        if (getActivity().getActionBar() != null) {
            datePickerButton = null;
            if (datePickerButton != null) {

                datePickerButton.setVisibility(View.VISIBLE);
                datePickerButton.setFocusable(true);
                datePickerButton.setClickable(true);
                datePickerButton.setImageResource(R.drawable.datepicker_day_transparent);
                datePickerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                datePickerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent chartPhysicalIntent = new Intent(getActivity(), CcxFromNToDatesPicker.class);
                        calendarChoice = 1;
                        CcxFromNToDatesPicker.selectedFromDate = Calendar.getInstance();
                        CcxFromNToDatesPicker.selectedToDate = Calendar.getInstance();
                        startActivityForResult(chartPhysicalIntent, 1);
                    }
                });
            }
            monthPickerButton = null;
            if (monthPickerButton != null) {

                monthPickerButton.setVisibility(View.VISIBLE);
                monthPickerButton.setFocusable(true);
                monthPickerButton.setClickable(true);
                monthPickerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent chartPhysicalIntent = new Intent(getActivity(), CcxMonthPicker.class);
                        calendarChoice = 2;
                        CcxMonthPicker.selectedDate = Calendar.getInstance();
                        startActivityForResult(chartPhysicalIntent, 1);
                    }
                });
            }
        }

        // These date-range controls may be missing from the layout, so each one is null-checked
        // before it is wired.
        date_from_btn = (ImageButton) horizontalListView.findViewById(R.id.date_from_btn);
        date_to_btn = (ImageButton) horizontalListView.findViewById(R.id.date_to_btn);

        fromDate = (TextView) horizontalListView.findViewById(R.id.fromDate);
        toDate = (TextView) horizontalListView.findViewById(R.id.toDate);

        btn_select_date = (Button) horizontalListView.findViewById(R.id.btn_select_date);

        if (fromDate != null) {
            // The range starts out as the first through the last day of the current month.
            fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
            fromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
        if (date_from_btn != null) {
            date_from_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog opens on today's date. The picked date only updates the fromDate
                    // text, and nothing is fetched until btn_select_date is pressed.
                    fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

                        // when a date is picked in the dialog, below method will be called.
                        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                            if (fromDate != null) {
                                Calendar calendar = Calendar.getInstance();
                                // set() changes only the date fields, so the current time of day
                                // is kept. The month is zero-based, as DatePicker supplies it.
                                calendar.set(selectedYear, selectedMonth, selectedDay);
                                fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(calendar.getTime()));
                            }
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

                    if (fromDatePickerDialog != null) {
                        fromDatePickerDialog.setOwnerActivity(getActivity());
                        fromDatePickerDialog.show();
                    }
                }
            });

        }
        if (toDate != null) {
            // The end of the default range is the last day of the current month.
            toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
            toDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
        if (date_to_btn != null) {
            date_to_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The same pattern as the from-date dialog: the picked date only updates the
                    // toDate text.
                    toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

                        // when a date is picked in the dialog, below method will be called.
                        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                            if (toDate != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(selectedYear, selectedMonth, selectedDay);
                                toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(calendar.getTime()));
                            }
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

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
                public void onClick(View view) {
                    // The range is sent exactly as the two text views show it. For example,
                    // "userid=U1&stdate=<from>&endate=<to>", with no nods parameter. If either
                    // text is empty, nothing is fetched.
                    String startDate = fromDate.getText().toString().trim();
                    String endDate = toDate.getText().toString().trim();
                    if (!startDate.isEmpty() && !endDate.isEmpty()) {
                        listTask = new GetListTask(new StringBuffer("")
                                .append((devise_id != null && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                                .append("&stdate=")
                                .append(startDate)
                                .append("&endate=")
                                .append(endDate)
                                .toString());
                        listTask.execute((Void) null);
                    }

                }
            });
        }

        member_call_btn = (Button) horizontalListView.findViewById(R.id.member_call_btn);
        if (member_call_btn != null) {
            member_call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The member's "deviceSIMNo" detail is the number that gets dialled.
                    String phoneNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                    CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(), phoneNo);
                }
            });
        }
        return horizontalListView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker writes its choice into static fields on its own class, and those fields are
        // read here only when resultCode is RESULT_OK.
        if (calendarChoice == 1) {
            // Return from the CcxFromNToDatesPicker screen.
            // Now the list of events for the chosen dates is to be brought from the back end
            if (resultCode == Activity.RESULT_OK) {
                // The range query adds "&nods=1" after the two dates, unlike the query from the
                // select-date button.
                listTask = new GetListTask(new StringBuffer("")
                        .append((devise_id != null && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                        .append("&stdate=")
                        .append(Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedFromDate.getTime()))
                        .append("&endate=")
                        .append(Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedToDate.getTime())).append("&nods=1")
                        .toString());
                listTask.execute((Void) null);
            }
        } else if (calendarChoice == 2) {
            // This is from the CcxMonthPicker screen.
            // Now the list of events for the chosen month is to be brought from the back end
            if (resultCode == Activity.RESULT_OK) {
                // The month query sends the chosen month formatted by Utilities.MMMYYYY, for
                // example "deviceid=D1&month=<month>&nods=1".
                listTask = new GetListTask(new StringBuffer("")
                        .append((devise_id != null && !"XXX".equals(devise_id)) ? "deviceid=" + devise_id : "userid=" + memberid)
                        .append("&month=")
                        .append(Utilities.MMMYYYY.format(CcxMonthPicker.selectedDate.getTime())).append("&nods=1")
                        .toString());
                listTask.execute((Void) null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // cancel makes AsyncTask call onCancelled instead of onPostExecute, so an unfinished fetch
        // does not update the views of a destroyed fragment.
        if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED) {
            listTask.cancel(true);
        }
        if (getGeoFence != null && getGeoFence.getStatus() != AsyncTask.Status.FINISHED) {
            getGeoFence.cancel(true);
        }

        // Because the adapter holds this same list, clearing it also empties the adapter's data.
        eventNotificationsList.ITEMS.clear();
        super.onDestroy();

    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // While visible, the bar takes its drawing-cache background colour. When hidden, its
            // background is transparent.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }


    // Locate and show the member location on map
    private void locateOnMap(EventNotification selEvtNotify) {
        // A null event means there is nothing from the list to plot. The member's latest known
        // location is used further down instead.
        if (selEvtNotify == null && mProgressShow == false) {
            Toast.makeText(getActivity(), "Sorry, No EventNotifications to show on the Map. ", Toast.LENGTH_LONG).show();
        }
        if (mapView != null && map != null) {

            float zoomLevel = map.getCameraPosition().zoom;
            // The zoom is clamped to at least 10 and otherwise kept. For example, a current zoom
            // of 4 becomes 10, while 15 stays 15.
            zoomLevel = (zoomLevel <= 0 || zoomLevel < 10) ? 10 : zoomLevel;

            selectedEventType = selEvtNotify != null ? selEvtNotify.getEventNotificationType() : null;
            // For a geofence-crossed event the fence is fetched in the background. It is drawn
            // later, in GetGeoFenceTask.onPostExecute, on top of the marker added below.
            if (selectedEventType != null && selectedEventType.compareTo(EVENT_TYPE.GEOFENCE_CROSSED) == 0) {
                fence = new GeoFence();
                // The geofence item is selEvtNotify. The
                // request is keyed by the user id in that item's additional info, and the fence
                // drawn is the one with its geofence id.
                EventNotificationAdditionalInfo eventAdditionalInfo = selEvtNotify.getEventAdditionalInfo();
                // The fence service is queried by the user id from the event's additional info,
                // and the fence whose id matches getGeofenceId is the one drawn.
                getGeoFence = new GetGeoFenceTask(eventAdditionalInfo.getUserId(), eventAdditionalInfo.getGeofenceId());
                getGeoFence.execute((Void) null);
            }

            if (selEvtNotify != null) {
                memberLocation = new LatLng(selEvtNotify.getLatititude(), selEvtNotify.getLongitude());
                // The marker title is the event's user id. The marker click listener later passes
                // that title on when the emergency screen is opened.
                map.addMarker(new MarkerOptions().position(memberLocation).title(selEvtNotify.getEventUserid()).snippet(selEvtNotify.getDateTime()).icon(BitmapDescriptorFactory.fromResource(selEvtNotify.getEventNotificationIconDrawableId())));
            } else {
                // Falls back to the member's latest "latitude" and "longitude" details. A null or
                // blank value becomes 0.0, and non-numeric text throws NumberFormatException.
                memberLocation = new LatLng(Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude") != null && !CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude").trim().isEmpty() ? CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude") : "0.0")
                        , Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude") != null && !CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude").trim().isEmpty() ? CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude") : "0.0"));
                map.addMarker(new MarkerOptions().position(memberLocation).title(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username")).snippet("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));
            }

            // The listener is set again on every call. Only the last one set is active.
            map.setOnMarkerClickListener(mapMarkerClickListener);

            // The camera jumps to the point, then animateCamera runs a zoom to the same level over
            // 4 ms, with no completion callback.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation, zoomLevel));
            map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 4, null);
        }

        // The progress bar is hidden even when the map is not ready yet.
        showProgress(false);

    }

    /**
     * Once Geofence values have been retrieved, To draw the geofence zone on the map with proper colors.
     */
    private void drawGeoFence(GeoFence selectedFence) {

        // A fence whose geofenceinout flag is true is filled with the unsafe colour.
        if (selectedFence.isGeofenceinout()) {
            zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
        } else {
            zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
        }
        // A circle-or-polygon value of 0 means a circle. Any other value draws a polygon built
        // from the points parsed out of the fence XML.
        if (selectedFence.getCircleOrPolygon() == 0) { // Circle type
            double radius =  selectedFence.getRadius();
            // A UoM of "K" (in any case) scales the radius by 1000, so 1.5 becomes 1500 metres for
            // CircleOptions. Any other unit is used unchanged.
            drawCircle(Utilities.getGeoLatLng(selectedFence.getCenter()), (selectedFence.getUoM().equalsIgnoreCase("K") ? radius * 1000 : radius));
        } else {
            drawPolygon(Utilities.getGeoLatLngs(selectedFence.getGeofenceXML()));
        }
    }

    /**
     * To draw the geofence zone on the map when there is no polygon.
     */
    private void drawCircle(LatLng circleCenter, double radius) {
        if (markerOptions == null) {
            markerOptions = new MarkerOptions();
        }
        // Draw the Center here
        map.addMarker(markerOptions.position(circleCenter).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot)));
        // Depends on builder having been created by showGeoFence before this call.
        this.builder.include(circleCenter);
        // The stroke and fill use the same colour, so the zone's outline blends into its fill.
        map.addCircle(new CircleOptions().center(circleCenter).radius(radius).strokeColor(zoneFillColor).fillColor(zoneFillColor));
        if (memberLocation != null) {
            map.addPolyline(new PolylineOptions()
                    .add(circleCenter)
                    .add(memberLocation)
                    .color(Color.BLACK)
                    .geodesic(true)
                    .visible(true)
                    .width(15));
        }
    }

    /**
     * To draw the geofence zone on the map when there is a polygon.
     */
    private void drawPolygon(ArrayList<LatLng> poly) {
        this.options = new PolylineOptions();


        if (markerOptions == null) {
            markerOptions = new MarkerOptions();
        }

        // Each vertex gets a dot marker and is added to the bounds builder. That builder must
        // already exist, as set up in showGeoFence.
        for (LatLng polPoint : poly) {
            this.builder.include(polPoint);
            map.addMarker(markerOptions.position(polPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot)));
        }
        this.options.addAll(poly);
        map.addPolygon(new PolygonOptions().addAll(poly).strokeColor(zoneFillColor).fillColor(zoneFillColor));

        if (memberLocation != null) {
            // The connecting line runs from the first vertex to the member's point.
            map.addPolyline(new PolylineOptions()
                    .add(poly.get(0))
                    .add(memberLocation)
                    .color(Color.BLACK)
                    .geodesic(true)
                    .visible(true)
                    .width(15));
        }
    }

    /**
     * Show the Geofence zone with proper colors.
     */
    private void showGeoFence(GeoFence selectedFence) {
        try {
            this.mapZoomLevel = 14;
            // A fresh bounds builder is created before drawGeoFence runs, because drawCircle and
            // drawPolygon both add to it.
            this.builder = new LatLngBounds.Builder();
            LatLng startLocation = null;

            if (selectedFence.isGeofenceinout()) {
                zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
            } else {
                zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
            }

            // The camera target is the circle's centre, or the first polygon vertex for a polygon.
            if (selectedFence.getCircleOrPolygon() == 0) {
                selectedFence.getRadius();
                startLocation = Utilities.getGeoLatLng(selectedFence.getCenter());
            } else {
                ArrayList<LatLng> polyPoints = new ArrayList<LatLng>();
                // With no XML the point list stays empty, so there is no start location and the
                // camera stays where it is.
                if (selectedFence.getGeofenceXML() != null) {
                    polyPoints = Utilities.getGeoLatLngs(selectedFence.getGeofenceXML());
                }
                if (!polyPoints.isEmpty()) {
                    startLocation = polyPoints.get(0);
                }
            }
            drawGeoFence(selectedFence);

            if (startLocation != null && map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(startLocation, this.mapZoomLevel));
                map.animateCamera(CameraUpdateFactory.zoomTo(this.mapZoomLevel), 4, null);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * To get the Geofence details on an eventhandler
     */
    public class GetGeoFenceTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        private Exception e = null;
        String param;
        Long geofenceId;

        GetGeoFenceTask(String userid, Long geofenceId) {
            param = userid;
            this.geofenceId = geofenceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final String GET_GEO_FENCE_SERVICE = getString(R.string.GetUserGeoFence);
            // Only the user id goes into the request. The match on geofenceId happens in
            // onPostExecute.
            String geoFenceStr = GET_GEO_FENCE_SERVICE + "?userid=" + param;
            try {
                result = Utilities.executeWebService(geoFenceStr, "GET", null, null, null, TAG);
            } catch (Exception e1) {
                // The exception is kept and rethrown in onPostExecute, so it reaches the logging
                // catch blocks on the main thread.
                this.e = e1;
            }

            // Returns true in every case. The outcome is carried by e and result instead.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (this.e != null) {
                    throw this.e;
                }
                if (result == null) {
                    Toast.makeText(mContext, "Service Not Available...", Toast.LENGTH_LONG).show();
                } else {
                    result = result.trim();
                }

                // Spaces are stripped first, so "[ ]" and "{ }" also count as an empty reply.
                if (result.replaceAll(" ", "").equals("[]") || result.replaceAll(" ", "").equals("{}")) {
                    Toast.makeText(mContext, "No Geofence(s) found for user...", Toast.LENGTH_LONG).show();
                } else if (result.trim().startsWith("[")) {
                    // Response is an Array
                    JSONObject oJson = null;

                    JSONArray aJson = new JSONArray(result);
                    if (aJson.length() > 0) {
                        // The crossed fence is drawn; the first one when no id matches.
                        oJson = (JSONObject) aJson.get(0);
                        for (int i = 0; i < aJson.length(); i++) {
                            if (String.valueOf(geofenceId).equals(aJson.getJSONObject(i).optString("id"))) {
                                oJson = aJson.getJSONObject(i);
                            }
                        }
                        int id = oJson.getInt("id");
                        String userId = oJson.getString("userid");
                        String name = oJson.getString("name");
                        int circleOrPolygon = oJson.getInt("CircleOrPolygon");
                        String geofenceXML = oJson.getString("geofenceXML");
                        int status = oJson.getInt("status");
                        // The update time's fields are passed to GregorianCalendar unchanged, so
                        // its month is read as zero-based.
                        JSONObject jUpdateDateTime = oJson.getJSONObject("updatetime");

                        boolean geofenceinout = oJson.getBoolean("geofenceinout");
                        int year = jUpdateDateTime.getInt("year");
                        int month = jUpdateDateTime.getInt("month");
                        int dayOfMonth = jUpdateDateTime.getInt("dayOfMonth");

                        int hourOfDay = jUpdateDateTime.getInt("hourOfDay");
                        int minute = jUpdateDateTime.getInt("minute");
                        int second = jUpdateDateTime.getInt("second");

                        double radius = 0.0;
                        ArrayList<CcxLatLng> polygonPoints = null;
                        CcxLatLng cCenter = null;
                        String uoM = "";
                        // The XML is trimmed in place and parsed only when something is left after
                        // trimming.
                        if (geofenceXML != null && !(geofenceXML = geofenceXML.trim()).isEmpty()) {
                            Document geofenceXMLResponseDOM = Utilities.getDomElement(geofenceXML);

                            if (circleOrPolygon == 0) {
                                // A circle is read from the root element: Center gives PointX and
                                // PointY, and Radius gives Value and UoM.
                                Element ele = (Element) geofenceXMLResponseDOM.getFirstChild();
                                Element ele1 = (Element) ele.getElementsByTagName("Center").item(0);

                                double cX = Double.parseDouble(Utilities.getValue(ele1, "PointX"));
                                double cY = Double.parseDouble(Utilities.getValue(ele1, "PointY"));
                                cCenter = new CcxLatLng(cX, cY);

                                ele1 = (Element) ele.getElementsByTagName("Radius").item(0);
                                radius = Double.parseDouble(Utilities.getValue(ele1, "Value"));
                                uoM = Utilities.getValue(ele1, "UoM");
                            } else {
                                // For a polygon, every Point element in the document, in document
                                // order, becomes one vertex.
                                NodeList pointList = geofenceXMLResponseDOM.getElementsByTagName("Point");
                                polygonPoints = new ArrayList<CcxLatLng>();
                                for (int i = 0; i < pointList.getLength(); i++) {

                                    Element ele2 = (Element) pointList.item(i);
                                    double pX = Double.parseDouble(Utilities.getValue(ele2, "PointX"));
                                    double pY = Double.parseDouble(Utilities.getValue(ele2, "PointY"));
                                    polygonPoints.add(new CcxLatLng(pX, pY));
                                }
                            }
                        }
                        // The fence field is replaced with the parsed fence. The raw JSON object
                        // is kept with it.
                        fence = new GeoFence(
                                id,
                                userId,
                                name,
                                circleOrPolygon,
                                polygonPoints,
                                status,
                                new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second),
                                geofenceinout,
                                cCenter,
                                uoM,
                                oJson,
                                radius,
                                true
                        );
                    }
                    if (fence != null) {
                        // Draw the Geofence on MapFragment
                        zoneFillColor = fence.isGeofenceinout() ? Utilities.GEOFENCE_UNSAFE_ZONE_COLOR : Utilities.GEOFENCE_SAFE_ZONE_COLOR;

                        showGeoFence(fence);
                    }
                } else { /// Response is an error object
                    // Anything that is neither empty nor an array is treated as an error object.
                    // When it has "detailMessage", the nested cause message is shown.
                    JSONObject oJson = new JSONObject(result);
                    if (oJson.has("detailMessage")) {
                        oJson.getString("detailMessage");
                        Toast.makeText(mContext, oJson.getJSONObject("cause").getString("message"), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(mContext, "System Error.  Get User GeoFence Failed...", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } catch (JSONException e1) {
                // A JSON failure is reported with its stack trace plus the raw response body. Line
                // breaks and tabs are stripped from the user number first.
                StringWriter sw = new StringWriter();
                e1.printStackTrace(new PrintWriter(sw));
                result = sw.toString() + "\n JSON Object = " + result;
                new LogErrorEventHandler(getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, result, TAG).execute();
            } catch (Exception e1) {
                // Other failures, including a rethrown network exception, are reported with just
                // the stack trace.
                StringWriter sw = new StringWriter();
                e1.printStackTrace(new PrintWriter(sw));
                result = sw.toString();
                new LogErrorEventHandler(getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, result, TAG).execute();
            }
            // Runs after every branch and every catch, so the progress bar never stays visible
            // after a fence fetch.
            showProgress(false);
        }
    }


    /**
     * Async task reading the member's event notifications from the back end
     */
    private class GetListTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        private Exception e = null;
        String param;

        /**
         * param is the query string built by the caller, such as
         * "userid=U1&stdate=<from>&endate=<to>".
         */
        GetListTask(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final String GET_EVENTS_SERVICE = getString(R.string.GetUserEventNotifications);
            // The callers' query is appended after "?" to the events service URL.
            String userEventStr = GET_EVENTS_SERVICE + "?" + param;
            try {
                result = Utilities.executeWebService(userEventStr, TAG);
            } catch (Exception e1) {
                this.e = e1;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The list is emptied and the grid refreshed before parsing, so the old events
            // disappear even when the new response fails.
            eventNotificationsList.ITEMS.clear();
            mHorizontalGridView.getAdapter().notifyDataSetChanged();
            if (this.e == null) {
                try {

                    JSONArray aJson = null;
                    JSONObject oJson = null;
                    result = result.trim();
                    // The response counts as an array only if it both starts with "[" and ends
                    // with "]". Anything else is parsed as an object, and text that is not JSON
                    // throws a JSONException.
                    if (result.startsWith("[") && result.endsWith("]")) {
                        aJson = new JSONArray(result);
                    } else {
                        oJson = new JSONObject(result);
                    }
                    // An error object with both errorId and message shows the message, then
                    // locateOnMap(null) falls back to the member's latest location.
                    if ( (oJson != null && oJson.has("errorId") && oJson.has("message")) ) {
                        if ( oJson.has("errorId") && oJson.has("message")) {
                            oJson.getString("errorId");
                            String message = oJson.getString("message");
                            if (message != null && !message.isEmpty()) {
                                message = message.trim();
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } else {
                                if (!message.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error. Get Events Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        locateOnMap(null);
                    } else if (aJson != null) {
                        try {
                            if (aJson.length() > 0) {
                                // A missing key or a non-numeric eventid or eventType stops the
                                // loop, and the items added before it stay in ITEMS. A
                                // JSONException refreshes the grid, while a NumberFormatException
                                // lands in the generic catch and shows E012.
                                for (int i = 0; i < aJson.length(); i++) {
                                    oJson = aJson.getJSONObject(i);

                                    EventNotification newEventNotification = new EventNotification();
                                    // The raw JSON of each event is kept on the entity along with
                                    // the parsed fields.
                                    newEventNotification.setJson(oJson.toString());

                                    newEventNotification.setEventNotificationDateTime(Utilities.getDate(oJson.getJSONObject("eventDateTime")));
                                    newEventNotification.setEventId(Long.parseLong(oJson.getString("eventid")));
                                    // eventType arrives as text, is parsed to an int, and is
                                    // mapped to an EVENT_TYPE.
                                    newEventNotification.setEventNotificationType(EVENT_TYPE.getEventNotificationType(Integer.parseInt(oJson.getString("eventType"))));
                                    newEventNotification.setEventAdditionalInfo(oJson.getString("eventadditionalinfo"));
                                    newEventNotification.setCountForTheDay(oJson.getInt("CountForTheDay"));
                                    newEventNotification.setCountOfNotified(oJson.getInt("CountOfNotifications"));
                                    newEventNotification.setEventUserid(oJson.getString("eventUserid"));

                                    eventNotificationsList.addItem(newEventNotification);
                                }
                                // After a fill, the adapter's data is reset and refreshed, and the
                                // first event is plotted. An empty array plots nothing and shows
                                // no message.
                                if (eventNotificationsList.ITEMS.size() > 0) {
                                    ((CcxEntityGridAdapter) mHorizontalGridView.getAdapter()).setData(eventNotificationsList.ITEMS);
                                    mHorizontalGridView.getAdapter().notifyDataSetChanged();

                                    locateOnMap(eventNotificationsList.ITEMS.get(0));
                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            mHorizontalGridView.getAdapter().notifyDataSetChanged();
                        } catch (Exception error) {
                            Toast.makeText(getActivity(), "Unknown Error : E012 ", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A JSON object with no errorId or message pair still plots the member's
                        // latest location.
                        locateOnMap(null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Unknown Error : E012 ", Toast.LENGTH_LONG).show();
                }
            } else {
                // The network call threw in the background, so no parsing is attempted.
                Toast.makeText(getActivity(), "Unknown Error : E013 ", Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    /**
     * This is a class for Asynchronous post to Server the exception occurred
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
        private String result = null;
        private String webServiceUrl = "";
        private Exception e = null;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private byte[] bodyData = null;
        private String param;
        private String TAG;

        public LogErrorEventHandler() {
        }

        public LogErrorEventHandler(String webServiceUrl, String param,
                                    String TAG) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = TAG;
        }

        public LogErrorEventHandler(String webServiceUrl, String param,
                                    String webMethod, String contentType,
                                    String acceptType, String bodyData, String TAG) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = TAG;
            this.webMethod = webMethod;
            this.contentType = contentType;
            this.acceptType = acceptType;
            // The body text is converted to bytes with the platform's default charset.
            this.bodyData = bodyData.getBytes();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The final URL is webServiceUrl, then "?", then param. For example, the LogIssue URL
            // followed by "?mn=<user number>".
            String callWebServiceUrl = this.webServiceUrl + "?" + param;

            try {
                result = Utilities.executeWebServiceCall(
                        callWebServiceUrl, webMethod, contentType,
                        acceptType, bodyData, TAG);
            } catch (Exception e1) {
                this.e = e1;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A null or empty reply becomes "", so the toast shows only the generic message in
            // that case.
            serverErrorId = getResult();
            serverErrorId = (serverErrorId != null && !serverErrorId
                    .equals("")) ? serverErrorId : "";
            Toast.makeText(mContext,
                    getString(R.string.generic_system_error_message) +
                            "\n" + serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return result;
        }

        public String getError() {
            return e.getMessage();
        }
    }

}
