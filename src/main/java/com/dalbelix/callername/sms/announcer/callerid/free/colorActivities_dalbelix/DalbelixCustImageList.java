/*
 * Manages the user's own call-screen images in the app-private "LetItGoImages" directory: it lists
 * them in a two-column grid, adds images picked from the gallery, deletes selected ones and
 * toggles the color-call switch. onCreate creates the directory, fills the static gifList from its
 * files and wires the buttons. onResume builds a new GifListAdapter over gifList and sets the
 * switch icon from CallerData and the granted permissions. A picked image returns through
 * onActivityResult, where it is either copied directly or passed through SaveImageTask; both paths
 * append to gifList and refresh the adapter. A long press enters delete mode, selections are kept
 * by name in the static selectedGifs, and DeleteGifsTask removes the files and their gifList
 * entries. The static fields imagesDir, gifList, selectedGifs, inDeleteMode and allSelected are
 * shared by the activity, its tasks and the adapter.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.FileMetaData_Dalbelix;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import imageutils.BitmapUtils;
import imageutils.ExifUtils;
import data.CallerData;
import di.LazyProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

import javax.inject.Inject;

/**
 * Screen that owns the image grid, the pick and save flow, delete mode and the color-call switch;
 * its static fields are reset in onCreate, so the static tasks assume onCreate has run.
 */
public class DalbelixCustImageList extends AppCompatActivity {

    /**
     * Request code used by both picker intents; onActivityResult takes the pick path only when it
     * matches together with RESULT_OK and a non-null intent.
     */
    private final int REQUEST_PICK = 10;
    /**
     * Request code passed to requestPermissions for the read-storage request made before picking
     * on API 28 and below.
     */
    private final int REQUEST_STORAGE = 113;
    private final int REQUEST_UNUSED = 105;
    /**
     * Static so that the static tasks and deleteSelectedFiles can build file paths; it is set in
     * onCreate to filesDir/LetItGoImages, the same folder loadImagesFromDirectory reads.
     */
    static File imagesDir;
    /**
     * inDeleteMode decides in onBindViewHolder whether the selection marks are shown; both flags
     * are cleared on back and when deletion empties the list.
     */
    static boolean inDeleteMode, allSelected;
    /**
     * Holds name-only models; deletion and deselection match entries by getGif_Name, so two
     * entries with the same name act as one file.
     */
    static ArrayList<DalbelixGifModel> selectedGifs;
    RecyclerView recyclerView;
    ImageView plusButton, callerSwitch, addThemeGuide;
    GifListAdapter adapter;
    /**
     * Target file name for SaveImageTask; onActivityResult sets it from the picked item's display
     * name before saveBitmap starts the task.
     */
    String imageName;
    ImageView deleteGuide, selectAllImage;
    /**
     * Static list shared by the activity, the adapter and the tasks; onCreate replaces it, and
     * DeleteGifsTask swaps in a copy before it deletes.
     */
    static ArrayList<DalbelixGifModel> gifList;
    RelativeLayout emptyLayout, recycleLayout, callScreenLayout, leftArrow;
    LinearLayout addImageLayout;
    DeleteGifsTask deleteTask;
    /**
     * Last picked content uri; SaveImageTask reads it to check for the GIF mime type and to reopen
     * the stream for a byte copy.
     */
    Uri imageUri;
    Handler handler;
    File newImageFile;
    Bitmap pickedBitmap;
    File pickedFile;
    LinearLayout delImageLayout, allLayout;
    /**
     * Rotation in degrees reported by ExifUtils for the last image picked on the newer API path;
     * only the values 90, 180 and 270 lead to a rotation.
     */
    public static float imageRotation;
    SelectAllTask selectAllTask;
    AlertDialog deleteDialog, permissionDialog;
    AlertDialog.Builder dialogBuilder;
    /**
     * Filled by loadImagesFromDirectory with the directory listing it reads.
     */
    File[] fileArray;
    /**
     * 0 means the select-all icon is off and the next tap selects everything, and 1 means
     * everything is selected; item taps also move it, resetting it to 0 on any deselect.
     */
    int selectionState = 0;

    /**
     * Removed from the handler in onDestroy, so a pending post cannot start
     * DalbelixSelectedThemes after the activity is gone.
     */
    private final Runnable openThemesRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(DalbelixCustImageList.this, DalbelixSelectedThemes.class));
        }
    };

    /**
     * Filled by the inject call in onCreate; each get() returns the CallerData holding the switch
     * flags, the guide flags and the call-screen name.
     */
    @Inject
    LazyProvider<CallerData> callerDataProvider;

    /**
     * True only when phone-state, contacts and call-phone permissions are all granted; the pre-P
     * switch logic requires all three.
     */
    private boolean hasAllPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPhonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checked only on the API 28 and below pick path, which reads the picked file through its
     * file-system path.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies the whole source into destFile with one transferFrom starting at position 0, creating
     * or truncating the destination. A missing source is only logged; the FileInputStream then
     * throws FileNotFoundException before the destination is opened, so no destination file is
     * created.
     */
    private void copyFile(File sourceFile, File destFile) {
        if (!sourceFile.exists()) {
            Log.i("error", "copyImage: file not exists");
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();

            if (source != null) {
                destination.transferFrom(source, 0, source.size());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the selected images on a background thread behind a non-cancelable progress dialog,
     * then gives the trimmed list to the adapter. When no image is left, it switches the screen to
     * the empty state. It holds the context, the provider and the activity through weak
     * references.
     */
    private static class DeleteGifsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        GifListAdapter adapter;
        ProgressDialog progressDialog;
        WeakReference<LazyProvider<CallerData>> callerDataRef;
        private WeakReference<DalbelixCustImageList> activityRef;
        // only retain a weak reference to the activity

        DeleteGifsTask(WeakReference<Context> contextRef, WeakReference<LazyProvider<CallerData>> callerDataRef, DalbelixCustImageList activity, GifListAdapter adapter) {
            this.contextRef = contextRef;
            this.callerDataRef = callerDataRef;
            this.activityRef = new WeakReference<>(activity);
            this.adapter = adapter;
            // Built in the constructor, so the dialog is created on the thread that creates the
            // task, which is the main thread from the confirmation dialog's click.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage("Deleting files...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The background deletes from a copy of gifList; the adapter keeps the list it shows
            // until onPostExecute hands it the copy on the main thread.
            gifList = new ArrayList<>(gifList);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The weak references are read here; while the activity lives it holds both the
            // context and the provider strongly.
            deleteSelectedFiles(contextRef.get(), callerDataRef.get(), selectedGifs);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Cleared only after the background pass, because deleteSelectedFiles iterates this
            // same list.
            selectedGifs.clear(); // Clear the list after deletion

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The toast is shown whatever happened per file; names with no file on disk are
            // skipped without notice.
            Toast.makeText(activityRef.get().getApplicationContext(), "Deleted Successfully", Toast.LENGTH_SHORT).show();
            // Refresh the list

            if (adapter != null) {
                // The adapter's private gifs field is reachable here because both classes are
                // nested in the same outer class.
                adapter.gifs = gifList;
                adapter.notifyDataSetChanged();
            }

            // When nothing is left, delete mode ends and the delete and select-all bars are hidden
            // in favour of the empty layout; a non-empty result keeps delete mode on.
            if (gifList != null && gifList.size() == 0) {
                DalbelixCustImageList.inDeleteMode = false;
                DalbelixCustImageList.allSelected = false;
                activityRef.get().findViewById(R.id.delImage).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.allLin).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.emptyRel).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills selectedGifs with a name-only copy of every gifList item, or clears it, off the main
     * thread, then redraws the grid unless the activity is finishing. The select-all click has
     * already cleared selectedGifs and set each item's flag before starting it.
     */
    private static class SelectAllTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<DalbelixCustImageList> activityRef;
        GifListAdapter adapter;
        boolean selectAll;

        SelectAllTask(DalbelixCustImageList activity, GifListAdapter adapter, boolean selectAll) {
            this.activityRef = new WeakReference<>(activity);
            this.adapter = adapter;
            this.selectAll = selectAll;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (selectAll) {
                // For three images, selectedGifs ends with three new models that carry only the
                // names.
                for (DalbelixGifModel gif : gifList) {
                    DalbelixGifModel model = new DalbelixGifModel();
                    model.setGif_Name(gif.getGif_Name());
                    selectedGifs.add(model);
                }
            } else {
                selectedGifs.clear();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The redraw is skipped while the activity is finishing, since the grid is about to go
            // away.
            if (!activityRef.get().isFinishing()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For each selected name, deletes imagesDir/name if it exists and removes every gifList entry
     * with that name. A name with no file on disk is skipped, and its gifList entry stays. Runs on
     * DeleteGifsTask's background thread.
     */
    private static void deleteSelectedFiles(Context context, LazyProvider<CallerData> callerDataProvider, ArrayList<DalbelixGifModel> selectedGifs) {
        Log.d("listTest", "path : " + imagesDir.getAbsolutePath());
        Log.d("listTest", "size : " + selectedGifs.size());

        // The "prefColorCalling" store keeps the call-screen path and name that are compared with,
        // and reset from, the selected names below.
        SharedPreferences pref = context.getSharedPreferences("prefColorCalling", Context.MODE_PRIVATE);

        for (int i = 0; i < selectedGifs.size(); i++) {
            Log.d("listTest", "file : " + selectedGifs.get(i).getGif_Name());

            File fileToDelete = new File(imagesDir.getAbsolutePath(), selectedGifs.get(i).getGif_Name());
            // Read only for the log line that follows.
            String path = pref.getString("callScreenPath", "");
            Log.d("fileTest", "saved path : " + path);
            Log.d("listTest", "original path : " + fileToDelete.getAbsolutePath());
            Log.d("fileTest", "exist : " + fileToDelete.exists());

            if (fileToDelete.exists()) {
                Log.d("fileTest", "exist : " + fileToDelete.getAbsolutePath());

                // If the image being deleted is the current call screen, either by the "prefColorCalling"
                // name or by CallerData's selected name, both settings fall back to the built-in
                // "techgifnumber1" drawable. This happens before the file is deleted.
                if (pref.getString("callScreenName", "").equals(selectedGifs.get(i).getGif_Name()) || callerDataProvider.get().getCallScreenName().equals(selectedGifs.get(i).getGif_Name())) {
                    // Two separate edits, each applied asynchronously; together they point the
                    // path at the drawable folder and the name at the built-in entry.
                    pref.edit().putString("callScreenPath", "android.resource://" + context.getPackageName() + "/drawable/").apply();
                    pref.edit().putString("callScreenName", "techgifnumber1").apply();
                    callerDataProvider.get().setCallScreenName("techgifnumber1");
                }

                fileToDelete.delete();

                // Removing through the iterator avoids a ConcurrentModificationException and drops
                // every entry with the name, not just the first.
                for (Iterator<DalbelixGifModel> iterator = gifList.iterator(); iterator.hasNext(); ) {
                    DalbelixGifModel gif = iterator.next();
                    String name = gif.getGif_Name();

                    if (selectedGifs.get(i).getGif_Name().equals(name)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Hides either guide image on the first finger-down anywhere on screen, then dispatches
     * normally so the touch still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (addThemeGuide != null && addThemeGuide.isShown()) {
                addThemeGuide.setVisibility(View.GONE);
            }

            if (deleteGuide != null && deleteGuide.isShown()) {
                deleteGuide.setVisibility(View.GONE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * For a file uri, reads the name, size and path from the File and leaves mimeType unset.
     * Otherwise it queries the provider: mimeType comes from getType, and the name and size come
     * from the OpenableColumns, with a null size stored as -1. The path comes from the DATA column
     * when present and stays unset when reading it throws. Returns null when the cursor is null or
     * empty, or when reading it throws.
     */
    public static FileMetaData_Dalbelix getFileMetaData(Context context, Uri uri) {
        FileMetaData_Dalbelix fileMetaData = new FileMetaData_Dalbelix();
        String scheme = uri.getScheme();

        if ("file".equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            fileMetaData.displayName = file.getName();
            fileMetaData.size = file.length();
            fileMetaData.path = file.getPath();

            return fileMetaData;
        }

        // The cursor is opened before getType, and the finally below closes it on every return
        // path.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        ContentResolver cr = context.getContentResolver();
        fileMetaData.mimeType = cr.getType(uri);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                fileMetaData.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                if (!cursor.isNull(sizeIndex)) {
                    fileMetaData.size = cursor.getLong(sizeIndex);
                } else {
                    fileMetaData.size = -1;
                }

                try {
                    fileMetaData.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                } catch (Exception e) {
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileMetaData;
    }

    /**
     * Returns the MediaStore DATA value of the first row, or null when the query gives no cursor
     * or any step throws, for example on an empty cursor.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            int columnIndex = 0;
            if (cursor != null) {
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            }
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (cursor != null) {
                result = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.i("error", "getRealPathFromUri: error");
        }
        return result;
    }

    /**
     * Keeps only the last path element, so "a/b/c.jpg" becomes "c.jpg" and the saved file stays
     * directly inside imagesDir; null stays null.
     */
    private static String baseName(String name) {
        return name == null ? null : new File(name).getName();
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Only asks for the permission; the picker is not opened by this method.
     */
    private void requestStoragePermission() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_STORAGE);
    }

    /**
     * Reuses the single builder from onCreate, setting the same title and buttons each time, and
     * keeps the new dialog in deleteDialog so back and onDestroy can dismiss it.
     */
    private void showDeleteConfirmation() {
        dialogBuilder.setCancelable(false).setTitle("Are you sure you want to delete this!").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task is kept in deleteTask so onDestroy can cancel it; the adapter passed in
                // is the one created by the latest onResume.
                WeakReference<Context> contextRef = new WeakReference<>(DalbelixCustImageList.this);
                WeakReference<LazyProvider<CallerData>> callerDataRef = new WeakReference<>(callerDataProvider);
                Log.d("listTest", "selected : " + selectedGifs.size());
                deleteTask = new DeleteGifsTask(contextRef, callerDataRef, DalbelixCustImageList.this, adapter);
                deleteTask.execute();
                deleteDialog.dismiss();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog = dialogBuilder.create();
        deleteDialog.show();
    }

    /**
     * Appends one unselected model (absolute path and name) per file in the directory to gifList,
     * in the order listFiles returns. It does not clear the list first, so onCreate creates a
     * fresh one beforehand.
     */
    public void loadImagesFromDirectory() {
        File directory = new File(getFilesDir(), "LetItGoImages");
        if (directory.isDirectory()) {
            fileArray = directory.listFiles();
            for (File file : fileArray) {
                DalbelixGifModel model = new DalbelixGifModel();
                model.setGif_url(file.getAbsolutePath());
                model.setGif_Name(file.getName());

                model.setSelected(false);
                gifList.add(model);
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100, or a picked GIF's own bytes, to
     * imagesDir/imageName and never overwrites an existing file. The saved flag is set in the
     * background and read in onPostExecute.
     */
    public static class SaveImageTask extends AsyncTask<Bitmap, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
         */
        boolean saved = false;

        WeakReference<DalbelixCustImageList> activityRef;

        GifListAdapter adapter;

        public SaveImageTask(WeakReference<DalbelixCustImageList> activityRef, GifListAdapter adapter) {
            // only retain a weak reference to the activity
            this.activityRef = activityRef;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            // Read once, so the activity stays reachable for the rest of the background run.
            DalbelixCustImageList activity = activityRef.get();

            FileOutputStream out = null;

            try {

                // The same imagesDir/imageName path that onPostExecute rebuilds for the list
                // entry.
                File imageFile = new File(imagesDir.getAbsolutePath() + "/" + activity.imageName);

                // An existing file with this name is left untouched, and onPostExecute shows the
                // "already exists" toast instead.
                if (!imageFile.exists()) {
                    Log.d("imageTesting", "Not Exist");
                    saved = true;
                    out = new FileOutputStream(imageFile);
                    // A picked GIF keeps its own bytes, so an animation keeps every frame.
                    if ("image/gif".equals(activity.getContentResolver().getType(activity.imageUri))) {
                        try (InputStream gifStream = activity.getContentResolver().openInputStream(activity.imageUri)) {
                            byte[] buffer = new byte[8192];
                            // The loop ends when read returns -1 at the end of the stream;
                            // 8192-byte chunks bound the memory used for large animations.
                            for (int read; (read = gifStream.read(buffer)) > 0; ) {
                                out.write(buffer, 0, read);
                            }
                        }
                    } else {
                        // bitmaps[0] is the already-rotated bitmap from onActivityResult; quality
                        // 100 is the highest JPEG setting.
                        bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }

                } else {
                    Log.d("imageTesting", "Already Exist");
                    saved = false;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success it adds a model for the new file, shows the grid and possibly the delete
            // guide, then refreshes the adapter; otherwise it shows a toast.
            DalbelixCustImageList activity = activityRef.get();
            Context context = activityRef.get().getApplicationContext();

            if (saved) {

                // File(parent, "/" + name) resolves to the same path doInBackground wrote, such as
                // filesDir/LetItGoImages/photo.jpg.
                File savedFile = new File(imagesDir.getAbsolutePath(), "/" + activity.imageName);
                Log.d("imageTesting", "url : " + imagesDir.getAbsolutePath());
                Log.d("imageTesting", "name : " + activity.imageName);
                Log.d("imageTesting", "file url : " + savedFile.getAbsolutePath());

                DalbelixGifModel model = new DalbelixGifModel();
                model.setGif_url(savedFile.getAbsolutePath());
                model.setGif_Name(activity.imageName);
                model.setSelected(false);
                gifList.add(model);

                if (gifList != null && gifList.size() > 0) {
                    activity.emptyLayout.setVisibility(View.GONE);
                    activity.recycleLayout.setVisibility(View.VISIBLE);
                    activity.addImageLayout.setVisibility(View.VISIBLE);

                    // The guide is shown at most once; the flag kept in CallerData stops it from
                    // appearing again.
                    if (!activity.callerDataProvider.get().isDeleteGuideShown()) {
                        activity.deleteGuide.setVisibility(View.VISIBLE);
                        activity.deleteGuide.bringToFront();
                        activity.callerDataProvider.get().setDeleteGuideShown(true);

                    } else {
                        activity.deleteGuide.setVisibility(View.GONE);
                    }
                } else {
                    activity.emptyLayout.setVisibility(View.VISIBLE);
                    activity.recycleLayout.setVisibility(View.GONE);
                    activity.addImageLayout.setVisibility(View.GONE);

                    if (!activity.callerDataProvider.get().isAddThemeGuideShown()) {
                        activity.addThemeGuide.setVisibility(View.VISIBLE);
                        activity.callerDataProvider.get().setAddThemeGuideShown(true);

                    } else {
                        activity.addThemeGuide.setVisibility(View.GONE);
                    }
                }

                Log.d("listTesting", "coming list : " + gifList.size());

                // Refreshes the adapter captured when the task was created, which shares the
                // static gifList the model was just added to.
                adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(context, "File with this name already exists. Try another", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * imageName must already hold the target file name. The task writes in the background and
     * lists the image once done.
     */
    public void saveBitmap(Bitmap bitmap) {

        // A null bitmap is ignored; an exception from creating or starting the task is printed and
        // nothing is saved.
        if (bitmap != null) {

            WeakReference<DalbelixCustImageList> activityRef = new WeakReference<>(this);
            SaveImageTask saveImageTask = null;
            try {
                saveImageTask = new SaveImageTask(activityRef, adapter);
                saveImageTask.execute(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles two request codes, the image pick and 98; an exception anywhere in either branch
     * ends in the same retry toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
                // Stored in the field so that SaveImageTask can later read its mime type and
                // stream.
                imageUri = data.getData();

                // On API 28 and below, the picked image is copied byte for byte from the path the
                // provider reports. Above 28 it is decoded through the ContentResolver and
                // saved under its display name, re-encoded as JPEG unless it is a GIF.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    try {
                        // A null path from getRealPathFromUri makes the File constructor throw
                        // NullPointerException, which the catch below turns into the retry toast.
                        pickedFile = new File(getRealPathFromUri(this, imageUri));

                        // The copy keeps the source's file name, so picking a second image with an
                        // existing name shows the toast and adds nothing.
                        newImageFile = new File(imagesDir.getAbsolutePath(), pickedFile.getName());

                        if (!newImageFile.exists()) {
                            copyFile(pickedFile, newImageFile);
                        } else {
                            Toast.makeText(getApplicationContext(), "File with this name already exists. Try another", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The list update runs in onResourceReady, after Glide has loaded the
                        // picked uri, and it runs on the main thread.
                        Glide.with(this).asBitmap().load(imageUri).centerCrop().format(DecodeFormat.PREFER_RGB_565).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                DalbelixGifModel model = new DalbelixGifModel();
                                model.setGif_url(newImageFile.getAbsolutePath());
                                model.setGif_Name(newImageFile.getName());
                                model.setSelected(false);
                                gifList.add(model);

                                if (gifList != null && gifList.size() > 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    recycleLayout.setVisibility(View.VISIBLE);
                                    addImageLayout.setVisibility(View.VISIBLE);

                                    if (!callerDataProvider.get().isDeleteGuideShown()) {
                                        deleteGuide.setVisibility(View.VISIBLE);
                                        deleteGuide.bringToFront();
                                        callerDataProvider.get().setDeleteGuideShown(true);
                                    } else {
                                        deleteGuide.setVisibility(View.GONE);
                                    }
                                } else {

                                    emptyLayout.setVisibility(View.VISIBLE);
                                    recycleLayout.setVisibility(View.GONE);
                                    addImageLayout.setVisibility(View.GONE);

                                    if (!callerDataProvider.get().isAddThemeGuideShown()) {
                                        addThemeGuide.setVisibility(View.VISIBLE);
                                        callerDataProvider.get().setAddThemeGuideShown(true);
                                    } else {
                                        addThemeGuide.setVisibility(View.GONE);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                    } catch (Exception e) {
                        Log.i("pic", "onActivityResult: error" + e.toString());
                        Toast.makeText(getApplicationContext(), "Something went wrong. Try again", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {

                    // A null result, meaning no readable row, ends the pick without a message.
                    FileMetaData_Dalbelix fileMetaData = getFileMetaData(this, imageUri);
                    if (fileMetaData != null) {
                        // For a display name such as "IMG_1.jpg" this gives "IMG_1.jpg";
                        // SaveImageTask writes under that name.
                        imageName = baseName(fileMetaData.displayName);
                        Log.d("dataTesting", "data is not null : " + imageUri.getPath());
                        Log.d("dataTesting", "name : " + fileMetaData.displayName);
                        Log.d("dataTesting", "path : " + fileMetaData.path);

                        Uri uri = data.getData();
                        try {
                            pickedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            imageRotation = ExifUtils.Companion.getRotation(uri, this);
                            int degrees = (int) imageRotation;

                            Bitmap rotatedBitmap = null;
                            // Only exact values of 90, 180 and 270 rotate the bitmap; any other
                            // value, such as 0, keeps it as decoded.
                            if (degrees == 90) {
                                rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 90);
                            } else if (degrees == 180) {
                                rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 180);
                            } else if (degrees == 270) {
                                rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 270);
                            } else {
                                rotatedBitmap = pickedBitmap;
                            }
                            if (rotatedBitmap != null) {
                                saveBitmap(rotatedBitmap);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong. Try again", Toast.LENGTH_LONG).show();
                            Log.i("pic", "onActivityResult: error" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Changes state only below Android P and only while the caller flag is on. RESULT_OK
            // sets "sms" first, then with all permissions turns the switch on and sets "call".
            // RESULT_CANCELED sets both only when all permissions are granted.
            if (requestCode == 98) {

                try {
                    if (resultCode == RESULT_OK) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                            if (callerDataProvider.get().isCallerEnabled()) {

                                getSharedPreferences("SpeakCallerName", MODE_PRIVATE).edit().putBoolean("sms", true).apply();

                                if (hasAllPermissions()) {
                                    Picasso.get().load(R.drawable.tech_color_on_call).into(callerSwitch);
                                    callerDataProvider.get().setCallerEnabled(true);

                                    getSharedPreferences("SpeakCallerName", MODE_PRIVATE).edit().putBoolean("call", true).apply();
                                }
                            }
                        }
                    } else if (resultCode == RESULT_CANCELED) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                            if (callerDataProvider.get().isCallerEnabled()) {

                                if (hasAllPermissions()) {

                                    Picasso.get().load(R.drawable.tech_color_on_call).into(callerSwitch);
                                    callerDataProvider.get().setCallerEnabled(true);

                                    getSharedPreferences("SpeakCallerName", MODE_PRIVATE).edit().putBoolean("call", true).apply();

                                    getSharedPreferences("SpeakCallerName", MODE_PRIVATE).edit().putBoolean("sms", true).apply();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong. Try again", Toast.LENGTH_LONG).show();
                    Log.i("pic", "onActivityResult: error" + e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Something went wrong. Try again", Toast.LENGTH_LONG).show();
            Log.i("pic", "onActivityResult: error" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open delete or permission dialog, then leaves delete mode, and only
     * otherwise leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        } else if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        } else {
            // Leaving delete mode clears the selection and restores the add bar; the rebind then
            // hides the marks because inDeleteMode is false.
            if (inDeleteMode) {
                selectedGifs.clear();
                inDeleteMode = false;
                allSelected = false;
                addImageLayout.setVisibility(View.VISIBLE);
                delImageLayout.setVisibility(View.GONE);
                allLayout.setVisibility(View.GONE);
                selectAllImage.setImageResource(R.drawable.techunselect_custom);
                if (recyclerView.getLayoutManager() != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_customimage_list);

        // Must run before the first callerDataProvider.get(), which happens in the layout decision
        // further down.
        DalbelixApp.getApp(this).getAppComponent().inject(DalbelixCustImageList.this);

        // The static selection and directory are reset on every create, so a previous instance's
        // selection does not carry over.
        selectedGifs = new ArrayList<>();
        imagesDir = new File(getFilesDir(), "LetItGoImages");
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }

        handler = new Handler();

        selectAllImage = (ImageView) findViewById(R.id.selectAllImg);
        callerSwitch = (ImageView) findViewById(R.id.callerSwitch);

        leftArrow = (RelativeLayout) findViewById(R.id.leftArrowCustom);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping select-all in state 0 selects everything; in state 1 it deselects everything.
        selectAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared first so that select-all does not append to a partial
                // selection and produce duplicate names; every item takes the state the tap asks
                // for.
                selectedGifs.clear();
                for (DalbelixGifModel gif : gifList) {
                    // The flags are set here on the main thread; SelectAllTask only fills
                    // selectedGifs in the background.
                    gif.setSelected(selectionState == 0);
                }
                if (selectionState == 0) {
                    selectAllImage.setImageResource(R.drawable.techselect_custom);
                    selectionState++;
                    allSelected = true;
                    selectAllTask = new SelectAllTask(DalbelixCustImageList.this, adapter, true);
                    selectAllTask.execute();

                } else {
                    selectAllImage.setImageResource(R.drawable.techunselect_custom);
                    selectionState--;
                    allSelected = false;
                    selectAllTask = new SelectAllTask(DalbelixCustImageList.this, adapter, false);
                    selectAllTask.execute();
                }
            }
        });

        deleteGuide = (ImageView) findViewById(R.id.deleteGuide);
        callScreenLayout = (RelativeLayout) findViewById(R.id.callScreen);
        allLayout = (LinearLayout) findViewById(R.id.allLin);

        delImageLayout = (LinearLayout) findViewById(R.id.delImage);
        // Deleting needs at least one selected name; otherwise a toast asks for a selection.
        delImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGifs != null && selectedGifs.size() > 0) {
                    showDeleteConfirmation();
                } else {
                    Toast.makeText(getApplicationContext(), "Please select a file", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens MainActivityCall with a fade and finishes this screen, so back does not return to
        // it.
        callScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DalbelixCustImageList.this, MainActivityCall.class));
                overridePendingTransition(R.anim.tech_fade_in, R.anim.tech_fade_out);
                finish();
            }
        });

        plusButton = (ImageView) findViewById(R.id.plusButton);
        addThemeGuide = (ImageView) findViewById(R.id.addThemeGuide);
        // On API 28 and below the picker needs storage permission first; above that it picks
        // straight from the MediaStore external images uri.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (hasStoragePermission()) {
                        openImagePicker();
                    } else {
                        requestStoragePermission();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // REQUEST_PICK identifies the result in
                    // onActivityResult()

                    startActivityForResult(intent, REQUEST_PICK);
                }
            }
        });

        recycleLayout = (RelativeLayout) findViewById(R.id.recycleRel);
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyRel);

        // Must be filled before the layout decision below and before onResume builds the adapter
        // over it.
        gifList = new ArrayList<>();
        loadImagesFromDirectory();

        // On Android P and above, missing contacts or phone permission forces the off icon and
        // leaves the stored flag unchanged. Otherwise the tap flips isColorCallEnabled and its
        // icon; below P no permission is checked here.
        callerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    if (!hasContactsPermission() || !hasPhonePermission()) {

                        Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                        return;
                    }

                    if (callerDataProvider.get().isColorCallEnabled()) {
                        callerDataProvider.get().setColorCallEnabled(false);

                        Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                    } else {
                        callerDataProvider.get().setColorCallEnabled(true);

                        Picasso.get().load(R.drawable.tech_color_on_call).into(callerSwitch);
                    }

                } else {

                    if (callerDataProvider.get().isColorCallEnabled()) {
                        callerDataProvider.get().setColorCallEnabled(false);

                        Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                    } else {
                        callerDataProvider.get().setColorCallEnabled(true);

                        Picasso.get().load(R.drawable.tech_color_on_call).into(callerSwitch);
                    }
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewDone);
        // Two columns; a fixed size lets RecyclerView skip relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        addImageLayout = (LinearLayout) findViewById(R.id.addImage);

        // A non-empty list shows the grid and, once, the delete guide; an empty list shows the
        // empty layout and, once, the add-theme guide.
        if (gifList != null && gifList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recycleLayout.setVisibility(View.VISIBLE);
            addImageLayout.setVisibility(View.VISIBLE);

            if (!callerDataProvider.get().isDeleteGuideShown()) {
                deleteGuide.setVisibility(View.VISIBLE);
                deleteGuide.bringToFront();
                callerDataProvider.get().setDeleteGuideShown(true);

            } else {
                deleteGuide.setVisibility(View.GONE);
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recycleLayout.setVisibility(View.GONE);
            addImageLayout.setVisibility(View.GONE);

            if (!callerDataProvider.get().isAddThemeGuideShown()) {
                addThemeGuide.setVisibility(View.VISIBLE);
                callerDataProvider.get().setAddThemeGuideShown(true);

            } else {
                addThemeGuide.setVisibility(View.GONE);
            }
        }

        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (hasStoragePermission()) {
                        openImagePicker();
                    } else {
                        requestStoragePermission();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                    // REQUEST_PICK identifies the result in
                    // onActivityResult()
                    startActivityForResult(intent, REQUEST_PICK);
                }
            }
        });

        // Shared by showDeleteConfirmation, which sets its buttons again on every call.
        dialogBuilder = new AlertDialog.Builder(this);
    }

    /**
     * Dismisses the dialogs and removes the pending runnable before the window goes away.
     * Cancelling a task that is already in its background pass does not stop the deletion, but it
     * replaces onPostExecute with onCancelled, so the list and the layout are not updated.
     */
    @Override
    protected void onDestroy() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(openThemesRunnable);
        }

        if (selectAllTask != null) {
            selectAllTask.cancel(true);
        }

        if (deleteTask != null) {
            deleteTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new adapter on every resume picks up CallerData's current call-screen name, so the
        // highlighted item matches it.
        adapter = new GifListAdapter(this, gifList, callerDataProvider.get().getCallScreenName());
        recyclerView.setAdapter(adapter);

        // Turn the switch off when the permissions were revoked

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // On P and above, a revoked contacts or phone permission turns color calling off.
            if (!hasContactsPermission() || !hasPhonePermission()) {

                Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                callerDataProvider.get().setColorCallEnabled(false);
            }

        } else {

            // Below P, the switch needs the caller flag on and all three permissions; otherwise
            // both the caller and color-call flags are turned off.
            if (!callerDataProvider.get().isCallerEnabled() || !hasAllPermissions()) {

                Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                callerDataProvider.get().setCallerEnabled(false);
                callerDataProvider.get().setColorCallEnabled(false);
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hasContactsPermission();
            } else {
                hasAllPermissions();
            }
            hasPhonePermission();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            if (!hasContactsPermission() || !hasPhonePermission()) {

                Picasso.get().load(R.drawable.techcolor_off).into(callerSwitch);
                callerDataProvider.get().setColorCallEnabled(false);
            }
        }

        // Below P the switch shows on only when both the caller flag and the color-call flag are
        // set; on P and above only the color-call flag counts.
        boolean isSwitchOn = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isSwitchOn = callerDataProvider.get().isColorCallEnabled();
        } else {
            if (callerDataProvider.get().isCallerEnabled()) {
                isSwitchOn = callerDataProvider.get().isColorCallEnabled();
            } else {
                isSwitchOn = false;
            }
        }

        RequestCreator requestCreator;
        if (isSwitchOn) {
            requestCreator = Picasso.get().load(R.drawable.tech_color_on_call);
        } else {
            requestCreator = Picasso.get().load(R.drawable.techcolor_off);
        }
        requestCreator.into(callerSwitch);
    }

    /**
     * Inner, non-static adapter, so its click handlers read and change the activity's selection
     * state, select-all icon and bars directly.
     */
    public class GifListAdapter extends RecyclerView.Adapter<DalbelixCustImageList.GifListAdapter.GifViewHolder> {
        private Context context;
        /**
         * The item with this name gets the selected badge and, when it is a GIF, animated playback
         * through Fresco.
         */
        private String currentGifName;

        private ArrayList<DalbelixGifModel> gifs;
        /**
         * Overwritten on each bind of the current item; each holder keeps the controller it was
         * given.
         */
        private DraweeController controller;

        /**
         * Set only when a tap opens an item, to that item's adapter position.
         */
        private int selectedPosition;

        public GifListAdapter(Context context, ArrayList<DalbelixGifModel> gifs, String currentGifName) {
            this.context = context;
            this.gifs = gifs;
            this.currentGifName = currentGifName;
        }

        @Override
        public GifListAdapter.GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.technoltscustom_list_row, parent, false);
            return new GifViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return gifs.size();
        }

        @Override
        public void onBindViewHolder(GifListAdapter.GifViewHolder holder, final int position) {


            File filePath;
            // The default circle is reloaded into the avatar on every bind.
            Glide.with(context).asBitmap().load(R.drawable.tech_default_circle).apply(RequestOptions.circleCropTransform()).into(holder.userImage);

            if (gifs.get(position).getGif_Name().equals(currentGifName)) {

                holder.selectedImage.setVisibility(View.VISIBLE);

                // The test is case-sensitive: "x.gif" and "x.GIF" pass and are animated, while
                // "x.Gif" goes to the static Glide branch.
                if (gifs.get(position).getGif_Name().endsWith("gif") || gifs.get(position).getGif_Name().endsWith(".GIF")) {

                    holder.gifImage.setVisibility(View.VISIBLE);
                    holder.gifImageView.setVisibility(View.GONE);

                    filePath = new File(gifs.get(position).getGif_url());

                    // Plays the file from disk as soon as it is loaded.
                    controller = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(filePath)).setAutoPlayAnimations(true).build();
                    holder.gifImage.setController(controller);

                } else {

                    holder.gifImage.setVisibility(View.GONE);
                    holder.gifImageView.setVisibility(View.VISIBLE);

                    filePath = new File(gifs.get(position).getGif_url());
                    Glide.with(context).load(Uri.fromFile(filePath)).into(holder.gifImageView);
                }

            } else {
                // Items other than the current call screen always use the Glide ImageView and hide
                // the badge, so a recycled row never keeps a stale badge.
                holder.gifImage.setVisibility(View.GONE);
                holder.gifImageView.setVisibility(View.VISIBLE);

                holder.selectedImage.setVisibility(View.GONE);

                filePath = new File(gifs.get(position).getGif_url());
                Glide.with(context).load(Uri.fromFile(filePath)).into(holder.gifImageView);
            }

            // The marks show only in delete mode; the image and tag set below come from the item's
            // own flag.
            if (inDeleteMode) {
                if (!holder.selectedMark.isShown()) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                }
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            // Reads the holder's current adapter position rather than the bound position argument.
            if (gifs.get(holder.getAdapterPosition()).isSelected()) {
                holder.selectedMark.setImageResource(R.drawable.techselect_custom);
            } else {
                holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
            }

            // The tag follows the item's own flag as well; the click handler reads it.
            if (gifs.get(holder.getAdapterPosition()).isSelected()) {
                holder.selectedMark.setImageResource(R.drawable.techselect_custom);
                holder.selectedMark.setTag(R.drawable.techselect_custom);

            } else {
                holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
                holder.selectedMark.setTag(R.drawable.techunselect_custom);
            }

            holder.allDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In delete mode (mark visible) a tap toggles the selection. Otherwise it
                    // opens DalbelixDownloadGifActivity with the position, custom=true, and the
                    // item's name and url.
                    if (holder.selectedMark.isShown()) {
                        // The toggle reads the tag, not the drawn image. onBindViewHolder sets
                        // the tag from the item's flag.
                        if (holder.selectedMark.getTag().equals(R.drawable.techselect_custom)) {
                            holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
                            holder.selectedMark.setTag(R.drawable.techunselect_custom);
                            gifs.get(holder.getAdapterPosition()).setSelected(false);

                            // Removes only the first entry with the tapped name, then stops.
                            for (int i = 0; i < selectedGifs.size(); i++) {
                                if (selectedGifs.get(i).getGif_Name().equals(gifs.get(holder.getAdapterPosition()).getGif_Name())) {
                                    selectedGifs.remove(i);
                                    break;
                                }
                            }
                            // Any deselect turns the select-all icon off and sets selectionState
                            // to 0.
                            selectionState = 0;
                            selectAllImage.setImageResource(R.drawable.techunselect_custom);

                        } else {
                            holder.selectedMark.setImageResource(R.drawable.techselect_custom);
                            holder.selectedMark.setTag(R.drawable.techselect_custom);
                            gifs.get(holder.getAdapterPosition()).setSelected(true);

                            DalbelixGifModel model = new DalbelixGifModel();
                            model.setGif_Name(gifs.get(holder.getAdapterPosition()).getGif_Name());
                            selectedGifs.add(model);

                            // When the count reaches the item count, for example 3 of 3, the icon
                            // turns on and selectionState goes from 0 to 1.
                            if (selectedGifs.size() == gifs.size()) {
                                selectionState++;
                                selectAllImage.setImageResource(R.drawable.techselect_custom);
                            }
                        }
                    } else {
                        // Records the tapped position before the detail screen opens.
                        selectedPosition = holder.getAdapterPosition();
                        Intent intent = new Intent(context, DalbelixDownloadGifActivity.class);
                        intent.putExtra("position", holder.getAdapterPosition());
                        intent.putExtra("custom", true);
                        intent.putExtra("gif_Name", gifs.get(holder.getAdapterPosition()).getGif_Name());
                        intent.putExtra("gif_url", gifs.get(holder.getAdapterPosition()).getGif_url());
                        context.startActivity(intent);
                    }
                }
            });

            // A long press enters delete mode only when the marks are hidden, with nothing
            // selected and the select-all icon off. Returning true consumes the press so the
            // click listener does not also fire.
            holder.allDataLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (!holder.selectedMark.isShown()) {
                        selectAllImage.setImageResource(R.drawable.techunselect_custom);
                        selectionState = 0;
                        for (DalbelixGifModel gif : gifs) {
                            gif.setSelected(false);
                        }
                        allLayout.setVisibility(View.VISIBLE);
                        delImageLayout.setVisibility(View.VISIBLE);
                        addImageLayout.setVisibility(View.GONE);
                        holder.selectedImage.setVisibility(View.GONE);
                        // Set before notifyDataSetChanged so every rebound row shows its mark,
                        // unselected.
                        inDeleteMode = true;
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            // Each bringToFront raises that child above its siblings, so the selection mark,
            // raised last, ends on top.
            holder.userDataLayout.bringToFront();
            holder.callButtons.bringToFront();
            holder.selectedImage.bringToFront();
            holder.selectedMark.bringToFront();
        }

        /**
         * Looks up each row's views once when the row is inflated; binds reuse them.
         */
        public class GifViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView gifImage;
            RelativeLayout userDataLayout;
            RelativeLayout callButtons;
            ImageView selectedImage;
            ImageView gifImageView;

            ImageView selectedMark;
            RelativeLayout allDataLayout;
            ImageView userImage;

            public GifViewHolder(View view) {
                super(view);

                gifImage = (SimpleDraweeView) view.findViewById(R.id.gifImageFinal);
                userDataLayout = (RelativeLayout) view.findViewById(R.id.userDataRel);
                callButtons = (RelativeLayout) view.findViewById(R.id.callButtons);

                selectedImage = (ImageView) view.findViewById(R.id.selectedImage);
                gifImageView = (ImageView) view.findViewById(R.id.gifImage);
                selectedMark = (ImageView) view.findViewById(R.id.selected_mark);
                allDataLayout = (RelativeLayout) view.findViewById(R.id.allDataRel);
                userImage = (ImageView) view.findViewById(R.id.userImage);
            }
        }

    }
}
