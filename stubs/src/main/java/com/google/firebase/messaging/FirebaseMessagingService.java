// Stand-in for Firebase's messaging service, not the real one: Android starts it with
// com.google.firebase.MESSAGING_EVENT and the message's data as string extras, and it calls
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Map<String, String> data = new HashMap<>();
		Bundle extras = intent.getExtras();
		if (extras != null) for (String key : extras.keySet()) data.put(key, extras.getString(key));
		onMessageReceived(new RemoteMessage(data));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
