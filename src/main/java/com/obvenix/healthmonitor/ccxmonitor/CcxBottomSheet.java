/*
 * Hosts a list whose item taps open a bottom sheet menu. onItemClick passes the tapped position to
 * showDialog, so the framework calls onCreateDialog with that position as the dialog id. The sheet
 * is titled from the adapter item at that id and has a round icon cut from a drawable. Each menu
 * choice reports the item text and the chosen menu id to onClick, which shows a Toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cocosw.bottomsheet.BottomSheet;
import com.cocosw.bottomsheet.BottomSheetHelper;

public class CcxBottomSheet extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private int action;
    private ArrayAdapter<String> adapter;
    private BottomSheet sheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, because a theme set
        // afterwards does not style views that already exist.
        if (getIntent().getBooleanExtra("style", false)) {
            setTheme(R.style.BotttomSheetTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_bottomsheet_menu);
        // Stores the launching intent's flags, not an extra.
        action = getIntent().getFlags();
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button closes the activity, and the event is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The list position becomes the managed dialog id. onCreateDialog runs only the first time
        // an id is shown, and later taps on that position reuse the same sheet.
        showDialog(position);
    }

    /**
     * Crops the image to a centred square, then rounds it into a circle. Example: a 200x100 image
     * is cut from x = 100 - 50 = 50, giving a 100x100 square with corner radius 50.
     */
    private Drawable getRoundedBitmap(int resource) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resource);
        Bitmap squareBitmap = null;
        if (bm.getWidth() >= bm.getHeight()) {
            squareBitmap = Bitmap.createBitmap(bm, bm.getWidth() / 2 - bm.getHeight() / 2, 0, bm.getHeight(), bm.getHeight());
        } else {
            squareBitmap = Bitmap.createBitmap(bm, 0, bm.getHeight() / 2 - bm.getWidth() / 2, bm.getWidth(), bm.getWidth());
        }
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), squareBitmap);
        dr.setCornerRadius(squareBitmap.getWidth() / 2);
        dr.setAntiAlias(true);
        return dr;
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        sheet = new BottomSheet.Builder(this).icon(getRoundedBitmap(R.drawable.add)).title("To " + adapter.getItem(id)).sheet(R.menu.menu_member_option).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The captured id is the list position, so the choice reports the same item named
                // in the sheet title.
                CcxBottomSheet.this.onClick(adapter.getItem(id), which);
            }
        }).build();
        return sheet;
    }

    private BottomSheet.Builder getShareActions(String title) {

        // Builds a plain-text send intent that carries the given text, for BottomSheetHelper to
        // turn into a share sheet builder.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, title);
        return BottomSheetHelper.shareAction(this, share);
    }

    /**
     * Maps the chosen menu item id to a Toast naming the target; ids not listed do nothing.
     */
    void onClick(String target, int which) {
        switch (which) {
            case R.id.change_picture:
                Toast.makeText(this, "Call to " + target, Toast.LENGTH_LONG).show();
                break;
            case R.id.change_device:
                Toast.makeText(this, "Help me!", Toast.LENGTH_LONG).show();
                break;
            case R.id.delete_member:
                Toast.makeText(this, "Share to " + target, Toast.LENGTH_LONG).show();
                break;
            case R.id.permissions:
                Toast.makeText(this, "Upload for " + target, Toast.LENGTH_LONG).show();
                break;

        }
    }
}
