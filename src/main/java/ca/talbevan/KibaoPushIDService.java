/*
 * Sends the refreshed Firebase instance token to native code as a "GCM" push registration, but
 * only after push registration has happened.
 */
package ca.talbevan;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class KibaoPushIDService extends FirebaseInstanceIdService {

    public KibaoPushIDService() {
    }

    @Override
    public void onTokenRefresh() {
        if(TuchezeActivity.pushRegistered) {
            TuchezeActivity.nativeRegisterPush("GCM", FirebaseInstanceId.getInstance().getToken());
        }
    }
}
