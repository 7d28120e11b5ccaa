/*
 * Reads two intent extras in onCreate and chooses one of three ways to load them into a
 * SimpleDraweeView: an animated resource URI, an animated file URI or a still file URI. Both
 * extras must be present, since gifName and gifPath are used without a null check.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * Shows the call screen assigned to one contact, from the row's "gifPath" (a folder, or the
 * built-in drawables' resource address) and "gifName". GIFs play; other images show still.
 */
public class DalbelixDisplayUserData extends AppCompatActivity {
    SimpleDraweeView gifImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_display_user_data);
        gifImage = findViewById(R.id.gifImage);

        String gifPath = getIntent().getStringExtra("gifPath");
        String gifName = getIntent().getStringExtra("gifName");
        // Only names ending in .gif or .GIF are animated; the folder then decides how the URI is
        // built.
        if (gifName.endsWith(".gif") || gifName.endsWith(".GIF")) {
            Uri uri;
            if (gifPath.contains("android.resource://")) {
                // A resource address names the drawable without its extension: ".../drawable/"
                // and "techgifnumber2.gif" give ".../drawable/techgifnumber2".
                uri = Uri.parse(gifPath + gifName.replace(".gif", ""));
            } else {
                // For a saved folder and "a.gif" the URI is the file a.gif inside that folder.
                uri = Uri.fromFile(new File(gifPath, gifName));
            }
            gifImage.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build());
        } else {
            // Every non-GIF name is read as a file inside gifPath.
            gifImage.setImageURI(Uri.fromFile(new File(gifPath, gifName)));
        }
    }
}
