/*
 * Runs a background Android service that turns incoming KNX group writes, UDP datagrams and TCP
 * text lines into phone actions: wake locks, notifications, sounds, alerts, speech, browsing, app
 * launches, volume and brightness. It also sends battery levels, heartbeats and feedback back out
 * over KNX, UDP or TCP. Network changes drive the lifecycle: NetworkChangedReceiver collects
 * site-local IPv4 addresses, picks the configured interface and may autostart through
 * setWoliState, which starts, refreshes or stops the UDP, TCP and KNX workers. Each inbound path
 * matches an item list loaded from the database and calls the shared ActionPerformer, gated by
 * permission flags that the preference listener keeps current. Status flows through one shared
 * WoliStatusIntent whose extras are updated in place and rebroadcast, so WoliStateReceiver can
 * rebuild the foreground notification.
 */
package at.asp1.woli;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tuwien.auto.calimero.DetachEvent;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.datapoint.CommandDP;
import tuwien.auto.calimero.datapoint.Datapoint;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;
import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;
import tuwien.auto.calimero.exception.KNXIllegalStateException;
import tuwien.auto.calimero.exception.KNXTimeoutException;
import tuwien.auto.calimero.knxnetip.Discoverer;
import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;
import tuwien.auto.calimero.knxnetip.KNXnetIPRouting;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.link.KNXLinkClosedException;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.medium.KNXMediumSettings;
import tuwien.auto.calimero.link.medium.KnxIPSettings;
import tuwien.auto.calimero.link.medium.PLSettings;
import tuwien.auto.calimero.link.medium.RFSettings;
import tuwien.auto.calimero.link.medium.TPSettings;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;
import tuwien.auto.calimero.process.ProcessEvent;
import tuwien.auto.calimero.process.ProcessListener;

/**
 * Work happens on several threads: the KNX library's event thread, the UDP and TCP worker threads,
 * AsyncTask threads and the main thread for receivers. Fields such as islistening, WolisState and
 * udpReceiverWorkerStatus are plain flags shared among all of them.
 */
public class WolisService extends Service {

	/**
	 * Receives KNX group traffic from the ProcessCommunicatorImpl that KNXWorker.run attaches it
	 * to. It turns writes on configured group addresses into ActionPerformer calls.
	 */
	class myProcessListener implements ProcessListener {

		public myProcessListener() {
		}

		@Override
		public void detached(final DetachEvent event) {
			// Clearing islistening makes ActionPerformer.writeKNX drop writes. The PL_DETACHED
			// broadcast reaches the pl_detached receiver, which rebuilds the KNX worker through
			// UseKNX when KNX is enabled.
			wLog.log("KNXProcessListener", "... detached", 0);
			islistening=false;
			Intent aIntent = new Intent(PL_DETACHED); //Broadcast to all
			sendBroadcast(aIntent);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void groupWrite(final ProcessEvent event) {
			GroupAddress source = event.getDestination();
			byte[] data = event.getASDU();

			// Any group write, matched or not, marks the listener alive. The minute watchdog in
			// KNXWorker.run clears this flag on each healthy tick, so a whole minute without a
			// telegram makes the next tick treat the link as closed and restart it.
			if (!islistening){
				islistening=true;
				wLog.log("KNXListener", "... is listening ", 0);
			}

			// Every KNX item whose group address text equals the destination is handled, so two
			// items on one address both fire. HeartBeat items are outgoing only and are skipped
			// here.
			for (KNXItem it : KNXData) {
				if (source.toString().equals(it.GA)) {
					if (!it.func.equals("HeartBeat")) {
						int val=-1;
						// val is the first ASDU byte read unsigned, 0 to 255 (byte 0xC8 gives
						// 200), or -1 when the ASDU is empty. Only the numeric actions below use
						// it.
						if (data.length>0) {
							val = data[0] & 0xff;
						}
						wLog.log("KNXListener", "Event on "	+ it.GA	+ " from " + event.getSourceAddr().toString(), 0);
						
						//.... Output Actions
						
						if (it.func.equals("BatteryLevel")) {
							// A BatteryLevel item acts as a request: a value of 0, or no data, on
							// its address makes the service answer with the battery percentage on
							// every BatteryLevel address through sendbatlevel(3).
							if (val<=0) {
								Performer.sendbatlevel(3);
							}
						}
						else
						if (it.func.equals("Toast") && makeToast) {
							// The whole ASDU is decoded as text with the platform default charset.
							String toast = new String(data);
							Performer.toast(toast);
						}
						else
						if (it.func.equals("SendIntent")) {
							// Passes the raw ASDU and the item's DPT so Broadcast can render the
							// value with its unit.
							Performer.Broadcast(it.GA, data, it.DPT);
						}
						else
						{
							// The numeric actions below are skipped when the telegram carried no
							// data byte. Each also needs its permission flag, except the volume
							// and brightness functions, which run for any mapped address.
							if (val >= 0) {
								if (it.func.equals("WakeLock")  && makeWakeLock) {
									Performer.wakeup(val, event.getSourceAddr().toString());
								}
								else
								if (it.func.equals("Notify") && makeNotify) {
									Performer.notify(val);
								} 
								else 
								if (it.func.equals("Sound") && makeSound) {
									Performer.notifysound(val);
								}
								else 
								if (it.func.equals("Alert") && makeAlert) {
									Performer.alert(val);
								} 
								else 
								if (it.func.equals("CancelAlert") && makeAlert) {
									Performer.cancelalert(val);
								} 
								else 
								if (it.func.equals("Speak") && makeSpeak) {
									Performer.speakID(val);
								}
								else 
								if (it.func.equals("Browse") && makeBrowse) {
									Performer.browsetoID(val);
								}
								else 
								if (it.func.equals("Launch")&& makeLaunch) {
									Performer.Launch(val);
								}
								else 
								if (it.func.equals("VolumeSystem")) {
									Performer.SetVolume(AudioManager.STREAM_SYSTEM, val);
								}
								else 
								if (it.func.equals("VolumeRing")) {
									Performer.SetVolume(AudioManager.STREAM_RING, val);
								}
								else 
								if (it.func.equals("VolumeMusic")) {
									Performer.SetVolume(AudioManager.STREAM_MUSIC, val);
								}
								else 
								if (it.func.equals("VolumeNotification")) {
									Performer.SetVolume(AudioManager.STREAM_NOTIFICATION, val);
								}
								else
								if (it.func.equals("ScreenBrightness")) {
										Performer.screenbright(val);
								}
						   }
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the side effects shared by the KNX, UDP, TCP, notification and intent paths; each
	 * inbound path ends in one of its methods. Its Handler is bound to the thread that builds it,
	 * so worker threads post UI work such as toasts and notifications there.
	 */
	private class ActionPerformer {
		@SuppressLint("DefaultLocale")
		public ActionPerformer() {
			wLog.log("Service", "...create ActionPerformer", 0);
			// If initialisation fails, tts is set back to null, which speak and speakID check
			// before speaking. On success the engine's current language is applied again.
			tts = new TextToSpeech(getApplicationContext(),new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(final int status) {
							if (status != TextToSpeech.ERROR) {
								tts.setLanguage(tts.getLanguage());
								wLog.log("TextToSpeech", "set language: " + tts.getLanguage(), 0);
							} else {
								tts = null;
								wLog.log("TextToSpeech", "ERROR onInit", 1);
							}
						}
					});
		}

		/**
		 * Publishes a KNX value to other apps as an INTENTSENDER broadcast with the extras woli_ga
		 * and woli_value. The DPT translator renders the ASDU with its unit. When it raises a
		 * KNXException, the bytes are sent as uppercase hex instead, so {0x0C, 0xA5} becomes
		 * "0CA5".
		 */
		public void Broadcast (String GA, byte[] data, String Datatype){
			String ds = "";
			try {
				DPTXlator translator = TranslatorTypes.createTranslator(0, Datatype);
				translator.setData(data);
				translator.setAppendUnit(true);
				ds = translator.getValue();
			} catch (KNXException e) {
				final char[] hexArray = "0123456789ABCDEF".toCharArray();
				StringBuilder cc = new StringBuilder(data.length * 2 + 2);
				for (final byte b : data) {
					cc.append(hexArray[(b >> 4) & 0x0f]);
					cc.append(hexArray[b & 0x0f]);
				}
				ds = cc.toString();
			}
			wLog.log("ActionPerformer", "sending intent: " + GA+ " - " + ds, 0);
			Intent aIntent = new Intent(INTENTSENDER);
			aIntent.putExtra("woli_ga", GA);
			aIntent.putExtra("woli_value", ds);
			sendBroadcast(aIntent);
		}
		
		/**
		 * Sends the same broadcast as Broadcast, but for IP and feedback text: only woli_value is
		 * set, with no group address.
		 */
		public void BroadcastUDP (String Text){
			wLog.log("ActionPerformer", "sending intent: " + Text, 0);
			Intent aIntent = new Intent(INTENTSENDER);
			aIntent.putExtra("woli_value", Text);
			sendBroadcast(aIntent);
		}
		
		/**
		 * Fires for every launcher item with the ID, so duplicate IDs launch several apps. An APP
		 * value starting with HOME shows the home screen. Otherwise the package's launch intent is
		 * started, and a package without one is skipped without notice.
		 */
		public void Launch(final int id) {
			for (LauncherItem it : Launcher) {
				if (id == it.ID) {
					wLog.log("ActionPerformer", "launch: " + it.APP, 0);
					if (it.APP.startsWith("HOME")) {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage(it.APP);
						if (launchIntent != null) {
							startActivity(launchIntent);
						}
					}
				}
			}
		}
		
		/**
		 * Only the upper bound is clamped: a request of 20 on a stream whose maximum is 15 sets
		 * 15. Flags 0 change the volume without showing the system volume UI.
		 */
		public void SetVolume(final int audiostream, final int value){
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(audiostream);
			int newValue = (value > maxVolume) ? maxVolume : value ;
			wLog.log("ActionPerformer", "SetVolume: " + String.valueOf(audiostream) +  " to " + String.valueOf(newValue) , 0);
			audioManager.setStreamVolume(audiostream, newValue, 0);
		}

		/**
		 * For each alert item with the ID, this does four things. It posts an ongoing notification
		 * under ID + 1000, the same number that cancelalert and AlertReturnReceiver cancel. It
		 * opens AlertActivity with the item as a parcelable extra. It plays the item's sound, and
		 * it turns the screen on through wakeup(1, "alert").
		 */
		public void alert(final int id) {
			wLog.log("ActionPerformer", "alert: " + id, 0);
			for (AlertItem it : Alerts) {
				if (id == it.ID) {
					Intent aIntent = new Intent(getBaseContext(), AlertActivity.class);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// NO_HISTORY keeps the alert screen out of the back stack once left. CLEAR_TOP
					// reuses an AlertActivity already in the task by clearing the activities above
					// it.
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle extras = new Bundle();
					extras.putParcelable("AlertItem", it);
					aIntent.putExtras(extras);
					
					Notification notification = AlertNotification(it, aIntent);
					NotificationManager Manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Manager.notify(it.ID + 1000, notification);
					startActivity(aIntent);
					notifysound(it.sound);
					wakeup(1, "alert");
				}
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		public void browseto(final String urlstring) {
			try{
				if (Integer.parseInt(urlstring)>=0) {
					browsetoID(Integer.parseInt(urlstring));
				}
			}
			catch	(NumberFormatException ex)
			{
				wLog.log("ActionPerformer", "browseto: " + urlstring, 0);
				if (useBrowser && urlstring.startsWith("http"))
				{	
					wLog.log("ActionPerformer", "use WoliBrowser", 0);
					Intent aIntent = new Intent(getBaseContext(), WolisWebView.class);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle extras = new Bundle();
					extras.putString("URL", urlstring);
					aIntent.putExtras(extras);
					startActivity(aIntent);
				}
				else{
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(urlstring);
					uri.buildUpon();
					i.setData(uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// resolveActivity guards startActivity, which throws when no activity can
					// handle the intent.
					if (i.resolveActivity(getPackageManager()) != null) {
						startActivity(i);
					}
					else {
						i = new Intent(Intent.ACTION_MAIN);
						i.setData(uri);
						if (i.resolveActivity(getPackageManager()) != null){
							startActivity(i);
						}
						else {
							i = new Intent(Intent.ACTION_SEND);
							i.setData(uri);
							if (i.resolveActivity(getPackageManager()) != null){
								startActivity(i);
							}
							else {
								i = new Intent(Intent.ACTION_SENDTO);
								i.setData(uri);
								if (i.resolveActivity(getPackageManager()) != null){
									startActivity(i);  
								}
								else {
									wLog.log("ActionPerformer", "URI Error - no activity found", 1);
									}
								}
							}
						}
					}
			}			
		}

		/**
		 * Each matching Browse item is opened. A stored url that is itself a non-negative number
		 * comes back here through browseto, with that number as the ID.
		 */
		public void browsetoID(final int id) {
			wLog.log("ActionPerformer", "browseto: " + id, 0);
			for (BrowseItem it : Browse) {
				if (id == it.ID) {
					browseto(it.url);
				}
			}
		}

		/**
		 * Broadcasts ALERTRETURN with only an Action extra and removes the alert notification at
		 * ID + 1000. This service's own AlertReturnReceiver acts only when an ActionItem extra is
		 * also present, so it ignores this broadcast.
		 */
		public void cancelalert(final int Id) {
			Intent aIntent = new Intent(ALERTRETURN);
			Bundle extras=new Bundle();
			extras.putInt("Action", Id);
			aIntent.putExtras(extras);
			sendBroadcast(aIntent);
			NotificationManager Manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Manager.cancel(Id +1000);
			wLog.log("ActionPerformer", "canceled alert: " + Id, 0);
		}

		/**
		 * Rotating notification number for notify and notifytext. Each call advances it from 101
		 * up to 149 and then back to 100. At most 50 of these notifications therefore coexist, and
		 * the 51st call replaces the first one's slot.
		 */
		int notifyid = 100;
		TextToSpeech tts = null;
		/**
		 * Created with the performer on its building thread. Runnables posted here run on that
		 * thread's looper.
		 */
		final Handler handler = new Handler();

		/**
		 * Shows the configured notification with the given ID; the slot number advances even when
		 * no item matches. Title, message and icon index come from the item. The sound is the file
		 * of the last sound item whose ID equals the item's sound, or the default notification
		 * sound when none matches.
		 */
		public void notify(final int f_notificationID) {
			if (f_notificationID>=0) {
				wLog.log("ActionPerformer", "notification: ID" + f_notificationID, 0);
			}
			if (notifyid < 149) {
				notifyid++;
			} else {
				notifyid = 100;
			}
			String soundfile = "";
			final int f_notifyid2 = notifyid;
			// Lets the posted runnable read the matched item's title (index 0) and message (index
			// 1).
			final String[] Note = new String[2];
			for (NotificationItem it_not : Notifications) {
				if (f_notificationID==it_not.ID) {
					Note[0]=it_not.title;
					Note[1]=it_not.message;
					final int f_icon2draw = iconset[it_not.icon];
					for (NotificationSoundItem it_sound : Notificationsounds) {
						if (it_not.sound == it_sound.ID) {
							soundfile=it_sound.sound;
						}
					}
					final String f_soundfile = soundfile;
					handler.post(new Runnable() {
						public void run() {
							Uri.Builder builder = new Uri.Builder();
							Uri.Builder defnotifyUri;
							if (f_soundfile.isEmpty()) {
								defnotifyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).buildUpon();
							}
							else{
								defnotifyUri = builder.path(f_soundfile);
							}
							// Tapping the notification broadcasts NOTIFICATION_CLICKED_ACTION with
							// the item ID and slot; NotificationClickReceiver uses the ID to send
							// the item's feedback. The slot is also the PendingIntent request
							// code, so each slot has its own PendingIntent. FLAG_CANCEL_CURRENT
							// replaces the one left by the slot's previous notification.
							Intent aIntent = new Intent(NOTIFICATION_CLICKED_ACTION);
							Bundle extras = new Bundle();
							extras.putInt("Action", f_notificationID);
							extras.putInt("Notification", f_notifyid2);
							aIntent = aIntent.putExtras(extras);
							Notification.Builder nBuilder = new Notification.Builder(getApplicationContext());
							// Messages longer than 50 characters get the expandable big-text style
							// on API 16 and later; shorter ones stay a single line.
							if (Build.VERSION.SDK_INT >= 16  && Note[1].length() > 50) {
								Notification.BigTextStyle bigText = new Notification.BigTextStyle();
								bigText.bigText(Note[1]);
								nBuilder.setStyle(bigText);
							}
							nBuilder.setContentTitle(Note[0])
									.setContentText(Note[1])
									.setTicker(Note[0])
									.setSound(defnotifyUri.build(),AudioManager.STREAM_NOTIFICATION)
									.setSmallIcon(f_icon2draw)
									.setAutoCancel(true)
									.setOnlyAlertOnce(true)
									.setContentIntent(PendingIntent.getBroadcast(getBaseContext(),f_notifyid2, aIntent, PendingIntent.FLAG_CANCEL_CURRENT));
							if (Build.VERSION.SDK_INT >= 21) {
								nBuilder.setColor(icon2color(f_icon2draw));
							}
							Notification notification;
							// build() needs API 16; older releases use getNotification().
							if (Build.VERSION.SDK_INT >= 16) {
								notification = nBuilder.build();
							} else {
								notification = nBuilder.getNotification();
							}
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							notification.flags |= Notification.FLAG_SHOW_LIGHTS;
							NotificationManager Manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Manager.notify(f_notifyid2, notification);
							}
						});
				}
			}
		}

		/**
		 * Plays the sound of every sound item that has a positive matching ID. An ID of 0 or less,
		 * an empty sound list or an ID with no match all fall back to the default notification
		 * sound, so a Sound request always makes some sound.
		 */
		public void notifysound(final int id) {
			boolean nfound = false;
			if (id >= 0) {
				if ((id > 0) && Notificationsounds.size() > 0) {
					for (NotificationSoundItem it : Notificationsounds) {
						if (id == it.ID) {
							nfound = true;
							final String soundfile = it.sound;
							wLog.log("ActionPerformer", "sound: " + soundfile, 0);
							handler.post(new Runnable() {
								public void run() {
									try{
										Uri.Builder builder = new Uri.Builder();
										// The stored sound string becomes the path of a
										// scheme-less URI for RingtoneManager. A failure to load
										// or play it only prints a stack trace.
										Uri soundUri =	builder.path(soundfile).build();
										Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
										ring.play();
									}
									catch (Exception e){
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
			}
			if (!nfound) {
				wLog.log("ActionPerformer", "sound: Standard", 0);
				handler.post(new Runnable() {
					public void run() {
						try{
							Uri soundUri =	RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
							ring.play();
						}
						catch (Exception e){
							e.printStackTrace();
						}	
					}
				});
			}
		}

		/**
		 * Creates a free-text notification from UDP or TCP. A non-negative number is treated as a
		 * notification item ID. Other text is split on "::": "Door::open" gives the title Door and
		 * the message open. Text without "::" becomes the message under the title Woli
		 * Notification, and parts after a second "::" are dropped.
		 */
		public void notifytext(final String msg) {
			try{
				if (Integer.parseInt(msg)>=0) {
					notify(Integer.parseInt(msg));
				}
			}
			catch (NumberFormatException ex){
				wLog.log("ActionPerformer", "notification: " + msg, 0);
				if (notifyid < 149) {
					notifyid++;
				} else {
					notifyid = 100;
				}
				final int notifyid2 = notifyid;
				final String[] Note = new String[2];

				String[] parts = msg.split("::");
				if (parts.length < 2) {
					Note[1] = parts[0];
					Note[0] = "Woli Notification";
				} else {
					Note[0] = parts[0];
					Note[1] = parts[1];
				}
				// Setting Notification :
				handler.post(new Runnable() {
					@SuppressLint("NewApi")
					public void run() {
						Notification.Builder nBuilder = new Notification.Builder(getApplicationContext());
						nBuilder.setContentTitle(Note[0])
								.setContentText(Note[1])
								.setTicker(Note[0]).setSmallIcon(R.drawable.ic_woli_green)
								.setAutoCancel(true).setOnlyAlertOnce(true)
								.setContentIntent(PendingIntent.getActivity(getBaseContext(), notifyid2, new Intent(), 0));
						Notification notification;
						if (Build.VERSION.SDK_INT >= 16) {
							notification = nBuilder.build();
						} else {
							notification = nBuilder.getNotification();
						}
						// No sound is set on the builder, so DEFAULT_SOUND makes it play the
						// system default notification sound.
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						NotificationManager Manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						Manager.notify(notifyid2, notification);
					}
				});
			}
		}

		/**
		 * Maps the numeric action codes 1 to 13 to performer methods using data[0], which is
		 * signed here. A byte 0xC8 therefore arrives as -56, unlike the unsigned value groupWrite
		 * passes. data needs at least one byte for every code except 5 and 9, which use the whole
		 * array; other codes do nothing.
		 */
		public void perform(final int Actionid, final byte[] data, final String GA, final String DPT) {
				switch (Actionid) {
				case 1:	wakeup(data[0], "");break;
				case 2:	notify(data[0]);break;
				case 3:	notifysound(data[0]);break;
				case 4:	alert(data[0]);break;
				case 5:	String toast = new String(data);toast(toast);break;
				case 6:	speakID(data[0]);break;
				case 7:	browsetoID(data[0]);break;
				case 8:	Launch(data[0]);break;
				case 9:	Broadcast(GA, data, DPT);break;
				case 10:SetVolume(AudioManager.STREAM_SYSTEM, data[0]);break;
				case 11:SetVolume(AudioManager.STREAM_RING, data[0]);break;
				case 12:SetVolume(AudioManager.STREAM_MUSIC, data[0]);break;
				case 13:SetVolume(AudioManager.STREAM_NOTIFICATION, data[0]);break;
				default:
			}
		}
		
		/**
		 * Clamps the level to the 0 to 255 range of SCREEN_BRIGHTNESS, so 300 becomes 255 and -4
		 * becomes 0. From API 23 the write needs the WRITE_SETTINGS grant tested by canWrite, and
		 * it is skipped without notice when that grant is missing.
		 */
		public void screenbright (int brightlevel){
			if (brightlevel<0){
				brightlevel=0;
			}
			else if (brightlevel>255){
				brightlevel=255;
			}
			ContentResolver resolver = getContentResolver();
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(getApplicationContext())) {
					wLog.log("ActionPerformer", "set ScreenBrightness to: " + brightlevel, 0);
					Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightlevel);
				}
			} else {
				wLog.log("ActionPerformer", "set ScreenBrightness to: " + brightlevel, 0);
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightlevel);
			}
		}
		
		/**
		 * Target 1 sends text such as "BatteryLevel:87%" over UDP and target 2 sends it over TCP.
		 * Target 3 writes the bare percentage as DPT 5.001 to every BatteryLevel group address.
		 * The KNX write is skipped while batteryPct is 0 or lower.
		 */
		public void sendbatlevel(int target){
				switch (target){
				case 1: writeUDP("BatteryLevel:" + String.valueOf(batteryPct)+ "%");break;
				case 2: writeTCP("BatteryLevel:" + String.valueOf(batteryPct)+ "%");break;
				case 3: for (KNXItem it : KNXData) {
							if (it.func.equals("BatteryLevel"))  {
								if (batteryPct>0){
									writeKNX(it.GA, String.valueOf(batteryPct), "5.001");
								}
							}
						}
				break;
				default:
			}
		}

		/**
		 * A number of 0 or more is a speech item ID, and negative numbers say nothing. Other text
		 * is spoken directly with QUEUE_FLUSH, cutting off whatever is being spoken.
		 */
		public void speak(final String message) {
			wLog.log("ActionPerformer", "speak: " + message, 0);
			try{
				if (Integer.parseInt(message)>=0) {
					speakID(Integer.parseInt(message));
				}
			}
			catch	(NumberFormatException ex){
				if (tts != null){
					tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}

		/**
		 * Speaks each matching item and blocks the calling thread until the engine is quiet,
		 * polling every 250 ms. The wait keeps the QUEUE_FLUSH of a second matching item from
		 * cutting off the first. It blocks whichever thread called, such as the one that delivered
		 * the KNX event or the UDP worker.
		 */
		public void speakID(int ID) {
			wLog.log("ActionPerformer", "speakID: " + ID, 0);
			for (SpeakItem it : Speech) {
				if (ID == it.ID) {
					if (tts != null) {
						tts.speak(it.text, TextToSpeech.QUEUE_FLUSH, null);
						while (tts.isSpeaking()) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		/**
		 * Callers run on network threads, so the toast is posted to the performer's handler.
		 */
		public void toast(final String ToastMessage){
			wLog.log("ActionPerformer", "toast: " + ToastMessage, 0);
			// setting Toast:
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(WolisService.this, ToastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}

		/**
		 * val 1 or more turns the screen on through WLWakeUP, a non-reference-counted full wake
		 * lock with ACQUIRE_CAUSES_WAKEUP. A held lock is released first and then acquired again,
		 * with a timeout of FallBackTime minutes (5 gives 300000 ms), or with no timeout when
		 * FallBackTime is 0. val 0 or less releases a held lock. The ON or OFF message is toasted
		 * with each # replaced by from.
		 */
		public void wakeup(final int val,final String from){ //acquire and release WakeLock
			wLog.log("ActionPerformer", "wakeup: " + val, 0);
			if (val >=1) {
				if (WLWakeUP.isHeld()) {
					WLWakeUP.release();
				try	{Thread.sleep(50);}
				catch	(InterruptedException e)	{e.printStackTrace();	}
				}
				if (FallBackTime >0){
						// The L suffix makes the final multiplication long, so the millisecond
						// value is a long.
						WLWakeUP.acquire(FallBackTime*60*1000L);
				}
				else{
					WLWakeUP.acquire();
				}
				if (WakeMessageON.length() > 0) {
					String OutMessage = WakeMessageON;
					if (WakeMessageON.indexOf("#")>=0){ 
						OutMessage = WakeMessageON.replace("#",from);
					}
					final String ToastMessage =OutMessage;
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(WolisService.this, ToastMessage, Toast.LENGTH_LONG).show();
						}
					});
				}
				try	{Thread.sleep(50);}
				catch	(InterruptedException e)	{e.printStackTrace();	}
				
			}	else
			if (WLWakeUP.isHeld()) {
				WLWakeUP.release();
				if (WakeMessageOFF.length() > 0) {
					String OutMessage = WakeMessageOFF;
					if (WakeMessageOFF.indexOf("#")>=0){ 
						OutMessage = WakeMessageOFF.replace("#",from);
					}
					final String ToastMessage =OutMessage;
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(WolisService.this, ToastMessage, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

		/**
		 * Writes are dropped while there is no KNX worker or islistening is false. islistening is
		 * set by each incoming telegram and cleared by every healthy watchdog tick, so this path
		 * writes only when a telegram has arrived since the last tick.
		 */
		public void writeKNX(final String GroupAddress, final String Data, String TranslatorType){
			if (knxWorker != null) {
				if (islistening) {
				knxWorker.writeKNX(GroupAddress, Data, TranslatorType);
				}
			}
		}

		/**
		 * Each message gets a new AsyncTask, because an AsyncTask can be executed only once.
		 */
		public void writeTCP(String msg) {
			if (useTCP) {
				new TCPSender().execute(msg);
			}
		}

		public void writeUDP (String msg) {
			if (useUDP) {
				wLog.log("ActionPerformer", "writeUDP: " + msg, 0);
				new UdpSender().execute(msg);
			}
		}

		/**
		 * A null port passes only the message and host, so UdpSender falls back to IPPort.
		 */
		public void writeUDP_Host (String msg, String adress, String port) {
			if (useUDP) {
				wLog.log("ActionPerformer", "writeUDP: " + msg + " to: " + adress + ":" + port, 0);
				if (port != null) {
					new UdpSender().execute(msg,adress,port);
				}
				else {
					new UdpSender().execute(msg,adress);
				}
			}
		}

		/**
		 * Sends one line per connection: it connects, prints the message with a newline, flushes
		 * and closes. Without an explicit host it replies to the address of the last client the
		 * TCP worker accepted.
		 */
		private class TCPSender extends AsyncTask<String, Integer, Boolean> {
			private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

			@Override
			protected Boolean doInBackground(String... params) {
				String messageStr = params[0];
				String destIp = null;
				int server_port = 0;
				if (params.length>1){
					destIp = params[1];
				}
				else {
					if (tcpWorker != null && tcpWorker.SenderIP != null && tcpWorker.SenderIP.length()>0) {
						destIp = tcpWorker.SenderIP;
					}
					else {
						destIp = "127.0.0.0";
					}
				}
				if (params.length > 2) {
					server_port = Integer.getInteger(params[2]);
				} else {
					server_port = IPPort;
				}
				if (destIp != null && messageStr != null && server_port > 0) {
					try {
						InetAddress serverAddr = InetAddress.getByName(destIp);
						try {
							Socket socket = new Socket(serverAddr, server_port);
							PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
							out.println(messageStr);
							out.flush();
							socket.close();
						} catch (java.io.IOException e) {
							wLog.log("TcpSender", "SocketException" + e.getMessage(), 1);
							e.printStackTrace();
						}
					} catch (java.net.UnknownHostException e) {
						wLog.log("TcpSender", "UnknownHostException" + e.getMessage(), 1);
						e.printStackTrace();
					}
				}
			return true;
			}
		}

		/**
		 * Sends the message as one UTF-8 datagram from a fresh socket. The parameters are the
		 * message, an optional host and an optional port. Without a host it goes to the address of
		 * the last datagram the UDP worker received, on IPPort unless a port is given.
		 */
		private class UdpSender extends
				AsyncTask<String, Integer, Boolean> {
			private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

			@Override
			protected Boolean doInBackground(String... params) {
				String messageStr = params[0];
				String destIp = null;
				int server_port = 0;
				if (params.length>1){
					destIp = params[1];
				}
				else {
					if (udpWorker != null) {
						if (udpWorker.SenderIP != null) {
							if (udpWorker.SenderIP.length()>0) {
								destIp = udpWorker.SenderIP;
							}
							else {
								destIp = null;
							}
						}
					}
				}
				if (params.length > 2) {
					server_port = Integer.parseInt(params[2]);
				} else {
					server_port = IPPort;
				}
				if (messageStr != null && !messageStr.isEmpty() && server_port > 0) {
					InetAddress serverAddr;
					try {
						// With no known sender, destIp is null and InetAddress.getByName(null)
						// yields the loopback address. The next check rejects that address, so
						// nothing is sent and false is returned.
						serverAddr = InetAddress.getByName(destIp);
					} catch (java.net.UnknownHostException e) {
						wLog.log("UdpSender", "UnknownHostException" + e.getMessage(), 1);
						e.printStackTrace();
						return false;
					}
					if (serverAddr == null || serverAddr.isLoopbackAddress()) {
						return false;
					}
					DatagramPacket packet = new DatagramPacket(messageStr.getBytes(UTF8_CHARSET), messageStr.getBytes().length,serverAddr, server_port);
					try {
						DatagramSocket ds = new DatagramSocket();
						ds.send(packet);
						ds.close();
					} 
					catch (SocketException e) {
						wLog.log("UdpSender", "SocketException" + e.getMessage(), 1);
						e.printStackTrace();
					} 
					catch (IOException e) {
						wLog.log("UdpSender", "IOException" + e.getMessage(), 1);
						e.printStackTrace();
					}
				}
				return true;
			}
		}
	}

	/**
	 * Owns one KNX/IP link. start() runs KNXStartThread, which opens the link and then calls run()
	 * to attach the listener and watchdog, but only when the service is on or autostarting.
	 * interrupt() detaches them but keeps the link for a later run(), while stop() closes
	 * everything. A Java thread can start only once, so UseKNX replaces a finished worker with a
	 * new KNXWorker.
	 */
	final class KNXWorker {
		InetSocketAddress local = null;
		InetSocketAddress host = null;
		KNXNetworkLinkIP Link = null;
		/**
		 * Hardware address of the local interface, found at startup and used as the heartbeat
		 * payload. It is null when the interface reports none.
		 */
		String MacAddress;
		myProcessListener pl;
		ProcessCommunicatorImpl pc;

		public KNXWorker() {
		}
		
		/**
		 * Formats the hardware address of the interface that holds ip as uppercase hex pairs
		 * joined by dashes, so six bytes give 17 characters. Returns null when no interface owns
		 * the address, the interface has no hardware address, or the lookup fails.
		 */
		private String getMACAddress(InetAddress ip) {
			String address = null;
			try {
				NetworkInterface netInterface = NetworkInterface.getByInetAddress(ip);
				if (netInterface != null) {
					byte[] ret = netInterface.getHardwareAddress();
					StringBuilder sb = new StringBuilder();
					if (ret != null && ret.length > 0) {
						for (int i = 0; i < ret.length; i++) {
							sb.append(String.format("%02X%s",ret[i], (i < ret.length - 1) ? "-"	: ""));
						}
						address = sb.toString();
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
			return address;
		}

		/**
		 * Maps the stored medium constant to Calimero medium settings. RF and KNX/IP get null
		 * device settings, and any other value throws KNXIllegalArgumentException.
		 */
		private KNXMediumSettings getMedium(int settings) {
			switch (settings) {
			case KNXMediumSettings.MEDIUM_TP1:return TPSettings.TP1;
			case KNXMediumSettings.MEDIUM_PL110:return new PLSettings(false);
			case KNXMediumSettings.MEDIUM_PL132:return new PLSettings(true);
			case KNXMediumSettings.MEDIUM_RF:return new RFSettings(null);
			case KNXMediumSettings.MEDIUM_KNXIP:return new KnxIPSettings(null);
			default:throw new KNXIllegalArgumentException("unknown medium");
			}
		}

		/**
		 * Pauses the worker: the watchdog stops and the listener is removed and detached. pc, Link
		 * and knxready are kept, so setWoliState(true) can call run() again on the same link. The
		 * start thread also calls this after a failed open, only to report KNXState false.
		 */
		public void interrupt() {
			wLog.log("KNXWorker", "... interrupted", 0);
			if (scheduler != null) {
				scheduler.shutdown();
			}
			if (pc != null && pl != null) {
				pc.removeProcessListener(pl);
				pc.detach();
			}
			WoliStatusIntent.putExtra("KNXState", false);
			WoliStatusIntent.putExtra("KNXReady", knxready);
			sendBroadcast(WoliStatusIntent);
		}

		public void run() {
			// Clearing autostart means only an enabled service leads to further runs.
			autostart = false;
			if (knxready && Link != null) {
				// The previous watchdog is shut down first, so repeated run() calls never leave
				// two timers running.
				if (scheduler != null) {scheduler.shutdown();} 
				scheduler = Executors.newSingleThreadScheduledExecutor();
				// watchdog: sends the heartbeat and checks the link once a minute
				scheduler.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						// The first tick comes after one minute and then one every minute. A
						// healthy tick needs an open link and a telegram since the previous tick.
						// It sends the heartbeat when login and the service are on: the MAC
						// without dashes (12 hex digits for six bytes) as DPT 16.001 text. It then
						// clears islistening for the next check. Otherwise, if the service is on,
						// knxready is cleared and setWoliState(true) rebuilds the worker through
						// UseKNX.
						if (Link != null && Link.isOpen() && islistening) {
							if (makeLogIn && WolisState && knxWorker.MacAddress != null) {
								for (KNXItem it : KNXData) {
									if (it.func.equals("HeartBeat")) {
										wLog.log("HeartBeat", "write to KNX ...", 0);
										knxWorker.writeKNX(it.GA, knxWorker.MacAddress.replace("-", ""), "16.001");
									}
								}
							}
							wLog.log("KNX-Watchdog","...Link OK, testing KNXListener ...", 0);
							islistening = false;
						} else {
							wLog.log("KNX-Watchdog", "...Link closed", 1);
							if (WolisState) {
								knxready = false;
								wLog.log("KNX-Watchdog","...restart WOLi", 0);
								setWoliState(true);
							}
						}
					}
				}, 1, 1, TimeUnit.MINUTES);

				(new Thread(new Runnable() {
					@Override
					public void run() {
						// Attaching runs on its own thread so the caller, possibly the main
						// thread, does not wait on the library. The communicator waits up to 10
						// seconds for read responses.
						pl = new myProcessListener();
						try {
							pc = new ProcessCommunicatorImpl(Link);
							if (pc != null && pl != null) {
								pc.setResponseTimeout(10);
								wLog.log("KNXWorker", "...start KNXListener", 0);
								pc.addProcessListener(pl);
								// This broadcast carries WoliState true, which is how
								// WoliStateReceiver turns WolisState on in a KNX-only setup.
								if (WoliStatusIntent != null) {
									WoliStatusIntent.putExtra("WoliState", true);
									WoliStatusIntent.putExtra("KNXState", true);
									sendBroadcast(WoliStatusIntent);
								}
								wLog.log("KNXWorker", "... started", 0);
							}
							else{
								wLog.log("KNXWorker", "ProcessCommunicator failed", 1);
							}
						} catch (KNXLinkClosedException e) {
							wLog.log("KNXWorker", "...Link closed", 1);
							e.printStackTrace();
							// Versuche neu zu starten:
							if (WolisState) {
								knxready = false;
								wLog.log("KNXWorker", "try restart... ", 0);
								setWoliState(true);
							}
						}
					}
				})).start();
			} else {
				wLog.log("KNXWorker", "failed !", 1);
				knxWorker.stop();
			}
		}

		/**
		 * Opens the link on a background thread, since connecting blocks. The local end is
		 * LocalIpAddress with port 0, an ephemeral port. KNXMethod 1 (routing) needs KnxMCIP to be
		 * a multicast address, and KNXMethod 0 (tunneling) needs KnxIP to be site-local. A
		 * mismatch is raised as a KNXException, so it takes the same failure path as a failed
		 * connection.
		 */
		final Thread KNXStartThread = new Thread (new Runnable() {
			@Override
			public void run() {
				wLog.log("KNXWorker", "...starting up", 0);
				wLog.log("KNXWorker", "use Gateway: "+KnxIP, 0);
				knxready = false;
				local = new InetSocketAddress(LocalIpAddress, 0);
				MacAddress = getMACAddress(local.getAddress());
				if (KNXMethod == 1) {
					try {
						wLog.log("KNXWorker", "trying ROUTING-Connection", 0);
						host = new InetSocketAddress(KnxMCIP, KnxPort);
						InetAddress adr = Inet4Address.getByName(KnxMCIP);
						if (adr.isMulticastAddress()) {
							Link = new KNXNetworkLinkIP(KNXNetworkLinkIP.ROUTING, local, host, true, getMedium(KnxMedium));
							knxready=true;
							wLog.log("KNXWorker", "ROUTING-Connection OK", 0);
						} else {
							throw new KNXException("not a multicast address");
						}
					} catch (KNXException e) {
						wLog.log("KNXWorker", "ROUTING-Connection failed - KNXException: " + e, 1);
						e.printStackTrace();
						// On failure the thread ends after interrupt() reports KNXState false, and
						// knxready stays false.
						KNXWorker.this.interrupt();
						return;
					} catch (InterruptedException e) {
						wLog.log("KNXWorker", "ROUTING-Connection failed - Interrupted: " + e, 1);
						e.printStackTrace();
						KNXWorker.this.interrupt();
						return;
					} catch (UnknownHostException e) {
						// An unresolvable gateway ends the thread without any status broadcast.
						e.printStackTrace();
						return;
					}
				}
				if (KNXMethod == 0) {
					try {
						wLog.log("KNXWorker", "trying TUNNEL-Connection", 0);
						host = new InetSocketAddress(KnxIP, KnxPort);
						InetAddress adr = Inet4Address.getByName(KnxIP);
						if (adr.isSiteLocalAddress()) {
							Link = new KNXNetworkLinkIP(KNXNetworkLinkIP.TUNNELING, local, host, true,getMedium(KnxMedium));
							knxready=true;
							wLog.log("KNXWorker", "TUNNELING-Connection OK", 0);
						} else {
							throw new KNXException("not a local address");
						}
					}
					catch (KNXException e) {
						wLog.log("KNXWorker", "TUNNELING-Connection failed - KNXException: " + e, 1);
						e.printStackTrace();
						KNXWorker.this.interrupt();
						return;
					} 
					catch (InterruptedException e) {
						wLog.log("KNXWorker", "TUNNELING-Connection failed - Interrupted: " + e, 1);
						e.printStackTrace();
						KNXWorker.this.interrupt();
						return;
					}
					catch (UnknownHostException e) {
						e.printStackTrace();
						return;
					}
				}
				// Reached after a successful open, or with knxready false when KNXMethod is
				// neither 0 nor 1.
				WoliStatusIntent.putExtra("KNXReady", knxready);
				sendBroadcast(WoliStatusIntent);
				wLog.log("KNXWorker", "ready ...", 0);
				if (knxready) {
					// autostart covers the network-driven start. setWoliState(true) runs before
					// WolisState turns on and while this thread is still running, so its
					// knxWorker.start() does nothing. This thread therefore continues into run()
					// itself.
					if (WolisState || autostart) {
						KNXWorker.this.run();
					}
				}
			}
		});
		
		/**
		 * Starts the opening thread only once; later calls on the same worker do nothing.
		 */
		public void start() {
			if (!knxready) {
				if (KNXStartThread.getState()==Thread.State.NEW){
					KNXStartThread.start();
				}
			}
		}

		/**
		 * Full teardown: detaches and drops the listener and communicator, closes the link and
		 * stops the watchdog. It also clears knxready and islistening and reports both KNX states
		 * as false. The worker cannot open a link again afterwards.
		 */
		public void stop() {
			wLog.log("KNXWorker", "... stopped", 0);
			if (pc != null && pl != null) {
				pc.removeProcessListener(pl);
				pc.detach();
				pl = null;
				pc = null;
			}
			// a link opened before the listener started is closed as well
			if (Link != null) {
				if (Link.isOpen()) {
					Link.close();
				}
				Link = null;
			}
			islistening = false;
			if (scheduler != null) {
				scheduler.shutdown();
				scheduler = null;
			}
			knxready = false;
			WoliStatusIntent.putExtra("KNXState", false);
			WoliStatusIntent.putExtra("KNXReady", knxready);
			sendBroadcast(WoliStatusIntent);
		}

		/**
		 * Data is the value as text for the given DPT, for example "87" with "5.001", and
		 * CommandDP carries the group address and DPT. A malformed group address is caught here.
		 * The write itself runs on a new thread so the caller never waits on the link, and its
		 * failures are only logged.
		 */
		public void writeKNX(final String GroupAddress, final String Data, String TranslatorType) {
			if (pc != null && GroupAddress != null && Data != null && TranslatorType != null && wLog != null) {
				try {
					wLog.log("ActionPerformer", "writeKNX:" + GroupAddress + " - " + Data + " - " + TranslatorType, 0);
					final GroupAddress ga = new GroupAddress(GroupAddress);
					final Datapoint dp = new CommandDP(ga, "", 0, TranslatorType);
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								pc.write(dp, Data);
							} catch (KNXTimeoutException e) {
								wLog.log("ActionPerformer",	"writeKNX - Timeout", 1);
								e.printStackTrace();
							} catch (KNXFormatException e) {
								wLog.log("ActionPerformer",	"writeKNX - wrong Format [Data]", 1);
								e.printStackTrace();
							} catch (KNXLinkClosedException e) {
								wLog.log("ActionPerformer",	"writeKNX - Link closed", 1);
								e.printStackTrace();
							} catch (KNXException e) {
								wLog.log("ActionPerformer", "writeKNX - KNX Exception: "+ e.getMessage(), 1);
								e.printStackTrace();
							} catch (KNXIllegalStateException e) {
								wLog.log("ActionPerformer","writeKNX - KNX IllegalStateException: "	+ e.getMessage(), 1);
								e.printStackTrace();
							}
						}
					})).start();
				} catch (KNXFormatException e) {
					e.printStackTrace();
					wLog.log("ActionPerformer", "writeKNX - wrong Format [GroupAddress]", 1);
				}
			} else if (wLog != null) {
				wLog.log("ActionPerformer", "writeKNX - Error", 1);
			}
		}
	}

	/**
	 * Searches for KNX/IP gateways in the background and hands the responses to the service
	 * through Responses and a GATEWAYFOUND broadcast.
	 */
	private class KNXGatewayFinder extends AsyncTask<Void, Integer, SearchResponse[]> {
		@Override
		protected SearchResponse[] doInBackground(Void... params) {
			SearchResponse[] srsp = null;
			isSearching = true;
			wLog.log("KNXGatewayfinder", "looking for Gateways...", 0);
			try {
				// Uses local port 0 without NAT handling. startSearch with wait set to true blocks
				// until the search time ends.
				Discoverer d = new Discoverer(0, false);
				
				// searchtime is clamped to 1 through 600 seconds and stored back, so 0 becomes 1
				// and 900 becomes 600.
				if (searchtime < 1) {
					searchtime = 1;
				}
				if (searchtime > 60*10) {
					searchtime = 10*60;
				}
				d.startSearch(searchtime, true);
				wLog.log("KNXGatewayfinder", d.getSearchResponses().length + " Gateway(s) found", 0);
				for (SearchResponse sr : d.getSearchResponses()) {
					wLog.log("KNXGatewayfinder", "Gateway:"	+ sr.getDevice().getName(), 0);
				}
				srsp = d.getSearchResponses();
			} catch (KNXException e) {
				e.printStackTrace();
				wLog.log("KNXGatewayfinder", "KNXException", 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
				wLog.log("KNXGatewayfinder", "InterruptedException", 1);
			}
			return srsp;
		}

		/**
		 * Runs on the main thread. Results is added only when the search produced an array, so a
		 * failed search broadcasts without it. isSearching is cleared last, letting findGateway
		 * start a new search.
		 */
		protected void onPostExecute(SearchResponse[] responses) {
			Responses = responses;
			Intent intent = new Intent(GATEWAYFOUND);// Broadcast to all
			if (responses != null)
				intent.putExtra("Results", responses.length);
			sendBroadcast(intent);
			isSearching = false;
		}
	}

	/**
	 * Accepts TCP clients one at a time on LocalIpAddress:IPPort and treats each received line
	 * like a UDP command: the trigger prefix first, then every UDPItem whose prefix matches. When
	 * useACK is on, the report collected for each connection goes back to that client's address.
	 */
	@SuppressLint("NewApi")
	class TcpWorker extends Thread implements Runnable {
		public boolean ServerInit = false;
		public String SenderIP = null;
		private ServerSocket tcpserverSocket;

		/**
		 * Binds in the constructor. ServerInit stays false when binding fails, and callers then
		 * never start the thread.
		 */
		TcpWorker() {
			try
			{
				InetAddress iAddress = InetAddress.getByName(LocalIpAddress) ;
				tcpserverSocket = new ServerSocket(IPPort,0, iAddress);
				tcpserverSocket.setReuseAddress(true);
				ServerInit=true;
			}
			catch (IOException e)
			{ e.printStackTrace()	;}
		}

		/**
		 * Overrides Thread.interrupt without calling it. Closing the server socket makes the
		 * blocked accept throw, which ends run through its outer catch.
		 */
		public void interrupt() {
			ServerInit=false;
			if (tcpserverSocket != null) {
				try {
					tcpserverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			tcpserverSocket = null;
			WoliStatusIntent.putExtra("TCPState", false);
			sendBroadcast(WoliStatusIntent);
			wLog.log("TCPWorker", "...stopped", 0);
		}

		public void run() {
			WoliStatusIntent.putExtra("WoliState", true);
			WoliStatusIntent.putExtra("TCPState", true);
			sendBroadcast(WoliStatusIntent);
			wLog.log("TCPWorker", "...started @ " +	LocalIpAddress + " on Port: " + IPPort, 0);
			StringBuilder sb = new StringBuilder();
			try {
				while (tcpserverSocket != null && !Thread.currentThread().isInterrupted()) {
					// The partial wake lock is not reference-counted, so acquiring it for each
					// connection keeps the CPU awake without stacking holds.
					if (WLPartial != null) {
						WLPartial.acquire();
					}
					Socket client = tcpserverSocket.accept();
					BufferedReader rd = new BufferedReader(new InputStreamReader(client.getInputStream()));
					String line = null;
					// SenderIP is kept after the connection closes; TCPSender uses it as the
					// default reply address.
					SenderIP = ((InetSocketAddress) client.getRemoteSocketAddress()).getAddress().getHostAddress();
					// a client that drops the connection ends only its own lines
					try {
					while ((line = rd.readLine()) != null)
					{ 
						wLog.log("TCPWorker", "Text-Line received: " + line, 0);
						// Both prefixes are compared without regard to case and stripped in turn.
						// With the trigger wolido: and an item toast:, the line "WOLIDO:toast:Hi"
						// yields Data "Hi". An empty trigger turns command handling off.
						if (!line.isEmpty() && UDPTrigger.length() > 0	&& line.toLowerCase().startsWith(UDPTrigger.toLowerCase())) {
							sb.append("WOLi: Command received by : " + SenderIP + "\n");

							line = line.substring((UDPTrigger.length()));

							for (UDPItem it : UDPData) {
								if (!it.txt.isEmpty() && line.toLowerCase().startsWith(it.txt.toLowerCase())) {

									String Option = it.func;
									String Data = line.substring(it.txt
											.length());

									sb.append("WOLi: valid command: "	+ it.txt + "\n");
									// BatteryLevel answers over TCP, and WOLi Off stops the UDP
									// worker by clearing its run flag; neither uses the parameter.
									if (Option.equals("BatteryLevel")) {
										Performer.sendbatlevel(2);
									}
									else {
										if (Option.equals("WOLi Off")) {
											udpReceiverWorkerStatus = false;
										} else {
											if (Data.isEmpty()) {
												sb.append("WOLi: no Prameter\n");
											}
											else {
												sb.append("WOLi: found Parameter: "+ Data+ "\n");
											}

											if (Option.equals("Notify") && makeNotify) {
												Performer.notifytext(Data);
											}
											else
											if (Option.equals("Toast") && makeToast) {
												Performer.toast(Data);
											}
											else
											if (Option.equals("Browse") && makeBrowse) {
												Performer.browseto(Data);
											}
											else
											if (Option.equals("Speak") && makeSpeak){
												Performer.speak(Data);
											}
											else
											if (Option.equals("SendIntent")) {
												Performer.BroadcastUDP(Data);
											}
											else
											{
												// An empty parameter counts as 0, so a bare WakeLock
												// command releases the screen lock.
												int tempval = 0;
												if (!Data.isEmpty()) {
													try {
														tempval = Integer.parseInt(Data);
													} 
													catch (NumberFormatException e1) {
															e1.printStackTrace();
															wLog.log("TCPWorker", "NumberFormatException " + Data, 1);
															sb.append("WOLi: not a number\n");
															// A non-numeric parameter skips only this item;
															// later matching items are still tried.
															continue;
													}
												} 
												
												if (Option.equals("WakeLock") && makeWakeLock) {
													Performer.wakeup(tempval, SenderIP);
												}
												else
													if (Option.equals("Alert")	&& makeAlert) {
														Performer.alert(tempval);
												}
												else
													if (Option.equals("CancelAlert") && makeAlert) {
														Performer.cancelalert(tempval);
												}
												else
													if (Option.equals("Sound") && makeSound) {
														Performer.notifysound(tempval);
												}
												else
													if (Option.equals("Launch")	&& makeLaunch) {
														Performer.Launch(tempval);
												}
												else 
													if (Option.equals("VolumeSystem")) {
														Performer.SetVolume(AudioManager.STREAM_SYSTEM, tempval);
												}
												else 
													if (Option.equals("VolumeRing")) {
														Performer.SetVolume(AudioManager.STREAM_RING, tempval);
												}
												else
													if (Option.equals("VolumeMusic")) {
														Performer.SetVolume(AudioManager.STREAM_MUSIC, tempval);
												}
												else
													if (Option.equals("VolumeNotification")) {
														Performer.SetVolume(AudioManager.STREAM_NOTIFICATION, tempval);
												}
												else
													if (Option.equals("ScreenBrightness")) {
														Performer.screenbright(tempval);
												}
											}
										}
									}
								}
							}
							sb.append("WOLi: done\n\r");
						}
					}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The report for this connection goes out through writeTCP, which also
					// requires useTCP, and is then cleared for the next client.
					if (useACK) {
						Performer.writeTCP(sb.toString());
					}
					sb.delete(0, sb.length());
					rd.close();
					client.close();
				} // until no interrupt
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives command datagrams on LocalIpAddress:IPPort. Its loop runs while it is the service's
	 * current udpWorker. Replacing or nulling that field, or clearing udpReceiverWorkerStatus,
	 * ends the loop within one 5-second receive timeout.
	 */
	class UdpWorker extends Thread implements Runnable {
		/**
		 * Counts socket-open failures in a row; each received packet resets it.
		 */
		private int counter=0;
		public String SenderIP = null;

		// returns the received packet, or null on error / missing address
		private DatagramPacket receive() {
			// Opens a fresh socket for each packet and closes it afterwards. The 512-byte buffer
			// truncates longer datagrams. The 5-second timeout lets the loop re-check the run flag
			// and the worker identity; the timeouts themselves are swallowed.
			DatagramPacket dp = null;
			DatagramSocket rds = null;
			int recvBufferSize = 512;
			byte[] message = new byte[recvBufferSize];

			DatagramPacket rdp = new DatagramPacket(message, message.length);
			if (!LocalIpAddress.isEmpty()) {
				InetSocketAddress isa = new InetSocketAddress(LocalIpAddress, IPPort);
				if (WLPartial != null) {
					WLPartial.acquire();
				}
				try {
					// Creating the socket unbound from a channel lets SO_REUSEADDR be set before
					// bind, which is when it must be set to take effect.
					rds = DatagramChannel.open().socket();
					rds.setReuseAddress(true);
					rds.setReceiveBufferSize(recvBufferSize);
					rds.setSoTimeout(5000);
					rds.bind(isa);
					rdp.setData(message);
					boolean timeout = true;
					// waits until a packet comes, or until this worker is stopped or replaced
					while (timeout && udpReceiverWorkerStatus && udpWorker == this) {
						try {
							rds.receive(rdp);
							timeout = false;
							counter=0;
							dp = rdp;
						} catch (InterruptedIOException ex) {
						}
					}
				} catch (SocketException s) {
					wLog.log("UDPWorker", " Error opening UDP Socket (receiver)"+ s.getMessage()+ " "+ LocalIpAddress, 1);
					// The first six failed opens in a row are retried after 1.5 s each. The
					// seventh stops the worker and reports UDPState false.
					if (counter++ > 5) {
						udpReceiverWorkerStatus = false;
						WoliStatusIntent.putExtra("UDPState", false);
						sendBroadcast(WoliStatusIntent);
						wLog.log("UDPWorker"," giving up opening UDP Socket", 1);
					} else {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
						}
					}
				} catch (IOException i) {
					// Any other I/O error stops the worker at once.
					wLog.log("UDPWorker", "Error: Network unreachable", 1);
					udpReceiverWorkerStatus = false;
				}
				if (rds != null) {
					rds.disconnect();
					rds.close();
				}
			} else {
				// Without a local address, the worker stops itself through its interrupt override.
				wLog.log("UDPWorker", "No IP-Address ! ", 1);
				interrupt();
			}
			return dp;
		}

		/**
		 * Overrides Thread.interrupt without calling it: the worker stops through the shared flag,
		 * not the thread's interrupt status.
		 */
		public void interrupt() {
			udpReceiverWorkerStatus = false;
			WoliStatusIntent.putExtra("UDPState", false);
			sendBroadcast(WoliStatusIntent);
			wLog.log("UDPWorker", "...stopped", 0);
		}

		public void run() {
			WoliStatusIntent.putExtra("WoliState", true);
			WoliStatusIntent.putExtra("UDPState", true);
			sendBroadcast(WoliStatusIntent);
			wLog.log("UDPWorker", "...started @ " + LocalIpAddress+ " on Port: " + IPPort, 0);
			while (udpWorker == this) {
				DatagramPacket dpReceive = receive();
				// Goes on when the worker is stopping or a packet arrived. A null result while
				// still running comes from a retried socket failure or from a replacement; the
				// outer loop then tries again or ends.
				if (!udpReceiverWorkerStatus || dpReceive != null) {
					if (udpReceiverWorkerStatus && dpReceive != null) {
						if (dpReceive.getLength() > 0) {
							SenderIP = dpReceive.getAddress().getHostAddress();
							// The bytes are decoded with the platform default charset and split
							// into lines on LF or CRLF. Each line is checked for the trigger on
							// its own.
							String received = new String(dpReceive.getData(), 0, dpReceive.getLength());
							wLog.log("UDPWorker", "UDP-Packet received: " + received, 0);
							String[] strings = received.split("\\r?\\n");
							for (String line : strings) {
								if (UDPTrigger.length() > 0 && line.length() > 0 && line.toLowerCase().startsWith(UDPTrigger.toLowerCase())) {
									String UDPcommand=line.substring((UDPTrigger.length()));
									wLog.log("UDPWorker", "UDP-Command: " + UDPcommand, 0);
									// SenderIP was just set from this packet, so the
									// acknowledgement WOLiAck: plus the command goes back to its
									// sender on IPPort.
									if (useACK) {
										Performer.writeUDP("WOLiAck:"+UDPcommand);
									}
									// Every UDPItem whose text prefixes the command fires, with
									// the rest of the command as Data. With the trigger wolido:
									// and the item notify:, "wolido:notify:Hi" gives Data "Hi".
									for (UDPItem it : UDPData) {
										if (!it.txt.isEmpty() && UDPcommand.toLowerCase().startsWith(it.txt.toLowerCase())) {
											String Option = it.func;
											String Data = UDPcommand.substring(it.txt.length());
											// BatteryLevel and the WakeLock On and Off functions
											// take no parameter. All others need one and are
											// skipped with a log line when it is missing.
											if (Option.equals("BatteryLevel")){
												Performer.sendbatlevel(1);
											}
											else
											if (Option.equals("WakeLock Off") && makeWakeLock) {
												Performer.wakeup(0, dpReceive.getAddress().getHostAddress());
											}
											else 
											if (Option.equals("WakeLock On") && makeWakeLock) {
												Performer.wakeup(1, dpReceive.getAddress().getHostAddress());
											}
											else
											{
												if (Data.isEmpty()) {
													wLog.log("UDPWorker", "no parameter found !", 1);	
												}
												else
												{
													if (Option.equals("Toast") && makeToast) {
														Performer.toast(Data);
													} else 
													if (Option.equals("Notify") && makeNotify) {
														Performer.notifytext(Data);
													} else
													if (Option.equals("Browse") && makeBrowse) {
														Performer.browseto(Data);
													} else 
													if (Option.equals("Speak") && makeSpeak) {
														Performer.speak(Data);
													} else
													if (Option.equals("SendIntent")) {
														Performer.BroadcastUDP(Data);
														}
													else
													{
														int tempval;	
														try {
															tempval = Integer.parseInt(Data);
														} 
														catch (NumberFormatException e1) {
															e1.printStackTrace();
															wLog.log("UDPWorker", "NumberFormatException " + Data, 1);
															// continue moves on to the next UDPItem, so one bad
															// number does not stop other matches.
															continue;
														}	
														if (Option.equals("WakeLock") && makeWakeLock) {
															Performer.wakeup(tempval, dpReceive.getAddress().getHostAddress());
														}
														else
														if (Option.equals("Alert") && makeAlert) {
															Performer.alert(tempval);
														} 
														else
														if (Option.equals("CancelAlert") && makeAlert) {
															Performer.cancelalert(tempval);
														}
														else
														if (Option.equals("Notify ID") && makeNotify) {
															Performer.notify(tempval);
														}
														else
														if (Option.equals("Sound") && makeSound) {
															Performer.notifysound(tempval);
														}
														else
														if (Option.equals("Browse To ID") && makeBrowse) {
															Performer.browsetoID(tempval);
														} 
														else
														if (Option.equals("Speak ID") && makeSpeak) {
															Performer.speakID(tempval);
														}
														else
														if (Option.equals("Launch") && makeLaunch) {
															Performer.Launch(tempval);
														}
														else 
														if (Option.equals("VolumeSystem")) {
															Performer.SetVolume(AudioManager.STREAM_SYSTEM, tempval);
														}
														else 
														if (Option.equals("VolumeRing")) {
															Performer.SetVolume(AudioManager.STREAM_RING, tempval);
														}
														else 
														if (Option.equals("VolumeMusic")) {
															Performer.SetVolume(AudioManager.STREAM_MUSIC, tempval);
														}
														else 
														if (Option.equals("VolumeNotification")) {
															Performer.SetVolume(AudioManager.STREAM_NOTIFICATION, tempval);
														}
														else
														if (Option.equals("ScreenBrightness")) {
															Performer.screenbright(tempval);
														}
												    }
											    }
										    }
									    }
								    }
								} else if (UDPTrigger.length() > 0 && received.length() > 0 && received.toLowerCase().startsWith("wolicontrol:")) {
								}
							}
						}
					}
					wLog.log("UDPWorker", "UDPReceiverStatus: "	+ String.valueOf(udpReceiverWorkerStatus), 0);
					// A stop ends the loop; when KNX is not in use, the whole service state goes
					// off as well.
					if (!udpReceiverWorkerStatus) {
						if (!useKNX) {
							setWoliState(false);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Returned from onBind so clients in the same process can call the service directly.
	 */
	public class LocalBinder extends Binder {
		WolisService getService() {
			return WolisService.this;
		}
	}

	/**
	 * SSID of the current Wi-Fi as reported by WifiInfo, compared exactly with HomeSSID; null
	 * after a disconnect.
	 */
	public String SSID;
	private String HomeSSID;
	/**
	 * Address the UDP, TCP and KNX sockets bind to; empty while there is no usable network.
	 */
	public String LocalIpAddress;
	public String Interface;

	/**
	 * Parallel lists: entry i of IPArray is a site-local IPv4 address of the interface named at
	 * entry i of InterfaceArray.
	 */
	public List<String> IPArray = new ArrayList<String>();
	public List<String> InterfaceArray = new ArrayList<String>();

	/**
	 * Action of the outgoing intent that carries KNX values and free text to other apps.
	 */
	public static final String INTENTSENDER = "at.asp1.woli.SENDER";
	private static final String NETWORKSTATECHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String GATEWAYFOUND = "at.asp1.woli.GATEWAYFOUND";
	private static final String NOTIFICATION_ACTION = "at.asp1.woli.NotificationAction";
	private static final int notif_id = 1;
	private static final String LOGINTIMER = "at.asp1.woli.LogInTimer";
	public static final String ALERTRETURN = "at.asp1.woli.AlertReturn";
	private static final String PL_DETACHED = "at.asp1.woli.ProcessListener-detached";
	private static final String LOG_TAG = "Service";
	private static final int MAX_KNX_RETRIES = 5;
	private static final String NOTIFICATION_CLICKED_ACTION = "at.asp1.woli.NotificationClicked"; // BroadcastReceiver
	public static final String CLEARLOG = "at.asp1.woli.ClearWoliLog";
	public static final String WOLISTATUS = "at.asp1.woli.STATUS";
	public static final String INTENTRECEIVER = "at.asp1.woli.RECEIVER";

	/**
	 * Per-action permission flags from the preferences, checked by each inbound path before
	 * acting. useIP is the master switch for UDP and TCP.
	 */
	public boolean makeWakeLock, makeToast, makeNotify, makeSound, makeAlert, makeSpeak, makeBrowse, makeLogIn, useIP,useUDP, useTCP,useACK, makeReceiver, makeLaunch, makeActions;
	/**
	 * homeConnected means the current network counts as home: a matching SSID, Ethernet or VPN.
	 * networkConnected means a site-local IPv4 address was found.
	 */
	public boolean homeConnected, networkConnected, useKNX, isautostart;

	/**
	 * Run flag of the UDP worker; clearing it stops the worker within one receive timeout.
	 */
	private boolean udpReceiverWorkerStatus;
	public boolean isSearching;
	/**
	 * True once KNXStartThread has opened a link. It is cleared by stop, by network loss and by a
	 * failing watchdog.
	 */
	public boolean knxready;
	/**
	 * Turns true only when a status broadcast with WoliState true reaches WoliStateReceiver, as
	 * sent by a started worker. setWoliState(false) and network loss clear it.
	 */
	private boolean WolisState = false;
	private boolean useBrowser;
	public final WoliLog wLog = new WoliLog();

	private int IPPort;
	private String UDPTrigger;
	private int Gateway=0;
	private String GatewayName;
	private int KNXMethod=0;
	/**
	 * Gateways from the last search; cleared when the network drops or KNX is switched off.
	 */
	public SearchResponse Responses[];
	private String KnxMCIP;
	private String KnxIP;
	private int KnxMedium;
	private int KnxPort;

	/**
	 * Set by the network autostart so KNXStartThread runs the listener while WolisState is still
	 * false. It is cleared in run and on network loss.
	 */
	private boolean autostart;
	/**
	 * Liveness flag shared by the listener, the watchdog and ActionPerformer.writeKNX.
	 */
	private boolean islistening;
	private PowerManager pm;
	private String WakeMessageON;
	private String WakeMessageOFF;
	private int FallBackTime;
	/**
	 * Partial wake lock held while the service is on, so the workers keep running with the screen
	 * off. makepartialWaklock creates it on first use.
	 */
	private PowerManager.WakeLock WLPartial;
	/**
	 * Full wake lock that turns the screen on; set up in onCreate and not reference-counted.
	 */
	private PowerManager.WakeLock WLWakeUP;
	/**
	 * The Wi-Fi and multicast locks are held only on the home Wi-Fi. The multicast lock lets the
	 * device receive multicast datagrams such as KNX routing traffic.
	 */
	private WifiManager.WifiLock wLock;
	private WifiManager.MulticastLock mLock;
	private int searchtime;
	/**
	 * Battery charge in percent from BatInfoReceiver; 0 before the first reading.
	 */
	private int batteryPct;
	
	private TcpWorker tcpWorker;
	private UdpWorker udpWorker;
	private KNXGatewayFinder knxGatewayFinder;
	private KNXWorker knxWorker;

	/**
	 * Single-thread scheduler that runs the KNX watchdog; replaced on each KNXWorker.run.
	 */
	private ScheduledExecutorService scheduler;
	private int researchcounter;
	/**
	 * One status intent shared by all parts. Each change updates its extras in place and
	 * rebroadcasts it, so every broadcast carries the last known value of every flag.
	 */
	private Intent WoliStatusIntent;
	private ActionPerformer Performer = null;

	/**
	 * Item lists loaded from the database by LoadPrefs and UpdateData. The dispatch paths search
	 * them by ID, group address or prefix.
	 */
	private ArrayList<NotificationItem> Notifications = new ArrayList<NotificationItem>();
	private ArrayList<NotificationSoundItem> Notificationsounds = new ArrayList<NotificationSoundItem>();
	private ArrayList<AlertItem> Alerts = new ArrayList<AlertItem>();
	private ArrayList<SpeakItem> Speech = new ArrayList<SpeakItem>();
	private ArrayList<BrowseItem> Browse = new ArrayList<BrowseItem>();
	private ArrayList<KNXItem> KNXData = new ArrayList<KNXItem>();
	private ArrayList<UDPItem> UDPData = new ArrayList<UDPItem>(); //UDPDatapoints auf ankommende UDP bzw. TCP Pakete
	private ArrayList<LauncherItem> Launcher = new ArrayList<LauncherItem>();
	private ArrayList<ActionItem> Actions = new ArrayList<ActionItem>();
	
	
	final static String[] WolisActions = new String[] { 
		"WakeLock",	"Notify", "Sound", "Alert", "CancelAlert", "Toast",	"Speak", "Browse", "Launch",	"SendIntent",
		"VolumeSystem", "VolumeRing", "VolumeMusic", "VolumeNotification", "ScreenBrightness", "BatteryLevel" };
	/**
	 * Drawables chosen by an item's icon index, from 0 to 32; icon2color gives some of them an
	 * accent color.
	 */
	final static int [] iconset = new int[] {
		R.drawable.ic_woli_green,R.drawable.ic_woli_orange,R.drawable.ic_woli_red,
		R.drawable.ic_woli_blue,R.drawable.ic_action_settings,R.drawable.ic_home,
		R.drawable.ic_open_in_browser,R.drawable.ic_remote,R.drawable.ic_warning,
		R.drawable.ic_music, R.drawable.ic_void,
		R.drawable.ic_emoticon1, R.drawable.ic_emoticon2, R.drawable.ic_emoticon3,
		R.drawable.ic_flag, R.drawable.ic_alarm, R.drawable.ic_error, R.drawable.ic_cancel,
		R.drawable.ic_call, R.drawable.ic_walk, R.drawable.ic_info, R.drawable.ic_key,
		R.drawable.ic_failed, R.drawable.ic_bed, R.drawable.ic_eye, R.drawable.ic_bell,
		R.drawable.ic_laundry, R.drawable.ic_schedule, R.drawable.ic_trash,R.drawable.ic_hot,
		R.drawable.ic_star, R.drawable.ic_priority, R.drawable.tick};

	/**
	 * Rebuilds the foreground notification from each WOLISTATUS broadcast and keeps WolisState in
	 * step.
	 */
	private final BroadcastReceiver WoliStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			WoliStateReceiver(intent);
		}
	};

	private final BroadcastReceiver GatewayfoundReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	};

	private final BroadcastReceiver NetworkChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			NetworkChangedReceiver();
		}
	};

	private final BroadcastReceiver NotificationClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			NotificationClickReceiver(intent);
		}
	};

	private final BroadcastReceiver AlertReturnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			AlertReturnReceiver(intent);
		}
	};

	private final BroadcastReceiver LoginTimerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			LoginTimerReceiver(intent);
		}
	};

	/**
	 * Reacts to the listener's detach by rebuilding the KNX worker while KNX is enabled.
	 */
	private final BroadcastReceiver pl_detached = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (useKNX) {
				UseKNX();
			}
		}
	};

	private final BroadcastReceiver ClearLogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			wLog.clear();
		}
	};

	/**
	 * Registered only while makeReceiver is on, and ignored while the service is off. Other apps
	 * can write KNX with the string extras GA, Data and DPT, or send UDP with Data, Adress and
	 * Port. An intent that carries all of them does both.
	 */
	private final BroadcastReceiver IntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			wLog.log("IntentReceiver", "intent received", 0);
			if (WolisState && Performer !=null) {
				if (intent.hasExtra("GA") && intent.hasExtra("Data") && intent.hasExtra("DPT")) {
					Performer.writeKNX(intent.getStringExtra("GA"), intent.getStringExtra("Data"), intent.getStringExtra("DPT"));
				}
				if (intent.hasExtra("Data") && intent.hasExtra("Adress") && intent.hasExtra("Port")) {
					Performer.writeUDP_Host(intent.getStringExtra("Data"), intent.getStringExtra("Adress"), intent.getStringExtra("Port"));
				}
			}
		}
	};
	
	/**
	 * Handles taps on notification action buttons; IDs of 0 or less are ignored. The option is
	 * split on "::". Action 1 alerts, 2 browses and 3 launches. Action 4 writes KNX from
	 * GA::value::DPT, so "1/2/3::1::1.001" writes 1 as DPT 1.001. Action 5 sends UDP from text,
	 * text::host or text::host::port, and 6 broadcasts the text.
	 */
	private final BroadcastReceiver ActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int ActionID = intent.getIntExtra("ID", -1);
			if (ActionID >0){
				for (ActionItem it : Actions) {
					if (ActionID==it.ID){
						String[] par = it.option.split("::");
								switch (it.action)
								{
									case 1: Performer.alert(Integer.parseInt(par[0]));break;
									case 2: Performer.browseto(par[0]);break;
									case 3: Performer.Launch(Integer.parseInt(par[0]));break;
									case 4:if (par.length>=3)	{
										Performer.writeKNX(par[0], par[1], par[2]);}
										break;
									case 5: switch (par.length){
										default:break;
										case 1: Performer.writeUDP(par[0]);break;
										case 2: Performer.writeUDP_Host(par[0], par[1], null); break;
										case 3: Performer.writeUDP_Host(par[0], par[1], par[2]); break;
									}
									break;
									case 6: Performer.BroadcastUDP(par[0]);break;							
								}
					}
				}
			}
		}
	};
	
	/**
	 * Two registrations share this receiver. Battery changes store level/scale as a rounded
	 * percentage, so level 45 of scale 50 gives 90. Battery low, while the service is on, pushes
	 * the level to each enabled channel: KNX, TCP and UDP.
	 */
	private final BroadcastReceiver BatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				   int level = intent.getIntExtra("level", -1);
				   int scale = intent.getIntExtra("scale", -1);
				   batteryPct = Math.round((level / (float)scale)*100);
			}
			if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW) && WolisState){
				if (useKNX){
					if (Performer !=null){
						Performer.sendbatlevel(3);
					}
				}
				if (useIP && useTCP){
					if (Performer !=null){
						Performer.sendbatlevel(2);
					}
				}
				if (useIP && useUDP) {
					if (Performer !=null){
						Performer.sendbatlevel(1);
					}
				}
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Keeps the fields in step with the preference file. Some keys also restart parts: the
	 * receiver switch re-registers and the actions switch rebuilds the notification. The IP and
	 * KNX switches start or stop their workers, and a new interface address or a changed gateway
	 * address or port rebuilds what uses it.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener myPrefChangeListner = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@SuppressLint("ApplySharedPref")
		public void onSharedPreferenceChanged(final SharedPreferences mSettings,
				final String key) {
			switch (key) {
			case "isAutostart":
				isautostart = mSettings.getBoolean(key, true);
				break;
			case "isallowWakeLock":
				makeWakeLock = mSettings.getBoolean(key, false);
				break;
			case "isallowToast":
				makeToast = mSettings.getBoolean(key, false);
				break;
			case "isallowNotify":
				makeNotify = mSettings.getBoolean(key, false);
				break;
			case "isallowSound":
				makeSound = mSettings.getBoolean(key, true);
				break;
			case "isallowLogIn":
				makeLogIn = mSettings.getBoolean(key, false);
				break;
			case "isallowAlert":
				makeAlert = mSettings.getBoolean(key, false);
				break;
			case "isallowSpeak":
				makeSpeak = mSettings.getBoolean(key, false);
				break;
			case "WoliBrowser":
				useBrowser = mSettings.getBoolean(key, false);
				break;
			case "isallowBrowser":
				makeBrowse = mSettings.getBoolean(key, false);
				break;
			case "isallowReceiver":
				makeReceiver = mSettings.getBoolean(key, false);
				useReceiver();
				break;
			case "isallowLauncher":
				makeLaunch = mSettings.getBoolean(key, false);
				break;
			case "isallowActions":
				makeActions = mSettings.getBoolean(key, false);
				ReDoNotification();
				break;
			case "isUseIP":
				useIP = mSettings.getBoolean(key, false);
				UseIP();
				break;
			case "useUDP":
				useUDP = mSettings.getBoolean(key, true);
				break;
			case "useTCP":
				useTCP = mSettings.getBoolean(key, false);
				break;
			case "useACK":
				useACK = mSettings.getBoolean(key, false);
				break;
			case "isUseKNX":
				useKNX = mSettings.getBoolean(key, false);
				UseKNX();
				break;
			case "Interface":
					String OldIP = LocalIpAddress;
					// Looks up the chosen interface in the lists filled by NetworkChangedReceiver.
					// An unknown name leaves the address unchanged and so restarts nothing.
					if (InterfaceArray != null) {
						for (int i = 0; i < InterfaceArray.size(); i++) {
							if (mSettings.getString(key, "wlan0").equals(InterfaceArray.get(i))) {
								LocalIpAddress = IPArray.get(i);
							}
						}
					}
					if (!OldIP.equals(LocalIpAddress)) {
						if (useIP)	{
							UseIP();
						}
						if (useKNX)	{
							UseKNX();
						}
					}
				break;
			case "UDP-Port":
				IPPort = mSettings.getInt(key, 6666);
				break;
			case "UDPTrigger":
				UDPTrigger = mSettings.getString(key, "wolido:");
				break;
			case "Gateway":
				Gateway = mSettings.getInt(key, 0);
				break;
			case "GatewayName":
				GatewayName = mSettings.getString(key, "");
				break;
			case "KNXMethod":
				if (knxready){
					if (mSettings.getInt(key, 0)!=KNXMethod){
						UseKNX();
					}
				}
				KNXMethod = mSettings.getInt(key, 0);
				break;
			case "HomeSSID":
				HomeSSID = mSettings.getString(key, "");
				// Only ever sets homeConnected; a changed HomeSSID does not clear it until the
				// next network change.
				if (!HomeSSID.isEmpty()) {
					if (SSID != null) {
						if (SSID.equals(HomeSSID)) {
							homeConnected = true;
						}
					}
				}
				break;
			case "WoliLOG":
				wLog.enabled = mSettings.getBoolean(key, true);
				break;
			case "KnxIP":
				if (!mSettings.getString(key, "").equals(KnxIP)) {
					KnxIP = mSettings.getString(key, "");
					if (knxready) {
						UseKNX();
					}
				}
				break;
			case "KnxMCIP":
				if (!mSettings.getString(key, "").equals(KnxMCIP)) {
					KnxMCIP = mSettings.getString(key, KNXnetIPRouting.DEFAULT_MULTICAST);
					if (knxready) {
						UseKNX();
					}
				}
				break;
			case "KnxPort":
				if (mSettings.getInt(key, KNXnetIPConnection.DEFAULT_PORT) != KnxPort) {
					KnxPort = mSettings.getInt(key, KNXnetIPConnection.DEFAULT_PORT);
					if (knxready) {
						UseKNX();
					}
				}
				break;
			case "KnxMedium":
				KnxMedium = mSettings.getInt(key, KNXMediumSettings.MEDIUM_TP1);
				break;
			case "WakeMessageON":
				WakeMessageON = mSettings.getString(key, "");
				break;
			case "WakeMessageOFF":
				WakeMessageOFF = mSettings.getString(key, "");
				break;
			case "FallBack":
				FallBackTime=mSettings.getInt(key, 0);
				break;
			default:
				break;
			}
		}
	};

	public boolean getWoliState() {
		return WolisState;
	}

	/**
	 * An AsyncTask runs only once, so a finished finder is replaced. A new search starts only when
	 * none is flagged as searching and the current task is not running.
	 */
	public void findGateway() {
		if (knxGatewayFinder == null) {
			knxGatewayFinder = new KNXGatewayFinder();
		}
		if (knxGatewayFinder.getStatus() == AsyncTask.Status.FINISHED) {
			knxGatewayFinder = new KNXGatewayFinder();
		}
		if (!isSearching) {
			if (knxGatewayFinder.getStatus() != AsyncTask.Status.RUNNING) {
				knxGatewayFinder.execute();
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Enters the foreground at once with the OFF notification. notif_id is the number
		// WoliStateReceiver later updates.
		startForeground(notif_id, ActivityNotification("... OFF",R.drawable.ic_woli_off));
		SharedPreferences WOLiPrefs = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
		WOLiPrefs.registerOnSharedPreferenceChangeListener(myPrefChangeListner);
		wLog.enabled=WOLiPrefs.getBoolean("WoliLOG", true);

		// Built here on the main thread, which gives the performer's Handler the main looper for
		// toasts and notifications.
		Performer = new ActionPerformer();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it on a little longer after release. The lock is not
		// reference-counted, so one release undoes any number of acquires.
		WLWakeUP = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP| PowerManager.ON_AFTER_RELEASE, "Service");
		WLWakeUP.setReferenceCounted(false);
		// Every state extra starts false, so the first status broadcast shows OFF.
		WoliStatusIntent = new Intent(WOLISTATUS);
		WoliStatusIntent.putExtra("WoliState", false);
		WoliStatusIntent.putExtra("UDPState", false);
		WoliStatusIntent.putExtra("KNXState", false);
		WoliStatusIntent.putExtra("RECState", false);
		isSearching=false;
		// Loads preferences and item lists before any receiver can use them.
		LoadPrefs(); //init vars
		knxGatewayFinder=new KNXGatewayFinder();
		
		try{
			System.setProperty("sys.keep_app_1", "asp1.woli.at");
		}
		catch (NullPointerException ne){
		}

		registerAppReceiver(WoliStateReceiver, new IntentFilter(WOLISTATUS));
		registerAppReceiver(GatewayfoundReceiver,new IntentFilter(GATEWAYFOUND));
		// Connectivity broadcasts come from the system, so this receiver uses plain registration.
		registerReceiver(NetworkChangedReceiver, new IntentFilter(NETWORKSTATECHANGED));
		registerAppReceiver(NotificationClickReceiver,new IntentFilter(NOTIFICATION_CLICKED_ACTION));
		registerAppReceiver(LoginTimerReceiver, new IntentFilter(LOGINTIMER));
		registerAppReceiver(AlertReturnReceiver,new IntentFilter(ALERTRETURN));
		registerAppReceiver(pl_detached, new IntentFilter(PL_DETACHED));
		registerAppReceiver(ClearLogReceiver, new IntentFilter(CLEARLOG));
	    registerAppReceiver(ActionReceiver, new IntentFilter(NOTIFICATION_ACTION));
	    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
	    registerReceiver(BatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    registerReceiver(BatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
		
		wLog.log(LOG_TAG, "WolisService created ", 0);
	}

	// receivers for broadcasts that only this app sends
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 a runtime receiver must declare whether other apps may send to it. These
		// receivers only get the app's own broadcasts, so they are registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops all workers and releases the locks before the receivers go away.
		setWoliState(false);
		SharedPreferences WOLiPrefs = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
		WOLiPrefs.unregisterOnSharedPreferenceChangeListener(myPrefChangeListner);
		unregisterReceiver(NetworkChangedReceiver);
		unregisterReceiver(WoliStateReceiver);
		unregisterReceiver(GatewayfoundReceiver);
		unregisterReceiver(NotificationClickReceiver);
		unregisterReceiver(LoginTimerReceiver);
		unregisterReceiver(AlertReturnReceiver);
		unregisterReceiver(pl_detached);
		unregisterReceiver(ClearLogReceiver);
		unregisterReceiver(ActionReceiver);
		unregisterReceiver(BatInfoReceiver);
		// The text-to-speech engine connection is shut down with the service.
		if (Performer.tts != null) {
			Performer.tts.shutdown();
		}
		wLog.log(LOG_TAG, "WolisService destroyed ", 0);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed; API 19 uses
		// START_REDELIVER_INTENT instead.
		return (Build.VERSION.SDK_INT != 19) ? START_STICKY : START_REDELIVER_INTENT;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning false means onRebind is never called.
		return false;
	}

	@SuppressLint("NewApi")
	private Notification ActivityNotification(String message,int icon) {
		Notification notification;
		Intent it = new Intent(this, WoliActivity.class);
		PendingIntent pIt = PendingIntent.getActivity(this, 0, it,PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder nBuilder = new Notification.Builder(	getApplicationContext())
				.setContentIntent(pIt)
				.setSmallIcon(icon)
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentTitle("WOLi")
				.setContentText(message);
		if (Build.VERSION.SDK_INT >= 16) {
			nBuilder.setPriority(Notification.PRIORITY_HIGH);
			if (Build.VERSION.SDK_INT >= 19 && makeActions && WolisState) {  // ACTIONS
				Intent aIntent = new Intent(NOTIFICATION_ACTION);
				for (ActionItem it2 : Actions) {
					aIntent = new Intent(NOTIFICATION_ACTION);
					aIntent.putExtra("ID", it2.ID);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), it2.ID+110,aIntent,PendingIntent.FLAG_CANCEL_CURRENT);
					nBuilder.addAction(iconset[it2.icon],it2.text, pendingIntent);
				}
	        }
			if (Build.VERSION.SDK_INT >= 21) {
				nBuilder.setCategory(Notification.CATEGORY_SERVICE);
				if (WolisState){
					nBuilder.setColor(getResources().getColor(R.color.ablack));
				}
				else
				{
					nBuilder.setColor(getResources().getColor(R.color.agray));
				}
			}
			notification = nBuilder.build();
		} else {
			notification = nBuilder.getNotification();
		}
		return notification;
	}

	@SuppressLint("NewApi")
	private Notification AlertNotification(AlertItem item, Intent ri) {
		Notification notification;
		ri.setAction("Alert");
		PendingIntent pIt = PendingIntent.getActivity(this, item.ID, ri,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder nBuilder = new Notification.Builder(	getApplicationContext())
				.setContentIntent(pIt)
				.setSmallIcon(iconset[item.icon])
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentTitle("ALERT: "+item.title)
				.setContentText(item.message);
		if (Build.VERSION.SDK_INT >= 21) {
			nBuilder.setColor(icon2color(iconset[item.icon]));
		}
		if (Build.VERSION.SDK_INT >= 16) {
			nBuilder.setPriority(Notification.PRIORITY_HIGH);
			notification = nBuilder.build();
	    } 
	    else {
			notification = nBuilder.getNotification();
		}
		return notification;
	}

	/**
	 * The status broadcast makes WoliStateReceiver rebuild the notification, for instance with or
	 * without action buttons.
	 */
	public void ReDoNotification(){
		sendBroadcast(WoliStatusIntent); // Rebuild Notification
	}
	
	/**
	 * Reloads the list for one settings section from the database after it was edited; any other
	 * value reloads every list.
	 */
	public void UpdateData(int item) {
		DatabaseHandler db = new DatabaseHandler(this);
		switch (item) {
		case WoliActivity.NOTIFICATION_SETTINGS: Notifications = db.getNotifications();break;
		case WoliActivity.NOTIFICATIONSOUND_SETTINGS: Notificationsounds = db.getNotificationsounds();break;
		case WoliActivity.ALERT_SETTINGS: Alerts = db.getAlerts();break;
		case WoliActivity.SPEAK_SETTINGS: Speech = db.getSpeech();break;
		case WoliActivity.BROWSE_SETTINGS: Browse = db.getBrowse();break;
		case WoliActivity.LAUNCHER_SETTINGS: Launcher = db.getLauncher();break;
		case WoliActivity.ACTIONS_SETTINGS: Actions = db.getActions();break;
		case WoliActivity.KNX_SETTINGS: KNXData = db.getKNX();break;
		case WoliActivity.UDP_SETTINGS: UDPData = db.getUDP();break;
		default:
			Notifications = db.getNotifications();
			Notificationsounds = db.getNotificationsounds();
			Alerts = db.getAlerts();
			Speech = db.getSpeech();
			Browse = db.getBrowse();
			KNXData = db.getKNX();
			UDPData = db.getUDP();
			Launcher = db.getLauncher();
			Actions = db.getActions();
		}
		db.close();
	}

	/**
	 * Handles three cases. With no active network, the locks are released, the service goes off
	 * and the addresses and gateway results are cleared. A connected Wi-Fi, Ethernet or VPN
	 * network, while not yet connected, is checked as home; addresses are collected, the interface
	 * is picked and autostart may run. Any other state while connected gets the same teardown.
	 * Repeat broadcasts for an already connected network do nothing.
	 */
	private void NetworkChangedReceiver() {
		ConnectivityManager cm = null;
		cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) {
			wLog.log("Network", "changed", 0);
			if (homeConnected) {
				homeConnected = false;
			}
			if (mLock != null && mLock.isHeld()) {
				mLock.release();
			}
			if (wLock != null && wLock.isHeld()) {
				wLock.release();
			}
			setWoliState(false);
			SSID = null;
			Responses = null;
			networkConnected = false;
			WoliStatusIntent.putExtra("NetState", networkConnected);
			knxready = false;
			autostart = false;
			LocalIpAddress="";
			Interface="";
			wLog.log("Network", "not connected", 0);
		} else if (activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
				&& (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
					|| activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET
					|| activeNetwork.getType() == ConnectivityManager.TYPE_VPN)) {

			if (!networkConnected) {
				wLog.log("Network", "changed", 0);

				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					wLog.log("Network", "Wifi-Connection", 0);
					try {
						WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
						SSID = wifiInfo.getSSID();
						wLog.log("Network", "connected to: " + SSID, 0);
						if (SSID != null) {
							// An empty HomeSSID may only mean it was not loaded yet, so the
							// preferences are read again before comparing.
							if (HomeSSID.length() <= 0) {
								LoadPrefs();
							}
							if (SSID.equals(HomeSSID)) {
								// On the home Wi-Fi a high-performance Wi-Fi lock and a multicast
								// lock are held; both are released on any other network.
								wLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Woli");
								wLock.setReferenceCounted(false);
								wLock.acquire();
								mLock = wifiMgr.createMulticastLock("Woli");
								mLock.setReferenceCounted(false);
								mLock.acquire();

								homeConnected = true;
								wLog.log("Network", "identified as HomeNetwork", 0);
							} else {
								homeConnected = false;
								if (mLock != null && mLock.isHeld()) {
									mLock.release();
								}
								if (wLock != null && wLock.isHeld()) {
									wLock.release();
								}
							}
						}
					}
					catch (Exception e) {
							}
				}
				if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
					wLog.log("Network", "Ethernet-Connection", 0);
					// Ethernet and VPN are accepted as home without any check.
					homeConnected = true;
					wLog.log("Network", "accepted as HomeNetwork", 0);
				}
				if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
					wLog.log("Network", "VPN-Connection", 0);
					homeConnected = true;
					wLog.log("Network", "accepted as HomeNetwork", 0);
				}
				IPArray = new ArrayList<String>();
				InterfaceArray = new ArrayList<String>();

				try {
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							// Only non-loopback, site-local IPv4 addresses are collected.
							if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress() && inetAddress instanceof Inet4Address) {
								IPArray.add(inetAddress.getHostAddress());
								InterfaceArray.add(intf.getName());
							}
						}
					}
				} catch (SocketException ex) {
					ex.printStackTrace();
					wLog.log("Network", "Error getting IP Address", 1);
					LocalIpAddress="";
					networkConnected=false;
				}
				if (IPArray.size()>0) {
					networkConnected = true;
					WoliStatusIntent.putExtra("NetState", networkConnected);
					
					SharedPreferences p = getSharedPreferences("WOLiPrefFile",MODE_PRIVATE);
					String selected = p.getString("Interface", "wlan0");
					// The preferred interface name picks its address, taking the last match if it
					// has several; with no match the first address is used. For example, with
					// wlan0 preferred but only eth0 present, eth0's address is taken.
					int i1 = 0;
					for (int i = 0; i < InterfaceArray.size(); i++) {
						if (InterfaceArray.get(i).equals(selected)) {
							i1 = i;
						}
					}
					LocalIpAddress  = IPArray.get(i1);
					Interface = InterfaceArray.get(i1);

					if (!LocalIpAddress.isEmpty()) {
						if (useIP) {
						}
						// A KNX worker is set up whenever KNX is on and not yet ready. The service
						// itself is switched on only with autostart on a home network.
						if (useKNX && !knxready) {
							UseKNX();//=KNXWorker
						}
						if (isautostart && homeConnected) {
							wLog.log("Service", "AUTOSTART...", 0);
							autostart = true;
							setWoliState(true);
						} else {
							autostart = false;
						}
					}
				}
				else {
					networkConnected=false;
				}
			}
		} else if (networkConnected) {
			wLog.log("Network", "changed", 0);
			wLog.log("Network", "No proper connection", 0);
			networkConnected = false;
			WoliStatusIntent.putExtra("NetState", false);
			SSID = null;
			Responses = null;
			knxready = false;
			autostart = false;
			LocalIpAddress="";
			Interface="";
			if (mLock != null && mLock.isHeld()) {
				mLock.release();
			}
			if (wLock != null && wLock.isHeld()) {
				wLock.release();
			}
			setWoliState(false);
		}
	}

	/**
	 * Handles a tap on a notify notification. The Action extra is the item ID, and each matching
	 * item's feedback says what to send. "//text" goes out over UDP and TCP where enabled and
	 * stops at that item. "::U:", "::L:" and "::S:" browse, launch or broadcast the rest. Anything
	 * else longer than 3 characters is a group address that gets the item ID as DPT 5.010.
	 */
	private void NotificationClickReceiver(final Intent intent) {
		if (intent.hasExtra("Action")) {
			final int Actionid = intent.getIntExtra("Action", -1);
			if (Actionid >= 0) {
				for (NotificationItem it : Notifications) {
					if (Actionid == it.ID) {
						if (it.feedback.startsWith("//")) {
							if (useIP && useUDP) {
								Performer.writeUDP(it.feedback.substring(("//".length())));
							}
							if (useIP && useTCP) {
								Performer.writeTCP(it.feedback.substring(("//".length())));
							}
							break;
						}
						else
						if (it.feedback.startsWith("::")) {
							if (it.feedback.startsWith("::U:")) {
								Performer.browseto(it.feedback.substring(("::U:".length())));
							}
							if (it.feedback.startsWith("::L:")) {
								Performer.Launch(parseLaunchID(it.feedback.substring(("::L:".length()))));
							}
							if (it.feedback.startsWith("::S:")) {
								Performer.BroadcastUDP(it.feedback.substring(("::S:".length())));
							}
						}
						else{
							if (useKNX && knxWorker != null) {
								if (it.feedback.length() > 3) {
									Performer.writeKNX(it.feedback, String.valueOf(Actionid),"5.010");
								}
							}
						}
					}
				}
			}
		}
	}

	// launcher ID from a feedback string, -1 if it is not a number
	private int parseLaunchID(String id) {
		// -1 matches no launcher item unless one has that ID, so unparsable text launches nothing.
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Only intents with a WoliState extra count. The text lists each part whose state extra is
	 * true and whose switch is on, for example "...ON,  + IP(UDP)  + KNX ". The shared intent
	 * keeps old extras, so a part stays listed until its state is reset.
	 */
	private void WoliStateReceiver(final Intent intent) {
		if (intent.hasExtra("WoliState")) {
			WolisState = intent.getBooleanExtra("WoliState", false);
			int icon = R.drawable.ic_woli_off;
			String message;
			if (WolisState) {
				message = "...ON, ";
				if (useIP && useUDP && intent.hasExtra("UDPState") && intent.getBooleanExtra("UDPState", false)) {
					message = message + " + IP(UDP) ";
				}
				if (useIP && useTCP && intent.hasExtra("TCPState") && intent.getBooleanExtra("TCPState", false)) {
					message = message + " + IP(TCP) ";
				}
				if (useKNX && intent.hasExtra("KNXState") && intent.getBooleanExtra("KNXState", false)) {
					message = message + " + KNX ";
				}
				if (makeReceiver && intent.hasExtra("RECState") && intent.getBooleanExtra("RECState", false)) {
					message = message + " + Receiver";
				}
				icon = R.drawable.ic_woli_on;
			} else {
				message = "...OFF";
			}
			Notification notification = ActivityNotification(message, icon);
			NotificationManager Manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Manager.notify(notif_id, notification);
		}
	}

	/**
	 * Feedback prefixes for browse, launch and intent actions; for example, ::L:3 launches
	 * launcher item 3.
	 */
	public static final String ACTION_LAUNCH = "::L:";
	public static final String ACTION_URL = "::U:";
	public static final String ACTION_SENDINTENT = "::S:";

	/**
	 * Handles the answer from an alert, which needs both the ActionItem and the Action extras.
	 * Action -1 sends the item's feedback and -3 its action string, using the same prefix rules as
	 * notification feedback. Any negative answer removes the alert notification, and any answer
	 * with both extras releases the screen wake lock.
	 */
	private void AlertReturnReceiver(final Intent intent) {
		if (intent.hasExtra("ActionItem") && intent.hasExtra("Action")) {
			AlertItem actionitem = intent.getParcelableExtra("ActionItem");
			int actionid = intent.getIntExtra("Action", 0);
			if (actionid < 0 && actionitem != null) {
				switch (actionid) {
				case -1:
				if (actionitem.feedback.startsWith("//")) {
					if (useIP && useUDP) {
						Performer.writeUDP(actionitem.feedback.substring(("//".length())));
					}
					if (useIP && useTCP) {
						Performer.writeTCP(actionitem.feedback.substring(("//".length())));
					}
				}
				else
				if (actionitem.feedback.startsWith("::")) {
					if (actionitem.feedback.startsWith(ACTION_URL)) {
						Performer.browseto(actionitem.feedback.substring((ACTION_URL.length())));
					}
					if (actionitem.feedback.startsWith(ACTION_LAUNCH)) {
						Performer.Launch(parseLaunchID(actionitem.feedback.substring((ACTION_LAUNCH.length()))));
					}
					if (actionitem.feedback.startsWith(ACTION_SENDINTENT)) {
						Performer.BroadcastUDP(actionitem.feedback.substring((ACTION_SENDINTENT.length())));
					}
				}
				else{
					if (useKNX && knxWorker != null) {
						if (actionitem.feedback.length() > 3) {
							Performer.writeKNX(actionitem.feedback, String.valueOf(actionitem.ID),"5.010");
							}
						}
					}break;

				case -3:
				if (actionitem.action.startsWith("//")) {
					if (useIP && useUDP) {
						Performer.writeUDP(actionitem.action.substring(("//".length())));
					}
					if (useIP && useTCP) {
						Performer.writeTCP(actionitem.action.substring(("//".length())));
					}
				}
				else
				if (actionitem.action.startsWith("::")) {
					if (actionitem.action.startsWith(ACTION_URL)) {
						Performer.browseto(actionitem.action.substring((ACTION_URL.length())));
					}
					if (actionitem.action.startsWith(ACTION_LAUNCH)) {
						Performer.Launch(parseLaunchID(actionitem.action.substring((ACTION_LAUNCH.length()))));
					}
					if (actionitem.action.startsWith(ACTION_SENDINTENT)) {
						Performer.BroadcastUDP(actionitem.action.substring((ACTION_SENDINTENT.length())));
					}
				}
				else{
					if (useKNX && knxWorker != null) {
						if (actionitem.action.length() > 3) {
							Performer.writeKNX(actionitem.action, String.valueOf(actionitem.ID),"5.010");
						}
					}
				}break;
			}
			NotificationManager Manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Manager.cancel(actionitem.ID +1000);
		}
		Performer.wakeup(0,"alert");
		}
	}

	/**
	 * Heartbeat on the LOGINTIMER broadcast: writes the MAC without dashes as DPT 16.001 to each
	 * HeartBeat address. Unlike the watchdog it goes through the performer, so it is dropped while
	 * islistening is false.
	 */
	private void LoginTimerReceiver(Intent intent) {
		if (makeLogIn) {
			if (knxWorker != null) {
				wLog.log("HeartBeat-Timer", "...triggered", 0);
				if (knxWorker.MacAddress != null) {
					for (KNXItem it : KNXData) {
						if (it.func.equals("HeartBeat")) {
							Performer.writeKNX(it.GA,knxWorker.MacAddress.replace("-", ""), "16.001");
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void LoadPrefs() {
		final SharedPreferences sheet = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
		isautostart = sheet.getBoolean("isAutostart", true);
		makeWakeLock = sheet.getBoolean("isallowWakeLock",false);
		makeToast = sheet.getBoolean("isallowToast",false);
		makeNotify = sheet.getBoolean("isallowNotify",false);
		makeSound = sheet.getBoolean("isallowSound", false);
		makeLogIn = sheet.getBoolean("isallowLogIn", false);
		makeAlert = sheet.getBoolean("isallowAlert", false);
		makeSpeak = sheet.getBoolean("isallowSpeak", false);
		useBrowser = sheet.getBoolean("WoliBrowser", false);
		makeBrowse = sheet.getBoolean("isallowBrowser", false);
		makeReceiver =	sheet.getBoolean("isallowReceiver", false);
		makeLaunch = sheet.getBoolean("isallowLauncher",false);
		makeActions = sheet.getBoolean("isallowActions",false);
		
		useIP = sheet.getBoolean("isUseIP", false);
		useUDP = sheet.getBoolean("useUDP", true);
		useTCP = sheet.getBoolean("useTCP",false);
		useACK  = sheet.getBoolean("useACK",false);
		IPPort = sheet.getInt("UDP-Port", 6666);
		UDPTrigger = sheet.getString("UDPTrigger", "wolido:");

		useKNX = sheet.getBoolean("isUseKNX", false);
		Gateway = sheet.getInt("Gateway", 0);
		GatewayName = sheet.getString("GatewayName", "");
		KNXMethod=sheet.getInt("KNXMethod", 0);

		KnxIP = sheet.getString("KnxIP", "");
		KnxMCIP = sheet.getString("KnxMCIP", KNXnetIPRouting.DEFAULT_MULTICAST);
		KnxPort = sheet.getInt("KnxPort", KNXnetIPConnection.DEFAULT_PORT);
		KnxMedium = sheet.getInt("KnxMedium", KNXMediumSettings.MEDIUM_TP1);

		HomeSSID = sheet.getString("HomeSSID", "");
		WakeMessageON = sheet.getString("WakeMessageON", "");
		WakeMessageOFF = sheet.getString("WakeMessageOFF", "");
		FallBackTime = sheet.getInt("FallBack", 0);
		searchtime = sheet.getInt("SearchTime", 5);
			final DatabaseHandler db = new DatabaseHandler(this);
			Notifications = db.getNotifications();
			Notificationsounds = db.getNotificationsounds();
			Alerts = db.getAlerts();
			Speech = db.getSpeech();
			Browse = db.getBrowse();
			KNXData = db.getKNX();
			UDPData = db.getUDP();
			Launcher = db.getLauncher();
			Actions = db.getActions();
			// migrate old group-address preferences into KNX items
			if (sheet.contains("GADisplayOn")|| sheet.contains("GANotify")|| sheet.contains("GANotifySound") || sheet.contains("GABrowse")|| sheet.contains("GALogIn")) {
				String[] strvals = new String[] {
						"GADisplayOn",	"GAToast","GANotify","GANotifySound","GAAlert","GALogIn","GASpeak","GABrowse" };
				String[] strMatch = new String[] {
						"WakeLock","Toast","Notify","Sound","Alert","HeartBeat","Speak","Browse" };
				for (int i = 0; i < strvals.length; i++) {
					if (sheet.contains(strvals[i])) {
						// New item IDs follow the list size, so with 3 existing items the first
						// migrated one gets ID 3.
						KNXItem it = new KNXItem(KNXData.size(),strMatch[i], sheet.getString(strvals[i], null),"");
						KNXData.add(it);
						sheet.edit().remove(strvals[i]).apply();
					}
				}
				db.setKNX(KNXData);
			}
			if (sheet.getBoolean("isUseUDP", false)) {
				sheet.edit().putBoolean("isUseIP", true).apply();
				sheet.edit().remove("isUseUDP").apply();
				if (UDPData.size() <= 0) {
					// Default command prefixes, each mapped to its function and saved once to the
					// database.
					UDPItem it = new UDPItem(UDPData.size(), "WakeLock","display:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Toast", "toast:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Notify", "notify:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Notify","notifyid:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Sound","notifysound:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Alert", "alert:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Browse", "browseto:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Browse","browsetoid:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Speak", "speak:");
					UDPData.add(it);
					it = new UDPItem(UDPData.size(), "Speak", "speakid:");
					UDPData.add(it);
					db.setUDP(UDPData);
				}
			}
			db.close();
	}

	@SuppressWarnings("deprecation")
	private int icon2color(int actionicon) {
		int color;
		switch (actionicon){
		case R.drawable.ic_woli_green: color = getResources().getColor(R.color.agreen);break;
		case R.drawable.ic_woli_orange: color = getResources().getColor(R.color.aorange);break;
		case R.drawable.ic_woli_red: color = getResources().getColor(R.color.ared);break;
		case R.drawable.ic_woli_blue: color = getResources().getColor(R.color.ablue);break;
		case R.drawable.tick:color = getResources().getColor(R.color.agreen);break;
		default: color=getResources().getColor(R.color.transparent); 
		}
		return color;
	}

	/**
	 * Switching on while off and connected takes the partial wake lock and restarts the UDP and
	 * TCP workers when IP is on, or drops them when it is off. It also starts or runs KNX and
	 * registers the intent receiver. Calling with true while already on refreshes instead: KNX is
	 * run again or rebuilt, and a stopped UDP worker is replaced. false reports every state as
	 * false, pauses KNX (tearing it down only without network), stops the IP workers and releases
	 * both wake locks.
	 */
	public void setWoliState(final boolean state) {
		wLog.log("Service", "set state to: " + String.valueOf(state), 0);
		if (state && !WolisState && networkConnected) {
			makepartialWaklock();
			if (useIP) {
				if (useUDP) {
					wLog.log("Service", "starting UDP ...", 0);
					if (udpWorker!=null) {
						// Clearing the flag and the field ends the old worker's loop within one
						// 5-second timeout, and the new worker then starts.
						udpReceiverWorkerStatus=false;
						udpWorker.interrupt();
						udpWorker=null;
					}
					udpWorker=new UdpWorker();
					udpReceiverWorkerStatus=true;
					if (!udpWorker.isAlive()){
						udpWorker.start();
					}
				}
				if (useTCP) {
					wLog.log("Service", "starting TCP ...", 0);
					if (tcpWorker!=null) {
						tcpWorker.interrupt();
						tcpWorker=null;
					}
					tcpWorker = new  TcpWorker ();
					if (!tcpWorker.isAlive() && tcpWorker.ServerInit) {
						tcpWorker.start();
					}
				}
			}
			else
			{
				if (udpWorker !=null){
					udpWorker.interrupt();
				}
				if (tcpWorker !=null){
					tcpWorker.interrupt();
				}
				udpWorker=null;
				tcpWorker=null;
				udpReceiverWorkerStatus=false;
			}
			if (useKNX) {
				researchcounter = 5;
				wLog.log("Service", "starting KNX ...", 0);
				if (knxWorker == null) {
					UseKNX();
				} else {
					if (knxready) {
						knxWorker.run();
					} else {
						knxWorker.start();
					}
				}
			}
			if (makeReceiver)
			{
				useReceiver();
			}
		}
		// Runs only when WolisState was already true, so it never follows the first branch in the
		// same call.
		if (state && networkConnected && WolisState) {
			if (useKNX) {
				if (knxWorker == null) {
					UseKNX();
				} else {
					if (knxready) {
						knxWorker.run();
					} else {
						UseKNX();
					}
				}
			}
			if (useIP && useUDP) {
				if ( udpWorker == null  || !udpReceiverWorkerStatus){
					udpWorker=new UdpWorker();
					udpReceiverWorkerStatus=true;
					if (!udpWorker.isAlive()) {
						udpWorker.start();
					}
				}
			}
		}
		if (!state)	{
			WolisState = false;
			WoliStatusIntent.putExtra("WoliState", false);
			WoliStatusIntent.putExtra("UDPState", false);
			WoliStatusIntent.putExtra("KNXState", false);
			WoliStatusIntent.putExtra("RECState", false);
			sendBroadcast(WoliStatusIntent);
			if (makeReceiver) {
				try{
					unregisterReceiver(IntentReceiver);
				}
				catch (IllegalArgumentException ex){}
			}
			if (knxWorker != null) {
				knxWorker.interrupt();
				// While the network is up the link stays open for a quick restart; without network
				// the worker is discarded.
				if (!networkConnected) {
					knxWorker.stop();
					knxWorker=null;
				}
			}
			if (udpWorker !=null){
				udpWorker.interrupt(); 
			}
			udpWorker=null;
			if (tcpWorker !=null){
				tcpWorker.interrupt();
			}
			tcpWorker=null;
			if (WLWakeUP.isHeld()) {
				WLWakeUP.release();
			}
			if (WLPartial != null && WLPartial.isHeld()) {
				WLPartial.release();
			}
		}
	}

	/**
	 * The RECState extra records whether IntentReceiver is registered, so repeated calls never
	 * register it twice. Unregistering an unregistered receiver throws IllegalArgumentException,
	 * which is ignored.
	 */
	public void useReceiver() {
		if (makeReceiver) {
			if (WoliStatusIntent !=null) {
				if (!WoliStatusIntent.getBooleanExtra("RECState",false)) {
					registerReceiver(IntentReceiver, new IntentFilter(INTENTRECEIVER));
					wLog.log("Service", "register Intent-Receiver: " + INTENTRECEIVER, 0);
					WoliStatusIntent.putExtra("RECState", true);
					sendBroadcast(WoliStatusIntent);
					}
			}
		} else {
			wLog.log("Service", "unregisteres Intent-Receiver", 0);
			WoliStatusIntent.putExtra("RECState", false);
			sendBroadcast(WoliStatusIntent);
			try
			{
			unregisterReceiver(IntentReceiver);
			}
			catch (IllegalArgumentException ex){}
		}
	}

	/**
	 * Rebuilds the KNX worker from scratch. Port and medium must be positive and both gateway
	 * addresses non-empty, whatever the method. The address for the chosen method must resolve
	 * before a new worker starts. When KNX is off the worker is stopped, and the service goes off
	 * too if IP is also off.
	 */
	public void UseKNX() {
		if (useKNX) { //KNX enabled:
			if (networkConnected) {
				if (KnxPort>0 && KnxMedium >0 && !KnxIP.isEmpty() && !KnxMCIP.isEmpty() ) {
					boolean useKNXIP = false, useKNXMC = false;
					try {
						if (KNXMethod==0 && !KnxIP.isEmpty()){
							useKNXIP=Inet4Address.getByName(KnxIP) != null;
						}
						if (KNXMethod==1 && !KnxMCIP.isEmpty()){
							useKNXMC=Inet4Address.getByName(KnxMCIP) != null;
						}
					}
					catch (UnknownHostException un) {
						un.printStackTrace();
						wLog.log("UseKNX", "invalid Gateway Address", 1);
					}
					if (knxWorker != null) {
						knxWorker.stop();
						knxWorker = null;
					}
					if (useKNXIP || useKNXMC) {
						knxWorker = new KNXWorker();
						knxWorker.start();	
					}
				}
				else
				{
					Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(WolisService.this, "KNX not set !",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				wLog.log("UseKNX", "... no network connection", 1);
			}
		} else {
			if (knxWorker != null) {
				knxWorker.stop();
			}
			knxWorker = null;
			Responses = null;
			sendBroadcast(WoliStatusIntent);
			if (!useIP){
				setWoliState(false);
			}
		}
	}
	
	/**
	 * Rereads the UDP and TCP switches and creates the workers, but starts them only while the
	 * service is already on; otherwise setWoliState starts them later. Replacing udpWorker also
	 * ends the loop of any older UDP worker. With IP off both workers stop, and the service goes
	 * off when KNX is off as well.
	 */
	public void UseIP (){
		if (useIP) {
			if (networkConnected) {
				// getPrefs:
				SharedPreferences Presets = getSharedPreferences("WOLiPrefFile",MODE_PRIVATE);
				this.useUDP = Presets.getBoolean("useUDP", true );
				this.useTCP = Presets.getBoolean("useTCP",false);
				if (useUDP) {
					udpWorker = new UdpWorker();
					if (!udpWorker.isAlive() && WolisState) {
						udpReceiverWorkerStatus=true;
						udpWorker.start();
					}
				}
				if (useTCP) {
					tcpWorker = new  TcpWorker ();
					if (!tcpWorker.isAlive() && WolisState && tcpWorker.ServerInit) {
						tcpWorker.start();
					}
				}
			}
		} else {
			if (udpWorker !=null){
				udpWorker.interrupt();
			}
			udpWorker=null;
			udpReceiverWorkerStatus=false;
			if (tcpWorker !=null){
				tcpWorker.interrupt();
			}
			tcpWorker=null;
			WoliStatusIntent.putExtra("UDPState", false);
			sendBroadcast(WoliStatusIntent);
		}
		if (!useKNX && !useIP) {	
			setWoliState(false);
		}
	}

	/**
	 * Creates the partial wake lock once. A held lock is released and acquired again after a 250
	 * ms pause. It is not reference-counted, so the single release in setWoliState(false) frees
	 * it.
	 */
	private void makepartialWaklock() {
		if (WLPartial != null) {
			if (WLPartial.isHeld()) {
				WLPartial.release();
				try	{Thread.sleep(250);}
				catch	(InterruptedException e)	{e.printStackTrace();	}
			}
		} else
		{
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			WLPartial = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PartialWakeLock");
			WLPartial.setReferenceCounted(false);
		}
		WLPartial.acquire();
	}

}
