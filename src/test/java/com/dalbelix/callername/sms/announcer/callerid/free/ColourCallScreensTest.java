/*
 * Robolectric tests for the colour call screens: the two-tab theme screen, the GIF preview and its
 * Apply, the contact chooser that writes a Room row for each contact, the list of contact themes,
 * and picking, listing and deleting own images. Results are read three ways: through CallerData
 * from the app component, through the "prefColorCalling" preferences, and with raw SQL over the
 * Room table on a background thread. Room and background tasks run off the main thread, so tests
 * poll with waitFor, which sleeps and idles the main looper until a condition holds. Fake content
 * providers play the phone's contacts and the system image picker.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDisplayUserData;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixGetAllContacts;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCall;
import com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix.DalbelixContactsRoomDatabase;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustImageList;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.gallery.ColorFragment;
import app.gallery.CustomGifFragment;
import data.CallerData;
import entities.CallerMediaItem;
import viewmodels.ContactViewModel;

/**
 * Each test resets the database singleton before it runs and closes it afterwards, so no test sees
 * another's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourCallScreensTest {
    private final DalbelixApp app = (DalbelixApp) RuntimeEnvironment.getApplication();
    /**
     * The base URI of the built-in drawables; a built-in GIF is stored with this as its folder
     * path, and the name is appended to load it, as in builtIn + "techgifnumber2".
     */
    private final String builtIn = "android.resource://" + app.getPackageName() + "/drawable/";

    @Before
    public void startProvidersAndFreshDatabase() {
        // Android starts the manifest's providers with the app; Robolectric when first asked.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // Clearing the singleton makes getInstance build a new database for this test instead of
        // handing back the previous test's closed one.
        DalbelixContactsRoomDatabase.INSTANCE = null;
    }

    @After
    public void closeDatabase() {
        // Null when the test never touched Room.
        if (DalbelixContactsRoomDatabase.INSTANCE != null) {
            DalbelixContactsRoomDatabase.INSTANCE.close();
            DalbelixContactsRoomDatabase.INSTANCE = null;
        }
    }

    /**
     * Assertions read the saved call-screen settings through the object the app component
     * provides.
     */
    private CallerData callerData() {
        return app.getAppComponent().callerDataProvider().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: Room and AsyncTask work on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s in all; each sleep lets other threads progress,
        // and each idle delivers what they posted to the main thread.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * One shared thread for all tests; submit().get blocks the test until the work is done and
     * rethrows its failure wrapped in ExecutionException.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /** Room refuses to work on the main thread, which is the test's thread. */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        return BACKGROUND.submit(work).get();
    }

    /** The Room rows as "number|name|path|gifName", in id order. */
    private List<String> rows() throws Exception {
        return offMainThread(() -> {
            List<String> rows = new ArrayList<>();
            // Raw SQL through the open helper instead of the DAO, so assertions see exactly what
            // is stored; the column order matches the string format.
            try (Cursor c = DalbelixContactsRoomDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                    .query("SELECT contactNumber, userName, gifPath, gifName FROM contactsTech_table ORDER BY contacts_Id")) {
                while (c.moveToNext()) {
                    // A null column gives null from getString, which shows up as "null" in the
                    // string.
                    rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
                }
            }
            return rows;
        });
    }

    private void insertRow(String number, String name, String path, String gifName) throws Exception {
        offMainThread(() -> {
            // Inserts through the app's own DAO, the way the screens store a theme.
            DalbelixContactsRoomDatabase.getInstance(app).contactDao().insert(new CallerMediaItem(number, name, path, gifName, true));
            return null;
        });
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, and the idle then delivers
        // anything posted during them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private Intent nextStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <F extends Fragment> F tab(ActivityMainColor activity, Class<F> type) {
        // Both tabs' fragments are attached at once, so the fragment manager finds either one
        // without selecting its tab.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static View row(RecyclerView list, int position) {
        // Null when the row is not laid out, so the assertion catches waiting on an unbound row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static boolean marked(RecyclerView grid, int position) {
        // A visible selectedImage marks the tile of the GIF currently applied.
        return row(grid, position).findViewById(R.id.selectedImage).getVisibility() == View.VISIBLE;
    }

    private ActivityMainColor openThemeScreen() {
        // Both permissions are granted first, because without them the colour switch stays off, as
        // colourSwitchNeedsContactsAndPhoneStatePermissions shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        return open(ActivityMainColor.class, new Intent(app, ActivityMainColor.class));
    }

    /** The preview as a grid tile opens it, for a built-in GIF. */
    private Intent builtInPreview(String name) {
        // custom false with builtIn as url means a built-in GIF; the name here has no extension,
        // while the chooser later receives it with ".gif".
        return new Intent(app, DalbelixDownloadGifActivity.class).putExtra("custom", false)
                .putExtra("mainRecyc", true).putExtra("gif_url", builtIn).putExtra("gif_Name", name);
    }

    /** Apply, then Done in the dialog it opens. */
    private static void apply(DalbelixDownloadGifActivity preview) {
        // Apply opens a dialog, and the idle shows it before its Done button is clicked.
        preview.findViewById(R.id.setAllRel).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneApplyDone).performClick();
        idle();
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void themeScreenShowsTwoTabsAndItsSwitchTurnsColourCallsOnAndOff() {
        ActivityMainColor activity = openThemeScreen();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Color Screen", tabs.getTabAt(0).getText());
        assertEquals("Custom Screen", tabs.getTabAt(1).getText());
        tab(activity, ColorFragment.class);
        tab(activity, CustomGifFragment.class);
        tabs.getTabAt(1).select();
        // Selecting tab 1 moves the pager to page 1, so tabs and pager stay in step.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.main_pager)).getCurrentItem());

        View colourSwitch = activity.findViewById(R.id.callerSwitch);
        // Each click toggles the enabled flag stored in CallerData.
        colourSwitch.performClick();
        assertTrue(callerData().isColorCallEnabled());
        colourSwitch.performClick();
        assertFalse(callerData().isColorCallEnabled());
    }

    @Test
    public void gifGridListsTheCallScreensAndApplyMakesATileTheCallScreen() throws Exception {
        // An empty file in LetItGo shows as one more tile after the built-in ones: five tiles,
        // with party.gif at position 4.
        File saved = new File(app.getFilesDir(), "LetItGo/party.gif");
        saved.getParentFile().mkdirs();
        new FileOutputStream(saved).close();
        ActivityMainColor activity = openThemeScreen();

        RecyclerView grid = tab(activity, ColorFragment.class).getView().findViewById(R.id.recyclerViewColor);
        assertEquals(5, grid.getAdapter().getItemCount());
        // Before anything is applied, tile 0 carries the mark; after techgifnumber3 is applied the
        // mark moves to tile 2.
        assertTrue(marked(grid, 0));
        assertFalse(marked(grid, 2));

        row(grid, 2).performClick();
        Intent preview = nextStarted(activity, DalbelixDownloadGifActivity.class);
        // Tile 2 opens the preview for techgifnumber3 with builtIn as its url.
        assertEquals("techgifnumber3", preview.getStringExtra("gif_Name"));
        assertEquals(builtIn, preview.getStringExtra("gif_url"));
        row(grid, 4).performClick();
        // A saved file's tile passes its file name with the extension.
        assertEquals("party.gif", nextStarted(activity, DalbelixDownloadGifActivity.class).getStringExtra("gif_Name"));

        DalbelixDownloadGifActivity previewScreen = open(DalbelixDownloadGifActivity.class, preview);
        apply(previewScreen);
        assertEquals("Applied", ((TextView) previewScreen.findViewById(R.id.setAllTextView)).getText().toString());
        assertEquals("techgifnumber3", callerData().getCallScreenName());
        assertEquals(builtIn, callerData().getFolderPath());
        assertTrue(callerData().isCallScreenEnabled());
        // Apply also writes the name to "prefColorCalling".
        assertEquals("techgifnumber3", app.getSharedPreferences("prefColorCalling", 0).getString("callScreenName", null));

        // Reopening the screen rebinds the grid from the stored choice.
        activity = openThemeScreen();
        grid = tab(activity, ColorFragment.class).getView().findViewById(R.id.recyclerViewColor);
        assertFalse(marked(grid, 0));
        assertTrue(marked(grid, 2));
    }

    /** A provider that answers queries only, as the test's contacts and picked images do. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Serves the same two contacts, name and normalized number, for every query; it is registered
     * under ContactsContract.AUTHORITY.
     */
    public static class PhoneContacts extends ReadOnlyProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
            cursor.addRow(new Object[]{"Ann", "+441234567890"});
            cursor.addRow(new Object[]{"Bob", "+15551230000"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void customOpensTheContactChooserAndDoneStoresARowPerContact() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        // An existing row for Ann in national form; after Done it keeps this number and gains the
        // new GIF instead of a second Ann row being added, so with SIM country "gb" it was matched
        // to +441234567890.
        insertRow("01234567890", "Ann", builtIn, "techgifnumber1.gif");

        DalbelixDownloadGifActivity preview = open(DalbelixDownloadGifActivity.class, builtInPreview("techgifnumber2"));
        preview.findViewById(R.id.setCustom).performClick();
        Intent chooserIntent = nextStarted(preview, DalbelixGetAllContacts.class);
        assertEquals(builtIn, chooserIntent.getStringExtra("gifPath"));
        // The chooser receives the GIF name with ".gif" added.
        assertEquals("techgifnumber2.gif", chooserIntent.getStringExtra("gifName"));

        DalbelixGetAllContacts chooser = open(DalbelixGetAllContacts.class, chooserIntent);
        assertFalse("Done waits for a tick", chooser.findViewById(R.id.contactsDone).isEnabled());
        RecyclerView list = chooser.findViewById(R.id.recyclerViewDone);
        // Contacts load off the main thread, so this waits until both rows are bound.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // Done compares with the stored rows once Room has handed them to the chooser.
        waitFor(() -> ViewModelProviders.of(chooser).get(ContactViewModel.class).getAllItems().getValue() != null);
        row(list, 0).findViewById(R.id.contactCheckbox).performClick();
        row(list, 1).findViewById(R.id.contactCheckbox).performClick();
        chooser.findViewById(R.id.contactsDone).performClick();

        Intent back = nextStarted(chooser, MainActivityCall.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to a MainActivityCall already on the stack.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The update is written in the background, so this polls until there are two rows and row
        // 0 carries the new GIF.
        waitFor(() -> rowsQuietly().size() == 2 && rowsQuietly().get(0).endsWith("techgifnumber2.gif"));
        assertEquals("01234567890|Ann|" + builtIn + "|techgifnumber2.gif", rows().get(0));
        // Bob had no row, so his is added with the number exactly as the contact gives it.
        assertEquals("+15551230000|Bob|" + builtIn + "|techgifnumber2.gif", rows().get(1));
    }

    /**
     * Wraps the checked exception so rows can be used inside the lambdas passed to waitFor.
     */
    private List<String> rowsQuietly() {
        try {
            return rows();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactThemesListTheRowsShowOneAndDeleteTheSelected() throws Exception {
        insertRow("01234567890", "Ann", builtIn, "techgifnumber2.gif");
        insertRow("05551230000", "Bob", builtIn, "techgifnumber4.gif");
        DalbelixSelectedThemes themes = open(DalbelixSelectedThemes.class, new Intent(app, DalbelixSelectedThemes.class));
        RecyclerView list = themes.findViewById(R.id.recyclerViewSelect);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Ann", ((TextView) row(list, 0).findViewById(R.id.userName)).getText().toString());

        // Tapping a row opens DalbelixDisplayUserData with that row's path and GIF name.
        row(list, 0).findViewById(R.id.clickRel).performClick();
        Intent shown = nextStarted(themes, DalbelixDisplayUserData.class);
        assertEquals(builtIn, shown.getStringExtra("gifPath"));
        assertEquals("techgifnumber2.gif", shown.getStringExtra("gifName"));
        SimpleDraweeView gif = open(DalbelixDisplayUserData.class, shown).findViewById(R.id.gifImage);
        // The display screen loads the path plus the name without ".gif", and the request is
        // compared to one built from that URI.
        assertTrue(gif.getController().isSameImageRequest(
                Fresco.newDraweeControllerBuilder().setUri(Uri.parse(builtIn + "techgifnumber2")).build()));

        TextView edit = themes.findViewById(R.id.editData);
        // Edit mode changes the label to Cancel and lets rows be ticked for deletion.
        edit.performClick();
        idle();
        assertEquals("Cancel", edit.getText().toString());
        row(list, 1).findViewById(R.id.contactCheckbox).performClick();
        themes.findViewById(R.id.deleteThemes).performClick();
        // Deleting the ticked Bob row leaves only Ann's.
        waitFor(() -> rowsQuietly().size() == 1);
        assertEquals("01234567890|Ann|" + builtIn + "|techgifnumber2.gif", rows().get(0));
    }

    /** A picked gallery image: what the system picker's provider answers. */
    public static class PickedImages extends ReadOnlyProvider {
        /**
         * Static and shared with PickedGif; each test sets it before registering the provider.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The display name decides the saved file's name: the picked file is stored as
            // LetItGoImages/beach.png.
            cursor.addRow(new Object[]{"beach.png", image.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Serves the test file's own bytes for whatever URI is asked.
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    @Test
    public void ownImageIsSavedListedAndDeletingTheAppliedOneResetsTheCallScreen() throws Exception {
        // Writes an 8x8 PNG into the cache for the provider to serve.
        PickedImages.image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(PickedImages.image)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PickedImages.class, "picker.test");
        ActivityMainColor activity = openThemeScreen();
        View custom = tab(activity, CustomGifFragment.class).getView();

        // With no own images yet, the empty-state layout starts the picker with ACTION_PICK for a
        // result.
        custom.findViewById(R.id.layoutNoItems).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is a content URI under the test authority, which the app reads through
        // PickedImages.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker.test/images/7")));
        idle();

        File saved = new File(app.getFilesDir(), "LetItGoImages/beach.png");
        RecyclerView grid = custom.findViewById(R.id.recycleViewScreen);
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null);
        assertTrue(saved.exists());

        row(grid, 0).findViewById(R.id.allDataRel).performClick();
        Intent preview = nextStarted(activity, DalbelixDownloadGifActivity.class);
        // Previews of own images carry custom true.
        assertTrue(preview.getBooleanExtra("custom", false));
        apply(open(DalbelixDownloadGifActivity.class, preview));
        assertEquals("beach.png", callerData().getCallScreenName());

        // A long press enters selection mode, and the tap after it selects the image.
        row(grid, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        row(grid, 0).findViewById(R.id.allDataRel).performClick();
        custom.findViewById(R.id.btnDelete).performClick();
        idle();
        confirmLatestDialog();
        // Deleting the applied image removes both the file and the tile, and resets the call
        // screen to techgifnumber1 in CallerData and in the preferences.
        waitFor(() -> !saved.exists() && grid.getAdapter().getItemCount() == 0);
        assertEquals("techgifnumber1", callerData().getCallScreenName());
        assertEquals("techgifnumber1", app.getSharedPreferences("prefColorCalling", 0).getString("callScreenName", null));
        // The incoming call then finds the built-in GIF, not a missing file among the own images.
        assertEquals("android.resource://" + app.getPackageName() + "/drawable/", callerData().getFolderPath());
    }

    @Test
    public void colourSwitchNeedsContactsAndPhoneStatePermissions() {
        // Without the permissions, clicking the switch leaves colour calls off.
        ActivityMainColor activity = open(ActivityMainColor.class, new Intent(app, ActivityMainColor.class));
        activity.findViewById(R.id.callerSwitch).performClick();
        assertFalse(callerData().isColorCallEnabled());

        // Opening MainActivityCall without the permissions turns an enabled flag back off.
        callerData().setColorCallEnabled(true);
        open(MainActivityCall.class, new Intent(app, MainActivityCall.class));
        assertFalse(callerData().isColorCallEnabled());
    }

    @Test
    public void imageListDeletingTheAppliedImageResetsTheAppliedName() throws Exception {
        File image = new File(app.getFilesDir(), "LetItGoImages/beach.png");
        image.getParentFile().mkdirs();
        new FileOutputStream(image).close();
        // As Apply leaves it for this image.
        app.getSharedPreferences("prefColorCalling", 0).edit().putString("callScreenName", "beach.png").apply();
        callerData().setCallScreenName("beach.png");
        MainActivityCall callScreens = open(MainActivityCall.class, new Intent(app, MainActivityCall.class));
        // The customImage button opens DalbelixCustImageList, where deleting resets the applied
        // name just as the tab does.
        callScreens.findViewById(R.id.customImage).performClick();
        Activity images = open(DalbelixCustImageList.class, nextStarted(callScreens, DalbelixCustImageList.class));

        RecyclerView grid = images.findViewById(R.id.recyclerViewDone);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        row(grid, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        row(grid, 0).findViewById(R.id.allDataRel).performClick();
        images.findViewById(R.id.delImage).performClick();
        idle();
        confirmLatestDialog();
        waitFor(() -> !image.exists() && grid.getAdapter().getItemCount() == 0);
        assertEquals("techgifnumber1", app.getSharedPreferences("prefColorCalling", 0).getString("callScreenName", null));
        assertEquals("techgifnumber1", callerData().getCallScreenName());
    }

    /** Empty image files in the own-images folder, as earlier picks leave them. */
    private File[] ownImages(String... names) throws Exception {
        // Creates each file under LetItGoImages, making the folder when missing.
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(app.getFilesDir(), "LetItGoImages/" + names[i]);
            files[i].getParentFile().mkdirs();
            new FileOutputStream(files[i]).close();
        }
        return files;
    }

    private boolean shows(View image, int drawable) {
        // Drawables loaded from the same resource share a constant state, so equal states mean the
        // view shows that resource.
        return ((ImageView) image).getDrawable().getConstantState() == app.getDrawable(drawable).getConstantState();
    }

    private boolean ticked(RecyclerView grid, int position) {
        // A row counts as ticked when its selected_mark shows techselect_custom.
        return shows(row(grid, position).findViewById(R.id.selected_mark), R.drawable.techselect_custom);
    }

    /** Long press to select, a tap on the first image, a rebind as a scroll gives, a tap to unselect it. */
    private void selectRebindAndUnselect(RecyclerView grid) {
        row(grid, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        row(grid, 0).findViewById(R.id.allDataRel).performClick();
        // notifyDataSetChanged rebinds every row, so the tick checked next has to come from the
        // adapter's state, not from the old view.
        grid.getAdapter().notifyDataSetChanged();
        idle();
        assertTrue(ticked(grid, 0));
        // The second tap unselects the image, leaving nothing selected, so Delete asks for a
        // selection.
        row(grid, 0).findViewById(R.id.allDataRel).performClick();
    }

    @Test
    public void ownImageSelectionSurvivesARebindAndSelectAllStartsAfreshOnEachEntry() throws Exception {
        ownImages("a.png", "b.png");
        ActivityMainColor activity = openThemeScreen();
        View custom = tab(activity, CustomGifFragment.class).getView();
        RecyclerView grid = custom.findViewById(R.id.recycleViewScreen);
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        selectRebindAndUnselect(grid);
        custom.findViewById(R.id.btnDelete).performClick();
        assertEquals("Please select a file", ShadowToast.getTextOfLatestToast());

        TextView selectAll = custom.findViewById(R.id.select_all);
        // Select All ticks both images.
        selectAll.performClick();
        waitFor(() -> ticked(grid, 1));
        activity.onBackPressed();
        idle();
        // After back ends selection mode, a new long press starts with image 1 unticked.
        row(grid, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        assertFalse(ticked(grid, 1));
        selectAll.performClick();
        // The first Select All in the new session reads "Unselect All", so the toggle does not
        // carry over from the session before.
        assertEquals("Unselect All", selectAll.getText().toString());
        activity.onBackPressed();

        Activity images = open(DalbelixCustImageList.class, new Intent(app, DalbelixCustImageList.class));
        RecyclerView list = images.findViewById(R.id.recyclerViewDone);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        selectRebindAndUnselect(list);
        images.findViewById(R.id.delImage).performClick();
        assertEquals("Please select a file", ShadowToast.getTextOfLatestToast());

        View selectAllIcon = images.findViewById(R.id.selectAllImg);
        selectAllIcon.performClick();
        waitFor(() -> ticked(list, 1));
        images.onBackPressed();
        idle();
        row(list, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        selectAllIcon.performClick();
        // The icon shows techselect_custom after a fresh select-all.
        assertTrue(shows(selectAllIcon, R.drawable.techselect_custom));
        images.onBackPressed();
    }

    /** Confirms the delete and lets its background work finish, but not the main thread's answer to it. */
    private static void confirmDeleteAndWaitForTheFiles(File[] files) throws InterruptedException {
        // runOneTask delivers the confirm click so the delete starts in the background; the main
        // looper is not idled after that.
        confirmLatestDialog();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits up to about 5 s for the files to vanish, then 100 ms more for the background work
        // to finish handing its result over.
        for (int i = 0; i < 250 && Arrays.stream(files).anyMatch(File::exists); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    @Test
    public void deletedImagesLeaveTheGridsOnlyOnTheMainThread() throws Exception {
        File[] files = ownImages("a.png", "b.png");
        View custom = tab(openThemeScreen(), CustomGifFragment.class).getView();
        RecyclerView grid = custom.findViewById(R.id.recycleViewScreen);
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        row(grid, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        row(grid, 0).findViewById(R.id.allDataRel).performClick();
        row(grid, 1).findViewById(R.id.allDataRel).performClick();
        custom.findViewById(R.id.btnDelete).performClick();
        idle();
        confirmDeleteAndWaitForTheFiles(files);
        // The files are gone but the grid still has two tiles: tiles are removed only when the
        // main thread handles the result.
        assertEquals(2, grid.getAdapter().getItemCount());
        // waitFor idles the main looper, which delivers that result and empties the grid.
        waitFor(() -> grid.getAdapter().getItemCount() == 0);

        files = ownImages("a.png", "b.png");
        Activity images = open(DalbelixCustImageList.class, new Intent(app, DalbelixCustImageList.class));
        RecyclerView list = images.findViewById(R.id.recyclerViewDone);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        row(list, 0).findViewById(R.id.allDataRel).performLongClick();
        idle();
        row(list, 0).findViewById(R.id.allDataRel).performClick();
        row(list, 1).findViewById(R.id.allDataRel).performClick();
        images.findViewById(R.id.delImage).performClick();
        idle();
        confirmDeleteAndWaitForTheFiles(files);
        assertEquals(2, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    /** A picked GIF, as the system picker's provider answers for it. */
    public static class PickedGif extends PickedImages {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"party.gif", image.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/gif";
        }
    }

    @Test
    public void aPickedGifIsSavedWithItsOwnBytes() throws Exception {
        PickedImages.image = new File(app.getCacheDir(), "picked.gif");
        // Writes a real GIF with desktop Java's ImageIO, and keeps its bytes for the comparison.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", PickedImages.image);
        byte[] picked = Files.readAllBytes(PickedImages.image.toPath());
        Robolectric.setupContentProvider(PickedGif.class, "picker.test");
        Uri gif = Uri.parse("content://picker.test/images/8");
        // The provider's own file streams can't be closed here (Java 17 keeps java.io closed to Robolectric).
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gif, () -> new ByteArrayInputStream(picked));
        File saved = new File(app.getFilesDir(), "LetItGoImages/party.gif");

        ActivityMainColor activity = openThemeScreen();
        tab(activity, CustomGifFragment.class).getView().findViewById(R.id.layoutNoItems).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gif));
        // The file can exist before all its bytes are written, so the content is polled
        // separately.
        waitFor(saved::exists);
        waitFor(() -> Arrays.equals(picked, readQuietly(saved)));

        // The file is deleted so the second pick, through the image list, has to write it again.
        assertTrue(saved.delete());
        Activity images = open(DalbelixCustImageList.class, new Intent(app, DalbelixCustImageList.class));
        // The image list's plus button starts the same picker.
        images.findViewById(R.id.plusButton).performClick();
        pick = shadowOf(images).getNextStartedActivityForResult().intent;
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gif));
        RecyclerView list = images.findViewById(R.id.recyclerViewDone);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The second save writes the same bytes again.
        assertTrue(Arrays.equals(picked, Files.readAllBytes(saved.toPath())));
    }

    private static byte[] readQuietly(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactChooserTicksFollowEachContactAfterDone() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The chooser is opened directly with the path and name a preview would pass it.
        DalbelixGetAllContacts chooser = open(DalbelixGetAllContacts.class, new Intent(app, DalbelixGetAllContacts.class)
                .putExtra("gifPath", builtIn).putExtra("gifName", "techgifnumber2.gif"));
        RecyclerView list = chooser.findViewById(R.id.recyclerViewDone);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        row(list, 0).findViewById(R.id.contactCheckbox).performClick();
        chooser.findViewById(R.id.contactsDone).performClick();
        waitFor(() -> rowsQuietly().size() == 1);
        // The idle lets the list rebind after the row is written.
        idle();

        CheckBox ann = row(list, 0).findViewById(R.id.contactCheckbox);
        // After Done, the tick on Ann is cleared.
        assertFalse(ann.isChecked());
        ann.performClick();
        // Ticking again enables Done once more.
        assertTrue(chooser.findViewById(R.id.contactsDone).isEnabled());
        ((EditText) chooser.findViewById(R.id.searchHere)).setText("A");
        idle();
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.contactCheckbox)).isChecked());
    }
}
