package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: implement.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
