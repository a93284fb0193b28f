/*
 * Shows one channel's settings and lets the user edit them. The channel name and server id come
 * from the intent extras. The activity first renders the cached ChanInfo held by
 * ChatikService.instance, then registers a listener that re-renders whenever the service reports
 * new info or mode data. On first creation it also asks the service for fresh info. setEditable
 * swaps read-only text views for edit fields. Any edit or checkbox change sets textChanged, so
 * closing then needs a second press, while the save button sends the topic, url, description and a
 * combined mode string back through the service.
 */
package com.kw.chat.activity;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.IrcListeners;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.entries.ChanInfo;
import com.kw.chat.utils.FormatUtil;
import com.kw.chat.utils.Prefs;

import java.util.Locale;

public class ChannelInfoActivity extends AppCompatActivity {

    private static final String TAG = ChannelInfoActivity.class.getSimpleName();
    /**
     * Bundle keys used to carry edit mode and the unsaved-changes flag across recreation.
     */
    private static final String STATE_IS_EDITABLE = "is_editable";
    private static final String STATE_TEXT_CHANGED = "text_changed";
    /**
     * Intent extra key for the channel name; the server id is read under Server.EXTRA_ID instead.
     */
    public static final String EXTRA_CHAN_NAME = "name";
    private TextView tvRegister, tvRegisterLabel;
    private TextView tvTopic, tvUrl, tvDesc;
    private TextView tvLimit;
    private EditText edTopic, edUrl, edDesc, edLimit;
    private CheckBox cbS, cbI, cbM, cbL;
    private LinearLayout lTopic, lUrl, lDesc, lTemp;
    private FloatingActionButton fabSave;
    private ScrollView scroll;
    private ProgressBar progress;
    private String chanName;
    /**
     * Passed to nsAjoinAdd; stays 0 when the intent has no extras.
     */
    private int serverId;
    private boolean isEditable = false;
    /**
     * Set by the first close attempt with unsaved changes and cleared by a 3-second timer.
     */
    private boolean userPressedBackAgain = false;
    /**
     * Set by every text watcher and checkbox callback; cleared at the end of updateView and when
     * saving.
     */
    private boolean textChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_info);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            chanName = b.getString(EXTRA_CHAN_NAME);
            serverId = b.getInt(Server.EXTRA_ID);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
        int color = ContextCompat.getColor(this, R.color.blue_1);
        // Any theme name without "white" gets the dark action bar colour, plus a black status bar
        // on Lollipop and later, where setStatusBarColor exists.
        if (!Prefs.getInstance().getTheme().contains("white")) {
            color = ContextCompat.getColor(this, R.color.gray_dark_background);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            }
        }
        // A plain rectangle filled with the chosen colour serves as the action bar background.
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(color);
        if (ab != null) ab.setBackgroundDrawable(sd);

        progress = (ProgressBar) findViewById(R.id.progressChanInfo);
        TextView tvName = (TextView) findViewById(R.id.tvChannelName);
        tvRegister = (TextView) findViewById(R.id.tvChanInfoRegister);
        tvRegisterLabel = (TextView) findViewById(R.id.tvChanInfoRegisterLabel);
        tvTopic = (TextView) findViewById(R.id.tvChanInfoTopic);
        tvUrl = (TextView) findViewById(R.id.tvChanInfoUrl);
        tvDesc = (TextView) findViewById(R.id.tvChanInfoDesc);
        edTopic = (EditText) findViewById(R.id.edChanInfoTopic);
        edUrl = (EditText) findViewById(R.id.edChanInfoUrl);
        edDesc = (EditText) findViewById(R.id.edChanInfoDesc);
        lTopic = (LinearLayout) findViewById(R.id.lChanInfoTopic);
        lUrl = (LinearLayout) findViewById(R.id.lChanInfoUrl);
        lDesc = (LinearLayout) findViewById(R.id.lChanInfoDesc);
        lTemp = (LinearLayout) findViewById(R.id.lChanInfoTemp);
        Button btnTemp = (Button) findViewById(R.id.btnChanInfoTemp);
        scroll = (ScrollView) findViewById(R.id.scChanInfo);
        fabSave = (FloatingActionButton) findViewById(R.id.fabChanInfoSave);
        edLimit = (EditText) findViewById(R.id.edChanInfoL);
        tvLimit = (TextView) findViewById(R.id.tvChanInfoL);
        cbS = (CheckBox) findViewById(R.id.cbChanInfoS);
        cbI = (CheckBox) findViewById(R.id.cbChanInfoI);
        cbM = (CheckBox) findViewById(R.id.cbChanInfoM);
        cbL = (CheckBox) findViewById(R.id.cbChanInfoL);

        tvName.setText(chanName);
        fabSave.setOnClickListener(saveOnClick);
        btnTemp.setOnClickListener(registerOnClick);

        // Lets links in the HTML-rendered topic, url and description respond to taps.
        tvTopic.setMovementMethod(LinkMovementMethod.getInstance());
        tvUrl.setMovementMethod(LinkMovementMethod.getInstance());
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());

        // Listeners are attached before updateView runs below; updateView's setText calls fire
        // them, but it resets textChanged at its end.
        edTopic.addTextChangedListener(textChangedListener);
        edDesc.addTextChangedListener(textChangedListener);
        edUrl.addTextChangedListener(textChangedListener);
        cbS.setOnCheckedChangeListener(cbChangeListener);
        cbI.setOnCheckedChangeListener(cbChangeListener);
        cbM.setOnCheckedChangeListener(cbChangeListener);
        cbL.setOnCheckedChangeListener(cbChangeListener);
        edLimit.addTextChangedListener(textChangedListener);

        // Renders whatever info the service already holds; updateView ignores it if it belongs to
        // another channel.
        updateView(ChatikService.instance.chanInfo);
        ChatikService.instance.setChanInfoListener(chanInfoListener);

        // Fetching only on a fresh start relies on onRestoreInstanceState to reapply the saved
        // mode after recreation.
        if (savedInstanceState == null) {
            setEditable(false);
            progress.setVisibility(View.VISIBLE);
            ChatikService.instance.chanServInfo(chanName);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_IS_EDITABLE, isEditable);
        outState.putBoolean(STATE_TEXT_CHANGED, textChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreate, so the restored flag overrides the reset that updateView
            // did during onCreate.
            isEditable = savedInstanceState.getBoolean(STATE_IS_EDITABLE);
            textChanged = savedInstanceState.getBoolean(STATE_TEXT_CHANGED);
            setEditable(isEditable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigation closes at once, skipping the unsaved-changes check that close and back
            // go through.
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.action_close:
                if (pressAgain()) finish();
                result = true;
                break;
            case R.id.action_edit:
                setEditable(true);
                result = true;
                break;
            case R.id.action_ajoin_add:
                // A non-zero return is an error code that ErrMsg turns into a message; 0 means
                // nothing is shown.
                int err = ChatikService.instance.nsAjoinAdd(serverId, chanName);
                if (err != 0) {
                    ErrMsg errMsg = new ErrMsg(this);
                    errMsg.showError(err);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (pressAgain()) super.onBackPressed();
    }

    // With unsaved changes, closing needs a second press within 3 seconds.
    private boolean pressAgain() {
        boolean close = true;
        // First press with unsaved changes: show a toast, arm the flag, start the timer and return
        // false. A second press within 3000 ms finds the flag set and returns true. Without
        // changes it returns true at once. Only onFinish matters; the 1000 ms ticks do nothing.
        if (!userPressedBackAgain && textChanged) {
            Toast.makeText(this, getString(R.string.tekst_own_info_onexit), Toast.LENGTH_SHORT).show();
            userPressedBackAgain = true;
            CountDownTimer timerBackAgain = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    userPressedBackAgain = false;
                }
            };
            timerBackAgain.start();
            close = false;
        }
        return close;
    }

    private void updateView(ChanInfo info) {
        // The listener can deliver info for other channels, so only data whose name matches this
        // activity's channel is applied.
        if (chanName.equals(info.name)) {
            // An unregistered channel shows the register panel instead of the settings scroll
            // view.
            if (info.unregister) {
                lTemp.setVisibility(View.VISIBLE);
                scroll.setVisibility(View.GONE);
            } else {
                lTemp.setVisibility(View.GONE);
                scroll.setVisibility(View.VISIBLE);
            }
            // The label is only ever made visible here, never hidden again.
            if (info.registered != null && info.registered.length() > 0) {
                tvRegister.setText(info.registered);
                tvRegisterLabel.setVisibility(View.VISIBLE);
            }
            if (info.topic != null) {
                // The read view gets HTML from parseOnetTag with inline images via imgGetter,
                // while the edit field gets the parseEmotTag text form.
                tvTopic.setText(Html.fromHtml(FormatUtil.parseOnetTag(info.topic), imgGetter, null));
                edTopic.setText(FormatUtil.parseEmotTag(info.topic));
            }
            if (info.url != null) {
                tvUrl.setText(Html.fromHtml(FormatUtil.parseOnetTag(info.url)));
            }
            // Unlike topic and description, the URL edit field is set even when the value is null.
            edUrl.setText(info.url);
            if (info.description != null) {
                tvDesc.setText(Html.fromHtml(FormatUtil.parseOnetTag(info.description), imgGetter, null));
                edDesc.setText(FormatUtil.parseEmotTag(info.description));
            }
            cbS.setChecked(info.modeS);
            cbI.setChecked(info.modei);
            cbM.setChecked(info.modeM);
            // A positive limit counts as the limit mode being on; the number is printed with the
            // default locale, e.g. 50 becomes "50".
            if (info.limit > 0) cbL.setChecked(true);
            else cbL.setChecked(false);
            tvLimit.setText(String.format(Locale.getDefault(), "%d", info.limit));
            edLimit.setText(String.format(Locale.getDefault(), "%d", info.limit));
            // Marks freshly loaded values as unchanged, undoing the flags raised by the setText
            // and setChecked calls above.
            textChanged = false;
        }
    }

    private void setEditable(boolean editable) {
        // Edit mode hides each display layout, shows its EditText, slides the save button in and
        // enables the mode checkboxes; the other branch reverses all of this.
        isEditable = editable;
        if (editable) {
            lTopic.setVisibility(View.GONE);
            edTopic.setVisibility(View.VISIBLE);
            lUrl.setVisibility(View.GONE);
            edUrl.setVisibility(View.VISIBLE);
            lDesc.setVisibility(View.GONE);
            edDesc.setVisibility(View.VISIBLE);
            fabSave.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            fabSave.setVisibility(View.VISIBLE);
            tvLimit.setVisibility(View.GONE);
            edLimit.setVisibility(View.VISIBLE);
            cbS.setEnabled(true);
            cbI.setEnabled(true);
            cbM.setEnabled(true);
            cbL.setEnabled(true);
        } else {
            edTopic.setVisibility(View.GONE);
            lTopic.setVisibility(View.VISIBLE);
            edUrl.setVisibility(View.GONE);
            lUrl.setVisibility(View.VISIBLE);
            edDesc.setVisibility(View.GONE);
            lDesc.setVisibility(View.VISIBLE);
            fabSave.setVisibility(View.GONE);
            tvLimit.setVisibility(View.VISIBLE);
            edLimit.setVisibility(View.GONE);
            cbS.setEnabled(false);
            cbI.setEnabled(false);
            cbM.setEnabled(false);
            cbL.setEnabled(false);
        }
    }

    private void sendInfo() {
        Toast.makeText(this, getString(R.string.tekst_save_chaninfo), Toast.LENGTH_SHORT).show();
        // Emoticons typed in the editor are converted back with parseToOnetEmoticon; the URL is
        // sent as typed.
        String topic = FormatUtil.parseToOnetEmoticon(edTopic.getText().toString());
        String url = edUrl.getText().toString();
        String desc = FormatUtil.parseToOnetEmoticon(edDesc.getText().toString());
        ChatikService.instance.chanServTopic(chanName, topic);
        ChatikService.instance.chanServSet(chanName, "url", url);
        ChatikService.instance.chanServSet(chanName, "description", desc);

        // Each mode letter, in the order i, s, m, l, goes to the add list when checked and to the
        // remove list otherwise.
        String modesA = "+";
        String modesD = "-";
        String limit = "";
        if (cbI.isChecked()) modesA += "i";
        else modesD += "i";
        if (cbS.isChecked()) modesA += "s";
        else modesD += "s";
        if (cbM.isChecked()) modesA += "m";
        else modesD += "m";
        if (cbL.isChecked()) {
            modesA += "l";
            limit = edLimit.getText().toString();
        } else {
            modesD += "l";
        }
        // A list holding only its sign is dropped. Example: i and m checked, s unchecked, l
        // checked with "20" gives "-s+iml 20"; with everything checked the result is "+isml" plus
        // the limit.
        String modes = "";
        if (modesD.length() > 1)
            modes += modesD;
        if (modesA.length() > 1)
            modes += modesA;
        // The limit is appended only if the field is non-empty, so a checked l with an empty field
        // sends "+l" with no number.
        if (limit.length() > 0 && cbL.isChecked()) modes += " " + limit;
        ChatikService.instance.chanServMode(chanName, modes);


    }

    private TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to any watched field counts as unsaved, including changes made by
            // updateView before it resets the flag.
            textChanged = true;
        }
    };
    private CompoundButton.OnCheckedChangeListener cbChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            textChanged = true;
        }
    };
    /**
     * onChanInfo renders and hides the spinner. onEvent re-requests info for any event type and
     * shows the spinner. onChanMode renders without touching the spinner.
     */
    private IrcListeners.OnChanInfoListener chanInfoListener = new IrcListeners.OnChanInfoListener() {
        @Override
        public void onChanInfo(ChanInfo info) {
            updateView(info);
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onEvent(int event_type) {
            progress.setVisibility(View.VISIBLE);
            ChatikService.instance.chanServInfo(chanName);
        }

        @Override
        public void onChanMode(ChanInfo info) {
            updateView(info);
        }
    };

    private View.OnClickListener registerOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Wired to the button in the panel that is shown for unregistered channels.
            ChatikService.instance.registerChannel(chanName);
        }
    };

    private View.OnClickListener saveOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Cleared before sending, so leaving right after saving needs no second press; the
            // activity stays in edit mode.
            textChanged = false;
            sendInfo();
        }
    };

    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String imgFile) {
            // The image source is treated as a file path; if it cannot be decoded, null is
            // returned unscaled.
            Drawable drawable = Drawable.createFromPath(imgFile);
            if (drawable != null) {
                int scale = 2;
                // The side length is 2 plus the font-size preference, in dp. For example, font
                // size 18 at density 2.0 gives (2 + 18) × 2 = 40 px square.
                scale += Prefs.getInstance().getFontSize();
                float density = getResources().getDisplayMetrics().density;
                int width = (int) (scale * density);
                int height = (int) (scale * density);
                drawable.setBounds(0, 0, width, height);
            }
            return drawable;
        }
    };
}
