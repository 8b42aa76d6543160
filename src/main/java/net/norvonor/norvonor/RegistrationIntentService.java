/*
 * Each handled intent fetches a push token for the app's sender ID and posts it, with the device's
 * Android ID, as a PushRegistrationEvent on the EventBus. A PushRegisterSuccess coming back marks
 * the token as sent and sends a local "registrationComplete" broadcast. A TopicSubscribeEvent is
 * handled on a background task: it reverse-geocodes the given position, subscribes the token to
 * one topic per comma-separated name built from the country, region and city, unsubscribes stored
 * topics that are no longer listed, and stores the new list. Both paths share the token field, and
 * each newly constructed instance replaces the previous one as the bus subscriber.
 */
package net.norvonor.norvonor;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationIntentService extends IntentService
{
	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = {"global"};
	/**
	 * Written only by onHandleIntent and read by the topic task.
	 */
	private String token;
	/**
	 * The instance that takes the events, until a newer one takes over from it.
	 */
	private static RegistrationIntentService registered;
	
	public RegistrationIntentService()
	{
		super(TAG);
		// Registered at construction so that success and topic events reach this instance, also
		// after it has stopped; the one before is unregistered.
		if (registered != null) EventBus.getDefault().unregister(registered);
		registered = this;
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			InstanceID instanceID = InstanceID.getInstance(this);
			// getToken is a blocking network call; this is allowed because onHandleIntent runs on
			// the IntentService's worker thread.
			token = instanceID.getToken(getResources().getString(R.string.sender_id),
				GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			MsgUtils.d("GCM Registration Token: " + token);

			sendRegistrationToServer(token);
		} catch (Exception e)
		{
			e.printStackTrace();
			MsgUtils.d("Failed to complete token refresh");
			NorvonorUtils.putB("sentTokenToServer", false);
		}
	}

	/**
	 * Posts the push registration token together with the device's Android ID.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token)
	{
		String aid = android.provider.
			Settings.Secure.getString(getContentResolver(), android.provider.
				Settings.Secure.ANDROID_ID);
		// This method only posts. The server's answer arrives later as a PushRegisterSuccess,
		// handled by pushRegisterSuccess.
		EventBus.getDefault().post(new PushRegistrationEvent("Norvonor", aid, token, "Android"));
	}

	private void subscribeTopics(String token) throws IOException
	{
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS)
			pubSub.subscribe(token, "/topics/" + topic, null);
	}

	@Subscribe
	public void pushRegisterSuccess(PushRegisterSuccess success)
	{
		// The flag is set to true only here, after the bus delivers a success; onHandleIntent sets
		// it to false on failure.
		NorvonorUtils.putB("sentTokenToServer", true);
		Intent registrationComplete = new Intent("registrationComplete");
		// This is a local broadcast, so only receivers in this process registered for
		// "registrationComplete" get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
	
	/**
	 * NFD splits accented letters into base plus mark, the marks are removed, and spaces become
	 * underscores: "São Paulo" gives "Sao_Paulo". A part the address lacks gives "".
	 */
	private static String normalize(String str)
	{
		if (str == null) return "";
		return Normalizer.normalize(str, Normalizer.Form.NFD)
			.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").replace(' ', '_');
	}
	
	@Subscribe
	public void onTopicSubscribe(final TopicSubscribeEvent tse)
	{
		// Geocoder lookups and topic subscribe calls do network I/O, so the work runs in an
		// AsyncTask instead of on the bus delivery thread.
		new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... params)
			{
				String msg = "all subscribed";
				try {
					TopicSubscribeEvent ltse = (TopicSubscribeEvent)params[0];
					Geocoder gc = new Geocoder(getApplicationContext());
					// At most one address is requested. An empty result takes the else branch, and
					// no topics change.
					List<Address> matches = gc.getFromLocation(ltse.latitude, ltse.longitude, 1);
					Address best = (matches.isEmpty() ? null : matches.get(0));
					if (best != null)
					{
						GcmPubSub pubSub = GcmPubSub.getInstance(getApplicationContext());
						
						ArrayList<String> sl = new ArrayList<String>();
						String topic="";
						// Each comma-separated name gets its own topic. For example, "cook,driver"
						// gives two subscriptions that share the same country, region and city
						// parts.
						String[] stopic, sa = ltse.topic.split(",");
						for (String atopic : sa)
						{
							// The country code is only lower-cased. The region, city and name also
							// lose accents and have spaces turned into underscores, and a missing
							// region or city becomes "".
							topic = String.format(getResources().getString(R.string.subs_topics),
								best.getCountryCode().toLowerCase(), 
								normalize(best.getAdminArea()).toLowerCase(), 
								normalize(best.getLocality()).toLowerCase(),
								normalize(atopic.toLowerCase())); 
							// An IOException here jumps to the outer catch. That skips the cleanup
							// and storing below, so topicName keeps its old value.
							pubSub.subscribe(token, topic, null);
							sl.add(topic);
							MsgUtils.d("subscribed to topic:" + topic);
						}
						// drop previously stored topics that are no longer wanted
						try
						{
							// The stored value is read as an array first. If that throws, the
							// catch reads it as a single string instead, and that topic is
							// unsubscribed unless it is still wanted.
							stopic = NorvonorUtils.getSPA("topicName");
							if (stopic != null)
							{
								for (String atopic : stopic)
								{
									// Matching is by exact string. Only stored topics missing from
									// the new list are unsubscribed; topics still wanted were
									// subscribed again above and stay.
									if (!sl.contains(atopic))
									{
										pubSub.unsubscribe(token, atopic);
										MsgUtils.d("unsubscribed from topic:" + atopic);
									}
								}
							}
						} catch (Exception e)
						{
							topic = NorvonorUtils.getSP("topicName");
							if ((topic != null) && !sl.contains(topic))
							{
								pubSub.unsubscribe(token, topic);
								MsgUtils.d("unsubscribed from topic:" + topic);
							}
						}
						// The stored list is replaced by exactly the topics subscribed in this
						// pass, and the next pass compares against it.
						String[] supdatedTopics = new String[sl.size()];
						supdatedTopics = sl.toArray(supdatedTopics);
						NorvonorUtils.putSPA("topicName", supdatedTopics);
					}
					else msg = String.format(getResources().getString(R.string.error_rev_geocode),
						ltse.latitude, ltse.longitude);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return msg;
			}
		}.execute(tse, null, null);
	}
}
