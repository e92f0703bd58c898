/*
 * Lets the user replace the selected member's photo: the three previews first load the current
 * photo, and then a camera shot or gallery pick becomes the new image. setThumbNailImages
 * compresses the chosen bitmap three times into byte arrays and files, shows it in the previews
 * and enables the upload button. SetMemberPhotoTask then posts the arrays as sizes S, M and L,
 * reports the reply and closes the screen. The bitmap, the three byte arrays, the destination
 * files and toAllowUpload are shared between the result handlers, the upload task and onDestroy,
 * so a pick must finish before an upload is allowed.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.utility.ImageCache;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : Add Photo's to members
 *
 */
public class MemberPhotoUploadActivity extends FragmentActivity {

    public static final String EXTRA_IMAGE = "extra_image";
    private static final String TAG = "MemberPhotoUploadAct";
    /**
     * Public and static, so other code can read it after this screen closes; onCreate resets it to
     * false, and only a successful upload sets it to true.
     */
    public static boolean HAS_NEW_PHOTO_UPLOADED = false;
    private static final String IMAGE_CACHE_DIR = "images";

    private ImageButton btn_camera, btn_galery;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose the handler for the returned intent.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private ImageView memberPhoto100, memberPhoto80, memberPhoto60;
    private SetMemberPhotoTask setMemberPhotoTask = null;
    private ImageButton btnUpload, btnCancel;
    private Bitmap bitmap = null, thumbnail_100 = null, thumbnail_80 = null, thumbnail_60 = null;
    private File destination_100 = null, destination_80 = null, destination_60 = null;
    /**
     * Request bodies for the three upload calls; set only when the matching compress call
     * succeeds, and kept from an earlier pick when a later pick fails.
     */
    byte[] thumbnail_100_byteArray = null, thumbnail_80_byteArray = null, thumbnail_60_byteArray = null;
    private View mProgressView;
    private TextView member_photo_upload_header_text;
    /**
     * Gates the upload button: cleared when a new result arrives and set again only at the end of
     * setThumbNailImages.
     */
    private boolean toAllowUpload = false;
    private Context mContext;
    ImageCache.ImageCacheParams cacheParams = null;
    ImageFetcher mImageFetcher = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_photo_upload);
        mContext = MemberPhotoUploadActivity.this;

        mProgressView = (ProgressBar) findViewById(R.id.progressbar);
        // The static flag outlives the activity, so each new visit starts with no upload recorded.
        HAS_NEW_PHOTO_UPLOADED = false;

        member_photo_upload_header_text = (TextView) findViewById(R.id.member_photo_upload_header_text);
        btnUpload = (ImageButton) findViewById(R.id.btnUploadPhoto);
        btnCancel = (ImageButton) findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uploads run only outside the demo app and only after a successful pick, so a tap
                // before any photo is chosen does nothing.
                if (!CcxGlobals.getInstance().isDemoApp() && toAllowUpload) {
                    setMemberPhotoTask = new SetMemberPhotoTask();
                    setMemberPhotoTask.execute((Void) null);
                }
            }
        });

        memberPhoto100 = (ImageView) findViewById(R.id.memberPhoto100);
        memberPhoto80 = (ImageView) findViewById(R.id.memberPhoto80);
        memberPhoto60 = (ImageView) findViewById(R.id.memberPhoto60);

        mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
        mImageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
        // Each preview first shows the selected member's current photo, looked up in the icon URL
        // array at the selected member index.
        if(memberPhoto100!=null) mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], memberPhoto100);
        else mImageFetcher.loadImage(BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo), memberPhoto100);
        if(memberPhoto80!=null) mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], memberPhoto80);
        else mImageFetcher.loadImage(BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo), memberPhoto80);
        if(memberPhoto60!=null) mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], memberPhoto60);
        else mImageFetcher.loadImage(BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo), memberPhoto60);


        btn_camera = (ImageButton) findViewById(R.id.btn_camera);

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no output location given, the camera app returns a small bitmap in the
                // result extras, which onCaptureImageResult reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        });

        btn_galery = (ImageButton) findViewById(R.id.btn_galery);
        btn_galery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The chooser lets the user pick which gallery app answers; the picked image comes
                // back as a content URI in the result data.
                startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
            }
        });

        if(member_photo_upload_header_text!=null) member_photo_upload_header_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

    }

    /**
     * Offers the same camera and gallery choices as the two buttons in a single dialog, using the
     * same request codes, so results go through the same onActivityResult path.
     */
    private void selectImage() {

        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(MemberPhotoUploadActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The choice is matched by its label text, so renaming an entry in items also
                // needs the matching string changed here.
                if (items[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the earlier previews, and with them the right to upload them.
        if (resultCode == RESULT_OK) {
            // Clearing the flag first means a pick that fails to load leaves upload blocked, even
            // though the earlier previews stay on screen.
            toAllowUpload = false;
            if (requestCode == SELECT_FILE) onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA) onCaptureImageResult(data);
        }
    }

    private void onCaptureImageResult(Intent data) {

        // Reads the thumbnail bitmap the camera app puts under the "data" extra.
        bitmap = (Bitmap) data.getExtras().get("data");
        setThumbNailImages();
    }

    private void onSelectFromGalleryResult(Intent data) {

        InputStream inputStream = null;

        try {
            Uri uri = Uri.parse(data.getDataString());
            inputStream = getContentResolver().openInputStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at 1/32 of each side: a 4096x3072 photo becomes 128x96, which keeps memory
	        // low and makes the upload small.
	        options.inSampleSize = 32;
	        // decodeStream returns null for data it cannot decode. The later compress call then
	        // throws, and the catch below reports it, leaving the earlier previews and bytes in
	        // place.
	        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
	        inputStream.close();

            setThumbNailImages();
        } catch (Exception e) {
            Toast.makeText(mContext, "Failed to load photo. . . ", Toast.LENGTH_LONG).show();
        } finally {
            try {
                if(inputStream != null) inputStream.close();
            }
            catch (Exception e){

            }
        }
    }

    @Override
    public void onDestroy() {

        // cancel(true) may interrupt the background thread; onPostExecute is then not called, so
        // the screen is not finished a second time.
        if (setMemberPhotoTask != null && setMemberPhotoTask.getStatus() != AsyncTask.Status.FINISHED) {
            setMemberPhotoTask.cancel(true);
        }

        // Removes the temporary PNG files written by setThumbNailImages so they do not remain on
        // external storage after the screen closes.
        if (destination_100 != null) {
            try {
                if (destination_100.exists()) {
                    destination_100.delete();
                }
                destination_100 = null;
            } catch (Exception e) {
            }
        }
        if (destination_80 != null) {
            try {
                if (destination_80.exists()) {
                    destination_80.delete();
                }
                destination_80 = null;
            } catch (Exception e) {
            }
        }
        if (destination_60 != null) {
            try {
                if (destination_60.exists()) {
                    destination_60.delete();
                }
                destination_60 = null;
            } catch (Exception e) {
            }
        }
        // Drops the bitmap references so the activity no longer holds the decoded image.
        if (thumbnail_100 != null) thumbnail_100 = null;
        if (thumbnail_80 != null) thumbnail_80 = null;
        if (thumbnail_60 != null) thumbnail_60 = null;
        if (bitmap != null) bitmap = null;
        super.onDestroy();
    }
    /*
     * Compresses the selected bitmap at three qualities, writes each to external storage,
     * keeps the bytes for upload and shows the previews.
     */

    private void setThumbNailImages() {

        ByteArrayOutputStream byteArrayOutputStream100 = new ByteArrayOutputStream();
        ByteArrayOutputStream byteArrayOutputStream80 = new ByteArrayOutputStream();
        ByteArrayOutputStream byteArrayOutputStream60 = new ByteArrayOutputStream();
        // All three thumbnails refer to the one selected bitmap; only the quality value passed to
        // compress differs among them.
        thumbnail_100 = bitmap;
        thumbnail_80 = bitmap;
        thumbnail_60 = bitmap;

        if (thumbnail_100.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream100)) {

        	FileOutputStream fileOutputStream = null;
            // Fixed file names at the root of external storage, so each new pick overwrites the
            // files from the one before.
            destination_100 = new File(Environment.getExternalStorageDirectory() + "/capture_100.png");
            // The bytes kept for upload are set before the file write, so a failed write does
            // not keep them from being uploaded.
            thumbnail_100_byteArray = byteArrayOutputStream100.toByteArray();
            try {
                // If the file already exists, createNewFile returns false and the FileOutputStream
                // still truncates and rewrites it.
                destination_100.createNewFile();
                fileOutputStream = new FileOutputStream(destination_100);
                fileOutputStream.write(byteArrayOutputStream100.toByteArray());
                byteArrayOutputStream100.flush();
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                try {
                    byteArrayOutputStream100.close();
                    if(fileOutputStream != null) fileOutputStream.close();
                }catch (Exception e){

                }
            }
        }
        if (thumbnail_80.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream80)) {

        	FileOutputStream fileOutputStream = null;
            destination_80 = new File(Environment.getExternalStorageDirectory() + "/capture_80.png");
            // Same pattern as the 100 quality block: bytes are kept first, then written to
            // capture_80.png.
            thumbnail_80_byteArray = byteArrayOutputStream80.toByteArray();
            try {
                destination_80.createNewFile();
                fileOutputStream = new FileOutputStream(destination_80);
                fileOutputStream.write(byteArrayOutputStream80.toByteArray());
                byteArrayOutputStream100.flush();
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                try{
                    byteArrayOutputStream80.close();
                    if(fileOutputStream != null) fileOutputStream.close();
                }catch (Exception e){

                }
            }
        }
        if (thumbnail_60.compress(Bitmap.CompressFormat.PNG, 60, byteArrayOutputStream60)) {

        	FileOutputStream fileOutputStream = null;
            destination_60 = new File(Environment.getExternalStorageDirectory() + "/capture_60.png");
            // Same pattern again for the 60 quality copy, which is the one sent as size S.
            thumbnail_60_byteArray = byteArrayOutputStream60.toByteArray();
            try {
                destination_60.createNewFile();
                fileOutputStream = new FileOutputStream(destination_60);
                fileOutputStream.write(byteArrayOutputStream60.toByteArray());
                byteArrayOutputStream60.flush();
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                try{
                    byteArrayOutputStream60.close();
                    fileOutputStream.close();
                }catch (Exception e){

                }
            }
        }
        // Previews are shown whether or not each compress or file write succeeded.
        memberPhoto100.setImageBitmap(thumbnail_100);
        memberPhoto80.setImageBitmap(thumbnail_80);
        memberPhoto60.setImageBitmap(thumbnail_60);
        // Reached only when no exception escaped above, so upload unlocks only after a bitmap has
        // been processed.
        toAllowUpload = true;
    }
    /*
     * Represents an asynchronous set member photo task used to set photo for the selected member.
     */

    private class SetMemberPhotoTask extends AsyncTask<Void, Void, Boolean> {

        String param;
        String result = null;
        /**
         * Holds any exception from the background thread so onPostExecute, on the UI thread, can
         * choose the failure message.
         */
        private Exception e = null;

        SetMemberPhotoTask() {
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress view is visible while
            // the three posts run.
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Three sequential POSTs for sizes S, M and L; result keeps only the last reply,
                // and an exception in one skips the remaining calls.
                result = Utilities.executeWebServiceCall(getString(R.string.SetMemberPhoto) + "?userid=" + CcxGlobals.getInstance().getSelectedMemberUserId() + "&size=S", "POST", null, null, thumbnail_60_byteArray, TAG);
                result = Utilities.executeWebServiceCall(getString(R.string.SetMemberPhoto) + "?userid=" + CcxGlobals.getInstance().getSelectedMemberUserId() + "&size=M", "POST", null, null, thumbnail_80_byteArray, TAG);
                result = Utilities.executeWebServiceCall(getString(R.string.SetMemberPhoto) + "?userid=" + CcxGlobals.getInstance().getSelectedMemberUserId() + "&size=L", "POST", null, null, thumbnail_100_byteArray, TAG);
            } catch (Exception e) {
                this.e = e;
            }
            // Always true; the outcome travels in the e and result fields instead of the return
            // value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean params) {

            if (e == null) {

                try {
                    // A null reply becomes an empty string, which falls to the success branch
                    // below.
                    result = (result == null ? "" : result.trim());
                    // A reply starting with a bracket or brace is treated as an error payload. Any
                    // other reply, including an empty one, counts as success, sets the static
                    // flag and clears the cached photos, so screens fetch the new one.
                    if (result.trim().startsWith("[") || result.trim().startsWith("{")) {
                        // A reply starting with "[" is not a JSON object, so this constructor
                        // throws JSONException and the failure toast is shown.
                        JSONObject jsonobj = new JSONObject(result);
                        // A JSON object lacking either errorId or message shows no toast at all,
                        // yet the screen still finishes below.
                        if (jsonobj.has("errorId") && jsonobj.has("message")) {
                            jsonobj.getString("errorId");
                            String message = jsonobj.getString("message");
                            if (message != null && !message.isEmpty()) {
                                message = message.trim();
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } else {
                                // Reached for an empty message; the empty string does not start
                                // with the prefix, so the generic error toast is shown.
                                if (!message.startsWith("exceptions.managedexceptions"))
                                    Toast.makeText(mContext, "System Error. Photo Upload Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(mContext, "Successfully Uploaded. . .", Toast.LENGTH_LONG).show();
                        HAS_NEW_PHOTO_UPLOADED = true;
                        // Clears the fetcher's cache so later image loads fetch the member's photo
                        // again instead of showing a cached copy.
                        mImageFetcher.clearCache();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Failed to Upload Photo. . . ", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Failed to Upload Photo. . . ", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, "Failed to Upload Photo. . . ", Toast.LENGTH_LONG).show();
            }
            // Every outcome, success or failure, hides progress, returns RESULT_OK and closes the
            // screen.
            showProgress(false);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {

        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Restores a transparent background when hidden, so the view leaves nothing drawn over
            // the layout.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }
}
