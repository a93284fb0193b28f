/*
 * Builds and posts one status-bar notification that opens a given intent or activity, with
 * optional light, vibration and sound. A constructor stores the context, target intent, id and
 * icon and fetches the NotificationManager. The setters or setPrefs then choose the effects, and
 * show posts under the stored id, so a later show replaces the earlier one and cancel removes it.
 * Nothing is posted until sShow is set true, since it starts false.
 */
package com.kw.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class Powiadomienia {
	private boolean	sSound	= false;
	private boolean	sVibrate = false;
	private boolean	sLight = false;
	private boolean	sShow = false;

	/**
	 * Both constructors overwrite this default with the caller's id, which show and cancel both
	 * use.
	 */
	private int UNIQ_ID = 518753708;
	private int iconResId;

	private Context	context;
	private NotificationManager mNotificationManager;
	private Notification notification;
	private Intent	intent;
	private Class klasa;
	

	
	public Powiadomienia(Context context,Intent intent, int UNIQ_ID, int iconResId) {
		this.UNIQ_ID = UNIQ_ID;
		this.iconResId = iconResId;
		this.context = context;
		this.intent = intent;
		this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * When klasa is null no intent is built, so intent stays null when show creates the
	 * PendingIntent.
	 */
	public Powiadomienia(Context context,Class klasa, int UNIQ_ID, int iconResId) {
		this.UNIQ_ID = UNIQ_ID;
		this.iconResId = iconResId;
		this.context = context;
		this.klasa = klasa;
		// the notification opens the given activity class
		if (klasa != null)
			this.intent = new Intent(context, klasa);
		this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public boolean issSound() {
		return sSound;
	}

	public void setsSound(boolean sSound) {
		this.sSound = sSound;
	}

	public boolean issVibrate() {
		return sVibrate;
	}

	public void setsVibrate(boolean sVibrate) {
		this.sVibrate = sVibrate;
	}

	public boolean issLight() {
		return sLight;
	}

	public void setsLight(boolean sLight) {
		this.sLight = sLight;
	}

	public boolean issShow() {
		return sShow;
	}

	public void setsShow(boolean sShow) {
		this.sShow = sShow;
	}
	
	/**
	 * Sets three of the four flags; sLight keeps its current value.
	 */
	public void setPrefs(boolean sShow,boolean sVibrate ,boolean sSound){
		this.sSound = sSound;
		this.sVibrate = sVibrate;
		this.sShow = sShow;
	}

	public void show(String ticker,String title,String tekst){
		if (sShow){
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);

			

			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(this.context,
							0,intent ,0 );

			// setWhen(0) gives a zero timestamp, and auto-cancel dismisses the notification when
			// it is tapped.
			notification = builder.setContentIntent(resultPendingIntent)
					.setSmallIcon(iconResId)
					.setTicker(ticker)
					.setWhen( 0 )
					.setAutoCancel( true )
					.setContentTitle(title)
					.setContentText(tekst).build();
			
			// The light fields are set on the already built Notification: a white LED blinking 500
			// ms on and 500 ms off.
			if(sLight){
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = Color.WHITE;
				notification.ledOffMS = 500;
				notification.ledOnMS = 500;
			}
			// Vibration and sound are each OR-ed into defaults by their own check, so either, both
			// or neither may apply.
			if(sVibrate)
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				if(sSound)
					notification.defaults |= Notification.DEFAULT_SOUND;	

				// Posting again with the same UNIQ_ID replaces the notification already shown
				// under it.
				mNotificationManager.notify(UNIQ_ID, notification);
			
		}
		} 
	
	
public void cancel(){
	mNotificationManager.cancel(UNIQ_ID);
}
}
