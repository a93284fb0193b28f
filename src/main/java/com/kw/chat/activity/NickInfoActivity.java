/*
 * Shows the profile of the nick passed in the "nick" extra. onCreate binds views into static
 * fields, applies the theme and asks the service for a whois. The service then calls the static
 * methods setRooms, setIdentified, endOfWhois and setData to fill the screen. For an identified
 * nick, endOfWhois requests NickServ info, and that info arrives through setData; otherwise an
 * unregistered notice is shown. Two AsyncTasks download the small and big avatars. Tapping the
 * small avatar opens an enlarged overlay, and tapping the overlay closes it. Because the state is
 * static, callbacks update the views of the most recently created instance.
 */
package com.kw.chat.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.NickInfo;
import com.kw.chat.utils.FormatUtil;
import com.kw.chat.utils.Prefs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NickInfoActivity extends Activity {
  private static final boolean D = false;
  private static final String TAG = NickInfoActivity.class.getSimpleName();

  /**
   * Static so the static listener can reach them; each AsyncTask object can execute once, so
   * onCreate builds fresh ones.
   */
  private static DownloadTask downloadTask;
  private static DownloadTaskBig downloadTaskBig;
  /**
   * Slots 1 to 5 hold the label views; slot 0 is not assigned.
   */
  private TextView[] tv = new TextView[6];
  private static TextView tvNick;
  private static TextView tvShortInfo;
  private static TextView tvLoc;
  private static TextView tvSex;
  private static TextView tvBirth;
  private static TextView tvLongInfo;
  private static TextView tvWww;
  private static TextView tvOffMsg;
  private static TextView tvUnreg;
  private static LinearLayout llRooms;
  private static RelativeLayout lRegInfo;
  /**
   * The nick on display; incoming whois and info callbacks are compared against it.
   */
  private static String nick = "";
  /**
   * Set by setIdentified while whois runs, read by endOfWhois, reset to false in each onCreate.
   */
  private static boolean isIdentify = false;
  private String sNick;
  private static ImageView imgAvatar;
  private static ImageView imgAvatarBig;
  private static LinearLayout lAvatar;
  private static LinearLayout lAvatarBigIn;
  private ProgressBar progressBar3;
  private static NickInfo nickInfo = null;
  private static Resources res;
  private static ProgressBar progress;
  private ProgressBar progress2;
  /**
   * Latest created instance; used by isActive and to build inner DownloadTaskBig objects from the
   * static avatar listener.
   */
  private static NickInfoActivity sInstance = null;
  private static Activity app;
  /**
   * True from creation or resume until stop or destroy.
   */
  private boolean isRun;
  /**
   * Used by setRooms to build room views outside any instance method.
   */
  private static Context context = null;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Static references are set first because service callbacks reach this screen only through
    // them.
    app = this;
    context = this;
    res = getResources();
    setContentView(R.layout.activity_nickinfo);
    String prefTheme = Prefs.getInstance().getTheme();
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    if (prefTheme.contains("white")) {
      ShapeDrawable bkg = new ShapeDrawable(new RectShape());
      bkg.getPaint().setColor(getResources().getColor(R.color.blue_1));
      if (actionBar != null) {
        actionBar.setBackgroundDrawable(bkg);
      }
    }
    progress = (ProgressBar) findViewById(R.id.progressBar1);
    progress2 = (ProgressBar) findViewById(R.id.progressBar2);
    LinearLayout lLayout = (LinearLayout) findViewById(R.id.wiz_layout);
    imgAvatar = (ImageView) findViewById(R.id.wiz_avatar);
    tvNick = (TextView) findViewById(R.id.wiz_tvNick);
    tvShortInfo = (TextView) findViewById(R.id.wiz_tvShortInfo);
    tvLoc = (TextView) findViewById(R.id.wiz_tvLokalizacja);
    tvSex = (TextView) findViewById(R.id.wiz_tvSex);
    tvBirth = (TextView) findViewById(R.id.wiz_tvBirth);
    tvLongInfo = (TextView) findViewById(R.id.wiz_tvLongInfo);
    tvWww = (TextView) findViewById(R.id.wiz_tvWww);
    tvOffMsg = (TextView) findViewById(R.id.wiz_tvOffMsg);
    llRooms = (LinearLayout) findViewById(R.id.llRooms);
    lRegInfo = (RelativeLayout) findViewById(R.id.lRegInfo);
    tvUnreg = (TextView) findViewById(R.id.tvUnreg);
    lAvatar = (LinearLayout) findViewById(R.id.llAvatarBig);
    imgAvatarBig = (ImageView) findViewById(R.id.imgAwatarBig);
    progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
    lAvatarBigIn = (LinearLayout) findViewById(R.id.llAvatarBigIn);
    tv[1] = (TextView) findViewById(R.id.textView1);
    tv[2] = (TextView) findViewById(R.id.textView2);
    tv[3] = (TextView) findViewById(R.id.textView3);
    tv[4] = (TextView) findViewById(R.id.textView4);
    tv[5] = (TextView) findViewById(R.id.textView5);
    // Value text is black on the white theme and font_vlight on the dark one; labels use gray_lt
    // in both.
    int color = res.getColor(R.color.black);
    int labelColor = res.getColor(R.color.gray_lt);
    if (prefTheme.contains("white")) {
      lLayout.setBackgroundResource(R.drawable.gradient_box);
      tvNick.setTextColor(color);
      for (int i = 1; i < 6; i++) {
        tv[i].setTextColor(labelColor);
      }
    } else {
      color = res.getColor(R.color.font_vlight);
      lLayout.setBackgroundResource(R.drawable.gradient_dark);
      tvNick.setTextColor(res.getColor(R.color.font_yellow));
      for (int i = 1; i < 6; i++) {
        tv[i].setTextColor(labelColor);
      }
    }
    tvShortInfo.setTextColor(color);
    tvLoc.setTextColor(color);
    tvSex.setTextColor(color);
    tvBirth.setTextColor(color);
    tvLongInfo.setTextColor(color);
    tvWww.setTextColor(color);
    tvOffMsg.setTextColor(color);
    sNick = getString(R.string.label_nick);
    imgAvatar.setImageResource(R.drawable.ic_aparat);
    tvNick.setText(sNick);
    // LinkMovementMethod makes links in the HTML-rendered text clickable.
    tvShortInfo.setMovementMethod(LinkMovementMethod.getInstance());
    tvLongInfo.setMovementMethod(LinkMovementMethod.getInstance());
    tvWww.setMovementMethod(LinkMovementMethod.getInstance());
    sInstance = this;
    isRun = true;
    downloadTask = new DownloadTask();
    downloadTaskBig = new DownloadTaskBig();
    final Bundle bundle = getIntent().getExtras();
    // With no extras, the static nick keeps whatever the previous instance held.
    if (bundle != null) {
      nick = bundle.getString("nick");
    }
    isIdentify = false;
    // Bundle.getString returns null for an absent key, in which case no whois is sent and the
    // spinner stays hidden.
    if (nick != null) {
      // The registered-info layout and spinner are shown while whois runs; endOfWhois or setData
      // settles them.
      showNoIdentify(false);
      progress.setVisibility(View.VISIBLE);
      ChatikService.whois(nick);
    }
    lAvatar.setOnClickListener(onClickAvatarHide);
    // The caller receives the shown nick as the result intent's action.
    setResult(RESULT_OK, new Intent().setAction(nick));
  }

  @Override
  protected void onResume() {
    super.onResume();
    isRun = true;
  }

  @Override
  protected void onStop() {
    isRun = false;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    isRun = false;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.nickinfo, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.action_close:
        finish();
        break;
      default:
        ret = super.onMenuItemSelected(featureId, item);
    }
    return ret;
  }

  /**
   * True only when an instance exists and is between resume and stop.
   */
  public static boolean isActive() {
    return (sInstance != null) && (sInstance.isRun);
  }

  public static void setRooms(final String wnick, final String wpokoje) {
    // Uses contains rather than equals, so a current nick "ab" also matches a whois line for
    // "abc".
    if (wnick.contains(nick)) {
      String pokoj;
      // Rooms are space separated; replace strips every occurrence of the marker characters, so
      // "@room" becomes "room".
      String[] pokoje = wpokoje.trim().split(" ");
      for (String s : pokoje) {
        pokoj = s.replace("@", "").replace("%", "").replace("+", "").replace("`", "").replace("!", "");
        TextView tv = new TextView(context);
        tv.setText(pokoj);
        tv.setTextColor(res.getColor(R.color.font_dark_blue));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 8 dp converted to pixels, e.g. 16 px at density 2.0; left padding stays 0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        tv.setPadding(0, px, px, px);
        tv.setTag(pokoj);
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The room name sits in the view's tag; clicking joins it and closes this screen.
            String pokoj = (String) v.getTag();
            ChatikService.join(pokoj);
            app.finish();
          }
        });
        llRooms.addView(tv);
      }
    }
  }

  public static void setIdentified(final boolean b) {
    isIdentify = b;
  }

  /**
   * Identified nicks trigger a NickServ lookup and the spinner stays up until setData; otherwise
   * the spinner stops, the bare nick is shown and the unregistered notice replaces the info
   * layout.
   */
  public static void endOfWhois() {
    if (isIdentify) {
      ChatikService.nickServInfo(nick);
    } else {
      progress.setVisibility(View.GONE);
      tvNick.setText(nick);
      showNoIdentify(true);
    }
  }

  private static void showNoIdentify(final boolean show) {
    if (show) {
      tvUnreg.setVisibility(View.VISIBLE);
      lRegInfo.setVisibility(View.GONE);
    } else {
      tvUnreg.setVisibility(View.GONE);
      lRegInfo.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the nick info; if isAvatar is true the small avatar is downloaded.
   *
   * @param nickInfoIn
   * @param isAvatar
   */
  public static void setData(final NickInfo nickInfoIn, boolean isAvatar) {
    // Data for any other nick is ignored; this check is exact, unlike the one in setRooms.
    if (nick.equals(nickInfoIn.nick)) {
      // The avatar becomes tappable only now, because its listener reads nickInfo.
      imgAvatar.setOnClickListener(onClickAvatarShow);
      nickInfo = nickInfoIn;
      progress.setVisibility(View.GONE);
      tvNick.setText(nickInfo.getNick());
      tvShortInfo.setText(Html.fromHtml(FormatUtil.parseOnetTag(nickInfo.getShortInfo()), imgGetter, null));
      // Both checks run, so a sex string containing both letters ends up as male.
      if (nickInfo.sex.contains("F")) {
        tvSex.setText(R.string.female);
      }
      if (nickInfo.sex.contains("M")) {
        tvSex.setText(R.string.male);
      }
      tvBirth.setText(String.format("%s ", nickInfo.getBirthDate()));
      tvLoc.setText(String.format("%s, %s", nickInfo.getCity(), nickInfo.getCountry()));
      tvLongInfo.setText(Html.fromHtml(FormatUtil.parseOnetTag(nickInfo.getLongInfo()), imgGetter, null));
      tvWww.setText(Html.fromHtml(FormatUtil.parseOnetTag(nickInfo.getWww())));
      tvOffMsg.setText(nickInfo.getOffMsg());
      // URLs of five characters or fewer are skipped. The task can execute once, so a second call
      // with isAvatar true throws IllegalStateException, which the catch logs.
      if (nickInfo.avatarUrl.length() > 5 && isAvatar) {
        try {
          downloadTask.execute(nickInfo.avatarUrl);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Fetches the small avatar off the UI thread; the result is null when downloadUrl fails.
   */
  private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {
    Bitmap bitmap = null;

    @Override
    protected void onPreExecute() {
      progress2.setVisibility(View.VISIBLE);
      super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... url) {
      try {
        bitmap = downloadUrl(url[0]);
      } catch (Exception e) {
        Log.i("Background Task", e.toString());
        e.printStackTrace();
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // A null result clears the image and leaves avatarSmall null, so a later tap keeps the
      // overlay hidden.
      nickInfo.avatarSmall = result;
      imgAvatar.setImageBitmap(result);
      progress2.setVisibility(View.GONE);
    }
  }

  /**
   * Fetches the big avatar on demand from the show listener.
   */
  private class DownloadTaskBig extends AsyncTask<String, Integer, Bitmap> {
    Bitmap bitmap = null;

    @Override
    protected void onPreExecute() {
      progressBar3.setVisibility(View.VISIBLE);
      super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... url) {
      try {
        bitmap = downloadUrl(url[0]);
      } catch (Exception e) {
        Log.e(TAG, "Background Task " + e.toString());
        e.printStackTrace();
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // Caching in avatarBig lets later taps show it without downloading again.
      nickInfo.avatarBig = result;
      imgAvatarBig.setImageBitmap(result);
      progressBar3.setVisibility(View.GONE);
    }
  }

  /**
   * The overlay is made visible only when a small avatar exists. A cached big avatar scales in
   * from 10% around its centre over 300 ms and keeps its end state. Without one, the small avatar
   * serves as a placeholder with a quicker 150 ms scale, and the big download starts.
   */
  private static View.OnClickListener onClickAvatarShow = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (nickInfo.avatarSmall != null) {
        lAvatar.setVisibility(View.VISIBLE);
      }
      Animation animFadein = new AlphaAnimation(0.0f, 1.0f);
      animFadein.setDuration(300);
      lAvatar.startAnimation(animFadein);

      imgAvatarBig.setVisibility(View.VISIBLE);

      if (nickInfo.avatarBig != null) {
        imgAvatarBig.setImageBitmap(nickInfo.avatarBig);
        Animation animscale = new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animscale.setFillAfter(true);
        animscale.setDuration(300);
        lAvatarBigIn.startAnimation(animscale);
      } else {
        imgAvatarBig.setImageBitmap(nickInfo.avatarSmall);
        Animation animscale = new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animscale.setDuration(150);
        lAvatarBigIn.startAnimation(animscale);
        try {
          // A finished task, e.g. one whose download failed and left avatarBig null, is replaced
          // because an AsyncTask cannot run twice. The inner class needs an enclosing instance,
          // hence sInstance.new. A task still running is kept, and its execute throws into the
          // catch.
          if (downloadTaskBig.getStatus() == AsyncTask.Status.FINISHED)
            downloadTaskBig = sInstance.new DownloadTaskBig(); // po nieudanym pobraniu
          if (nickInfo.avatarUrlBig.length() > 5)
            downloadTaskBig.execute(nickInfo.avatarUrlBig);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };

  /**
   * Shrinks the inner frame to nothing over 200 ms while fading the overlay out over 350 ms. The
   * shorter scale hides the inner frame first. When the fade ends, the overlay is removed, its
   * animation cleared and the inner frame made visible again, ready for the next show.
   */
  private View.OnClickListener onClickAvatarHide = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Animation animScale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      animScale.setDuration(200);
      animScale.setFillAfter(false);
      animScale.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          lAvatarBigIn.setVisibility(View.GONE);
        }
      });

      Animation animFadeout = new AlphaAnimation(1.0f, 0.0f);
      animFadeout.setDuration(350);
      animFadeout.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          lAvatar.setVisibility(View.GONE);
          lAvatar.setAnimation(null);
          lAvatarBigIn.setVisibility(View.VISIBLE);
        }
      });
      animFadeout.setFillAfter(true);
      lAvatarBigIn.startAnimation(animScale);
      lAvatar.startAnimation(animFadeout);
    }
  };

  /**
   * Treats each img source as a local file path. Loaded images are sized to (font size + 2) dp
   * squared, e.g. font 14 at density 2.0 gives 32 × 32 px; unloadable sources yield null.
   */
  private static Html.ImageGetter imgGetter = new Html.ImageGetter() {
    @Override
    public Drawable getDrawable(String source) {
      Log.d(TAG, "getDrawable: source=" + source);
      Drawable drawable = Drawable.createFromPath(source);

      if (null != drawable) {
        int dp = Prefs.getInstance().getFontSize() + 2;
        float scaleRatio = app.getResources().getDisplayMetrics().density;
        int size = (int) (dp * scaleRatio);
        drawable.setBounds(0, 0, size, size);
      }
      return drawable;
    }
  };

  /**
   * Opens the URL, decodes the response stream into a bitmap and closes the stream in finally; any
   * exception is logged and null returned.
   */
  private Bitmap downloadUrl(String strUrl) {
    InputStream iStream = null;
    Bitmap bitmap = null;
    try {
      URL url = new URL(strUrl);
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.connect();
      iStream = urlConnection.getInputStream();
      bitmap = BitmapFactory.decodeStream(iStream);
    } catch (Exception e) {
      Log.e(TAG, "Exception while downloading url" + e.getMessage());
      e.printStackTrace();
    } finally {
      if (iStream != null) {
        try {
          iStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }

}
