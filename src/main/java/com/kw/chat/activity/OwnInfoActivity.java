/*
 * Lets the signed-in user view and edit their own chat profile and replace its avatar. onCreate
 * registers myInfoListener with ChatikService and calls nickServInfo for the current nick, and the
 * listener fills the form through updateView. The save button sends only the changed fields back
 * through ChatikService.nickServSet. An avatar change goes through a dialog menu, permission
 * checks, the camera or gallery, and onActivityResult, which crops the picture to a centered
 * square, writes it as JPEG to tmpFile and shows a preview panel. The panel's send button starts
 * SendAvatarTask, which calls a photo web service over HTTP with a shared cookie table and then
 * sets the nick's avatar to the uploaded image.
 */
package com.kw.chat.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.IrcListeners;
import com.kw.chat.R;
import com.kw.chat.entries.NickInfo;
import com.kw.chat.utils.FormatUtil;
import com.kw.chat.utils.MsgUtils;
import com.kw.chat.utils.Prefs;
import com.kw.chatik.ChatikApi;
import com.kw.utils.Errors;
import com.kw.utils.MenuArrayAdapter;
import com.kw.utils.MultipartUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity informacji o użytkowniku.
 * Użytkownik może zmieniać własne dane oraz awatar.
 */
public class OwnInfoActivity extends AppCompatActivity {

    private static final String TAG = OwnInfoActivity.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Serves as both the permission request code and the startActivityForResult code, so
     * onRequestPermissionsResult and onActivityResult each branch on it independently; the same
     * holds for GET_RESULT_GALLERY.
     */
    private static final int GET_RESULT_CAM = 0;        //result od kamery
    private static final int GET_RESULT_GALLERY = 1;    //result od galerii
    /**
     * Side length of the square avatar: the cropped square is rescaled to this width before JPEG
     * encoding, and the preview is shown at this size in both dimensions.
     */
    private static final int DEFAULT_SIZE = 640;        //bok avatara w pixelach
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; they must match between
     * the two methods.
     */
    private static final String STATE_TEXT_CHANGED = "text_changed";
    private static final String STATE_PHOTO_PATH = "currentPhotoPath";
    /**
     * Used both as the name of the local JPEG written before upload and as the desc of the
     * uploaded photo, which lets SendAvatarTask find and delete earlier uploads with that desc.
     */
    private static final String TEMP_FILE = "chattmpa.jpg";
    /**
     * Requested for the gallery path, which only checks READ_EXTERNAL_STORAGE before asking for
     * both permissions.
     */
    private static String[] PERMISSIONS_STORAGE = {            //dla gallery - tylko pamiec
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Requested for the camera path, which checks WRITE_EXTERNAL_STORAGE and CAMERA before asking
     * for all three permissions.
     */
    private static String[] PERMISSIONS_CAMERA = {            // dla camera - pamiec + cam
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA};
    /**
     * Points to this activity so the anonymous listeners can pass it as a Context or Activity.
     */
    private OwnInfoActivity app;
    private ImageView ivAvatar;
    private ImageView imgAvatarBig;
    /**
     * True for 3 seconds after the first back or close press with unsaved edits; a second press
     * inside that window exits.
     */
    private boolean userPressedBackAgain = false;
    /**
     * Set by every edit through textChangedListener and cleared after updateView loads data or the
     * save button is pressed.
     */
    private boolean textChanged = false;
    private EditText edShort, edCity, edWww, edLong;
    private RadioButton rb0, rbF, rbM;
    private ProgressBar progress;
    private FloatingActionButton fabSave;
    private LinearLayout lAvatar;
    /**
     * Path of the cropped JPEG to upload; it is recomputed in onActivityResult and stays null if
     * external storage is unavailable.
     */
    private String tmpFile;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Last cropped square bitmap; written by the take-image methods and read again in
     * SendAvatarTask.onPostExecute to show the new avatar.
     */
    private Bitmap cutBmp;
    /**
     * Absolute path of the file the camera writes to; set by createImageFile and read by
     * takeImageFromCam, so it is kept across recreation.
     */
    String currentPhotoPath;

    protected AlertDialog menuDialog;

    /**
     * Hashtable cookies ChatikServer
     */

    private Hashtable<String, String> cookies;

    /**
     * Binds the views, themes the action bar, wires the listeners and then requests the user's
     * info, showing the progress bar until myInfoListener receives the answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = this;
        setContentView(R.layout.activity_own_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        int col = ContextCompat.getColor(this, R.color.blue_1);
        // Any theme whose name lacks "white" gets a dark action bar and, on API 21 and later, a
        // black status bar.
        if (!Prefs.getInstance().getTheme().contains("white")) {
            col = ContextCompat.getColor(this, R.color.gray_dark_background);
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            }
        }
        // Paints the action bar with a plain rectangle in the chosen color.
        ShapeDrawable bkg = new ShapeDrawable(new RectShape());
        bkg.getPaint().setColor(col);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(bkg);
        }

        this.ivAvatar = (ImageView) findViewById(R.id.ivWiz);
        Button btnAvatar = (Button) findViewById(R.id.btnWizAvatar);
        this.edShort = (EditText) findViewById(R.id.edWizShort);
        this.edCity = (EditText) findViewById(R.id.edWizLoc);
        this.edWww = (EditText) findViewById(R.id.edWizWww);
        this.edLong = (EditText) findViewById(R.id.edWizLong);
        this.rb0 = (RadioButton) findViewById(R.id.radioWiz0);
        this.rbF = (RadioButton) findViewById(R.id.radioWiz1);
        this.rbM = (RadioButton) findViewById(R.id.radioWiz2);
        this.progress = (ProgressBar) findViewById(R.id.progressWiz);
        this.fabSave = (FloatingActionButton) findViewById(R.id.fabWizSave);
        this.lAvatar = (LinearLayout) findViewById(R.id.llAvatarBig);
        this.imgAvatarBig = (ImageView) findViewById(R.id.imgAwatarBig);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnSend = (Button) findViewById(R.id.btnSend);


        // Placeholder ic_avatar is shown while loading, on failure and for an empty URI, so
        // ivAvatar is never left blank by the loader.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageOnLoading(R.drawable.ic_avatar)
                .cacheInMemory(true)
                .build();

        // Registered before nickServInfo is called at the end of onCreate, so the info reply has a
        // listener to reach.
        ChatikService.instance.setMyInfoListener(myInfoListener);

        edShort.addTextChangedListener(textChangedListener);
        edCity.addTextChangedListener(textChangedListener);
        edWww.addTextChangedListener(textChangedListener);
        edLong.addTextChangedListener(textChangedListener);
        fabSave.setOnClickListener(saveOnClick);

        ivAvatar.setOnClickListener(onClickChangeAvatar);
        btnAvatar.setOnClickListener(onClickChangeAvatar);
        // Hides the preview panel and clears the service's isAddAvatar flag without uploading;
        // tmpFile stays on disk.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatikService.isAddAvatar = false;
                lAvatar.setVisibility(View.GONE);
            }
        });
        // Uploads the file from the last crop; tmpFile must have been written by takeImageFromCam
        // or takeImageFromGallery.
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new SendAvatarTask().execute(tmpFile);
            }
        });

        // Stays visible until myInfoListener.onMyInfo hides it.
        progress.setVisibility(View.VISIBLE);
        ChatikService.nickServInfo(ChatikService.currentNick);

        // Keeps the keyboard closed when the form opens even though it has edit fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Saves the camera target path because the activity can be recreated while the camera app is
     * in front; without it takeImageFromCam would decode from a null path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_PHOTO_PATH, currentPhotoPath);
        outState.putBoolean(STATE_TEXT_CHANGED, textChanged);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so the restored textChanged overrides nothing set during setup.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            textChanged = savedInstanceState.getBoolean(STATE_TEXT_CHANGED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_info, menu);
        return true;
    }

    /**
     * The close item asks pressAgain before finishing, but the home arrow finishes at once without
     * the unsaved-changes warning.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_close:
                // The result is set before the exit check, so it is RESULT_OK even if the user
                // leaves later by another route.
                setResult(RESULT_OK);
                if (pressAgain()) {
                    finish();
                }
                ret = true;
                break;
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Jeżeli textChanged == true i Backway naciśnięto pierwszy raz,
     * activity nie jest zamykane. Pokazać Toast
     * "Nie zostaną zapisane zmiany"
     */
    @Override
    public void onBackPressed() {
        // Lets the system handle back only when pressAgain allows it.
        if (pressAgain()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns false only on a first press while textChanged is true. Example: edit a field, press
     * back: toast, flag set, false; press again within 3 s: true; wait longer than 3 s: the timer
     * has reset the flag and the warning repeats.
     */
    private boolean pressAgain() {
        boolean ret = true;
        if (!userPressedBackAgain) {
            if (textChanged) {
                Toast.makeText(this, getString(R.string.tekst_own_info_onexit), Toast.LENGTH_SHORT).show();
                userPressedBackAgain = true;
                // 3000 ms window with 1000 ms ticks; only onFinish does anything, clearing the
                // flag.
                new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        userPressedBackAgain = false;
                    }
                }.start();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Handles the items of the select_photo menu, which createContextMenuDialog forwards here
     * instead of a real context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_photo_camera:
                // The camera path checks permissions on every API level; if either is missing it
                // requests all three and resumes in onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(app, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(app, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoCamera();
                } else {
                    ActivityCompat.requestPermissions(app, PERMISSIONS_CAMERA, GET_RESULT_CAM);
                }
                break;
            case R.id.action_photo_gallery:
                // Below API 23 the gallery opens with no runtime check; on 23 and later a missing
                // read permission defers to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23) {
                    int permission = ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(app, PERMISSIONS_STORAGE, GET_RESULT_GALLERY);
                        break;
                    }
                }
                pickPhotoGallery();
                break;
            case R.id.action_delete_photo:
                // Clearing the avatar sends an empty value and shows the camera icon locally,
                // without waiting for any reply.
                ChatikService.nickServSet("avatar", "");
                ivAvatar.setImageResource(R.drawable.ic_aparat);
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reopens the chosen picker after a grant, otherwise shows a snackbar; the camera needs every
     * requested permission, while the gallery looks only at the first result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case GET_RESULT_CAM: {
                boolean permOK = true;
                // An empty grantResults array leaves permOK true, so a cancelled camera request
                // still calls pickPhotoCamera.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permOK = false;
                        break;
                    }
                }
                if (permOK) {
                    pickPhotoCamera();
                } else {
                    MsgUtils.showSnack(this, getString(R.string.err_wiz_perm_cam));
                }
                break;
            }
            case GET_RESULT_GALLERY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoGallery();
                } else {
                    MsgUtils.showSnack(this, getString(R.string.err_wiz_perm_gallery));
                }
                break;
            }
        }
    }

    /**
     * Derives tmpFile from the app's pictures directory and then processes the returned photo by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getExternalFilesDir returns null when external storage is not available, in which case
        // tmpFile keeps its earlier value.
        File appDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (appDir != null) {
            tmpFile = appDir.getAbsolutePath() + "/" + TEMP_FILE;
        }

        switch (requestCode) {

            // The camera result is read from currentPhotoPath, not from data, because the picture
            // is written to the EXTRA_OUTPUT file.
            case GET_RESULT_CAM:
                takeImageFromCam();
                break;
            case GET_RESULT_GALLERY:
                // Gallery results without data are ignored, so cancelling the picker does nothing.
                if (data != null) {
                    takeImageFromGallery(data);
                }
                break;

        }
    }

    /**
     * Starts the camera only if some app handles ACTION_IMAGE_CAPTURE and the target file could be
     * created; otherwise it silently does nothing.
     */
    private void pickPhotoCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(TAG, "pickPhotoCamera: " + ex.getMessage());
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // From API 21 the file is passed as a content URI from FileProvider with authority
                // "com.kw.chat", which must match the provider declared for the app; older
                // versions get a file URI.
                if (Build.VERSION.SDK_INT >= 21) {
                    Uri loURI = FileProvider.getUriForFile(this, "com.kw.chat", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, loURI);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }

                startActivityForResult(takePictureIntent, GET_RESULT_CAM);
            }
        }
    }

    /**
     * Each call creates a new uniquely named file with prefix "chatiktemp" in the pictures
     * directory and records its path in currentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "chatiktemp";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends a random part to the prefix, so repeated captures do not
        // overwrite one another.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Remember the path to decode the photo after capture
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Pobierz zdj. z karty SD .
     */
    private void pickPhotoGallery() {
        // ACTION_PICK on external images, wrapped in a chooser; the result arrives in
        // onActivityResult with GET_RESULT_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.my_info_title_choose_image)), GET_RESULT_GALLERY);
    }


    /**
     * Metoda wywoływana podczas odczytu własnych parametrów,
     * Activity ustala pola tekstowe.
     *
     * @param myInfo - NickInfo klasa opisu wł. parametrów .
     */
    private void updateView(NickInfo myInfo) {

        // Descriptions go through parseEmotTag for display; sendInfo converts them back with
        // parseToOnetEmoticon before comparing with ChatikService.myInfo.
        edShort.setText(FormatUtil.parseEmotTag(myInfo.shortDesc));
        edLong.setText(FormatUtil.parseEmotTag(myInfo.longDesc));
        edCity.setText(myInfo.city);
        edWww.setText(Html.fromHtml(myInfo.www).toString());
        // "F" is tested before "M", so a value containing both selects female; anything else
        // selects the neutral button.
        if (myInfo.sex.contains("F")) {
            rbF.setChecked(true);
        } else if (myInfo.sex.contains("M")) {
            rbM.setChecked(true);
        } else {
            rb0.setChecked(true);
        }
        // URLs of five characters or fewer are not loaded, leaving the current image in ivAvatar.
        if (myInfo.avatarUrl.length() > 5) {
            imageLoader.displayImage(myInfo.avatarUrl.trim(), ivAvatar, options);
        }

        // setText above fires afterTextChanged on each field, so the flag is reset here or a
        // freshly loaded form would count as edited.
        textChanged = false;
    }


    /**
     * Wyślij dane parametrów właściciela.
     * Nie wysyłaj parametru jeżeli nie zmienił się
     * Używane ... ChatikService.nickServSet();
     */
    private void sendInfo() {
        // Builds a NickInfo from the form and sends one nickServSet call per field that differs
        // from ChatikService.myInfo; the avatar is not sent here.
        Toast.makeText(this, getString(R.string.tekst_save_chaninfo), Toast.LENGTH_SHORT).show();

        NickInfo myInfo = new NickInfo();
        myInfo.shortDesc = FormatUtil.parseToOnetEmoticon(edShort.getText().toString());
        myInfo.longDesc = FormatUtil.parseToOnetEmoticon(edLong.getText().toString());
        myInfo.city = edCity.getText().toString();
        myInfo.www = edWww.getText().toString();
        if (rb0.isChecked()) myInfo.sex = "";
        if (rbF.isChecked()) myInfo.sex = "F";
        if (rbM.isChecked()) myInfo.sex = "M";

        // Each comparison uses the converted form value against the stored value, so an unchanged
        // field costs no call.
        if (!myInfo.shortDesc.equals(ChatikService.myInfo.shortDesc)) {
            ChatikService.nickServSet("shortdesc", myInfo.shortDesc);
        }
        if (!myInfo.city.equals(ChatikService.myInfo.city)) {
            ChatikService.nickServSet("city", myInfo.city);
        }
        if (!myInfo.longDesc.equals(ChatikService.myInfo.longDesc)) {
            ChatikService.nickServSet("longdesc", myInfo.longDesc);
        }
        if (!myInfo.sex.equals(ChatikService.myInfo.sex)) {
            ChatikService.nickServSet("sex", myInfo.sex);
        }
        if (!myInfo.www.equals(ChatikService.myInfo.www)) {
            ChatikService.nickServSet("www", myInfo.www);
        }
    }

    /**
     * Podczas obierania zdjecia z aparatu .
     */
    private void takeImageFromCam() {
        // Decodes the camera photo at reduced size, crops a centered square, saves it as a
        // 640-pixel-wide JPEG in tmpFile and opens the preview panel.
        Bitmap bmpOrg;
        Bitmap bmpMini;
        byte[] imgArray;

     /* Target size of the avatar */
        int targetW = DEFAULT_SIZE;
        int targetH = DEFAULT_SIZE;

     /* Get the size of the image */
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode only reads the picture dimensions into bmOptions without allocating
        // pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

     /* Figure out which way needs to be reduced less */
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

     /* Set bitmap options to scale the image decode target */
        bmOptions.inJustDecodeBounds = false;
        // Example: a 4000x3000 photo gives min(4000/640, 3000/640) = min(6, 4) = 4, so about
        // 1000x750 is decoded; a photo smaller than 640 gives 0, which BitmapFactory treats as 1.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

     /* Decode the JPEG file into a Bitmap */
        bmpOrg = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);

        if (bmpOrg != null) {

            // The square side is the shorter edge, offset to the middle of the longer one.
            // Example: 480x640 portrait gives y = 320 - 240 = 80 and a 480x480 square.
            if (bmpOrg.getHeight() > bmpOrg.getWidth()) {
                cutBmp = Bitmap.createBitmap(bmpOrg, 0, (bmpOrg.getHeight() / 2) - (bmpOrg.getWidth() / 2), bmpOrg.getWidth(), bmpOrg.getWidth());
            } else {
                cutBmp = Bitmap.createBitmap(bmpOrg, (bmpOrg.getWidth() / 2) - (bmpOrg.getHeight() / 2), 0, bmpOrg.getHeight(), bmpOrg.getHeight());
            }

            // Scaled to 640 wide; for a square that also makes it 640 high.
            imgArray = bmpToJpegArray(cutBmp, DEFAULT_SIZE, true);
            writeFile(imgArray, tmpFile); // temp file for send aavatar

            // The preview is a separate 640x640 copy, so cutBmp stays available for onPostExecute.
            bmpMini = Bitmap.createScaledBitmap(cutBmp, DEFAULT_SIZE, DEFAULT_SIZE, false);
            imgAvatarBig.setImageBitmap(bmpMini);
            lAvatar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Podczas obierania zdjecia z galleryui .
     *
     * @param data - intent
     */
    private void takeImageFromGallery(Intent data) {

        Bitmap bmpOrg;
        Bitmap bmpMini;
        byte[] imgArray;

        // Resolves the picked image to a file path through the MediaStore DATA column, then
        // decodes, crops and saves it the same way as takeImageFromCam.
        Uri selectedImage = data.getData();
        if (selectedImage != null) {
            bmpOrg = null;
            String tmpPath = "";

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // A null cursor skips all decoding, so nothing is shown.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // tmpPath stays "" if there is no row or the column is missing, and decoding that
                // path yields null.
                if (cursor.moveToFirst() && columnIndex > -1)
                    tmpPath = cursor.getString(columnIndex);
                cursor.close();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                btmapOptions.inScaled = true;
                btmapOptions.inDither = false;     //Disable Dithering mode
                btmapOptions.inPurgeable = true;   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
                btmapOptions.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                btmapOptions.inTempStorage = new byte[64 * 1024];
                // A fixed sample size of 8 decodes one eighth of each side. Example: 4000x3000
                // becomes 500x375, whose 375x375 crop is then enlarged to 640 wide.
                btmapOptions.inSampleSize = 8;

                try {
                    bmpOrg = BitmapFactory.decodeFile(tmpPath, btmapOptions);
                    if (bmpOrg != null) {

                        // Same centered-square crop as in takeImageFromCam.
                        if (bmpOrg.getHeight() > bmpOrg.getWidth()) {
                            cutBmp = Bitmap.createBitmap(bmpOrg, 0, (bmpOrg.getHeight() / 2) - (bmpOrg.getWidth() / 2), bmpOrg.getWidth(), bmpOrg.getWidth());
                        } else {
                            cutBmp = Bitmap.createBitmap(bmpOrg, (bmpOrg.getWidth() / 2) - (bmpOrg.getHeight() / 2), 0, bmpOrg.getHeight(), bmpOrg.getHeight());
                        }

                        imgArray = bmpToJpegArray(cutBmp, DEFAULT_SIZE, true);
                        writeFile(imgArray, tmpFile); // temp file for send aavatar

                        bmpMini = Bitmap.createScaledBitmap(cutBmp, DEFAULT_SIZE, DEFAULT_SIZE, false);
                        imgAvatarBig.setImageBitmap(bmpMini);
                        lAvatar.setVisibility(View.VISIBLE);
                        // a square crop of the whole picture is bmpOrg itself
                        if (bmpOrg != null && bmpOrg != cutBmp) {
                            bmpOrg.recycle();
                        }

                        os.flush();
                        os.close();
                    }
                } catch (OutOfMemoryError ooM) {
                    // Out of memory only logs, frees the source bitmap when it is not the crop,
                    // and cancels decoding; no preview appears.
                    Log.e(TAG, "onActivityResult: galery - out of memory ");
                    ooM.printStackTrace();
                    if (bmpOrg != null && bmpOrg != cutBmp) {
                        bmpOrg.recycle();
                    }

                    // Marks the decode that used these options as cancelled.
                    btmapOptions.requestCancelDecode();
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult: galery tmpPath=" + tmpPath);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows a menu resource as a list inside an AlertDialog; tapping a row passes that MenuItem to
     * onContextItemSelected and closes the dialog.
     */
    public AlertDialog createContextMenuDialog(int menu, int title_id, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title_id);
        // The Menu comes from newMenuInstance and may be null, in which case inflate is skipped
        // and clicks only dismiss.
        final Menu m = newMenuInstance(activity);
        if (m != null) activity.getMenuInflater().inflate(menu, m);
        final ListView lv = new ListView(activity);
        MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<>(activity, R.layout.simple_list_item_icon, m);
        lv.setAdapter(mAdapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the inflated menu in the order the adapter lists it.
                if (m != null) {
                    MenuItem mi = m.getItem(position);
                    onContextItemSelected(mi);
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Creates the framework's internal MenuBuilder by reflection; returns null if the class or its
     * Context constructor is not reachable.
     */
    protected static Menu newMenuInstance(Context context) {
        Menu menu = null;
        try {
            Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> constructor = menuBuilderClass.getDeclaredConstructor(Context.class);
            menu = (Menu) constructor.newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menu;
    }


    /**
     * Konwersja bitmapy do tablicy bajtów JPEG,
     * używanej jako plik temp do wysłania na serwer.
     *
     * @param bmp   - Bitmapa
     * @param x     - szerokość docelowa - przenorowanie
     * @param scaled - true przeskaluj, false bez zmian
     * @return byte[]
     */
    public byte[] bmpToJpegArray(Bitmap bmp,int x,boolean scaled) {
        // With scaled set, the bitmap is resized to width x, keeping its aspect ratio, before JPEG
        // compression at ChatConst.KOMPRESJA quality.
        ByteArrayOutputStream os;

        os = new ByteArrayOutputStream();
        try {
            try {
                if (scaled) {

                    Bitmap bmpfin;
                    // Example: x = 640 and a 480x360 bitmap give wsp = 1.333 and yy = 480, so
                    // 640x480.
                    float wsp = (float) x / (float) bmp.getWidth(); // skala do szerokości x
                    int yy = (int) ((float) bmp.getHeight() * wsp);
                    bmpfin = Bitmap.createScaledBitmap(bmp, x, yy, false);
                    bmpfin.compress(Bitmap.CompressFormat.JPEG, ChatConst.KOMPRESJA, os);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, ChatConst.KOMPRESJA, os);
                }
                try {
                    os.flush();
                } catch (IOException e) {
                    Log.e(TAG, "bmpToJpegArray() " + e.getMessage());
                }
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "bmpToJpegArray() " + e.getMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "bmpToJpegArray() " + e.getMessage());
            }
        } catch (OutOfMemoryError ooM) {
            ooM.printStackTrace();
        }
        // After an exception or out of memory, the bytes written so far are returned, possibly an
        // empty array.
        return os.toByteArray();
    }

    /**
     * Overwrites fileName with data; any failure, including a null fileName, is only logged.
     */
    public void writeFile(byte[] data, String fileName) {

        try {
            FileOutputStream out = new FileOutputStream(fileName);
            out.write(data);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "writeFile: nie udało się pisać do pliku tymczasowego");
            e.printStackTrace();
        }
    }

    /**
     * watcher kontrolujący wprowadzanie zmian do editów
     */
    private TextWatcher textChangedListener = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Any change to any of the four edit fields marks the form as changed.
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: ");
            textChanged = true;
        }
    };

    /**
     * Clears the flag before sending so an immediate exit is not warned about.
     */
    private View.OnClickListener saveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textChanged = false;
            sendInfo();
        }
    };

    /**
     * Both the avatar image and its button open the photo-source dialog.
     */
    private View.OnClickListener onClickChangeAvatar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog = createContextMenuDialog(R.menu.select_photo, R.string.title_dialog_selectphoto, app);
            menuDialog.show();
        }
    };

    /**
     * Called with the user's own info; hides the progress bar and fills the form.
     */
    private IrcListeners.OnMyInfoListener myInfoListener = new IrcListeners.OnMyInfoListener() {
        @Override
        public void onMyInfo(NickInfo myInfo) {
            progress.setVisibility(View.GONE);
            updateView(myInfo);
        }
    };

    /**
     * Uploads the file at params[0], registers it with the photo service and sets the nick's
     * avatar; returns the image hash, or null on failure.
     */
    private class SendAvatarTask extends AsyncTask<String, Integer, String> { // wejscie / progres / wynik

        @Override
        protected void onPreExecute() {
            // Takes a snapshot of ChatikApi's last cookies into the shared cookies field, which
            // httpConnect and httpConnectPost send and extend.
            progress.setVisibility(View.VISIBLE);
            cookies = ChatikApi.getInstance().getLastCookies();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Steps run in order: list existing avatars, delete those with desc TEMP_FILE, upload
            // the file, read the hash, request the image, add and update the photo record, and set
            // the avatar.
            String charset = "UTF-8";
            File uploadFile = new File(params[0]);
            // The service URL can be overridden with the system property chatik.fotoapi.
            String requestURL = System.getProperty("chatik.fotoapi", "https://foto.idx.pl/_x/ludzie/avatars/lapi.php");
            String rid;
            String query;
            String addPhotoResponse = "";
            String photoList = "";
            int uploadErr = 1;
            String mHash = "";
            int width = 0;
            int height = 0;
            String fotoServ = "https://foto.idx.pl/_m/";
            String imgId = "";

            // pobierz listę foto i delete tymczasowe przesłane
            rid = UUID.randomUUID().toString();
            // Every request gets a fresh random UUID as rid.
            query = "fnc=loadFAvatars&rdr=xml&rid=" + rid;
            photoList = httpConnectPost(requestURL, query);

            // Splits the reply by the images tag, so each chunk after the first holds one image
            // record.
            String[] images = photoList.split("<images>");

            int idx1;
            for (String image : images) {
                idx1 = image.indexOf("<desc>");
                if (idx1 > -1) {
                    // pom runs from the desc start tag to the desc end tag; desc is the text
                    // between its last '[' and first ']'.
                    String pom = image.substring(idx1, image.indexOf("</desc>"));
                    String desc = pom.substring(pom.lastIndexOf("[") + 1, pom.indexOf("]"));
                    // 7 is the length of the imgId start tag, so the substring is the bare id.
                    imgId = image.substring(image.indexOf("<imgId>") + 7, image.indexOf("</imgId>"));
                    // Only records tagged with TEMP_FILE are deleted; other photos stay.
                    if (desc.equals(TEMP_FILE)) {
                        rid = UUID.randomUUID().toString();
                        query = "fnc=deletePhoto&rdr=xml&rid=" + rid + "&envelope=a:1:{s:5:\"imgId\";i:" + imgId + ";}";
                        httpConnectPost(requestURL, query);
                    }
                }
            }

            List<String> uploadResponse = null;
            try {

                // The multipart request sends ChatikApi's current cookies rather than the local
                // cookie table.
                MultipartUtility multipart = new MultipartUtility(
                        requestURL, charset, ChatikApi.getInstance().getLastCookies());
                multipart.addHeaderField("User-Agent", "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
                multipart.addFormField("fnc", "uploadImage");
                multipart.addFormField("rdr", "xml");
                multipart.addFormField("rid", UUID.randomUUID().toString());
                // The file part is named by a random UUID, and the same UUID is sent as nid so the
                // server can match them.
                String inputName = UUID.randomUUID().toString();
                multipart.addFormField("nid", inputName);
                multipart.addFilePart(inputName, uploadFile);
                uploadResponse = multipart.finish();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The remaining steps run only when the upload returned a line with err 0.
            if (uploadResponse != null) {
                // Only the first response line is parsed as JSON.
                if (uploadResponse.size() > 0) {
                    uploadErr = 1;
                    JSONObject jo = null;
                    try {
                        // If the line is not JSON, uploadErr stays 1 and the task returns null
                        // below.
                        jo = new JSONObject(uploadResponse.get(0));
                        uploadErr = jo.getInt("err");
                        jo.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On err 0, mHash, w, h and fotoServ are read; any other err ends the task
                    // with null.
                    if (uploadErr == 0) {
                        try {
                            mHash = jo.getString("mHash");
                            width = jo.getInt("w");
                            height = jo.getInt("h");
                            fotoServ = jo.getString("fotoServ");
                        } catch (JSONException e) {
                            Log.e(TAG, "SendAvatarTask.doInBackground: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        return null;
                    }

                    // Requests a derived image URL on the photo server; its body is not used.
                    httpConnect(fotoServ + mHash + ",8,19,0.jpg");

                    imgId = UUID.randomUUID().toString();
                    rid = UUID.randomUUID().toString();
                    // The new record carries TEMP_FILE as desc, so the next upload will find and
                    // delete it.
                    query = "fnc=addPhoto&rdr=xml&rid=" + rid + "&imgId=" + imgId + "&mHash=" + mHash
                            + "&angle=&crop=&desc=" + TEMP_FILE + "&w=" + width
                            + "&h=" + height;
                    addPhotoResponse = httpConnectPost(requestURL, query);

                    try {
                        JSONObject jo1 = new JSONObject(addPhotoResponse);
                        jo1.getInt("err");
                        jo1.getString("msg");
                        // If the addPhoto reply is not JSON, imgId stays the random UUID made
                        // above.
                        imgId = jo1.getString("imgId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    rid = UUID.randomUUID().toString();
                    // Sends the same fields again for the record id returned by addPhoto.
                    query = "fnc=updatePhoto&rdr=xml&rid=" + rid + "&imgId=" + imgId
                            + "&mHash=" + mHash + "&angle=&crop=&desc=" + TEMP_FILE
                            + "&w=" + width + "&h=" + height;
                    httpConnectPost(requestURL, query);

                    // The avatar value is the photo server base plus the hash plus ".jpg".
                    ChatikService.nickServSet("avatar", fotoServ + mHash + ".jpg");
                    return mHash;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread: hides the panel and progress bar and shows cutBmp as the
            // avatar only when upload returned a hash.
            ChatikService.isAddAvatar = false;
            lAvatar.setVisibility(View.GONE);
            // The preview from cutBmp replaces the avatar only when the upload set it (result is its mHash).
            if (result != null)
                ivAvatar.setImageBitmap(Bitmap.createScaledBitmap(cutBmp, DEFAULT_SIZE, DEFAULT_SIZE, false));
            progress.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a GET to adres with the cookie table, merges Set-Cookie replies into it and returns
     * the body with lines joined by '\r'.
     */
    private String httpConnect(String adres) {
        System.setProperty("java.net.ssl", "false");

        // Starts as "0"; if no body is read this stays and becomes "" below.
        String wynik = "0";
        StringBuffer response;
        HttpURLConnection conn = null;
        int err = 0;

        try {
            URL url = new URL(adres);

            // Https URLs are cast to HttpsURLConnection; both paths are then configured alike.
            if (url.getProtocol().toLowerCase(Locale.getDefault())
                    .equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.addRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
            conn.setUseCaches(false);
            HttpURLConnection.setFollowRedirects(true);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            // set Cookies
            String setCookie = "";
            // Each entry adds "name=value " and stored values end in ';'. Example: {SID=abc;}
            // gives "SID=abc; ".
            if (cookies != null) {
                Enumeration<String> e = cookies.keys();
                String key;

                while (e.hasMoreElements()) {
                    key = e.nextElement();
                    String value = cookies.get(key);
                    setCookie += key + "=" + value + " ";
                }
            }

            if (setCookie.length() > 0) {
                conn.setRequestProperty("cookie", setCookie);
            }


            // set cookies end

            conn.connect();
            int responseCode = conn.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP; connect is then called
            // again.
            if (responseCode == -1) { // implicite set
                conn.connect();
            }

            // set cookies  !
            if (conn != null) {
                // Header keys are looked up in two spellings since the map keeps the case the
                // platform supplies.
                List<String> cookiesPom = conn.getHeaderFields().get(
                        "set-cookie");
                if (cookiesPom == null) {
                    cookiesPom = conn.getHeaderFields().get("Set-cookie");
                }

                if (cookiesPom != null) {
                    for (int i = 0; i < cookiesPom.size(); i++) {
                        // Only the part before the first ';' is kept. Example: "SID=abc; Path=/"
                        // stores SID as "abc;".
                        String[] cc = cookiesPom.get(i).split(";");
                        int idxpom = cc[0].indexOf("=");
                        String cookieName = cc[0].substring(0, idxpom);
                        String cookieValue = cc[0].substring(idxpom + 1, cc[0].length())
                                + ";";
                        cookies.put(cookieName, cookieValue);
                    }
                }
            }

            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            response = new StringBuffer();
            // readLine drops line ends, so each line is followed by '\r'.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            wynik = response.toString();

        } catch (MalformedURLException e) {
            err = 11;// A bledny URL
            Log.e(TAG, "httpConnectGet() BAD URL: " + e.getMessage());
        } catch (IOException e) {
            err = 11; // b.) brak polaczenia
            Log.e(TAG, "httpConnectGet() IO Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            err = 11; // c.) inny blad
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Bodies shorter than 4 characters become empty; a negative err code replaces the result.
        if (wynik.length() < 4)
            wynik = "";
        if (err < 0) {
            wynik = Integer.toString(err);
        }
        return wynik;
    }

    /**
     * Posts query as form data with the cookie table, merges Set-Cookie replies into it and
     * returns the body with lines joined by '\r'.
     */
    private String httpConnectPost(String adres, String query) {
        System.setProperty("java.net.ssl", "false");

        String wynik = "0";
        StringBuffer response;
        HttpURLConnection conn = null;
        int err = 0;

        try {
            URL url = new URL(adres);

            if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setDoInput(true); // default
            conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");

            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded"); // def
            // Content-Length is the character count; writeBytes writes one byte per character, so
            // the lengths agree.
            conn.setRequestProperty("Content-Length",
                    Integer.toString(query.length()));

            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            // set Cookies
            String setCookie = "";
            // Cookie header is built the same way as in httpConnect, "name=value " per entry.
            if (cookies != null) {
                Enumeration<String> e = cookies.keys();
                String key;

                while (e.hasMoreElements()) {
                    key = e.nextElement();
                    String value = cookies.get(key);
                    setCookie += key + "=" + value + " ";
                }
            }

            if (setCookie.length() > 0) {
                conn.setRequestProperty("cookie", setCookie);
            }

            // set cookies end
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());

            // Writing to the output stream sends the request; the response code is read only after
            // the stream is closed.
            wr.writeBytes(query);
            wr.flush();
            wr.close();

            // A -1 code means no valid HTTP reply, and connect is retried.
            int responseCode = conn.getResponseCode();
            if (responseCode == -1) { // set implicite
                conn.connect();
            }

            // set cookies  !
            List<String> cookiesPom = conn.getHeaderFields().get("set-cookie");
            // Header keys are tried in a second spelling when the first lookup finds nothing.
            if (cookiesPom == null) {
                cookiesPom = conn.getHeaderFields().get("Set-cookie");
            }

            if (cookiesPom != null) {
                for (int i = 0; i < cookiesPom.size(); i++) {
                    // Each Set-Cookie value keeps only its name=value part, with ';' appended to
                    // the value for reuse in the cookie header.
                    String[] cc = cookiesPom.get(i).split(";");
                    int idxpom = cc[0].indexOf("=");
                    String cookieName = cc[0].substring(0, idxpom);
                    String cookieValue = cc[0].substring(idxpom + 1, cc[0].length())
                            + ";";
                    cookies.put(cookieName, cookieValue);
                }
            }

            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            response = new StringBuffer();

            // Each line read is followed by '\r' in the result.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            wynik = response.toString();

        } catch (MalformedURLException e) {
            err = Errors.BAD_URL;// A bledny URL
            Log.e(TAG, "httpConnectPost() BAD URL: " + e.getMessage());
        } catch (IOException e) {
            err = Errors.ERR_IO_NET; // b.) brak polaczenia
            Log.e(TAG, "httpConnectPost() IO Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            err = Errors.ERR_HTTP_UNKNOWN; // c.) inny blad
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Short bodies, including the initial "0" after an exception, become "".
        if (wynik.length() < 4)
            wynik = "";
        // A negative Errors code from the catch blocks replaces the body as its decimal string.
        if (err < 0) {
            wynik = Integer.toString(err);
        }
        return wynik;
    }
}
