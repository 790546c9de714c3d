/*
 * Bound Android service that exposes SIP account, registration and call control to the app through
 * a remote interface. Binder methods either change shared state directly or queue a Runnable on
 * one background HandlerThread, so that SIP work runs in order, off the caller's thread. Events
 * from the SIP layer come back through callBack, which turns them into broadcasts limited to this
 * app's package. Connected calls put the service in the foreground with a notification. The static
 * sipSession, sipAccount and activeCall, plus the CallSettings singleton, hold state across calls,
 * and register must run before makeCall because calls use the credentials register stores.
 */
package com.prirara.zeo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.liteezal.app.R;
import com.prirara.zeo.log.Logger;
import com.prirara.zeo.log.LoggerFactory;
import com.prirara.zeo.media.AudioRouter;
import com.prirara.zeo.media.BluetoothUtil;
import com.prirara.zeo.c.rtp.RtpSender;
import com.prirara.zeo.sip.SipCall;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipRegistration;
import com.prirara.zeo.sip.UdpFetchListener;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.zoolu.c.e.ac;
import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;
import org.zoolu.c.h.h;

/**
 * System Service an interface to SipUA methods.
 */
public class SipService extends Service {
	
	/**
	 * START receivers get account fetch results, INCALL receivers get fetch results and call
	 * events, and HOME receivers get registration results.
	 */
	public static final String ACTION_INCALL_RECEIVER = "com.eagle.ua.incallreceiver";
	public static final String ACTION_START_RECEIVER = "com.eagle.ua.startreceiver";
	public static final String ACTION_HOME_RECEIVER = "com.eagle.ua.homereceiver";
	
	static Logger log = LoggerFactory.getLogger(SipService.class);
	
	/**
	 * Static, so these outlive a service instance: register replaces sipSession, reset creates
	 * sipAccount and endCall clears it, and makeCall replaces activeCall.
	 */
	static SipRegistration sipSession = null;
	
	static UdpFetchListener sipAccount = null;
	
	static SipCall activeCall = null;

	/**
	 * Copies of the last register arguments, read by the registration and makeCall tasks, so they
	 * stay null until register has run.
	 */
	String proxy;
	String opcode;
	String username;
	String password;
	String domain;
	String transportMode;
	
	/**
	 * Set in onCreate and used by callStatusCallback to post the call notification.
	 */
	NotificationManager notificationManager = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is ignored.
		return Service.START_STICKY;
	}

	/**
	 * One thread for every SipExecutor, created on first use and never stopped here.
	 */
	private static HandlerThread executorThread;

	/**
	 * getLooper blocks until the new thread's looper is ready, so the Handler constructor always
	 * gets a usable looper.
	 */
	private static Looper executorLooper() {
		if (executorThread == null) {
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}
	/**
	 * Built lazily by getExecutor; every binder method that touches SIP objects queues its work
	 * here.
	 */
	private SipExecutor executor;
	
	public final SipExecutor getExecutor() {
		if(executor==null) {
			executor = new SipExecutor(this);
		}
		return executor;
	}
	
	/**
	 * All tasks run one at a time in the order they were queued. For example, the account-creation
	 * task that reset queues runs before the task requestAccountConfig queues after it.
	 */
	public static final class SipExecutor extends Handler {

		/**
		 * Held weakly, so this handler alone does not keep the service from being collected.
		 */
		WeakReference<SipService> serviceRef;

		SipExecutor(SipService service) {
			super(executorLooper());
			this.serviceRef = new WeakReference<SipService>(service);
		}

		public final void execute(Runnable task) {
			// use message
			Message.obtain(this, 0, task).sendToTarget();
		}

		@Override
		public final void handleMessage(Message msg) {
			// A task that throws is logged and dropped, so the looper thread keeps running later
			// tasks; a message without a Runnable is only logged.
			if (msg.obj instanceof Runnable) {
				Runnable task = (Runnable) msg.obj;
				try {
					task.run();
				} catch (Throwable e) {
					log.error("run task: " + task, e);
				}
			} else {
				log.error("SipServiceExecutor can't handle msg: " + msg);
			}
		}
	}

	
	SipCallBack callBack = new SipCallBack() {
		
		@Override
		public void udpFetchCallback(int statusCode, String outboundProxy, String balance,
				String sip, String header, String footer, String dp,
				String ptime, String outboundRegistrar) {
			
			// Receivers get the literal "emptyRes" for any status other than 3000; with 3000,
			// every string argument must be non-null, because trim is called on each one outside
			// the JSONException catch.
			String responseStrLP = "emptyRes";
			if(statusCode==3000 ) {
				
				JSONObject result = new JSONObject();
				try {
					log.debug("Fetch :" + outboundRegistrar.trim());
					result.put("status", statusCode);
					result.put("sip", sip.trim());
					result.put("outBound", outboundProxy.trim());
					result.put("balance", balance.trim());
					result.put("footer", footer.trim());
					result.put("header", header.trim());
	
					result.put("dp", dp.trim());
					
					// The keys differ from the parameter names: outboundRegistrar goes under
					// "outdu" and ptime under "omsSettings".
					result.put("outdu", outboundRegistrar.trim());
					result.put("omsSettings", ptime.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				responseStrLP = result.toString();
				
			}
			
			
			// The same payload goes out twice, once to START receivers and once to INCALL
			// receivers, with an empty reason.
			Intent cIntentLP= new Intent();
			cIntentLP.setAction(ACTION_START_RECEIVER);
			cIntentLP.setPackage(getPackageName());
			cIntentLP.putExtra("sig_status",statusCode);
			cIntentLP.putExtra("Signal_type",Constants.fetchEventType);
			cIntentLP.putExtra("udpresponse",responseStrLP);
			cIntentLP.putExtra("sig_reason","");
			sendBroadcast(cIntentLP);
			
			Intent cIntentSA= new Intent();
			cIntentSA.setAction(ACTION_INCALL_RECEIVER);
			cIntentSA.setPackage(getPackageName());
			cIntentSA.putExtra("sig_status",statusCode);
			cIntentSA.putExtra("Signal_type",Constants.fetchEventType);
			cIntentSA.putExtra("udpresponse",responseStrLP);
			cIntentSA.putExtra("sig_reason","");
			sendBroadcast(cIntentSA);
		}
		
		@Override
		public void registrationCallback(int statusCode, String statusReason) {
			// Registration status and reason go only to HOME receivers.
			Intent cIntent= new Intent();
			cIntent.setAction(ACTION_HOME_RECEIVER);
			cIntent.setPackage(getPackageName());
			cIntent.putExtra("sig_status",statusCode);
			cIntent.putExtra("Signal_type",Constants.registrationEventType);
			cIntent.putExtra("sig_reason", statusReason);
			sendBroadcast(cIntent);
		}
		
		@Override
		public void callStatusCallback(int statusCode, int eventCode, String eventMessage) {
			if(AppConfig.debugLogging) {
				log.debug("--- > "+eventCode+" "+eventMessage+" "+statusCode+" | typ "+ Constants.callEventType);
			}
			// eventMessage must be non-null here, since equals is called on it.
			if(eventMessage.equals("Connected") || statusCode == 3015) {
				// Builds an ongoing notification that opens CallLandingActivity; startForeground
				// with id 12345 keeps the service in the foreground during the call, and notify
				// re-posts it under the same id.
				PendingIntent pi = PendingIntent.getActivity(SipService.this, 0, new Intent(SipService.this, CallLandingActivity.class), 0);
			    Notification.Builder nBuilder = new Notification.Builder(SipService.this);
			    nBuilder.setSmallIcon(R.drawable.ic_launcher);
			    nBuilder.setOngoing(true);
			    // setUsesChronometer exists only from API 16, so older devices get the
			    // notification without a running timer.
			    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			    	nBuilder.setUsesChronometer(true);
			    }
			    nBuilder.setContentIntent(pi);
			    nBuilder.setTicker(getResources().getText(R.string.app_name));
			    nBuilder.setContentText("call connected");
			    nBuilder.setContentTitle(getResources().getText(R.string.app_name));
			    startForeground(12345, nBuilder.getNotification());
				
				notificationManager.notify(12345, nBuilder.getNotification());
			}
			// Leaves the foreground and removes the notification when the call ends with status
			// 3026 or one of these end messages.
			if(statusCode == 3026 || eventMessage.equals("bye") || eventMessage.equals("Request Terminated") || eventMessage.equals("Call Closed")) {
				stopForeground(true);
			}			
			
			Intent cIntent1= new Intent();
			cIntent1.setAction(ACTION_INCALL_RECEIVER);
			cIntent1.setPackage(getPackageName());
			// Unlike the other broadcasts, sig_status here carries the event code and the status
			// code travels under SIG_CALL_STATUS.
			cIntent1.putExtra("SIG_CALL_STATUS",statusCode);
			cIntent1.putExtra("sig_status",eventCode);
			cIntent1.putExtra("Signal_type",Constants.callEventType);
			cIntent1.putExtra("sig_reason",eventMessage);
			sendBroadcast(cIntent1);
		}
	};
	
	public SipService() {
		
	}

	@Override
	public void onCreate() {
			
		try {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Queues creation of the UdpFetchListener as soon as the service exists. reset throws
			// nothing in its shown body, so the empty catch only satisfies the AIDL signature.
			binder.reset();
		} catch (RemoteException e) {
		}
		
		super.onCreate();
		
	}

	

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Remote calls arrive on binder threads; setMute, setSpeakerphone, release, configure and the
	 * state queries act at once on that thread, while registration, calls and account requests go
	 * through the executor.
	 */
	private final SipServiceInterface.Stub binder =  new SipServiceInterface.Stub() {
		
	
		@Override
		public void setMute(boolean mute) {
			// The static flag stays cleared until setMute(false) or the next makeCall turns
			// encoding back on.
			if(mute) {
				RtpSender.encodeEnabled = false;
			}else {
				RtpSender.encodeEnabled = true;
			}
		}
		
		// The argument is not read; each call flips the active call's current route, so speaker on
		// becomes earpiece and the reverse.
		@Override
		public void setSpeakerphone(boolean speakerOn) {
			if(activeCall!=null) {
				SipCall call = activeCall;

				if (call.mediaSession != null) {
					/**whether call is going with speaker or earpiece**/
					AudioRouter audioRouter = call.mediaSession.audioRouter;
					if(audioRouter.speakerOn) {
						audioRouter.speakerOn = false;
						audioRouter.audioManager.setSpeakerphoneOn(false);
					}else {
						audioRouter.speakerOn = true;
						audioRouter.audioManager.setSpeakerphoneOn(true);
					}
				}
			}
		}
		
		@Override
		public void unregister() throws RemoteException {
			// Clearing the field lets a later register build a new session without tearing down
			// this one again.
			if(sipSession!=null) {
				sipSession.unregister();
				sipSession.shutdown();
				sipSession = null;
			}
			
		}
		@Override
		public void release() throws RemoteException {
			
			// Toggles Bluetooth SCO for the active call, only when Bluetooth is both available and
			// supported; a first call turns SCO on and the next turns it off. Exceptions are
			// swallowed.
			if(activeCall!=null) {
				SipCall call = activeCall;

				if(call.mediaSession!=null) {
					AudioRouter audioRouter = call.mediaSession.audioRouter;
					try {
						log.debug("Bluetooth status isAvailable:"+BluetoothUtil.isAvailable());
						log.debug("Bluetooth status isSupported:"+BluetoothUtil.isSupported());
						
						if(BluetoothUtil.isAvailable()) {
							if(BluetoothUtil.isSupported()) {
								if(!audioRouter.bluetoothScoOn) {
									audioRouter.bluetoothScoOn = true;
									BluetoothUtil.setBluetoothScoOn(true);
								}else {
									audioRouter.bluetoothScoOn = false;
									BluetoothUtil.setBluetoothScoOn(false);
								}
							}
							
						}
					}catch(Exception e) {
						
					}
				}
			}
			
		}

		@Override
		public void reset() throws RemoteException {
			// Creation runs on the executor, so sipAccount can still be null right after reset
			// returns; only tasks queued afterwards are sure to see it.
			if(sipAccount == null ) {
				getExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						sipAccount = new UdpFetchListener( callBack);
					}
				});
				
			}
		}

		@Override
		public void configure(String transportMode, String password,
				int audioCodec, int dtmfMode, int jitterBuffer,
				boolean enableEchoCancellation, boolean speakerDefault,
				boolean autoAnswer, int ringVolume, int sampleRate)
				throws RemoteException {
			
			// Writes only to the CallSettings singleton; this password goes to
			// CallSettings.password, separate from the sipPassword that register stores.
			CallSettings settings = CallSettings.getInstance();
			settings.transportMode = transportMode;
			settings.password = password;
			settings.audioCodec = audioCodec;
			settings.jitterBuffer = jitterBuffer;
			settings.dtmfMode = dtmfMode;
			settings.echoCancel = enableEchoCancellation;
			settings.speakerDefault = speakerDefault;
			settings.autoAnswer = autoAnswer;
			settings.ringVolume = ringVolume;
			settings.sampleRate = sampleRate;
		}

		@Override
		public void register(String username, String password, String opcode,
				String proxy, String domain, String transportMode)
				throws RemoteException {
			
			SipService service = SipService.this;

			// Each chained assignment stores the value in CallSettings and in the service field;
			// transportMode is kept only on the service.
			CallSettings settings = CallSettings.getInstance();
			settings.username = service.username = username;
			settings.sipPassword = service.password = password;
			settings.opcode = service.opcode = opcode;
			settings.proxy = service.proxy = proxy;
			settings.domain = service.domain = domain;
			service.transportMode = transportMode;
			
			getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					// The old session is unregistered and shut down on the executor thread before
					// the new one replaces it, so two register tasks never overlap.
					if(sipSession != null) {
						sipSession.unregister();
						sipSession.shutdown();
					}
					// Reads the service fields when the task runs, so if register is called twice
					// in quick succession, both tasks use the second set of values.
					sipSession = new SipRegistration(SipService.this.username, SipService.this.password,
							SipService.this.domain, SipService.this.proxy, SipService.this.opcode,
							callBack, SipService.this.transportMode);
					sipSession.registrationAgent.start();
				}
			});
			
			
		}
		
		@Override
		public void hangUp() {
			
			// activeCall is checked when the task runs, so a call made through an earlier queued
			// makeCall is the one hung up.
			getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					
					if(activeCall!=null) {
						activeCall.hangUp();
					}
				}
			});
			
		}
		
		@Override
		public void requestAccountConfig(String server, String opcode) throws RemoteException {
			
			CallSettings settings = CallSettings.getInstance();
			// CallSettings is updated before the task is queued, so later calls see this opcode.
			settings.opcode = opcode;
			SipService.this.opcode = opcode;
			reset(); // builds the account again if endCall cleared it; its task runs before this one
			
			getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					// The server and opcode are the ones this request was made with, even if another
					// request changes them before the task runs.
					UdpFetchListener account = sipAccount;
					// Whitespace is trimmed from both values and every space is removed from the
					// server, so " my server " becomes "myserver".
					org.zoolu.c.a.a_2 target = new org.zoolu.c.a.a_2(new org.zoolu.c.a.b(opcode.trim(),
							server.trim().replace(" ", "")));
					// Relies on sipAccount being non-null when this task runs.
					f provider = account.sipProvider;
					org.zoolu.c.a.a_2 localAddress = account.opcodeAddress;
					org.zoolu.c.a.b requestUrl = target.b;
					String callId = provider.f();
					f.g();
					// sends a SIP MESSAGE request carrying the opcode body
					e request = org.zoolu.c.f.f.a(provider, "MESSAGE", requestUrl, target, localAddress, null,
							callId, f.e(), null);
					request.a(new ac("OPCODE"));
					request.a("text/plain", "opcode");
					request.a(new m("obver", "out0"), false);
					new h(account.sipProvider, request, account).a();
				}
			});
			
		}

		@Override
		public boolean isInCall() throws RemoteException {
			// Reports false when no call has ever been made; otherwise the answer comes from
			// SipCall.isActive.
			if(activeCall!=null) {
				return activeCall.isActive();
			}else {
				return false;
			}
		}
		
		@Override
		public void reconnect() throws RemoteException {
			log.debug("Checking active call status " + activeCall);
			
			if(activeCall!=null) {
				if(activeCall.isActive()) {
					Intent i = new Intent(SipService.this, CallLandingActivity.class);
					// A service is not an activity, so NEW_TASK is required to start
					// CallLandingActivity from here.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(i);
				}
			}
			
		}

		@Override
		public int getState() throws RemoteException {
			// Always reports 0, whatever the call or registration state.
			return 0;
		}
		
		@Override
		public void endCall() throws RemoteException {
			
			// Stops the static call engine shared by SipCall; unlike unregister, this leaves
			// sipSession set after shutting it down.
			if(activeCall!=null) {
				SipCall.callEngine.stop();
			}
			if(sipSession!=null) {
				sipSession.unregister();
				sipSession.shutdown();
			}
			
			// Closes the account's provider before clearing the field, then stops the service.
			if(sipAccount!=null) {
				sipAccount.sipProvider.a();
				// cleared, so that the next reset() (new service or account fetch) builds it again
				sipAccount = null;
				stopSelf();
			}
			
			stopSelf();
		}
	


		@Override
		public void makeCall(String number) throws RemoteException {
			
			// Clears any mute set through setMute before the new call starts.
			RtpSender.encodeEnabled = true;
			
			// Any previous call's engine is stopped on the executor before activeCall is replaced;
			// the new call uses the credentials from the last register and the captured number.
			getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					if(activeCall!=null) {
						SipCall.callEngine.stop();
					}
					
					activeCall = new SipCall(username, password, domain, proxy, opcode, callBack, getApplicationContext());
					activeCall.call(number);
				}
			});
		}
	
	};
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
	}
}
