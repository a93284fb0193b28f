/*
 * Shows an image fetched for a login in the background, together with a text field and an OK
 * button for entering a code. onCreate builds the layout in code, reads the "login" extra and
 * starts DownloadTask. The task fetches the image off the UI thread and puts the result into the
 * ImageView when it is done. Pressing OK hands the login and the trimmed code to a static login
 * call and closes the activity.
 */
package com.kw.chat.deprecated;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kw.chat.R;
import com.kw.chat.activity.ChatikPageActivity;

@Deprecated
public class ImageActivityOld extends Activity {
    private static final String TAG = "ImageActivity";
    private LinearLayout lLayout;
    private ImageView img;
    private EditText editCode;
    private TextView tv;
    private Button button;
    private DownloadTask downloadTask;
    private String login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lLayout = new LinearLayout(this);
        img = new ImageView(this);
        editCode = new EditText(this);
        tv = new TextView(this);
        button = new Button(this);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.addView(tv);
        lLayout.addView(img);
        lLayout.addView(editCode);
        lLayout.addView(button);
        editCode.setSingleLine(true);
        // The surrounding newlines add a blank line above and below the title.
        tv.setText(String.format("\n%s\n", getString(R.string.title_image)));
        button.setText(getString(R.string.ok));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String kod = editCode.getText().toString().trim();
                int err = 0;
                OnetOld.onetLoginTemp(login, kod);
                if (err != 0)
                    ChatikPageActivity.showError(err);
                // The activity closes right after the login call, whatever its outcome.
                finish();
            }
        }); //setOnClickListener
        // This placeholder stays visible until DownloadTask's onPostExecute replaces it.
        img.setImageResource(R.drawable.czekaj_wczytywanie_obr);
        // receive extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // login stays null when no extras were given; it is read before the task starts, so
            // the task sees the final value.
            login = extras.getString("login");
        }

        // Starting the task before setContentView is fine because the image is only set in
        // onPostExecute, which runs on the UI thread after onCreate returns.
        downloadTask = new DownloadTask();
        downloadTask.execute();
        setContentView(lLayout);
    }

    /**
     * Background Async Task to download the image
     */
    private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {
        Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(String... url) {
            try {
                // Any exception is logged and bitmap stays null, so onPostExecute passes null to
                // setImageBitmap and the placeholder disappears.
                bitmap = OnetOld.onetGetImg(login);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            img.setImageBitmap(result);
        }
    } //DownloadTask
}
