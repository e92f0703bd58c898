/*
 * Hosts an ECGDetailFragment chosen by an id from the launching intent and lets the user share the
 * image it produces. onCreate passes either a session id, parsed from a string extra, or an
 * integer item id to a new fragment. onImageDone, the ECGDetailFragment.Callbacks hook, stores the
 * bitmap and reveals the share menu item. Choosing that item writes the bitmap to a PNG in the
 * cache directory, wraps it in a FileProvider URI and opens a chooser. Errors in these steps are
 * posted as stack traces through LogErrorEventHandler, whose reply is shown in a toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An activity representing a single ECGDetail.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link com.obvenix.healthmonitor.ccxmonitor.ECGDetailFragment}.
 */
public class ECGDetailActivity extends FragmentActivity
        implements ECGDetailFragment.Callbacks {

    public static final String EXTRA_IMAGE = "extra_image";
    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * These keys are read from the intent extras and reused as the fragment's argument keys.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_SESSION_ID = "session_id";
    public static final String ARG_ITEM_CRR = "crr";
    private static final String TAG = ECGDetailActivity.class.getSimpleName();
    private ImageFetcher mImageFetcher;
    private Context mContext;
    private ShareActionProvider mShareActionProvider;
    /**
     * Null until onImageDone delivers an image; createShareIntent writes whatever it holds at the
     * time of the tap.
     */
    private Bitmap bitmap;
    /**
     * Kept from the inflated menu so onImageDone can make the share item visible later.
     */
    private MenuItem shareBtn;
    private String serverErrorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_detail);
        mContext = this;

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            try {

                Bundle arguments = new Bundle();
                int itemId = 0;
                if (getIntent().hasExtra(ARG_SESSION_ID)) {
                    Bundle extras = getIntent().getExtras();
                    // The session id arrives as a String extra and is parsed to a long, and it
                    // takes precedence over the item id when both are present. A missing or
                    // non-numeric value throws, and the catch logs the error instead of adding the
                    // fragment.
                    long sessionId = Long.parseLong(extras.getString(ARG_SESSION_ID));

                    arguments.putLong(ARG_SESSION_ID, sessionId);
                    Toast.makeText(this, "Session ID : " + sessionId, Toast.LENGTH_LONG).show();
                } else {
                    // Falls back to 0 when the intent has no item id either.
                    itemId = getIntent().getIntExtra(ARG_ITEM_ID, 0);
                    arguments.putInt(ARG_ITEM_ID, itemId);
                }

                ECGDetailFragment fragment = new ECGDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.ecg_detail_container, fragment)
                        .commit();
            }
            catch(Exception ex)
            {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                final String exceptionAsStrting = writer.toString();
                // Same reporting path as the other catch blocks: the stack trace is the POST body,
                // and the user number, with CR, LF and tab runs removed, goes in the query.
                new com.obvenix.healthmonitor.ccxmonitor.ECGDetailActivity.LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""),"POST",null,null, exceptionAsStrting,TAG).execute();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ecg_detail, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        if (item != null) {
            shareBtn = item;
        }
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.menu_item_share) {
            Intent shareIntent = createShareIntent();
            // Null means saving the file or building the URI failed and was already logged, so
            // nothing opens.
            if (shareIntent != null) {
                startActivity(Intent.createChooser(shareIntent, "Choose action"));
            }
        }

        // Every item, share included, is also passed on to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onImageDone(Bitmap bitmap) {
        // Stored for a later share tap; the share item appears only once shareBtn has been
        // captured from the menu.
        this.bitmap = bitmap;
        if (shareBtn != null) {
            shareBtn.setVisible(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Closes the screen and requests portrait orientation; returning true marks up-navigation
        // as handled here.
        finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
    }

    // Writes the bitmap to a PNG in the cache dir; returns null if writing fails
    private File saveBitmap(Bitmap bitmap) {
        // Always uses the single name temp.png in the app cache directory, so each share
        // overwrites the previous image.
        File path = this.getBaseContext().getCacheDir();
        String fileName = "temp.png";
        File tempFile = new File(path, fileName);
        if (tempFile.exists()) {
            tempFile.delete();
            tempFile = new File(path, fileName);
        }
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            // The stream is closed here and again in finally; a second close of a FileOutputStream
            // does nothing.
            outStream.close();
            return tempFile;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            final String exceptionAsStrting = writer.toString();
            new com.obvenix.healthmonitor.ccxmonitor.ECGDetailActivity.LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""),"POST",null,null, exceptionAsStrting,TAG).execute();
            // A null return makes the FileProvider call in createShareIntent fail, and that
            // failure is caught there.
            return null;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {

            }
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = null;
        try {
            // getUriForFile needs this authority to be configured as a FileProvider that covers
            // the cache directory; otherwise it throws, and the catch below returns null.
            Uri contentUri = FileProvider.getUriForFile(this, "com.obvenix.healthmonitor.ccxmonitor.fileprovider", saveBitmap(bitmap));
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType("image/png");
            // Grants the chosen receiving app read access to the content URI; without it that app
            // could not open the file.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch(Exception ex)
        {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            final String exceptionAsStrting = writer.toString();
            new com.obvenix.healthmonitor.ccxmonitor.ECGDetailActivity.LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""),"POST",null,null, exceptionAsStrting,TAG).execute();
            return null;
        }
        return shareIntent;
    }

    /**
     * Same single-request logger as in the device screen: param is appended as the query, and the
     * reply is shown under the generic error message.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {

        private String result = null;
        private String webServiceUrl = "";
        private Exception e = null;
        private String param;
        private String TAG;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private byte[] bodyData = null;

        public LogErrorEventHandler() {
        }

        public LogErrorEventHandler(String _webServiceUrl, String _param, String _TAG) {
            this.webServiceUrl = _webServiceUrl;
            param = _param;
            TAG = _TAG;
        }

        public LogErrorEventHandler(String _webServiceUrl, String _param, String _webMethod, String _contentType, String _acceptType, String _stringBodyData, String _TAG) {
            this.webServiceUrl = _webServiceUrl;
            param = _param;
            TAG = _TAG;
            this.webMethod = _webMethod;
            this.contentType = _contentType;
            this.acceptType = _acceptType;
            this.bodyData = _stringBodyData.getBytes();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Example: a url U and param mn=123 give U?mn=123; neither part is encoded.
            String newUrl = this.webServiceUrl + "?" + param;
            try {
                this.result = Utilities.executeWebServiceCall(newUrl, this.webMethod, this.contentType, this.acceptType, this.bodyData, TAG);

            } catch (Exception ex) {
                this.e = ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {


            // A null reply becomes an empty string below, so the toast then shows only the generic
            // message.
            ECGDetailActivity.this.serverErrorId = getResult();

            if (ECGDetailActivity.this.serverErrorId != null && ECGDetailActivity.this.serverErrorId != "") {
                serverErrorId = ECGDetailActivity.this.serverErrorId;
            } else {
                ECGDetailActivity.this.serverErrorId = "";
            }

            // Shown after every logging attempt, even when the request itself failed.
            Toast.makeText(mContext, getString(R.string.generic_system_error_message) + "\n" + ECGDetailActivity.this.serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return result;
        }

        /**
         * Valid only after a failed call; e is null when the request succeeded.
         */
        public String getError() {
            return e.getMessage();
        }

    }
}
