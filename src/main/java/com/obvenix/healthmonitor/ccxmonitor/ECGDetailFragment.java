/*
 * Shows one ECG recording. It takes a session id from the fragment arguments, downloads that
 * session's ECG image on a background task, and displays it in a zoomable image view with the
 * recording's date, time and CRR. The fragment is retained across configuration changes, so the
 * downloaded bitmap and the running task live in fields that outlive the view, and onCreateView
 * shows whichever of them exists. When the image arrives, the host activity is told through
 * Callbacks. Exceptions in the lifecycle steps or the download are posted as a stack trace to a
 * logging web service, and the user then sees a generic error toast that carries the server's
 * reply.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.EcgList;
import com.obvenix.healthmonitor.ccxmonitor.ui.TouchImageView;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A fragment representing a single ECG detail screen.
 */
public class ECGDetailFragment extends Fragment {
    private static final String TAG = ECGDetailFragment.class.getSimpleName();
    private Context mContext;
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_SESSION_ID = "session_id";
    public static final String ARG_ITEM_CRR = "crr";
    /**
     * Non-null only while a download is pending, because onPostExecute sets it back to null.
     * onCreateView relies on this to tell a running download from one that has finished.
     */
    private GetImageTask imageTask = null;
    /**
     * Defaults to a no-op so onImageDone can be called without a null check; onAttach replaces it
     * with a host activity that implements Callbacks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private View mProgressView;
    private TouchImageView ecg;
    /**
     * Written by the background task and kept across rotations because the instance is retained;
     * null means the image is not loaded yet or the service returned none.
     */
    private Bitmap bmp;
    /**
     * Last reply from the error-logging service, appended to the error toast.
     */
    private String serverErrorId = "";

    /**
     * The ECG item this fragment is presenting.
     */
    private EcgList.EcgItem mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ECGDetailFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement Callbacks keeps the no-op default instead of failing.
        if (context instanceof Callbacks) mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate does not run again after a rotation, so the
        // download starts once and its result stays in bmp for the next view.
        setRetainInstance(true);
        mContext = getActivity();
        try {
            // A session id takes precedence, and the item id is used only when no session id is
            // given. For a session id of 42 the task requests the getEcg URL with ?sessionid=42
            // appended.
            if (getArguments().containsKey(ARG_SESSION_ID)) {
                imageTask = new GetImageTask("sessionid=" + getArguments().getLong(ARG_SESSION_ID));
                imageTask.execute((Void) null);
            }
            else if (getArguments().containsKey(ARG_ITEM_ID)) {
                // A missing arguments bundle, or an id absent from EcgList.ITEM_MAP, raises an
                // exception here; the catch below reports it instead of letting it crash the
                // fragment.
                mItem = EcgList.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));
                imageTask = new GetImageTask("sessionid=" + mItem.session);
                imageTask.execute((Void) null);
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            // Sends the stack trace as the request body. The user number goes in the mn query
            // parameter after runs of carriage returns, newlines and tabs are stripped from it.
            LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
            logError.execute();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ecg_detail, container, false);

        ecg = (TouchImageView) rootView.findViewById(R.id.ecg_img);
        mProgressView = rootView.findViewById(R.id.progressbar);

        try {
            // mItem is set only on the item-id path, so a fragment opened by session id shows no
            // date, time or CRR.
            if (mItem != null) {
                ((TextView) rootView.findViewById(R.id.ecg_detail1)).setText(Utilities.DATE.format(mItem.date.getTime()));
                ((TextView) rootView.findViewById(R.id.ecg_detail2)).setText(Utilities.TIME.format(mItem.date.getTime()).toUpperCase());
                ((TextView) rootView.findViewById(R.id.ecg_crr)).setText("CRR: " + mItem.crr);
            }
            // The download began in onCreate, before this view existed, so its onPreExecute found
            // no progress view. The progress bar is therefore shown here if the task is still
            // running.
            if (bmp != null) {
                ecg.setImageBitmap(bmp);
            }
            else if (imageTask != null) {
                showProgress(true);
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
            logError.execute();
        }

        return rootView;
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // mProgressView is null until onCreateView runs, which is the case when the task's
        // onPreExecute fires from onCreate.
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    public class GetImageTask extends AsyncTask<Void, Void, Boolean> {
        String param;
        private Exception e = null;

        GetImageTask(String p) {
            param = p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread. The bitmap goes straight into the fragment's bmp field,
            // and any exception is held in e so that onPostExecute can report it on the main
            // thread. onPostExecute does not read the returned flag.
            String url = getString(R.string.getEcg) + "?" + param;
            try {
                bmp = Utilities.executeBitmapWebService(url, "GET", null, null, null, TAG);
            } catch (Exception ex) {
                e = ex;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a later onCreateView treats the download as finished whatever the
            // outcome.
            imageTask = null;
            try {
                if (e != null) {
                    // Rethrowing sends a download failure through the same reporting catch as a
                    // display failure.
                    throw e;
                } else {
                    // A null bitmap with no exception means the service returned no image for this
                    // session.
                    if (bmp == null) {
                        Toast.makeText(getActivity(), "No ECG Found ", Toast.LENGTH_LONG).show();
                    } else {
                        ecg.setImageBitmap(bmp);
                        mCallbacks.onImageDone(bmp);
                    }
                }
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String stacktrace = sw.toString();
                LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
                logError.execute();
            }
            // Runs after success, an empty result or an error alike, so the spinner is always
            // hidden at the end.
            showProgress(false);
        }
    }

    /**
     * A callback interface that lets the host be notified when the ECG
     * image has been loaded.
     */
    public interface Callbacks {
        /**
         * Callback for when an image is done.
         */
        public void onImageDone(Bitmap bmp);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onImageDone(Bitmap bmp) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) asks AsyncTask to interrupt the worker thread, and onPostExecute is then
        // not called for that task.
        if (imageTask != null && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
            imageTask.cancel(true);
        }
    }

    /**
     * Posts an error report in the background and then shows the generic error toast with the
     * server's reply appended. This file uses only the seven-argument constructor, which turns the
     * body string into bytes for the request.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
        private String result;
        private String webServiceUrl = "";
        private Exception e = null;
        private String param;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private String TAG;
        private byte[] bodyData = null;

        public LogErrorEventHandler() {
            result = null;
        }

        public LogErrorEventHandler(String url, String p, String t) {
            super();
            result = null;
            webServiceUrl = url;
            param = p;
            TAG = t;
        }

        public LogErrorEventHandler(String url, String p, String wm, String ct, String at, String b, String t) {
            super();
            result = null;
            webServiceUrl = url;
            param = p;
            TAG = t;
            webMethod = wm;
            contentType = ct;
            acceptType = at;
            bodyData = b.getBytes();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // The param is joined with a bare question mark, so for a param of mn=123 the request
            // goes to the LogIssue URL followed by ?mn=123.
            String url = webServiceUrl + "?" + param;
            try {
                result = Utilities.executeWebServiceCall(url, webMethod, contentType, acceptType, bodyData, TAG);
            } catch (Exception ex) {
                this.e = ex;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            serverErrorId = getResult();
            // A null reply becomes an empty string, so nothing follows the newline in the toast.
            serverErrorId = (serverErrorId != null && serverErrorId != "") ? serverErrorId : "";
            Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return this.result;
        }

        public String getError() {
            return this.e.getMessage();
        }
    }
}
