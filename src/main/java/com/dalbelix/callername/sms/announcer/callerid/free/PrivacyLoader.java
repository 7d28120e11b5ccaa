/*
 * Reads the bundled privacy.txt asset line by line on a worker thread into the shared builder,
 * dropping line breaks, then hands the text to the main thread.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import android.os.Handler;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class PrivacyLoader implements Runnable {

    final MainActivity activity;
    final StringBuilder builder;
    final TextView textView;

    PrivacyLoader(MainActivity activity, StringBuilder builder, TextView textView) {

        this.activity = activity;
        this.builder = builder;
        this.textView = textView;
    }

    @Override
    public void run() {
        try {

            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(activity.getAssets().open("privacy.txt")));
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        // Posted even after a read error, so the view gets whatever was read. The view must be
        // touched only on the main thread.
        new Handler(activity.getMainLooper()).post(new PrivacyTextSetter(this));
    }
}
