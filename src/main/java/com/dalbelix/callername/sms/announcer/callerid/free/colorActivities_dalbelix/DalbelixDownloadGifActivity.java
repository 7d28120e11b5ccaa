/*
 * Previews a chosen call-screen background, GIF or still image, behind a mock incoming-call
 * layout, and lets the user apply it to all calls or pass it on to a contact picker. When the
 * intent carries extras, onCreate picks one of three sources: a custom file path, a
 * folder-plus-name pair from the main list, or a file named after a list position inside the app's
 * private files. Each source sets saveDir and gifName, which the apply dialog and the custom
 * button both read later. Applying writes the folder and name to the injected store and to a
 * preferences file. Touches toggle the back arrow and footer, and the lifecycle methods stop and
 * restart the playing animation.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;

import java.io.File;

public class DalbelixDownloadGifActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Full path of the expected GIF, built in onCreate from saveDir and gifName; only the
     * position-based source loads its preview from it.
     */
    File gifFile;
    File saveDir;
    /**
     * Fresco view for animated content; in the custom source it is swapped with gifFallbackView so
     * only one of the two is visible.
     */
    SimpleDraweeView gifImageView;
    ImageView gifFallbackView;
    Uri gifUri;
    String gifName;
    /**
     * Re-read from the view's controller on each pause, resume and destroy; it can be null until
     * the image has decoded, hence the null checks.
     */
    Animatable gifAnimatable;
    DraweeController draweeController;
    androidx.appcompat.app.AlertDialog dialog;
    private final int permissionRequestCode=112;
    String gifUrl;
    RelativeLayout setAllLayout,customLayout,userDataLayout;
    TextView setAllText;
    /**
     * Filled by the inject call in onCreate; nothing in this class assigns it, so every get() must
     * come after that call.
     */
    di.LazyProvider<data.CallerData> themeStore;
    ImageView guideView,backArrow,userImageView;
    LinearLayout footerLayout,callButtonsLayout;
    /**
     * Show and hide animations are reloaded into these fields by loadShowAnimations and
     * loadHideAnimations just before each use.
     */
    TranslateAnimation moveBackArrowAnim;
    TranslateAnimation moveUserDataAnim;
    TranslateAnimation moveCallButtonsAnim;
    TranslateAnimation moveFooterAnim;
    TranslateAnimation moveSetGuideAnim;
    TranslateAnimation hideBackArrowAnim;
    TranslateAnimation hideFooterAnim;
    Animation bounceAnim;
    ImageView callAcceptView;

    String gifIconPath;
    /**
     * List index from the intent, default 0; in the position-based source it names the file, so
     * position 7 gives "7.gif".
     */
    int position;
    boolean fromMainRecycler;
    boolean custom;
    boolean animationShown=false;
    SharedPreferences colorPrefs;
    SharedPreferences gifPrefs;
    SharedPreferences callScreeningPrefs;

    /**
     * Kept as a field so the button listeners can dismiss it and onDestroy can close it if it is
     * still showing.
     */
    androidx.appcompat.app.AlertDialog applyDialog;

    /**
     * Builds and shows a confirmation dialog from apply_dialog. Cancel only closes it; done stores
     * the selection and marks the button as applied. Any exception while building is printed, and
     * then no dialog appears.
     */
    private void showApplyDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {

                View dialogView = inflater.inflate(R.layout.apply_dialog, null);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                // Back presses and outside taps do not close the dialog, so the user must press
                // one of its two buttons.
                builder.setCancelable(false);
                if (dialogView != null) {

                    try {

                        builder.setView(dialogView);


                        applyDialog = builder.create();
                        if (applyDialog.getWindow() != null) {
                            // A transparent window lets the layout's own background and corners
                            // show instead of the default dialog frame.
                            applyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }


                        TextView cancel = dialogView.findViewById(R.id.cancelApplyDone);
                        TextView done = dialogView.findViewById(R.id.doneApplyDone);

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The tap that opened the dialog first passed through
                                // dispatchTouchEvent, which hides the footer and back arrow if
                                // they were showing; this slides them back in before closing.
                                if (footerLayout!=null && !footerLayout.isShown()) {
                                    loadShowAnimations();
                                    backArrow.setVisibility(View.VISIBLE);
                                    footerLayout.setVisibility(View.VISIBLE);
                                    backArrow.setAnimation(moveBackArrowAnim);
                                    footerLayout.setAnimation(moveFooterAnim);
                                }

                                applyDialog.dismiss();
                            }
                        });
                        done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (footerLayout!=null && !footerLayout.isShown()) {
                                    loadShowAnimations();
                                    backArrow.setVisibility(View.VISIBLE);
                                    footerLayout.setVisibility(View.VISIBLE);
                                    backArrow.setAnimation(moveBackArrowAnim);
                                    footerLayout.setAnimation(moveFooterAnim);
                                }
                                if (gifUrl!=null && gifUrl.contains("android.resource://")) {
                                    themeStore.get().setFolderPath(gifUrl);
                                }else {
                                    themeStore.get().setFolderPath(saveDir.getAbsolutePath());
                                }
                                themeStore.get().setCallScreenEnabled(true);
                                Log.d("tickTest", "saved : " + gifName);
                                // The name goes both to the "callScreenName" preference and to the
                                // store, so readers of either see the same selection.
                                colorPrefs.edit().putString("callScreenName", gifName).apply();
                                themeStore.get().setCallScreenName(gifName);
                                // Marks the button as applied and disables it; onResume repeats
                                // the same three steps when the stored name matches this preview.
                                setAllText.setText("Applied");
                                setAllLayout.setBackground(getResources().getDrawable(R.drawable.tech_applied_back));
                                setAllLayout.setEnabled(false);
                                applyDialog.dismiss();
                            }
                        });


                        applyDialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the overlay and raises each part above the preview image, calling guideView last so it
     * ends on top. The guide becomes visible only while isGuideShown is false.
     */
    private void showViews() {
        
        backArrow.setVisibility(View.VISIBLE);
        if (!themeStore.get().isGuideShown()) {
            guideView.setVisibility(View.VISIBLE);
        }

        footerLayout.setVisibility(View.VISIBLE);
        userDataLayout.setVisibility(View.VISIBLE);
        callButtonsLayout.setVisibility(View.VISIBLE);
        backArrow.bringToFront();
        footerLayout.bringToFront();
        userDataLayout.bringToFront();
        callButtonsLayout.bringToFront();
        guideView.bringToFront();
    }

    /**
     * Each call loads fresh instances and replaces the fields. The casts throw ClassCastException
     * if a resource's root element is not a translate.
     */
    public void loadShowAnimations(){
        moveBackArrowAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_move_back_arrow);
        moveUserDataAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_move_user_data);
        moveCallButtonsAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_move_call_buttons);
        moveFooterAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_move_footer_anim);
        moveSetGuideAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_move_set_guide);

    }

    /**
     * Only the back arrow and footer have hide animations; the other overlay parts stay put when
     * the user taps.
     */
    public void loadHideAnimations(){
        hideBackArrowAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_hide_back_arrow);
        hideFooterAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.tech_hide_footer);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only ACTION_DOWN toggles, so one tap causes one toggle rather than one per move or up
        // event. The footer's isShown decides the direction: if it is hidden, both the arrow and
        // the footer slide in; if it is shown, both are hidden.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (footerLayout!=null && !footerLayout.isShown()) {
                loadShowAnimations();
                backArrow.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                backArrow.setAnimation(moveBackArrowAnim);
                footerLayout.setAnimation(moveFooterAnim);
            }
            else if (footerLayout!=null && footerLayout.isShown()) {
                loadHideAnimations();
                backArrow.setAnimation(hideBackArrowAnim);
                backArrow.setVisibility(View.GONE);
                footerLayout.setAnimation(hideFooterAnim);
                footerLayout.setVisibility(View.GONE);

            }

            // Any first touch dismisses the guide. It does not return, because onCreate sets the
            // guide flag as soon as the guide animation is attached.
            if(guideView!=null) {
                if (guideView.isShown()) {
                    guideView.setVisibility(View.GONE);
                }
            }
        }
        // Returns the normal dispatch result so the touch still reaches child views; the toggle
        // never consumes it.
        return super.dispatchTouchEvent(event);
    }

@Override
public void onBackPressed() {
        animationShown=true;
    finish();
}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_gif_downlaod);

        // Must run before anything calls themeStore.get(), which showViews and the guide checks
        // below do.
        DalbelixApp.getApp(this).getAppComponent().inject(this);
        colorPrefs = getSharedPreferences("prefColorCalling",MODE_PRIVATE);


        setAllLayout = (RelativeLayout) findViewById(R.id.setAllRel);
        customLayout = (RelativeLayout) findViewById(R.id.setCustom);
        userDataLayout = (RelativeLayout) findViewById(R.id.userDataRel);
        userDataLayout.bringToFront();

        setAllText = (TextView) findViewById(R.id.setAllTextView);

        userImageView = (ImageView) findViewById(R.id.userImageDown);
        // Shows a default caller avatar, circle-cropped as a bitmap, in the mock call screen.
        Glide.with(this)
                .asBitmap()
                .load(R.drawable.tech_default_circle)
                .apply(RequestOptions.circleCropTransform())
                .into(userImageView);

        guideView = (ImageView) findViewById(R.id.setGuide);

        footerLayout = (LinearLayout) findViewById(R.id.footer);
        
        footerLayout.bringToFront();
        callButtonsLayout = (LinearLayout) findViewById(R.id.callButtons);
        
        callButtonsLayout.bringToFront();
        guideView.bringToFront();
        backArrow = (ImageView) findViewById(R.id.backArrow);
        
        backArrow.bringToFront();
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        callAcceptView = (ImageView) findViewById(R.id.callAccept);
            // Loaded once here and restarted on the accept button in every onResume.
            bounceAnim = AnimationUtils.loadAnimation(this, R.anim.tech_bounce);
        callScreeningPrefs = getSharedPreferences("CallScreening", Context.MODE_PRIVATE);
        gifPrefs = getSharedPreferences("prefGif",MODE_PRIVATE);

        setAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    // Applying to all calls goes through the confirmation dialog instead of saving
                    // right away.
                    showApplyDialog();


            }
        });
        customLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Hands the selection to the contact picker. For a resource URL, ".gif" is
                    // appended to the name, so "3" becomes "3.gif". Otherwise saveDir and the name
                    // are passed as they are.
                    Intent intent = new Intent(DalbelixDownloadGifActivity.this, DalbelixGetAllContacts.class);
                    if (gifUrl!=null && gifUrl.contains("android.resource://")) {
                        intent.putExtra("gifPath", gifUrl);
                        intent.putExtra("gifName", gifName+".gif");
                    }else {
                        intent.putExtra("gifPath", saveDir.getAbsolutePath());
                        intent.putExtra("gifName", gifName);
                    }
                    startActivity(intent);
            }
        });

        gifImageView = (SimpleDraweeView) findViewById(R.id.gifImage);
        gifFallbackView = (ImageView) findViewById(R.id.gifImageIV);

        // Everything below needs extras; with none, only the static layout is shown and saveDir,
        // gifName and gifUrl stay null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            custom = getIntent().getBooleanExtra("custom", false);
            fromMainRecycler = getIntent().getBooleanExtra("mainRecyc", false);
            position = getIntent().getIntExtra("position", 0);
            gifUrl = getIntent().getStringExtra("gif_url");

            gifUri = Uri.parse(gifUrl);
            if (custom) {
                loadShowAnimations();
                showViews();
                userDataLayout.setAnimation(moveUserDataAnim);
                backArrow.setAnimation(moveBackArrowAnim);
                callButtonsLayout.setAnimation(moveCallButtonsAnim);
                footerLayout.setAnimation(moveFooterAnim);
                // The guide animates only on the first preview ever, and the flag is set at once
                // so later previews skip it.
                if (!themeStore.get().isGuideShown()) {
                    guideView.setAnimation(moveSetGuideAnim);
                    themeStore.get().setGuideShown(true);
                }
                animationShown=true;
                // On apply, this directory is stored as the folder path, not gifUrl's own folder,
                // together with the file's name.
                saveDir = new File(getFilesDir(), "LetItGoImages");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                File file = new File(gifUrl);
                // Only a lowercase or uppercase ".gif" ending goes to Fresco; a mixed-case ending
                // such as ".Gif" falls through to Glide as a still image.
                if (file.getAbsolutePath().endsWith(".gif") || file.getAbsolutePath().endsWith(".GIF")) {
                    gifImageView.setVisibility(View.VISIBLE);
                    gifFallbackView.setVisibility(View.GONE);
                    draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(file))
                            .setAutoPlayAnimations(true)
                            .build();
                    gifImageView.setController(draweeController);
                } else {
                    // Non-GIF images are shown with Glide instead of Fresco
                    Uri uri;
                    // Both branches build the same file URI and show it through Glide in the
                    // fallback view; only the order of the steps differs.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        gifImageView.setVisibility(View.GONE);
                        gifFallbackView.setVisibility(View.VISIBLE);
                        uri = Uri.fromFile(file);
                        Glide.with(this).load(uri).into(gifFallbackView);
                    } else {
                        uri = Uri.fromFile(new File(gifUrl));
                        gifImageView.setVisibility(View.GONE);
                        gifFallbackView.setVisibility(View.VISIBLE);
                        Glide.with(this).load(uri).into(gifFallbackView);
                    }
                }
                // The bare file name, so "/a/b/pic.gif" gives "pic.gif".
                gifName = file.getName();
            } else {
                // Non-custom sources read from and apply this private directory.
                saveDir = new File(getFilesDir(), "LetItGo");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                if (!fromMainRecycler) {
                    // The icon extra is shown as a placeholder; the controller set further down
                    // replaces it with the GIF from gifFile.
                    gifIconPath = getIntent().getStringExtra("gif_icon");
                    gifImageView.setImageURI(gifIconPath);
                    gifName = position + ".gif";
                } else {
                    // Main-list entries carry their own file name instead of deriving it from the
                    // position.
                    gifName = getIntent().getStringExtra("gif_Name");
                }
            }

            // For the position-based source, for example, this resolves to "7.gif" inside the
            // LetItGo directory.
            gifFile = new File(saveDir.getAbsolutePath(), gifName);

            // Both non-custom sources run the same reveal sequence as the custom one, then differ
            // only in where the GIF is loaded from.
            if (!custom) {
                if (!fromMainRecycler) {
                    loadShowAnimations();
                    showViews();
                    userDataLayout.setAnimation(moveUserDataAnim);
                    backArrow.setAnimation(moveBackArrowAnim);
                    callButtonsLayout.setAnimation(moveCallButtonsAnim);
                    footerLayout.setAnimation(moveFooterAnim);
                    if (!themeStore.get().isGuideShown()) {
                        guideView.setAnimation(moveSetGuideAnim);
                        themeStore.get().setGuideShown(true);
                    }
                    animationShown=true;
                    draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(gifFile))
                            .setAutoPlayAnimations(true)
                            .build();
                    gifImageView.setController(draweeController);
                } else {
                    try {
                        loadShowAnimations();
                        showViews();
                        userDataLayout.setAnimation(moveUserDataAnim);
                        backArrow.setAnimation(moveBackArrowAnim);
                        callButtonsLayout.setAnimation(moveCallButtonsAnim);
                        footerLayout.setAnimation(moveFooterAnim);
                        if (!themeStore.get().isGuideShown()) {
                            guideView.setAnimation(moveSetGuideAnim);
                            themeStore.get().setGuideShown(true);
                        }
                        animationShown=true;
                        if (gifUrl!=null && gifUrl.contains("android.resource://")) {
                            // The name is appended with no separator, so gifUrl must already end
                            // with one for the URI to point at the file.
                            draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(gifUrl+gifName))
                                    .setAutoPlayAnimations(true)
                                    .build();
                            gifImageView.setController(draweeController);
                        }else {
                            // Otherwise gifUrl is treated as a directory that holds the named
                            // file.
                            File file = new File(gifUrl, gifName);
                            draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(file))
                                    .setAutoPlayAnimations(true)
                                    .build();
                            gifImageView.setController(draweeController);
                        }
                    }catch (Exception e){
                        // Any failure is printed, and the preview stays empty while the overlay
                        // remains usable.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the animation and closes the dialog before the window goes away, which avoids a
        // leaked-window error.
        if (gifImageView.getController() != null) {
            gifAnimatable = gifImageView.getController().getAnimatable();
            if (gifAnimatable != null) {
                if (gifAnimatable.isRunning()) gifAnimatable.stop();
            }
        }
        if (applyDialog != null && applyDialog.isShowing())
            applyDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback while the screen is not visible; onResume starts it again.
        if (gifImageView.getController() != null) {
            gifAnimatable = gifImageView.getController().getAnimatable();
            if (gifAnimatable != null) {
                if (gifAnimatable.isRunning()) gifAnimatable.stop();
            }
        }
    }

    @Override
    protected void onResume() {

        // Restarts any animation stopped in onPause; on first launch the animatable may still be
        // null, and autoplay starts it instead.
        if (gifImageView.getController() != null) {
            gifAnimatable = gifImageView.getController().getAnimatable();
            if (gifAnimatable != null) {
                if (!gifAnimatable.isRunning()) gifAnimatable.start();
            }
        }
        super.onResume();
        try {
            // Only main-list previews carry "gif_Name", so the other sources never match here. A
            // null stored name throws, the exception is caught, and the button stays enabled.
            if (themeStore.get().getCallScreenName().equals(getIntent().getStringExtra("gif_Name"))) {
                setAllText.setText("Applied");
                setAllLayout.setBackground(getResources().getDrawable(R.drawable.tech_applied_back));
                setAllLayout.setEnabled(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        callAcceptView.startAnimation(bounceAnim);
        // Brings back the footer and arrow if a tap hid them before leaving, for example before
        // opening the contact picker.
        if (footerLayout!=null && !footerLayout.isShown()) {
            loadShowAnimations();
            backArrow.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            backArrow.setAnimation(moveBackArrowAnim);
            footerLayout.setAnimation(moveFooterAnim);
        }
    }
}
