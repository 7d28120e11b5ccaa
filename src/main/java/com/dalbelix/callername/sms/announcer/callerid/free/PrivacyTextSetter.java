/*
 * Runs on the main thread: logs the text length, then shows the loader's text, parsed as HTML, in
 * its view with clickable links.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;

class PrivacyTextSetter implements Runnable {
    final PrivacyLoader load;
    PrivacyTextSetter(PrivacyLoader load) {
        this.load=load;
    }

    @Override
    public void run() {
        Log.i("lengthL", "run: asdaca"+this.load.builder.length());
        load.textView.setText(Html.fromHtml(load.builder.toString().trim()));
        load.textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
