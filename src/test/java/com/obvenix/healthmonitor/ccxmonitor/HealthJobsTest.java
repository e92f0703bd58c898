/*
 * Robolectric tests for the health screens of the first member row: the health calendar, the
 * per-vital months, ECG sessions, sleep, sport, battery history and the two assessments. Each test
 * opens a screen from the row, its bottom sheet or the health calendar. It waits for the expected
 * backend request, then reads what the views show or draw. Two date conventions meet here. touch()
 * places days in a Monday-first grid of seven rows, while cell() expects the health calendar grid
 * to start on Sunday. Before each month or range change the recorded requests are cleared, so the
 * next awaited call is the new one.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.leanback.widget.HorizontalGridView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarAdapter;
import com.obvenix.healthmonitor.ccxmonitor.views.MemberDetailsCalendarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The health jobs of member CCX 5466 (row 0, W2015 watch), from the members dashboard: health calendar, vital-sign
 * months, heart rate, ECG, sleep, sport, battery history and the assessments. Seeded readings (stubs/backend-data.json)
 * today: BP 128/84 and 136/88, SpO2 97, temperature 98.4, glucose 110.5, pulse 76, heart rate 72 and 84, ECGs with CRR
 * 72 and 96, sleep 420/95 min, sport 2400+1800 steps, battery 90/64/38 %; last month: BP 118/78, SpO2 95, temperature
 * 99.1, glucose 126 and pulse 81 on day 12, heart rate 78 and an ECG (CRR 80) on day 20, battery 75 % on day 15; two
 * months back: BP 125/80 and SpO2 88 on day 4. The W2015 row has no glucose, temperature or SpO2 icon, so those months
 * are opened from the health calendar's details buttons.
 */
public class HealthJobsTest extends JobTest {
    private static final String WATCH = "865001000054660";
    /**
     * Read once per test instance. age below uses it with month * 32 + day as a sortable day key,
     * where May 12 is 4 * 32 + 12 = 140. On March 3 the key is 2 * 32 + 3 = 67, which is below
     * 140, so one year is taken off because the birthday is still ahead.
     */
    private final Calendar today = Calendar.getInstance();
    /** CCX 5466 was born on 12/05/1948. */
    private final int age = today.get(Calendar.YEAR) - 1948 - (today.get(Calendar.MONTH) * 32 + today.get(Calendar.DAY_OF_MONTH) < 4 * 32 + 12 ? 1 : 0);

    /**
     * Without this, a later test's share would resolve its cache file against the roots cached for
     * an earlier test's data directory. FileProvider then rejects the path with an
     * IllegalArgumentException.
     */
    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots in a static map, while every test has its own data directory.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Day d of the month that lies months before this one. */
    private static Calendar day(int monthsAgo, int d) {
        // Midnight of day 1 is set first, so the month arithmetic never starts from a day such as
        // the 31st. The chosen day is applied only afterwards.
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        // A negative monthsAgo reaches forward. In March, day(1, 12) gives February 12 and day(-1,
        // 1) gives April 1.
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DAY_OF_MONTH, d);
        return c;
    }

    private static String fmt(String pattern, Calendar c) {
        // Locale.US keeps month names in English whatever the default locale is. For example,
        // March 2016 becomes "Mar2016" for the month parameter.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private View watchRow() {
        // Signs in as the contact every time, so each opener starts from a fresh dashboard.
        return row((ListView) signIn(CONTACT).findViewById(android.R.id.list), 0);
    }

    private MemberFragmentActivity openFromRow(int icon) {
        click(watchRow().findViewById(icon));
        // Row icons open MemberFragmentActivity, which hosts the chosen month fragment.
        return next(MemberFragmentActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Day of month to the text the calendar view draws under it, read from its drawing (day numbers in order). */
    private static Map<Integer, String> marks(MemberDetailsCalendarView v) {
        // Bitmap.createBitmap rejects a width or height of zero, so a view that has not been laid
        // out yet still draws onto a 1x1 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        Map<Integer, String> marks = new HashMap<>();
        int day = 0;
        // The first seven drawn texts are skipped. touch() likewise keeps one row of seven above
        // the day numbers.
        for (int i = 7; i < drawn.getTextHistoryCount(); i++) {
            String t = drawn.getDrawnTextEvent(i).text;
            // A text equal to the next day number advances the day. Any other text is the mark of
            // the current day, and a later mark on the same day replaces an earlier one. A mark
            // whose text happens to equal the next day number would be counted as that day.
            if (t.equals(String.valueOf(day + 1))) day++;
            else marks.put(day, t);
        }
        return marks;
    }

    private void awaitMark(MemberDetailsCalendarView v, Calendar day, String text) {
        // A width above zero is required first, because touch() divides the width into columns.
        waitUntil(() -> v.getWidth() > 0 && text.equals(marks(v).get(day.get(Calendar.DAY_OF_MONTH))));
    }

    /** A finger tap (or, with dx, a swipe) on the cell where the calendar view draws the day. */
    private void touch(MemberDetailsCalendarView v, Calendar day, float dx) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK has Sunday as 1, so (dow + 5) % 7 puts Monday in column 0 and Sunday in
        // column 6. If the 1st falls on a Wednesday (4), the offset is 2. Day 10 is then at index
        // 11: column 4, week row 1.
        int index = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // The height is split into seven rows with one row above the weeks. For index 11 that
        // gives x = 4.5 * w / 7 and y = 2.5 * h / 7, the centre of the cell.
        float x = (index % 7 + 0.5f) * v.getWidth() / 7f, y = (index / 7 + 1.5f) * v.getHeight() / 7f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 80 ms after the down and is moved by dx. With dx = 0 it is a tap;
        // with half the width to the right it is the swipe that shows the previous month.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    private static List<Float> line(Activity a, String label) {
        // Matches the chart line by its label and returns its y values in entry order.
        for (LineDataSet set : ((LineChart) a.findViewById(R.id.chart1)).getData().getDataSets()) {
            if (!set.getLabel().equals(label)) continue;
            List<Float> values = new ArrayList<>();
            for (Entry e : set.getYVals()) values.add(e.getVal());
            return values;
        }
        // A missing line fails the test here instead of giving an empty list.
        throw new AssertionError("no line " + label);
    }

    /** The cell the health calendar grid shows for a day, with its listener. */
    private View cell(MemberHealthDataActivity a, Calendar day) {
        // indexOf gives -1 for a day that is not in the shown month, and the column check below
        // then fails.
        int position = CcxCalendarAdapter.dayString.indexOf(fmt("yyyy-MM-dd", day));
        // The grid starts its weeks on Sunday, so the day must sit in its weekday's column.
        assertEquals(day.get(Calendar.DAY_OF_WEEK) - 1, position % 7);
        GridView grid = a.findViewById(R.id.gridview);
        // Passing null as the recycled view makes the adapter build a new cell. Its background and
        // click listener then reflect the current data.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static int background(View v) {
        // Compares the resource id the background was inflated from, so the colour boxes are told
        // apart by drawable resource instead of by pixels.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The SYS, DIA, glucose, temperature, SpO2, PR and ECG tiles. */
    private static String tiles(Activity a) {
        // The fixed order of the tiles is what the "[sys, dia, glu, temp, spo, pr, ecg]" strings
        // in the tests are compared against.
        return Arrays.toString(new String[]{text(a, R.id.realplay_pc300_tv_sys), text(a, R.id.realplay_pc300_tv_dia),
                text(a, R.id.realplay_pc300_tv_glu), text(a, R.id.realplay_pc300_tv_temp), text(a, R.id.realplay_pc300_tv_spo),
                text(a, R.id.realplay_pc300_tv_pr), text(a, R.id.realplay_pc300_tv_ecg)});
    }

    private void pickDate(View button, Calendar day) {
        click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes the zero-based Calendar month, so Calendar values pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The ACTION_SEND the app offers through a chooser: a PNG in the cache, through the given FileProvider authority. */
    private void assertSharesPng(String authority) {
        // The app has to wrap ACTION_SEND in a chooser; a bare send intent fails the first check.
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(authority, png.getAuthority());
        // The last path segment is taken as the file name in the cache directory, and the file
        // must hold some bytes, so an empty PNG fails.
        assertTrue(new File(app.getCacheDir(), png.getLastPathSegment()).length() > 0);
        // After the chooser, nothing else may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ------------------------------------------------------------------------------------------ health calendar

    @Test
    public void healthCalendarShowsEachDaysStatusAndVitalsMonthByMonth() {
        click(watchRow().findViewById(R.id.member_healthcalendar_icon));
        MemberHealthDataActivity calendar = next(MemberHealthDataActivity.class);
        // Opening the calendar asks for this month's day-wise data and the profile that provides
        // age and BMI.
        assertEquals("userid=CCX%205466&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseHealthData").query);
        assertEquals("userid=CCX%205466", awaitCall("GetUserProfile").query);
        // Today's two BP readings average 132/86, which lies in the yellow band, so today's cell
        // turns yellow once the data has arrived.
        waitUntil(() -> background(cell(calendar, today)) == R.drawable.calendar_cell_yellow_box);
        awaitText((TextView) calendar.findViewById(R.id.tv_age), String.valueOf(age)); // 58 kg, 1.55 m: BMI 24.1
        // 58 / (1.55 * 1.55) = 58 / 2.4025 ≈ 24.14, shown as "24.1".
        assertEquals("24.1", text(calendar, R.id.bmi_description));
        assertEquals("Normal", text(calendar, R.id.tv_bmi));
        assertEquals("Pulse Rate ", text(calendar, R.id.pr_description)); // no range before a reading, and no "null"

        click(cell(calendar, today));
        // The tiles show today's averages. SYS 132 and DIA 86 are the means of 128/84 and 136/88.
        assertEquals("[132, 86, 110.5, 98.4, 97, 76, 78]", tiles(calendar));
        View sys = calendar.findViewById(R.id.realplay_pc300_tv_sys);
        ViewGroup bpRow = (ViewGroup) sys.getParent(); // systolic/diastolic, in that order
        assertTrue(bpRow.indexOfChild(sys) < bpRow.indexOfChild(calendar.findViewById(R.id.realplay_pc300_tv_dia)));

        // Cleared so that awaitCall finds the previous month's request instead of the first one.
        server.clearRequests();
        click(calendar.findViewById(R.id.previous));
        assertEquals("userid=CCX%205466&month=" + fmt("MMMyyyy", day(1, 1)), awaitCall("GetUserDayWiseHealthData").query);
        assertEquals(fmt("MMMM yyyy", day(1, 1)), text(calendar, R.id.title));
        // Changing month blanks every tile until a day is tapped.
        assertEquals("[--, --, --, --, --, --, --]", tiles(calendar));
        assertEquals(String.valueOf(age), text(calendar, R.id.tv_age)); // the member's age outlives the month
        waitUntil(() -> background(cell(calendar, day(1, 20))) == R.drawable.calendar_cell_green_box);
        // Day 20 of last month holds only heart rate and ECG and turns green. Day 12 holds BP
        // 118/78 and the other vitals and turns yellow.
        assertEquals(R.drawable.calendar_cell_yellow_box, background(cell(calendar, day(1, 12))));
        click(cell(calendar, day(1, 12)));
        // Glucose 126 is shown with one decimal, as "126.0". Day 12 has no ECG, so that tile stays
        // "--".
        assertEquals("[118, 78, 126.0, 99.1, 95, 81, --]", tiles(calendar));

        server.clearRequests();
        click(calendar.findViewById(R.id.next));
        assertEquals("userid=CCX%205466&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseHealthData").query);
        assertEquals(fmt("MMMM yyyy", today), text(calendar, R.id.title));
    }

    @Test
    public void healthCalendarShowsADayRedWhenAnyReadingIsOutOfRange() {
        click(watchRow().findViewById(R.id.member_healthcalendar_icon));
        MemberHealthDataActivity calendar = next(MemberHealthDataActivity.class);
        click(calendar.findViewById(R.id.previous));
        // The first month change must finish before the second, otherwise two loads would overlap.
        waitUntil(() -> background(cell(calendar, day(1, 12))) == R.drawable.calendar_cell_yellow_box);
        click(calendar.findViewById(R.id.previous));
        // Two months back, day 4: BP 125/80 lies in the yellow band, but SpO2 88 is out of range, and red comes first.
        waitUntil(() -> background(cell(calendar, day(2, 4))) == R.drawable.calendar_cell_red_box);
        click(cell(calendar, day(2, 4)));
        assertEquals("[125, 80, --, --, 88, --, --]", tiles(calendar));
        // The SpO2 result icon also turns red for the out-of-range 88.
        assertEquals(R.drawable.round_fill_red, shadowOf(((ImageView) calendar.findViewById(R.id.spo2_results)).getDrawable()).getCreatedFromResId());
        // Day 9: 96/58, a diastolic under 60, is red on the day and on the BP tile.
        assertEquals(R.drawable.calendar_cell_red_box, background(cell(calendar, day(2, 9))));
        click(cell(calendar, day(2, 9)));
        assertEquals("[96, 58, --, --, --, --, --]", tiles(calendar));
        assertEquals(R.drawable.round_fill_red, shadowOf(((ImageView) calendar.findViewById(R.id.bp_results)).getDrawable()).getCreatedFromResId());
    }

    // ------------------------------------------------------------------------------------------ vital-sign months

    @Test
    public void bpMonthMarksTheDaysChartsTheMeanPressuresAndChangesMonth() {
        MemberFragmentActivity bp = openFromRow(R.id.member_bp_icon);
        // The BP icon must show the BP month fragment as the first fragment.
        assertTrue(bp.getSupportFragmentManager().getFragments().get(0) instanceof MemberBPCalendarFragment);
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseBPData").query);
        MemberDetailsCalendarView calendar = bp.findViewById(R.id.CcxCalendarView);
        // Today's readings 128/84 and 136/88 average 132/86: mean arterial pressure 101, pulse pressure 46.
        awaitMark(calendar, today, "101");
        // Last month's 118/78 works out the same way: 78 + 40 / 3 ≈ 91, the mark and the chart
        // point checked below.
        assertEquals("[101.0]", line(bp, "CRR Rate").toString());
        touch(calendar, today, 0);
        // Mean arterial pressure is consistent with diastolic plus a third of the pulse pressure:
        // 86 + 46 / 3 ≈ 101. The pulse pressure is 132 - 86 = 46.
        assertEquals("132 / 86", text(bp, R.id.member_bp)); // today's date shows what the backend holds for today
        assertEquals("46", text(bp, R.id.member_pp));

        server.clearRequests();
        click(bp.findViewById(R.id.btn_previous_month));
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", day(1, 1)), awaitCall("GetUserDayWiseBPData").query);
        assertEquals(fmt("MMMM yyyy", day(1, 1)), text(bp, R.id.calender_title));
        awaitMark(calendar, day(1, 12), "91");
        assertEquals("[91.0]", line(bp, "CRR Rate").toString());
        touch(calendar, day(1, 12), 0);
        assertEquals("118 / 78", text(bp, R.id.member_bp));
        // The day title uses the "MMM dd, yyyy" form of the tapped day.
        assertEquals(fmt("MMM dd, yyyy", day(1, 12)), text(bp, R.id.day_events_title));

        server.clearRequests();
        click(bp.findViewById(R.id.btn_next_month));
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseBPData").query);
        // Coming back to this month, the chart returns to today's single point of 101.
        waitUntil(() -> line(bp, "CRR Rate").toString().equals("[101.0]"));
    }

    @Test
    public void bpMonthFollowsASwipeAndKeepsTheShownDayWhenADayWithoutReadingsIsTapped() {
        MemberFragmentActivity bp = openFromRow(R.id.member_bp_icon);
        MemberDetailsCalendarView calendar = bp.findViewById(R.id.CcxCalendarView);
        awaitMark(calendar, today, "101");
        server.clearRequests();
        // Half the view's width to the right is the swipe that moves one month back.
        touch(calendar, today, calendar.getWidth() / 2f); // a swipe to the right: the month before
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", day(1, 1)), awaitCall("GetUserDayWiseBPData").query);
        assertEquals(fmt("MMMM yyyy", day(1, 1)), text(bp, R.id.calender_title));
        awaitMark(calendar, day(1, 12), "91");
        touch(calendar, day(1, 12), 0);
        // Day 13 has no readings, so tapping it leaves day 12's 118/78 on screen. Its pulse
        // pressure is 118 - 78 = 40.
        touch(calendar, day(1, 13), 0);
        assertEquals("118 / 78", text(bp, R.id.member_bp));
        assertEquals("40", text(bp, R.id.member_pp));
    }

    private MemberFragmentActivity openFromHealthCalendar(int button) {
        click(watchRow().findViewById(R.id.member_healthcalendar_icon));
        // The W2015 row has no glucose, temperature or SpO2 icon, so these months are reached
        // through the details buttons of the health calendar.
        click(next(MemberHealthDataActivity.class).findViewById(button));
        return next(MemberFragmentActivity.class);
    }

    /** A vital-sign month that the health calendar's details button opens: today's mark, its value on a tap, the chart. */
    private MemberFragmentActivity showsTodaysReading(int button, String service, int valueView, String reading) {
        MemberFragmentActivity month = openFromHealthCalendar(button);
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall(service).query);
        MemberDetailsCalendarView calendar = month.findViewById(R.id.CcxCalendarView);
        awaitMark(calendar, today, reading);
        touch(calendar, today, 0);
        assertEquals(reading, text(month, valueView));
        // The first chart point must equal the reading, to within 0.001.
        assertEquals(Float.parseFloat(reading), line(month, "CRR Rate").get(0), 0.001);

        // The bar shows while the previous month loads.
        month.findViewById(R.id.btn_previous_month).performClick();
        assertEquals(View.VISIBLE, month.findViewById(R.id.progressbar).getVisibility());
        return month;
    }

    @Test
    public void glucoseMonthShowsTheDaysReading() {
        MemberFragmentActivity month = showsTodaysReading(R.id.bg_details_btn, "GetUserDayWiseBGData", R.id.member_bg, "110.5");
        // Two months back has no glucose reading, and that empties the chart.
        click(month.findViewById(R.id.btn_previous_month));
        // With no readings the chart holds no data at all, instead of an empty line.
        waitUntil(() -> ((LineChart) month.findViewById(R.id.chart1)).getData() == null);
    }

    @Test
    public void temperatureMonthShowsTheDaysReading() {
        showsTodaysReading(R.id.tmp_details_btn, "GetUserDayWiseTemperatureData", R.id.member_temp, "98.4");
        // The tapped day's own readings are asked for too.
        assertEquals("deviceid=" + WATCH + "&stdate=" + fmt("dd/MM/yyyy", today) + "&nods=1", awaitCall("GetUserPastTemperatureData").query);
    }

    @Test
    public void spo2MonthShowsTheDaysReading() {
        showsTodaysReading(R.id.spo2_details_btn, "GetUserDayWiseSpo2Data", R.id.member_spo2, "97");
        assertEquals("deviceid=" + WATCH + "&stdate=" + fmt("dd/MM/yyyy", today) + "&nods=1", awaitCall("GetUserPastSpo2Data").query);
    }

    @Test
    public void heartRateMonthMarksEachDayWithItsRate() {
        MemberFragmentActivity hr = openFromRow(R.id.member_hr_icon);
        // The heart rate months come from GetUserDayWiseCrrRateData.
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseCrrRateData").query);
        MemberDetailsCalendarView calendar = hr.findViewById(R.id.CcxCalendarView);
        awaitMark(calendar, today, "78");
        click(hr.findViewById(R.id.btn_previous_month));
        awaitMark(calendar, day(1, 20), "78");
        // Last month holds a rate on day 20 only, so exactly one mark is drawn.
        assertEquals(1, marks(calendar).size());
    }

    @Test
    public void heartRateMonthWithoutRatesSaysSo() {
        MemberFragmentActivity hr = openFromRow(R.id.member_hr_icon);
        MemberDetailsCalendarView calendar = hr.findViewById(R.id.CcxCalendarView);
        awaitMark(calendar, today, "78");
        server.clearRequests();
        click(hr.findViewById(R.id.btn_next_month));
        // day(-1, 1) is next month, for which the seeded data holds no rates.
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", day(-1, 1)), awaitCall("GetUserDayWiseCrrRateData").query);
        waitUntil(() -> "No data found for this period".equals(latestToast()));
        // A month without rates says so in a toast and draws no marks, so no mark is left over
        // from the month before.
        assertTrue(marks(calendar).isEmpty());
    }

    // ------------------------------------------------------------------------------------------ ECG

    private HorizontalGridView sessions(Activity a) {
        // The ECG sessions sit in a leanback HorizontalGridView that reuses the gridview id.
        return a.findViewById(R.id.gridview);
    }

    private String chooseSession(Activity a, int position) {
        HorizontalGridView grid = sessions(a);
        // The grid creates view holders only after layout, so the helper waits until the position
        // has one.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        // The getEcg count before the click lets the wait below tell the new request from the
        // earlier ones, so the query returned belongs to this session.
        int before = calls("getEcg");
        click(grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_label));
        waitUntil(() -> calls("getEcg") > before);
        return awaitCall("getEcg").query;
    }

    private static Bitmap strip(ImageView view) {
        // Null while the strip is still loading, which the waits below rely on.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void ecgListsTheSessionsShowsAChosenStripZoomsAndSharesIt() {
        MemberFragmentActivity ecg = openFromRow(R.id.member_ecg_icon);
        // Opening the ECG screen lists the latest 25 sessions ("nos=25").
        assertEquals("deviceid=" + WATCH + "&nos=25", awaitCall("GetUserPastEcg").query);
        // The latest session comes first, and its strip is loaded at once.
        assertEquals("sessionid=" + CcxGlobals.getInstance().getSelectedMemberLatestDetail("latestecgsessionid"), awaitCall("getEcg").query);
        ImageView view = ecg.findViewById(R.id.selected_ecg_view);
        waitUntil(() -> strip(view) != null);
        Bitmap latest = strip(view);
        assertEquals("CRR: 96 BPM", text(ecg, R.id.selected_ecg_crr));
        assertEquals(3, sessions(ecg).getAdapter().getItemCount());

        String chosen = chooseSession(ecg, 1);
        // The strip must be a different bitmap instance from the latest session's, not just
        // non-null.
        waitUntil(() -> strip(view) != latest && strip(view) != null);
        assertEquals("CRR: 72 BPM", text(ecg, R.id.selected_ecg_crr));

        click(ecg.findViewById(R.id.ecg_zoom_btn));
        Intent zoom = nextIntent();
        assertEquals(chosen, "sessionid=" + zoom.getStringExtra("session_id"));
        ECGDetailActivity detail = build(ECGDetailActivity.class, zoom);
        // The third getEcg request comes from the detail screen: the latest strip, then the chosen
        // one, then the zoom.
        waitUntil(() -> calls("getEcg") == 3);
        assertEquals(chosen, awaitCall("getEcg").query);
        waitUntil(() -> strip((ImageView) detail.findViewById(R.id.ecg_img)) != null);

        click(ecg.findViewById(R.id.ecg_share_btn));
        // This share goes through a different FileProvider authority from the detail and battery
        // shares below.
        assertSharesPng("com.obvenix.healthmonitor.ccxmonitor.utility.FileProvider");

        // Last month's range holds one session.
        pickDate(ecg.findViewById(R.id.date_from_btn), day(1, 1));
        // The range runs from the 1st to the last day of last month; getActualMaximum gives that
        // month's length.
        pickDate(ecg.findViewById(R.id.date_to_btn), day(1, day(1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)));
        server.clearRequests();
        click(ecg.findViewById(R.id.btn_select_date));
        assertEquals("deviceid=" + WATCH + "&stdate=" + fmt("dd/MM/yyyy", day(1, 1)) + "&endate="
                + fmt("dd/MM/yyyy", day(1, day(1, 1).getActualMaximum(Calendar.DAY_OF_MONTH))), awaitCall("GetUserPastEcg").query);
        // Last month holds one session, whose strip shows CRR 80.
        waitUntil(() -> sessions(ecg).getAdapter().getItemCount() == 1 && "CRR: 80 BPM".equals(text(ecg, R.id.selected_ecg_crr)));
    }

    @Test
    public void ecgDetailSharesItsStripAndAnEmptyRangeEmptiesTheList() {
        MemberFragmentActivity ecg = openFromRow(R.id.member_ecg_icon);
        waitUntil(() -> strip((ImageView) ecg.findViewById(R.id.selected_ecg_view)) != null);
        click(ecg.findViewById(R.id.ecg_zoom_btn));
        ECGDetailActivity detail = build(ECGDetailActivity.class, nextIntent());
        waitUntil(() -> strip((ImageView) detail.findViewById(R.id.ecg_img)) != null);
        shadowOf(detail).clickMenuItem(R.id.menu_item_share);
        // The detail screen shares through the menu, under the lowercase fileprovider authority.
        assertSharesPng("com.obvenix.healthmonitor.ccxmonitor.fileprovider");

        // Two months back holds no session: the list empties.
        pickDate(ecg.findViewById(R.id.date_from_btn), day(2, 1));
        pickDate(ecg.findViewById(R.id.date_to_btn), day(2, 2));
        server.clearRequests();
        click(ecg.findViewById(R.id.btn_select_date));
        awaitCall("GetUserPastEcg");
        // Days 1 to 2 two months back hold no session, and the grid is left with no children.
        waitUntil(() -> sessions(ecg).getChildCount() == 0);
    }

    // ------------------------------------------------------------------------------------------ sleep and sport

    private Activity openActivityFromRow(int icon, Class<? extends Activity> screen) {
        click(watchRow().findViewById(icon));
        return next(screen);
    }

    @Test
    public void sleepMonthShowsTheDaysMinutes() {
        Activity sleep = openActivityFromRow(R.id.member_sleep_icon, MemberSleepActivity.class);
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseSleepData").query);
        MemberDetailsCalendarView calendar = sleep.findViewById(R.id.compactcalendar_view);
        // The day's mark is the total sleep, 420 minutes; the tap also shows 95 minutes of deep
        // sleep.
        awaitMark(calendar, today, "420");
        touch(calendar, today, 0);
        assertEquals("420", text(sleep, R.id.member_total_sleep));
        assertEquals("95", text(sleep, R.id.member_deep_sleep));
    }

    @Test
    public void sportMonthShowsTheDaysTotals() {
        Activity sport = openActivityFromRow(R.id.member_sport_icon, MemberSportActivity.class);
        assertEquals("deviceid=" + WATCH + "&month=" + fmt("MMMyyyy", today), awaitCall("GetUserDayWiseSportData").query);
        MemberDetailsCalendarView calendar = sport.findViewById(R.id.compactcalendar_view);
        // The day's two sport records of 2400 and 1800 steps are marked as 4200.
        awaitMark(calendar, today, "4200");
        touch(calendar, today, 0);
        assertEquals("4200 166 3.1 55", text(sport, R.id.member_steps) + " " + text(sport, R.id.member_calorie) + " "
                + text(sport, R.id.member_distance) + " " + text(sport, R.id.member_duration));
    }

    // ------------------------------------------------------------------------------------------ battery

    private static List<Number> plotted(BatteryActivity battery) {
        List<Number> charges = new ArrayList<>();
        for (Object series : ((XYPlot) battery.findViewById(R.id.batteryPlot)).getSeriesSet())
            for (int i = 0; i < ((XYSeries) series).size(); i++) charges.add(((XYSeries) series).getY(i));
        return charges;
    }

    @Test
    public void batteryHistoryPlotsTheDayReloadsForAnotherAndSharesThePlot() {
        BatteryActivity battery = (BatteryActivity) openActivityFromRow(R.id.member_battery_icon, BatteryActivity.class);
        assertEquals("deviceid=" + WATCH + "&stdate=" + fmt("dd/MM/yyyy", today) + "&nods=1", awaitCall("GetDeviceBatteryChargeCycles").query);
        // The status line names the last of the day's charges, 38 %.
        waitUntil(() -> text(battery, R.id.batteryStatus).startsWith("38% charge at "));
        assertEquals("[90, 64, 38]", plotted(battery).toString());

        pickDate(battery.findViewById(R.id.date_from_btn), day(1, 15));
        server.clearRequests();
        click(battery.findViewById(R.id.btn_select_date));
        assertEquals("deviceid=" + WATCH + "&stdate=" + fmt("dd/MM/yyyy", day(1, 15)) + "&nods=1", awaitCall("GetDeviceBatteryChargeCycles").query);
        // Only the start date is picked: the request still asks for one day ("nods=1") from day 15
        // of last month.
        awaitText((TextView) battery.findViewById(R.id.batteryStatus), "75% charge at 10:00:00");
        assertEquals("[75]", plotted(battery).toString());

        // The plot is shared from the menu as a PNG in the cache.
        shadowOf(battery).clickMenuItem(R.id.menu_item_share);
        assertSharesPng("com.obvenix.healthmonitor.ccxmonitor.fileprovider");
    }

    @Test
    public void batteryHistoryOfADayWithoutReadingsSaysSo() {
        BatteryActivity battery = (BatteryActivity) openActivityFromRow(R.id.member_battery_icon, BatteryActivity.class);
        waitUntil(() -> text(battery, R.id.batteryStatus).startsWith("38% charge at "));
        pickDate(battery.findViewById(R.id.date_from_btn), day(2, 1));
        click(battery.findViewById(R.id.btn_select_date));
        // A day without charge cycles is reported in a toast.
        waitUntil(() -> "No battery data for this day".equals(latestToast()));
    }

    // ------------------------------------------------------------------------------------------ assessments

    @Test
    public void adlAssessmentShowsTheMemberAndScoresTheAnswers() {
        ContactMembersActivity members = signIn(CONTACT);
        ListView list = members.findViewById(android.R.id.list);
        // The assessments open from the member's bottom sheet, not from a row icon.
        pickFromSheet(members, row(list, 0).findViewById(R.id.member_photo), R.id.adl_assessment);
        AdlAssessmentActivity adl = next(AdlAssessmentActivity.class);
        assertEquals("userid=CCX%205466", awaitCall("GetUserProfile").query);
        awaitText((TextView) adl.findViewById(R.id.member_name), "Kamala Rao");
        ListView questions = adl.findViewById(R.id.simpleListView);
        // Ten questions, each answered with one option whose number is its score.
        assertEquals(10, questions.getAdapter().getCount());
        View feeding = row(questions, 0);
        assertEquals("Feeding", ((TextView) feeding.findViewById(R.id.question)).getText().toString());
        assertEquals("Unable", ((TextView) feeding.findViewById(R.id.option0)).getText().toString());

        click(feeding.findViewById(R.id.option5));
        assertEquals("Score : 5", text(adl, R.id.score));
        click(row(questions, 9).findViewById(R.id.option10));
        // The score is the sum of the chosen options: 5 for feeding plus 10 for question 9 gives
        // 15.
        assertEquals("Score : 15", text(adl, R.id.score));
        click(feeding.findViewById(R.id.option10));
        // Choosing 10 for feeding replaces its 5, so the total becomes 10 + 10 = 20.
        assertEquals("Score : 20", text(adl, R.id.score));
        click(adl.findViewById(R.id.submit_btn));
        // Submitting with eight of the ten questions unanswered is refused.
        assertEquals("8 questions are unanswered", "Please answer all questions", latestToast());

        // The members dashboard still builds its rows as member rows afterwards.
        assertEquals("Kamala Rao", ((TextView) row(list, 0).findViewById(R.id.member_name)).getText().toString());
    }

    @Test
    public void cognitiveAssessmentShowsTheMemberScoresTheAnswersAndSubmitsThem() throws Exception {
        ContactMembersActivity members = signIn(CONTACT);
        pickFromSheet(members, row((ListView) members.findViewById(android.R.id.list), 0).findViewById(R.id.member_photo), R.id.cognitive_assessment);
        CognitiveAssessmentActivity cognitive = next(CognitiveAssessmentActivity.class);
        assertEquals("userid=CCX%205466", awaitCall("GetUserProfile").query);
        awaitText((TextView) cognitive.findViewById(R.id.member_name), "Kamala Rao");
        ListView questions = cognitive.findViewById(R.id.cognitiveQuestionsList);
        // Sixteen rows, some of which, like row 0, are section titles rather than questions.
        assertEquals(16, questions.getAdapter().getCount());
        assertEquals("Orientation", ((TextView) row(questions, 0).findViewById(R.id.list_subtitle)).getText().toString());
        // The question texts are filled in with the current year and the member's age.
        assertEquals("What year is it? (" + today.get(Calendar.YEAR) + ")", question(questions, 1));
        assertEquals("How old are you? (" + age + ")", question(questions, 7));
        // The number to remember is four digits with no leading zero.
        assertTrue(question(questions, 9).matches("Remember this number and repeat it at the end: [1-9][0-9]{3}"));

        assertEquals("Partly correct", ((TextView) row(questions, 1).findViewById(R.id.option5)).getText().toString());
        click(row(questions, 1).findViewById(R.id.option5));
        click(row(questions, 2).findViewById(R.id.option15));
        click(row(questions, 7).findViewById(R.id.option10));
        // Options 5, 15 and 10 add up to 30.
        assertEquals("Score : 30", text(cognitive, R.id.score));
        // A row built again (as on scrolling) shows its saved answer.
        assertTrue(((RadioButton) row(questions, 2).findViewById(R.id.option15)).isChecked());

        // Option 0 adds nothing, so the score stays 30. Together with rows 1, 2 and 7 these make
        // eleven answered questions; row 15 is still open.
        for (int position : new int[] {3, 4, 5, 8, 9, 10, 12, 13}) click(row(questions, position).findViewById(R.id.option0));
        click(cognitive.findViewById(R.id.submit_btn));
        assertEquals("question 15 is unanswered", "Please answer all questions", latestToast());

        click(row(questions, 15).findViewById(R.id.option0));
        click(cognitive.findViewById(R.id.submit_btn));
        // The submitted assessment is shown as JSON in a toast, which the test parses.
        JSONObject assessment = new JSONObject(latestToast());
        assertEquals("CCX 5466", assessment.getString("memberId"));
        assertEquals("Score : 30", assessment.getString("score"));
        assertTrue(assessment.getLong("assessmentDate") <= System.currentTimeMillis());
        JSONArray qa = assessment.getJSONArray("assessmentQA");
        // Twelve answers, one for each question row clicked: rows 1 to 5, 7 to 10, 12, 13 and 15.
        assertEquals(12, qa.length());
        // The stored question keeps its placeholder instead of the filled-in year.
        assertEquals("What year is it? (%YEAR%)", qa.getJSONObject(0).getString("question"));
        assertEquals("Partly correct", qa.getJSONObject(0).getString("answer"));
        // answerId is the option's score divided by 5: option 5 gives 1, option 15 gives 3, option
        // 10 gives 2 and option 0 gives 0.
        assertEquals(1, qa.getJSONObject(0).getInt("answerId"));
        assertEquals("Correct", qa.getJSONObject(1).getString("answer"));
        assertEquals(3, qa.getJSONObject(1).getInt("answerId"));
        // Entry 5 is row 7, since rows 1 to 5 and 7 are the first six questions.
        assertEquals("How old are you? (%AGE%)", qa.getJSONObject(5).getString("question"));
        assertEquals("Mostly correct", qa.getJSONObject(5).getString("answer"));
        assertEquals(2, qa.getJSONObject(5).getInt("answerId"));
        assertEquals("Incorrect", qa.getJSONObject(11).getString("answer"));
        assertEquals(0, qa.getJSONObject(11).getInt("answerId"));
    }

    private String question(ListView questions, int position) {
        // Reads the question text of a row as the adapter builds it.
        return ((TextView) row(questions, position).findViewById(R.id.question)).getText().toString();
    }
}
