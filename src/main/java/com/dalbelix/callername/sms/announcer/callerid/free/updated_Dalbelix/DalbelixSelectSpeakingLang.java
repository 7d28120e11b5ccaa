/*
 * Shows a list of language buttons and stores the tapped choice as a short locale code under the
 * key "speakingLocale" in the private preferences file "SpeakCallerName". Each button's listener
 * writes its code, shows a toast naming the language, and calls updateSelectedMark, which reads
 * the stored code back and puts a check mark on the matching button. onCreate draws the first
 * check mark from the stored value, falling back to "us" when nothing is stored yet. The
 * preferences and all eleven buttons are set in onCreate, so the listeners and updateSelectedMark
 * only work after onCreate has run.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

/**
 * Screen for picking the locale code stored under "speakingLocale"; the code is stored only here,
 * and any reader of the same file and key sees it after a tap.
 */
public class DalbelixSelectSpeakingLang extends AppCompatActivity {

    /**
     * Handle to the "SpeakCallerName" preferences file, read in onCreate and in updateSelectedMark
     * to learn which button should carry the tick.
     */
    private SharedPreferences prefs;
    /**
     * One editor, made once in onCreate and reused by every listener; each listener calls apply()
     * on it right after putString, so the edit never stays pending.
     */
    private SharedPreferences.Editor editor;

    /**
     * One button per language plus defaultButton; every one must exist in the select_speaking_lang
     * layout, because the findViewById results are used without null checks.
     */
    Button japanButton;
    Button chinaButton;
    Button germanButton;
    Button franceButton;
    Button englishButton;
    Button italianButton;
    Button hindiButton;
    Button portugueseButton;
    Button turkishButton;
    Button russianButton;
    Button defaultButton;


    /**
     * Runs the normal back handling and then calls finish() on this activity.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();

    }

    /**
     * Order matters here: the layout must be set before any findViewById, the preferences and
     * editor before any listener can fire, and the buttons found before the initial tick is drawn
     * at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the screen; every view id looked up below comes from this layout.
        setContentView(R.layout.select_speaking_lang);

        // MODE_PRIVATE keeps the file for this app; the name "SpeakCallerName" and key
        // "speakingLocale" must match wherever else the choice is read.
        prefs = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        // The editor is kept in a field so the anonymous listeners below can write through it.
        editor = prefs.edit();

        // Each cast assumes the view with that id is a Button; a different widget type would throw
        // ClassCastException when the screen opens.
        japanButton = (Button) findViewById(R.id.japan);
        chinaButton = (Button) findViewById(R.id.china);
        germanButton = (Button) findViewById(R.id.German);
        franceButton = (Button) findViewById(R.id.France);
        englishButton = (Button) findViewById(R.id.English);
        italianButton = (Button) findViewById(R.id.Italian);
        hindiButton = (Button) findViewById(R.id.hindi);
        portugueseButton = (Button) findViewById(R.id.Português);
        turkishButton = (Button) findViewById(R.id.turkish);
        russianButton = (Button) findViewById(R.id.russian);

        // The "other" button stores the same "us" code as English, so after a tap the stored value
        // is "us" and the tick moves to the English button, not to this one.
        defaultButton = (Button) findViewById(R.id.other);

        // The arrow image acts as a back button for this screen.
        ImageView leftArrow = (ImageView) findViewById(R.id.leftArrowLaguage);
        leftArrow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the superclass back handling directly, which skips the override
                        // above and its extra finish() call.
                        DalbelixSelectSpeakingLang.super.onBackPressed();
                    }
                }
        );

        // Each language listener repeats the same three steps: store the code, show the name in a
        // toast, then redraw the tick from the stored value.
        japanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the getString call inside updateSelectedMark already sees "ja".
                editor.putString("speakingLocale", "ja").apply();
                Toast.makeText(getApplicationContext(), "日本語", Toast.LENGTH_SHORT).show();
                // Called after the write so the tick follows the stored value rather than the
                // tapped button.
                updateSelectedMark();
            }
        });

        hindiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "hi"; updateSelectedMark then finds the "hi" case and ticks hindiButton.
                editor.putString("speakingLocale", "hi").apply();
                Toast.makeText(getApplicationContext(), "हिंदी", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        portugueseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "pt"; updateSelectedMark then matches the "pt" case and ticks
                // portugueseButton.
                editor.putString("speakingLocale", "pt").apply();
                Toast.makeText(getApplicationContext(), "Português", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        turkishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "tr"; the "tr" case in updateSelectedMark ticks turkishButton.
                editor.putString("speakingLocale", "tr").apply();
                Toast.makeText(getApplicationContext(), "Türk", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        russianButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "ru"; the "ru" case in updateSelectedMark ticks russianButton.
                editor.putString("speakingLocale", "ru").apply();
                Toast.makeText(getApplicationContext(), "русский", Toast.LENGTH_SHORT).show();

                updateSelectedMark();
            }
        });

        chinaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "zh"; the "zh" case ticks chinaButton.
                editor.putString("speakingLocale", "zh").apply();
                Toast.makeText(getApplicationContext(), "中文", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        germanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "de"; the "de" case ticks germanButton.
                editor.putString("speakingLocale", "de").apply();
                Toast.makeText(getApplicationContext(), "Deutsche", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        franceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "fr"; the "fr" case ticks franceButton.
                editor.putString("speakingLocale", "fr").apply();
                Toast.makeText(getApplicationContext(), "français", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        englishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // English is stored as "us", the same value used as the fallback when nothing has
                // been stored yet, so a fresh install shows the tick on English.
                editor.putString("speakingLocale", "us").apply();
                Toast.makeText(getApplicationContext(), "English", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });

        italianButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "it"; the "it" case ticks italianButton.
                editor.putString("speakingLocale", "it").apply();
                Toast.makeText(getApplicationContext(), "italiano", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });


        defaultButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Writes "us", same as English; for example, tapping Default leads
                // updateSelectedMark into case "us", which ticks englishButton and clears
                // defaultButton.
                editor.putString("speakingLocale", "us").apply();
                Toast.makeText(getApplicationContext(), "Default", Toast.LENGTH_SHORT).show();
                updateSelectedMark();
            }
        });


        // checkTick
        Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.tech_ic_check_black_24dp);
        // With no stored value the fallback "us" is used, so on first launch the tick goes to
        // englishButton.
        String lang = prefs.getString("speakingLocale", "us");
        // Only the matching button gets the tick here; nothing is cleared because the views were
        // just inflated and have no compound drawables yet.
        switch (lang){
            case "ja":
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "de":
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "fr":
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "zh":
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            // Reached both for a stored "us" and for a missing value, since the fallback is "us".
            case "us":
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "it":
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "hi":
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "pt":
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "tr":
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case "ru":
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            // Reached only for a stored code outside the ten listed; none of the listeners in this
            // screen write such a value.
            default:
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
        }
    }

    /**
     * Redraws the tick for the value now in prefs: the matching button gets the check drawable on
     * its right side, and the other ten have all compound drawables removed so only one tick
     * shows.
     */
    private void updateSelectedMark() {
        // A drawable is loaded on each call; only one button receives it per call, so a single
        // instance is never shown on two buttons at once.
        Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.tech_ic_check_black_24dp);
        // Reads back what the listener just applied; the "us" fallback matters only when the key
        // is missing.
        String locale = prefs.getString("speakingLocale", "us");

        // Each case lists every other button explicitly, so a new language button has to be
        // cleared in all existing cases and given a case of its own, or an old tick stays visible.
        switch (locale) {
            // For "ja", japanButton gets the tick and the remaining ten buttons, including
            // defaultButton, are cleared.
            case "ja":
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                // Passing null for all four sides removes any drawable, including a tick left from
                // an earlier selection.
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "de":
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "fr":
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "zh":
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            // Both the English and Default listeners lead here, so defaultButton is cleared even
            // right after it was tapped.
            case "us":
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "it":
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

            case "hi":
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "pt":
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

            case "tr":
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case "ru":
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            // For any other code the tick goes to defaultButton and the ten language buttons are
            // cleared; with the listeners here this branch is only reached if another writer
            // stored a different code.
            default:
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                germanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                chinaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                franceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                italianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                japanButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hindiButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                portugueseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                turkishButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                russianButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

        }
    }
}
