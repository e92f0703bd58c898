/*
 * A dialog for renaming a geofence and choosing whether it is an inside or an outside fence.
 * newInstance packs the current name, type and list position into the fragment arguments, onCreate
 * unpacks them, and onCreateView pre-fills the form and wires the buttons. Save hands the new
 * values back to the host activity through OnGeofenceEditListener; onAttach requires the activity
 * to implement it and onDetach drops it. Exceptions in the lifecycle steps are posted as stack
 * traces to an error-logging web service, followed by a generic error toast carrying the server's
 * reply.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * {@link DialogFragment} subclass.
 * Use the {@link EditGeofenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditGeofenceFragment extends DialogFragment {
    private static final String TAG = "EditGeoFenceFragment";
    // the fragment initialization parameters
    private static final String ARG_FENCE_NAME = "name";
    private static final String ARG_FENCE_TYPE = "inOut";
    private static final String ARG_POSITION = "position";

    private String fenceName;
    private boolean fenceType;
    /**
     * Index of the edited fence in the host's list. It is passed back unchanged so the host can
     * match the edit to its entry.
     */
    private int position;

    private Button save, cancel;
    private EditText name;
    private RadioGroup inOut;
    private static Context msContext;
    private OnGeofenceEditListener mListener;
    private String serverErrorId = "";

    private Context mContext;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditGeofenceFragment.
     */
    public static EditGeofenceFragment newInstance(String name, boolean inOut, int position) {
        // If building the arguments throws, the method returns null instead of a fragment, so a
        // caller may receive null.
        try {
            EditGeofenceFragment fragment = new EditGeofenceFragment();
            Bundle args = new Bundle();
            args.putString(ARG_FENCE_NAME, name);
            args.putBoolean(ARG_FENCE_TYPE, inOut);
            args.putInt(ARG_POSITION, position);
            fragment.setArguments(args);

            return fragment;
        } catch (Exception ex) {

        }
        return null;
    }

    public EditGeofenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the error path, where the logging task takes its URL string and its toast
        // context from it.
        mContext = getActivity();
        try {
            // With no arguments the fields keep their defaults: a null name, the outside type and
            // position 0.
            if (getArguments() != null) {
                fenceName = getArguments().getString(ARG_FENCE_NAME);
                fenceType = getArguments().getBoolean(ARG_FENCE_TYPE);
                position = getArguments().getInt(ARG_POSITION);
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
            logError.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_geofence, container, false);
        save = (Button) view.findViewById(R.id.saveBtn);
        cancel = (Button) view.findViewById(R.id.cancelBtn);
        name = (EditText) view.findViewById((R.id.geoFenceName));
        inOut = (RadioGroup) view.findViewById(R.id.inOutRadio);

        name.setText(fenceName);
        // true selects the in button and false the out button; Save reads the same mapping back.
        inOut.check((fenceType) ? R.id.in : R.id.out);

        try {

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name keeps the dialog open, shows a toast and moves focus back to
                    // the name field.
                    if (name.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Please set Geo-Fence name", Toast.LENGTH_LONG).show();
                        name.requestFocus();
                        return;
                    }
                    // In the demo app, or when no listener is attached, Save does nothing and the
                    // dialog stays open. Otherwise approved is always passed as true from here.
                    if (!CcxGlobals.getInstance().isDemoApp()) {
                        if (mListener != null) {
                            // The inOut value is true only when the in button is checked, so
                            // picking out and pressing Save sends false.
                            mListener.onGeofenceEdit(position, true, name.getText().toString(), inOut.getCheckedRadioButtonId() == R.id.in);
                            dismiss();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
            logError.execute();
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // A window feature must be requested before the window gets its content. Requesting it
            // on the dialog just created by the superclass removes the dialog's title bar.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            LogErrorEventHandler logError = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG);
            logError.execute();
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host activity that doesn't implement the listener makes attaching fail at once,
            // rather than saves being dropped later.
            mListener = (OnGeofenceEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference cleared, the null check in the Save handler ignores any tap that
        // arrives after detaching.
        mListener = null;
    }

    public interface OnGeofenceEditListener {
        public void onGeofenceEdit(int position, boolean approved, String name, boolean inOut);
    }

    /**
     * Posts an error report in the background, then shows the generic error toast with the
     * server's reply after a newline.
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
            String url = webServiceUrl;
            if (param != null && !param.isEmpty()) {
                // Joins the param with & when the URL already has a query and with ? otherwise. A
                // null or empty param leaves the URL as it is; for example, a base with no query
                // and the param mn=123 gives base?mn=123.
                url += (url.contains("?") ? "&" : "?") + param;
            }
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
            // A null reply is shown as an empty string rather than the word null.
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
