/*
 * Hosts whichever fragment has been placed in the shared CcxGlobals.INVOKE_FRAGMENT slot. onCreate
 * sets up the custom action bar, then adds that fragment to the content area and hands it the
 * launching intent's extras as arguments. Callers must fill the slot before starting this
 * activity; if it is null, no fragment is added. Navigating up finishes the activity and clears
 * the slot, except when the fragment is a NewUserFragment, where the process itself is ended.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obvenix.healthmonitor.ccxmonitor.common.logger.Log;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;

public class MemberFragmentActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String TAG = "MemberFragmentActivity";
	private static final String IMAGE_CACHE_DIR = "images";

	private CcxGlobals ccxGlobals = CcxGlobals.getInstance();
	private Context mContext;
	private RecyclingImageView selectedmemberimageview = null;
	private TextView usernameview = null;
	private Fragment fragment;
	private View viewActionBar;

	public TextView textviewTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		ActionBar ccxActionbar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "");
		
		ccxActionbar.setDisplayUseLogoEnabled(false);
		ccxActionbar.setDisplayHomeAsUpEnabled(false);
		
		ImageView mActionbarLogo = (ImageView)ccxActionbar.getCustomView().findViewById(R.id.generic_icon);

		// The tag lookup stops the fragment from being added a second time when the activity is
		// recreated and the fragment manager has already restored it.
		if(getSupportFragmentManager().findFragmentByTag(TAG) == null && CcxGlobals.INVOKE_FRAGMENT != null) {
			FragmentTransaction fragmentTransaction =  getSupportFragmentManager().beginTransaction();
            Bundle bun=  getIntent().getExtras();
            if(bun!=null){
            	// Arguments are set on the shared fragment instance, so the extras of the latest
            	// intent replace whatever it carried before.
            	CcxGlobals.INVOKE_FRAGMENT.setArguments(bun);
            	Log.i("MemberFragmentAct", "bundle found . .. Forwarding to the Fragment");
            } else{
            	 Log.i("MemberFragmentAct", "bundle Not found . .." );
            }
                
            fragmentTransaction.add(android.R.id.content, CcxGlobals.INVOKE_FRAGMENT, TAG);
			fragmentTransaction.commit();
		}
	}
    @Override
    public boolean onNavigateUp() {
        // For NewUserFragment, the activity registered in CcxGlobals is finished and System.exit
        // ends the whole process instead of returning to a previous screen.
        if(CcxGlobals.INVOKE_FRAGMENT != null && CcxGlobals.INVOKE_FRAGMENT instanceof NewUserFragment){
            CcxGlobals.getInstance().getFragmentActivity().finish();
            System.exit(0); 
            this.finish();
            return true;
        }
        finish();
        // Clearing the slot means a later launch adds no fragment unless the caller sets the slot
        // again.
        CcxGlobals.INVOKE_FRAGMENT = null;
        return true;
    }
}
