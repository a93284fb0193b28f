/*
 * Lets the user edit their own profile and replace their avatar. onCreateView binds the views,
 * mostly into static fields, and fills them from ChatikService.myInfo through showInfo, which also
 * starts the avatar download. Edited text goes back through ChatikService.nickServSet on every
 * pause, but only for fields that changed. A camera or gallery image is centre-cropped to a
 * square, encoded as 120- and 640-pixel JPEGs, written to tmpFile and previewed. Send runs
 * SendAvatarTask, which removes earlier uploads carrying the same description, uploads the file,
 * registers it as a photo and points the avatar at it.
 */
package com.kw.chat.deprecated;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.NickInfo;
import com.kw.chatik.ChatikApi;
import com.kw.utils.DateDialog;
import com.kw.utils.Errors;
import com.kw.utils.MenuArrayAdapter;
import com.kw.utils.MultipartUtility;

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
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class MyInfoFragment  extends Fragment{
	private final static String TAG = MyInfoFragment.class.getSimpleName();
    /**
     * Side length in pixels of the square JPEG written to tmpFile and of the preview bitmap shown
     * before sending.
     */
    private static final int DEFAULT_WIDTH = 640; // nowa szerokosc
    /**
     * Also sent as the photo description; SendAvatarTask deletes any listed upload whose
     * description equals this name, so only one pending avatar upload is kept on the server.
     */
    private static final String TEMP_FILE = "chattmpa.jpg"; 
	private static final boolean D = true;
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult; each
	 * picker returns through its own code.
	 */
	private final static int GET_RESULT_CAM = 0;
	private static final int GET_RESULT_GALLERY = 1;

	private ImageView image;
	/**
	 * These views are static so the static showInfo, sendInfo and notifyRefresh can reach them;
	 * each onCreateView overwrites them with the newest view's widgets.
	 */
	private static ProgressBar progress;
	private static EditText edShort;
	private static EditText edCity;
	private static EditText edBirth;
	private static EditText edWww;
	private static EditText edLong;
	private static RadioButton rb0 ;
	private static RadioButton rbF ;
	private static RadioButton rbM ;
	private LinearLayout lAvatar;
	private ImageView imgAvatarBig;
	private Button btnSend;
	
	protected android.app.AlertDialog menuDialog;
	/**
	 * imgArray holds the 640-pixel JPEG that is written to tmpFile; imgArrayScaled holds the
	 * 120-pixel copy shown after a successful upload.
	 */
	private static byte[] imgArray; // tablica na obraz do wyslania
	private static byte[] imgArrayScaled;
	/**
	 * Scratch record filled from the form by sendInfo and compared field by field with
	 * ChatikService.myInfo.
	 */
	private static NickInfo myInfo = new NickInfo();
	/**
	 * Trace text appended by both HTTP helpers on every request; nothing here clears it, so it
	 * grows across calls.
	 */
	private String raport = "";	// log z przeprowadzonej procedury
	/**
	 * Decoded source image of the last pick; onActivityResult recycles it once both branches are
	 * done.
	 */
	private static Bitmap bmp = null; // wspolna bitmapa obrazu zrodlowego
	/**
	 * Created anew in each onCreateView before showInfo runs, because showInfo executes it.
	 */
	private static DownloadTask dt;
	/**
	 * Cookie name to value, refreshed from ChatikApi before each upload; values parsed from
	 * responses keep a trailing ";".
	 */
	private Hashtable<String,String> cookies; // cookies sesji
	private Fragment fragment;
	private String tmpFile;
	private FragmentActivity app;
	/**
	 * Keeps references to this fragment and its activity for the listeners and the static dialog
	 * builder used in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate:");
		fragment = this;
		app = getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView:");
		View rootView = inflater.inflate(
				R.layout.fragment_my_info, container, false);

		image = (ImageView) rootView.findViewById(R.id.imageView1);
		progress = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		edShort = (EditText) rootView.findViewById(R.id.edShort);
		edCity = (EditText) rootView.findViewById(R.id.edCity);
		edBirth = (EditText) rootView.findViewById(R.id.edBirth);
		edWww = (EditText) rootView.findViewById(R.id.edWww);
		edLong = (EditText) rootView.findViewById(R.id.edLong);
		rb0 = (RadioButton) rootView.findViewById(R.id.radio0);
		rbF = (RadioButton) rootView.findViewById(R.id.radio1);
		rbM = (RadioButton) rootView.findViewById(R.id.radio2);
		lAvatar = (LinearLayout) rootView.findViewById(R.id.llAvatarBig);
		imgAvatarBig = (ImageView) rootView.findViewById(R.id.imgAwatarBig);
		Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		btnSend = (Button) rootView.findViewById(R.id.btnSend);
		
		// Tapping the avatar opens a list dialog built from the select_photo menu; the chosen row
		// is handed to onContextItemSelected.
		image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				menuDialog = MyInfoFragment.createContextMenuDialog(R.menu.select_photo, R.string.title_dialog_selectphoto,0,fragment, app);
	            menuDialog.show();
			}
		});
		// The date picker writes the chosen date straight into the birth-date field, which
		// sendInfo later compares and sends.
		edBirth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				  DialogFragment newFragment = new DateDialog((EditText)v);
		          newFragment.show(app.getSupportFragmentManager(), "datePicker");
			}
		});   
		// Clearing the flag stops a recreated view from showing the preview again; the file at
		// tmpFile is left on disk.
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ChatikService.isAddAvatar = false;
				lAvatar.setVisibility(View.GONE);
			} 
		});
		// Uploads whatever image the last pick wrote to tmpFile.
		btnSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 new SendAvatarTask().execute(tmpFile);
			} 
		});

		app.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// A fresh task is needed here because an AsyncTask instance may be executed only once.
		dt = new DownloadTask();
		showInfo(true);
		// Requests fresh profile data for the current nick; notifyRefresh refills the form and
		// hides the progress bar when it is called.
		ChatikService.nickServInfo(ChatikService.currentNick);
		tmpFile = ChatikService.appDir + "/" + TEMP_FILE; // na avatary do wyslania
		// isAddAvatar is static, so a picked but unsent image survives view recreation and is
		// decoded again from tmpFile.
		if (ChatikService.isAddAvatar){
			lAvatar.setVisibility(View.VISIBLE);
			Bitmap bm  =  BitmapFactory.decodeFile(tmpFile); 
			imgAvatarBig.setImageBitmap(bm);
		}
		return rootView;
	}
	/**
	 * Pushing edits on every pause means leaving the screen saves the form without an explicit
	 * save button.
	 */
	@Override
	public void onPause() {
		sendInfo();
		super.onPause();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete_photo:
			ChatikService.nickServSet("avatar", "");
			image.setImageResource(R.drawable.ic_aparat);
			break;
		case R.id.action_photo_camera:
			Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePicture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(ChatikService.appDir, "chatiktemp.jpg")));
			startActivityForResult(takePicture, GET_RESULT_CAM);
			break;
		case R.id.action_photo_gallery:
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,getString(R.string.my_info_title_choose_image)), GET_RESULT_GALLERY);
			break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Does nothing until a view has bound the progress bar; because the field is static it stays
	 * set after that view is gone.
	 */
	public static void notifyRefresh(boolean isAvatar) {
		if (progress!=null){
		showInfo(isAvatar);
		progress.setVisibility(View.GONE);
		}
	}
	/**
	 * Copies ChatikService.myInfo into the form. The www value passes through Html.fromHtml so
	 * markup and entities show as plain text. A sex value containing neither "F" nor "M" leaves
	 * the radio buttons as they were rather than checking the neutral one.
	 */
	private static void showInfo(boolean isAvatar){
		if (D) Log.i(TAG, "showInfo: "+ChatikService.myInfo.avatarUrl);
		edShort.setText(ChatikService.myInfo.shortDesc);
		edLong.setText(ChatikService.myInfo.longDesc);
		edBirth.setText(ChatikService.myInfo.birthDate );
		edCity.setText(ChatikService.myInfo.city);
		edWww.setText(Html.fromHtml(ChatikService.myInfo.www).toString());
		if (ChatikService.myInfo.sex.contains("F")) rbF.setChecked(true);
		if (ChatikService.myInfo.sex.contains("M")) rbM.setChecked(true);
		// The download starts only for avatar URLs longer than 5 characters. A second call with
		// isAvatar true reaches execute on the same task again; AsyncTask then throws
		// IllegalStateException, which the catch below prints.
		if (ChatikService.myInfo.avatarUrl.length()>5 && isAvatar){
			try {
				//Ustawienie w taske adresu url do ściągniecia avatara
				 dt.execute(ChatikService.myInfo.avatarUrl);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends one nickServSet call per changed field, keyed shortdesc, city, longdesc, sex, www and
	 * birthdate. Unchanged fields cause no call. The sex value comes from whichever radio button
	 * is checked, with the neutral one mapping to "".
	 */
	private static void sendInfo(){
		myInfo.shortDesc = edShort.getText().toString();
		myInfo.longDesc = edLong.getText().toString();
		myInfo.city = edCity.getText().toString();
		myInfo.www = edWww.getText().toString();
		myInfo.birthDate = edBirth.getText().toString();
		if (rb0.isChecked()) myInfo.sex = "";
		if (rbF.isChecked()) myInfo.sex = "F";
		if (rbM.isChecked()) myInfo.sex = "M";
		if (!myInfo.shortDesc.equals(ChatikService.myInfo.shortDesc)) ChatikService.nickServSet("shortdesc", myInfo.shortDesc );
    	if (!myInfo.city.equals(ChatikService.myInfo.city)) ChatikService.nickServSet("city", myInfo.city);
    	if (!myInfo.longDesc.equals(ChatikService.myInfo.longDesc)) ChatikService.nickServSet("longdesc", myInfo.longDesc );
    	if (!myInfo.sex.equals(ChatikService.myInfo.sex)) ChatikService.nickServSet("sex", myInfo.sex);
    	if (!myInfo.www.equals(ChatikService.myInfo.www)) ChatikService.nickServSet("www", myInfo.www );
    	if (!myInfo.birthDate.equals(ChatikService.myInfo.birthDate)) ChatikService.nickServSet("birthdate", myInfo.birthDate );	
	}
	/**
	 * Handles both pickers the same way: decode at reduced size, crop the centre square, encode
	 * two JPEG sizes, write the large one to tmpFile, show a preview and raise isAddAvatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (D) Log.w(TAG, "onActivityResult: requestCode: "+ requestCode +" resultCode "+resultCode);
		tmpFile = ChatikService.appDir + "/" + TEMP_FILE;
		switch (requestCode){
		case GET_RESULT_CAM:
			// powinien wkleic obraz do avatara
			if (D) Log.d(TAG, "onActivityResult: powinien być obraz z kamery");
	        // Looks for the camera output by name. If it is absent, f stays the directory,
	        // decoding yields null and the resulting exception is caught below, so no preview
	        // appears.
	        File f = new File(ChatikService.appDir);
	        for (File temp : f.listFiles()) {
	            if (temp.getName().equals("chatiktemp.jpg")) {
	                f = temp;
	                break;
	            }
	        }
			try {
				// Obraz ktory przyleciał z kamery lub galerii zapewne jest za duży by go od razu ustawiać w avatar
			
	            BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
	            btmapOptions.inScaled=true;
	            btmapOptions.inDither=false;
                btmapOptions.inPurgeable = true;
                btmapOptions.inInputShareable = true; //shares the byte array
                        	            
	            btmapOptions.inTempStorage = new byte[64 * 1024];
	           
	            // Decodes at 1/8 of each side: a 4000×3000 photo becomes 500×375, which keeps
	            // memory use low before cropping.
	            btmapOptions.inSampleSize = 8;
	            
	            bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
	            
	            Bitmap rotated;
	            // Crops the centre square of the shorter side. For 500×375 the x offset is
	            // 500/2-375/2 = 250-187 = 63, giving a 375×375 square.
	            if (bmp.getHeight()>bmp.getWidth())
	            	rotated = Bitmap.createBitmap(bmp, 0, bmp.getHeight()/2-bmp.getWidth()/2, bmp.getWidth() , bmp.getWidth());
	            else
	            	rotated = Bitmap.createBitmap(bmp, bmp.getWidth()/2-bmp.getHeight()/2, 0, bmp.getHeight() , bmp.getHeight());
	             
	            // The 375-pixel square becomes a 120-pixel JPEG for the post-upload thumbnail and
	            // a 640-pixel JPEG for upload, the latter scaled up.
	            imgArrayScaled = bmpToJpegArray(rotated,120,true);
	            int W = DEFAULT_WIDTH;
	            imgArray = bmpToJpegArray(rotated,W,true);

	            // tmpFile is what Send uploads and what onCreateView reloads while isAddAvatar is
	            // set.
	            writeFile(imgArray,tmpFile);
	           
		        imgAvatarBig.setImageBitmap(Bitmap.createScaledBitmap(rotated, W, W, false));
				lAvatar.setVisibility(View.VISIBLE);
	            ChatikService.isAddAvatar = true;
	           
			} catch (OutOfMemoryError ooM){
				ooM.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Removes the camera's full-size file whether or not decoding succeeded.
			deleteFile(ChatikService.appDir+"/chatiktemp.jpg");
			break;		
		case GET_RESULT_GALLERY:
			Log.w(TAG, "onActivityResult: GET_RESULT_GALLERY");
			// Without a returned intent there is no content URI to resolve, so nothing changes.
			if (intent == null) break;
			Uri selectedImage = intent.getData();
			// Resolves the content URI to a file path through the MediaStore DATA column; an empty
			// cursor or missing column leaves the path "", decoding returns null and the branch
			// ends.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver()
					.query(selectedImage, filePathColumn, null, null, null);
			if (cursor == null) break;
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String tempPath = cursor.moveToFirst() && columnIndex > -1 ? cursor.getString(columnIndex) : "";
			cursor.close();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
            BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
            btmapOptions.inScaled=true;
            btmapOptions.inDither=false;
            btmapOptions.inPurgeable = true;
            btmapOptions.inInputShareable = true; //shares the byte array
                        	            
            btmapOptions.inTempStorage = new byte[64 * 1024];
           
            btmapOptions.inSampleSize = 8;
            
			// The inner catch handles OutOfMemoryError by recycling and cancelling the decode; the
			// outer one logs every other exception with the path.
			try {
				try{
					Log.w(TAG, "onActivityResult: bitmapFactory");
					
					// Decoded at 1/8 of each side; OutOfMemoryError is still caught below.
					bmp = BitmapFactory.decodeFile(tempPath, btmapOptions);
					// A null bitmap means the path could not be decoded; break leaves the switch
					// straight from inside the try.
					if (bmp == null) break;
					Bitmap rotated;
		            if (bmp.getHeight()>bmp.getWidth())
		            	rotated = Bitmap.createBitmap(bmp, 0, bmp.getHeight()/2-bmp.getWidth()/2, bmp.getWidth() , bmp.getWidth());
		            else
		            	rotated = Bitmap.createBitmap(bmp, bmp.getWidth()/2-bmp.getHeight()/2, 0, bmp.getHeight() , bmp.getHeight());
		             
		            
		            imgArrayScaled = bmpToJpegArray(rotated,120,true);
					int W = DEFAULT_WIDTH;
				    imgArray = bmpToJpegArray(rotated,W,true);

		            writeFile(imgArray,tmpFile);
					imgAvatarBig.setImageBitmap(Bitmap.createScaledBitmap(rotated, W, W, false));
					lAvatar.setVisibility(View.VISIBLE);
					ChatikService.isAddAvatar = true;
					bmp.recycle();
				    os.flush();
					os.close();
				}catch (OutOfMemoryError ooM){
					Log.e(TAG, "onActivityResult: galery - out of memory ");
					ooM.printStackTrace();
					bmp.recycle();
					btmapOptions.requestCancelDecode();
				}
			} catch (Exception e){
				Log.e(TAG, "onActivityResult: galery tmpPath="+ tempPath);
				e.printStackTrace();
				
			}
			break;
		}

		// Recycling the source only after both branches matters because the cropped and scaled
		// bitmaps were derived from it above.
		if(bmp != null)
			bmp.recycle();

	}
	/**
	 * With scaled set, the width becomes x and the height keeps the ratio: 300×200 with x=120
	 * gives wsp=0.4 and yy=80. Quality comes from ChatConst.KOMPRESJA. Errors are logged, not
	 * thrown, so the result may be empty or partial.
	 */
	public byte[] bmpToJpegArray(Bitmap bmp,int x,boolean scaled){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
		try{
			if (scaled){
				float wsp = (float)x/bmp.getWidth();
				int yy = (int)(bmp.getHeight()*wsp);
				Log.d("TAG", "bmpToJpegArray: width="+bmp.getWidth()+" height="+bmp.getHeight()+
						" wsp="+wsp+" xx="+x+" yy="+yy);
				Bitmap bmpfin = Bitmap.createScaledBitmap(bmp, x, yy, false);
				bmpfin.compress(Bitmap.CompressFormat.JPEG, ChatConst.KOMPRESJA, os);
			}else{
	
				bmp.compress(Bitmap.CompressFormat.JPEG, ChatConst.KOMPRESJA, os);
			}
			try {
				os.flush();
			  } catch (IOException e){
				Log.e(TAG, "bmpToJpegArray() "+ e.getMessage());
			  }
			try {
				os.close();
			} catch (IOException e){
				Log.e(TAG, "bmpToJpegArray() "+ e.getMessage());
			   }
			}
		  catch (Exception e){
			Log.e(TAG, "bmpToJpegArray() "+ e.getMessage());
		   }
		} catch (OutOfMemoryError ooM){
			ooM.printStackTrace();
		} 
		
		
		return os.toByteArray();
	}
	/**
	 * Overwrites fileName with data; failures are printed and swallowed, so callers cannot tell
	 * the write failed.
	 */
	public void writeFile(byte[] data,String fileName){
		
		try {
			FileOutputStream  out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns true only when the file was actually removed.
	 */
	public boolean deleteFile(String fileName) {
		// A file that does not exist also yields false, since File.delete reports false then.
		boolean deleted = false;
		try {
			File file = new File(fileName);
			deleted = file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}
   // Downloading image from url
    private Bitmap downloadUrl(String strUrl) {
		 // Plain GET with default settings. Any exception or undecodable data gives a null bitmap,
		 // and the stream is closed in the finally block.
		 Log.d(TAG, "downloadUrl: "+strUrl);
        Bitmap bitmap=null;
        InputStream iStream = null;
        try{
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(iStream);
          
    
        }catch(Exception e){
             Log.e(TAG, "downloadUrl: Exception while downloading url " + e.toString());
             e.printStackTrace();
        }finally{
            try{
        	    if (iStream!= null) iStream.close();
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
        return bitmap;
    }	
	/**
	 * Inflates menuRes into a reflectively built Menu and shows its items in a ListView inside an
	 * AlertDialog. A clicked row's position maps to the menu item at that index, which goes to
	 * fragment.onContextItemSelected before the dialog closes.
	 */
	public static android.app.AlertDialog createContextMenuDialog(int menuRes, int titleId,
			int positionList, final Fragment fragment, Activity activity) {

		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 builder.setTitle(titleId);
		
		 final Menu menu = newMenuInstance(activity);
	     // When newMenuInstance returns null, the adapter gets null and a click only dismisses the
	     // dialog.
	     if (menu != null) activity.getMenuInflater().inflate(menuRes, menu);
		 ListView lv = new ListView( activity);
		 final MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<>(
		 activity, R.layout.simple_list_item_icon, menu);
	     lv.setAdapter(mAdapter);
		
		 builder.setView(lv);
		 final android.app.AlertDialog dialog = builder.create();
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      		@Override
		    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		      	
				if (menu != null) {
		        	    MenuItem item = menu.getItem(position);
		          	    fragment.onContextItemSelected(item);
			    }
			   	dialog.dismiss();
		    }
      	});
		return dialog;
    }
	/**
	 * Builds a menu through the platform's internal MenuBuilder class by reflection; any failure,
	 * such as a missing class or blocked access, returns null, which callers check.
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
	 * GET with no-cache headers, a fixed User-Agent, redirects followed and 15 s connect / 30 s
	 * read timeouts. Stored cookies are sent, Set-Cookie headers are stored back, and the body's
	 * lines are joined with '\r'. The result is the body, or "" when it is under 4 characters,
	 * which covers the "0" left behind by any error.
	 */
	private String httpConnect (String adres) {

		 System.setProperty("java.net.ssl", "false");
		 int err=0, responseCode=0;
		 HttpURLConnection conn = null;
		 HttpsURLConnection https;
		 URL url, redirectUrl = null;
		 String wynik="0";
		 try {
			url = new URL(adres);
			if(url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")){
		        https = (HttpsURLConnection) url.openConnection();
		        conn = https;
		    } else {
		        conn = (HttpURLConnection) url.openConnection();
		    }

			conn.setRequestMethod("GET");
			conn.setDoInput(true);
		    conn.addRequestProperty("Cache-Control", "no-cache");//don't use cached url's
		    conn.addRequestProperty("Pragma", "no-cache");//don't use cached url's 
		    conn.setRequestProperty( "User-Agent", "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
		
		    conn.setUseCaches(false);
		    
            HttpURLConnection.setFollowRedirects(true);
		    conn.setInstanceFollowRedirects(true);

		    conn.setConnectTimeout(15000);
	        conn.setReadTimeout(30000);
           
            raport += "httpConnectGet()  url="+conn.getURL()+"\n";
             
            Log.d(TAG, "httpConnectGet()  url="+conn.getURL());
            // Each stored pair is sent as key=value plus a space; with values ending in ";", a
            // stored sid -> "abc;" goes out as "sid=abc; ".
            String setCookie = "";
            if (cookies != null){
            Enumeration<String> e = cookies.keys();
            while( e.hasMoreElements()){
             	String key = e.nextElement();
            	String value = cookies.get(key);
            	setCookie = setCookie+key+"="+value+" ";
            }
            }
            if (setCookie.length() >0) conn.setRequestProperty("cookie",setCookie);
            raport += "setCookie: "+setCookie+"\n";
            
            Log.d(TAG, "httpConnectGet() wyslane cookie: " + (cookies != null ? cookies.size() : 0));

            conn.connect();
            Log.d(TAG, "httpConnectGet() przed resp jeszcze dziala");
            raport += "przed resp\n";
            if (conn!= null) responseCode = conn.getResponseCode();
            raport += "responce Code="+responseCode+"\n";
            
            Log.d(TAG, "httpConnectGet() responce Code="+responseCode+" "+ conn.getResponseMessage());
            
            if (responseCode ==-1) conn.connect(); // ponowne polaczenie przy nieprawidlowej odpowiedzi
            
            if (conn != null) redirectUrl = conn.getURL(); //ustawiam adres przekierowania jesli byl
            // zapisanie cookies z odpowiedzi
            if(conn != null) {
            	Log.d(TAG, "httpConnectGet() teraz bedzie getheader");
            	raport += "przed getHeader\n";
		        // Header map keys can be case-sensitive, so the lowercase spelling is tried first
		        // and then "Set-cookie".
		        List<String> cookiesPom = conn.getHeaderFields().get("set-cookie");
		        raport += "po getHeader\n";
            	Log.d(TAG, "httpConnectGet() bylo getheader");
		        if (cookiesPom == null) cookiesPom = conn.getHeaderFields().get("Set-cookie");
		        if (cookiesPom != null) {
		        for (int i=0; i<cookiesPom.size(); i++){
		        	raport += "cookie: "+cookiesPom.get(i)+"\n";
		        	// Only the part before the first ";" is kept: "sid=abc; path=/" gives key
		        	// "sid" and value "abc;", which overwrites any earlier value for that key.
		        	String[] cc = cookiesPom.get(i).split(";");
		        	int idxpom = cc[0].indexOf("=");
		        	String cc0 = cc[0].substring(0,idxpom);
		        	String cc1 = cc[0].substring(idxpom+1,cc[0].length())+";";
		        	raport += "zapisane cookie: "+cc0+"="+cc1+"\n";
		        	Log.d(TAG, "httpConnectGet() cookie  po nowemu "+cc0);
		        	cookies.put(cc0, cc1);		        	
		        }
		        }
            }
            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            
		 	String line;
		 	while ((line = rd.readLine()) != null) {
		 		response.append(line);
		 		response.append('\r');
		 	}
		 	rd.close();
		 	raport += "redirectUrl="+conn.getURL()+"\n";
		 	Log.d(TAG, "httpConnectGet() url redirect="+conn.getURL());
		 	wynik = response.toString();

		    
	    } catch (MalformedURLException e ){
	    		 err = 11;
	    		 raport += "BAD URL: "+ e.getMessage()+"\n";
	    		 Log.e(TAG,"httpConnectGet() BAD URL: "  + e.getMessage());
	    } catch (IOException e ) {
	    		 err = 11;
	    		 raport += "IO Error: "+ e.getMessage()+"\n";
	    		 Log.e(TAG,"httpConnectGet() IO Error: "  + e.getMessage());
	    		 e.printStackTrace();
	    } catch (Exception e ) {
			 err = 11;
			 raport += "Nieobsłużony błąd: "+ e.getMessage()+" "+Arrays.toString(e.getStackTrace());
			 e.printStackTrace();
		} finally {
	        if (conn != null) conn.disconnect();
	    }
	 
	  // Response Code
	 raport += " resp: "+responseCode+" body length: "+wynik.length()+"\n";
	 Log.d(TAG, "httpConnectGet() resp: "+responseCode+" body length: "+wynik.length());
	 // Bodies shorter than 4 characters count as empty, so the "0" set before the request never
	 // reaches callers.
	 if (wynik.length()<4){
		 wynik = "";
	 }
	 if (err<0)  wynik = Integer.toString(err);
	 String[] resp = new String[2];
	 resp[0]=wynik;
	 if (redirectUrl != null)
	     resp[1]=redirectUrl.toString();
	 return wynik;
 }
	/**
	 * Same flow as httpConnect, but it posts query as a form body and maps failures to Errors
	 * constants. When such a constant is negative, err<0 replaces the result with its number as
	 * text.
	 */
	private String httpConnectPost (String adres, String query) {
		System.setProperty("java.net.ssl", "false");
		int err=0, responseCode=0;
		HttpURLConnection conn = null;
		HttpsURLConnection https;
		URL url, redirectUrl = null;
		String wynik="0";
		try {
			url = new URL(adres);
			if(url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")){
		        https = (HttpsURLConnection) url.openConnection();
		        conn = https;
		    } else {
		        conn = (HttpURLConnection) url.openConnection();
		    }
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
            conn.setRequestProperty( "User-Agent", "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is a character count; writeBytes below sends only the low byte of each
            // char, so this matches the bytes sent for ASCII queries.
            conn.setRequestProperty("Content-Length", Integer.toString(query.length()));
		    conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            Log.i(TAG, "httpConnectPost() query.lenght="+query.length()+" query="+query+" url="+conn.getURL());
            raport += "httpConnectPost() query.lenght="+query.length()+" url="+conn.getURL()+"\n";
            String setCookie = "";
            if (cookies != null){
            Enumeration<String> e = cookies.keys();
            while( e.hasMoreElements()){
             	String key = e.nextElement();
            	String value = cookies.get(key);
            	setCookie = setCookie+key+"="+value+" ";
            }
            }
            if (setCookie.length() >0) conn.setRequestProperty("cookie",setCookie);
            raport += "setCookie: "+setCookie+"\n";
            Log.i(TAG, "httpConnectPost() wyslane cookie: " + (cookies != null ? cookies.size() : 0));
		
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(query);
        	wr.flush();
        	wr.close();
                
        	Log.d(TAG, "httpConnectPost() przed resp jeszcze dziala");
        	raport += "przed resp\n";
        	responseCode = conn.getResponseCode();
        	raport += "responce Code="+responseCode+"\n";
        	Log.d(TAG, "httpConnectPost() responce Code="+responseCode+" "+ conn.getResponseMessage());
        	if (responseCode ==-1) conn.connect(); // ponowne polaczenie przy nieprawidlowej odpowiedzi
            if(conn != null) {
            	Log.d(TAG, "httpConnectPost()  teraz bedzie getheader");
            	raport += "przed getHeader\n";
                List<String> cookiesPom = conn.getHeaderFields().get("set-cookie");
            	raport += "po getHeader\n";
            	Log.d(TAG, "httpConnectPost() bylo getheader");
		        if (cookiesPom == null) cookiesPom = conn.getHeaderFields().get("Set-cookie");
		        if (cookiesPom != null){
		        for (int i=0; i<cookiesPom.size(); i++){
		        	raport += "cookie: "+cookiesPom.get(i)+"\n";
		        	String[] cc = cookiesPom.get(i).split(";");
		        	int idxpom = cc[0].indexOf("=");
		        	String cc0 = cc[0].substring(0,idxpom);
		        	String cc1 = cc[0].substring(idxpom+1,cc[0].length())+";";
		        	raport += "zapisane cookie: "+cc0+"="+cc1+"\n";
		        	Log.d(TAG, "httpConnectPost() cookie  po nowemu "+cc0);
		           	cookies.put(cc0, cc1);		        	
		        }
		        }
            }
		    
            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            
		 	String line;
		 	while ((line = rd.readLine()) != null) {
		 		response.append(line);
		 		response.append('\r');
		 	}
		 	rd.close();
		 	redirectUrl = conn.getURL(); 
		 	raport += "redirectUrl="+redirectUrl+"\n";
		 	Log.d(TAG, "httpConnectPost() url redirect="+conn.getURL());
		 	wynik = response.toString();

		    
	    } catch (MalformedURLException e ){
	    		 err = Errors.BAD_URL;
	    		 raport += "BAD URL: "+ e.getMessage()+"\n";
	    		 Log.e(TAG,"httpConnectPost() BAD URL: "  + e.getMessage());
	    } catch (IOException e ) {
	    		 err = Errors.ERR_IO_NET;
	    		 raport += "IO Error: "+ e.getMessage()+"\n";
	    		 Log.e(TAG,"httpConnectPost() IO Error: "  + e.getMessage());
	    		 e.printStackTrace();
	    } catch (Exception e ) {
			 err = Errors.ERR_HTTP_UNKNOWN;
			 raport += "Nieobsłużony błąd: "+ e.getMessage()+" "+Arrays.toString(e.getStackTrace());
			 e.printStackTrace();
		} finally {
	        if (conn != null) conn.disconnect();
	    }
	 
	  // Response Code
	 raport += "resp: "+responseCode+" body length: "+wynik.length()+"\n";
	 Log.d(TAG, "httpConnectPost() resp: "+responseCode+" body length: "+wynik.length());
	 if (wynik.length()<4){
		 wynik = "";
	 }
	 if (err<0)  wynik = Integer.toString(err);
	
	 String[] resp = new String[2];
	 resp[0]=wynik;
	 if (redirectUrl != null)
	    resp[1]=redirectUrl.toString();
	 else
		 resp[1]="";
	 return wynik;
	}
	/**
	 * Runs the avatar upload off the UI thread; onPreExecute loads the session cookies that both
	 * HTTP helpers and the multipart upload use.
	 */
	private class SendAvatarTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute(  ) {
			progress.setVisibility(View.VISIBLE);
			cookies = ChatikApi.getInstance().getLastCookies();
			Log.i(TAG,"onPreExecute: cookies="+cookies.size());
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			File uploadFile1 = new File(params[0]);
			String rid = UUID.randomUUID().toString();
			String adres = "https://foto.idx.pl/_x/ludzie/avatars/lapi.php";

			// Lists the uploaded avatars first so any earlier upload with the same description can
			// be deleted before the new one goes up.
			String query = "fnc=loadFAvatars&rdr=xml&rid=" + rid;
			String response4 = httpConnectPost(adres, query);
			Log.i(TAG, "response4=" + response4);
			// sciaganie czy cos istnieje
			String[] images = response4.split("<images>");
			for (int i = 0; i < images.length; i++) {
				int idx = images[i].indexOf("<desc>");
				if (idx > -1) {
					// For a chunk holding "<desc>[chattmpa.jpg]</desc>…<imgId>42</imgId>", desc is
					// taken between the last "[" and the first "]" ("chattmpa.jpg") and imgId
					// between its tags ("42"). That match sends deletePhoto with 42 embedded as an
					// integer in the envelope.
					String pom = images[i].substring(idx, images[i].indexOf("</desc>"));
					String desc = pom.substring(pom.lastIndexOf("[") + 1, pom.indexOf("]"));
					String imgId = images[i].substring(images[i].indexOf("<imgId>") + 7, images[i].indexOf("</imgId>"));
					if (desc.equals(TEMP_FILE)) {
						// skasowac taki avatar
						rid = UUID.randomUUID().toString();
						query = "fnc=deletePhoto&rdr=xml&rid=" + rid + "&envelope=a:1:{s:5:\"imgId\";i:" + imgId + ";}";
						response4 = httpConnectPost(adres, query);
						Log.i(TAG, "deletePhoto: " + response4);
					}
				}
			}

	        // Multipart upload carrying the session cookies; the random nid also names the file
	        // part. An IOException leaves response null and the task returns null.
	        List<String> response = null;
	        try {
	            String requestURL ="https://foto.idx.pl/_x/ludzie/avatars/lapi.php";
	            String charset = "UTF-8";

	            MultipartUtility multipart = new MultipartUtility(requestURL, charset, ChatikApi.getInstance().getLastCookies());

	            multipart.addHeaderField("User-Agent", "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
	            
	            multipart.addFormField("fnc", "uploadImage");
		        multipart.addFormField("rdr", "xml");
		        multipart.addFormField("rid", UUID.randomUUID().toString());
		        String inputName = UUID.randomUUID().toString();
		        multipart.addFormField("nid", inputName);

	            multipart.addFilePart(inputName, uploadFile1);

	             response = multipart.finish();
	            for (String line : response) {
	            	Log.i(TAG,line);
	            }

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        int err = 0;
	        String mHash = "" ;
	        int width = 0, height = 0;
	        String fotoServ = "https://foto.idx.pl/_m/";
	        // Only the first response line is read as JSON. A parse failure sets err to 11. The
	        // steps below run only when err is 0.
	        if (response != null && response.size()>0){
	        	JSONObject jo = null;
				try {
					jo = new JSONObject(response.get(0));
					err = jo.getInt("err");
					jo.getString("msg");
				} catch (JSONException e) {
					err = Errors.ERR_JSON;
					e.printStackTrace();
				}
				if (err == 0){

					try {
						// If any field is missing, the rest keep their defaults ("" hash, 0 size,
						// default server), and the registration steps still run.
						mHash = jo.getString("mHash");
						width = jo.getInt("w");
						height = jo.getInt("h");
						fotoServ = jo.getString("fotoServ");
					} catch (JSONException e) {
						Log.e(TAG, "SendAvatarTask.doInBackground: "+e.getMessage());
						e.printStackTrace();
					}

				} else {
					return null;
				}
				// Requests a derived image address built from the server and hash; its body is not
				// used.
				String adrOkladki = fotoServ+mHash+",8,19,0.jpg";
				Log.d(TAG,"mHash="+mHash+" mhash.size="+mHash.length()+" height="+height+" fotoServ="+fotoServ);

				httpConnect(adrOkladki);
				// This random id is a placeholder, replaced by the imgId that addPhoto returns
				// when its JSON parses; otherwise the placeholder goes to updatePhoto.
				String imgId = UUID.randomUUID().toString();
				rid = UUID.randomUUID().toString();
				// Dodanie zdjęcia

				query = "fnc=addPhoto&rdr=xml&rid=" + rid +"&imgId="+imgId+"&mHash="+mHash+"&angle=&crop=&desc="+TEMP_FILE+"&w="+width+"&h="+height;
				String response3 = httpConnectPost(adres, query);
				Log.i(TAG, "response3=" + response3);
				try {
					JSONObject jo1 = new JSONObject(response3);
					jo1.getInt("err");
					jo1.getString("msg");
					imgId = jo1.getString("imgId");
				} catch (JSONException e){
					e.printStackTrace();
				}
				rid = UUID.randomUUID().toString();
				// Registers the same description TEMP_FILE again, which is what the next upload's
				// listing matches for deletion.
				query = "fnc=updatePhoto&rdr=xml&rid="+rid+"&imgId=" + imgId + "&mHash=" + mHash + "&angle=&crop=&desc="+TEMP_FILE+"&w=" + width + "&h=" + height;

				response4 = httpConnectPost(adres, query);
				Log.i(TAG, "response4=" + response4);

				// Points the avatar at fotoServ+mHash+".jpg" and returns the hash, so
				// onPostExecute shows the 120-pixel thumbnail.
				ChatikService.nickServSet("avatar",  fotoServ + mHash + ".jpg");
				return mHash;
			}

			// Reached when the multipart call gave no lines; onPostExecute then skips the
			// thumbnail.
			return null;
		}
		@Override
		protected void onPostExecute(String result ) {
			// This always runs. After a successful upload (result is its mHash) it shows the
			// 120-pixel copy from the last pick; then it deletes tmpFile.
			ChatikService.isAddAvatar = false;
			lAvatar.setVisibility(View.GONE);
			if (result != null)
				image.setImageBitmap(BitmapFactory.decodeByteArray(imgArrayScaled, 0, imgArrayScaled.length));
			progress.setVisibility(View.GONE);
			deleteFile(tmpFile); //kasuje							
			super.onPostExecute(result);
		}
	}
	/**
	 * Fetches the avatar bitmap off the UI thread; the result, null on any failure, is stored as
	 * ChatikService.nickInfo.avatarSmall and shown in the avatar view.
	 */
	private class DownloadTask extends AsyncTask<String,Integer,Bitmap>{
        Bitmap bitmap=null;
		@Override 
		protected void onPreExecute() {
    		Log.d(TAG, "DownloadTask.onPreExecute:");
			super.onPreExecute();
    	}
      
	    @Override
	    protected Bitmap doInBackground(String... url) {
      
	    	Log.d(TAG, "DownloadTask.doInBackground:");
	        try{
	            // Only the first URL argument is used.
	            bitmap = downloadUrl(url[0]);
	            
	        }catch(Exception e){
	            Log.d("Background Task",e.toString());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }
	 
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	Log.d(TAG, "DownloadTask.onPostExecute:");	               	 
	    	// A null result is stored too and clears the avatar image.
	    	ChatikService.nickInfo.avatarSmall = result;
	    	image.setImageBitmap(result);
	    	
	    }
	}
}
