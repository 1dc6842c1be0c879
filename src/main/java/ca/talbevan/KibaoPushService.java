/*
 * Forwards the "payload" data field of each incoming Firebase message to
 * TuchezeActivity.recordPush and ignores messages without one.
 */
package ca.talbevan;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class KibaoPushService extends FirebaseMessagingService {

    public KibaoPushService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage rm) {
        String jsonString = rm.getData().get("payload");

        if(jsonString != null) TuchezeActivity.recordPush(jsonString);
    }
}
