/*
 * Shows the images kept in the app's private LetItGoImages folder as a two-column grid, adds new
 * ones from the system image picker and deletes chosen ones. onViewCreated must run first: it
 * injects gifStore, reads prefs and fills the static gifList from the folder, which onResume then
 * wraps in a new GifAdapter. A pick goes through onActivityResult, which copies the file directly
 * on API 28 and below, or decodes, rotates and writes it through SaveBitmapTask on newer versions.
 * Long presses toggle a selection mode held in static flags and selectedList, which the adapter,
 * SelectAllTask and DeleteGifsTask all share; deletion runs from confirmDelete through
 * DeleteGifsTask to deleteSelectedFiles.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.FileMetaData_Dalbelix;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

import javax.inject.Inject;

import imageutils.ExifUtils;
import imageutils.BitmapUtils;
import data.CallerData;
import text.NameFormatter;

/**
 * Implements OnBackListener so the host activity's back press reaches onBack; onCreateView
 * registers the instance with ActivityMainColor.
 */
public class CustomGifFragment extends Fragment implements ActivityMainColor.OnBackListener {
    View rootView;
    Context context;
    Uri pickedUri;
    File pickedFile;
    TextView selectAllText, selectedCountText;
    CardView deleteButton, addButton;
    LinearLayout noItemsLayout;
    RecyclerView recyclerView;
    /**
     * Filled by the inject call in onViewCreated; deleteSelectedFiles reads and resets the call
     * screen name through it, so a delete can only work after that injection.
     */
    @Inject
    di.LazyProvider<CallerData> gifStore;
    GifAdapter adapter;

    File savedFile;
    Bitmap pickedBitmap;
    /**
     * Static so the static task classes and deleteSelectedFiles can build file paths without a
     * fragment; it is only set in onViewCreated, so those paths need that method to have run.
     */
    static File galleryDir;
    /**
     * The one list of shown entries. GifAdapter receives this same object in onResume, so
     * appending to it and calling notifyDataSetChanged is enough to show a new item;
     * DeleteGifsTask swaps in a copy and hands that copy to the adapter.
     */
    static ArrayList<DalbelixGifModel> gifList;
    File[] galleryFiles;
    /**
     * Read by onBindViewHolder: while true, every row shows its selection mark. It is set and
     * cleared together with selectionActive.
     */
    static boolean selectionMode;
    static boolean allSelected;
    /**
     * Holds name-only models, one per selected item; removal and deletion match entries by file
     * name, not by object or url.
     */
    static ArrayList<DalbelixGifModel> selectedList;

    androidx.appcompat.app.AlertDialog dialog;

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    SelectAllTask selectAllTask;
    DeleteGifsTask deleteTask;
    SharedPreferences prefs;
    /**
     * The last EXIF rotation in degrees read in the API 29+ branch of onActivityResult, kept as a
     * float and cast to int for the switch there.
     */
    public static float imageOrientation;


    /**
     * Must match the check in onActivityResult, which ignores results carrying any other code.
     */
    private final int pickRequestCode = 10;
    /**
     * Must match the check in onRequestPermissionsResult; a grant under another code does not open
     * the picker.
     */
    private final int permissionRequestCode = 113;
    /**
     * Tracks what the next "Select All" tap does: 0 selects everything, 1 unselects. Item taps in
     * the adapter also move it, to keep the label in step with the selection.
     */
    int selectAllToggle = 0;

    /**
     * In selection mode, leaves it: hides "Select All", swaps the delete button back for the add
     * button and clears selectedList; the rebind then hides every mark because selectionMode is
     * false. Outside selection mode, back finishes the host activity.
     */
    @Override
    public void onBack() {
        if (selectionActive) {
            selectionActive = false;
            selectAllText.setVisibility(View.INVISIBLE);
            selectAllText.setText("Select All");
            deleteButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            selectionMode = false;
            selectedList.clear();
            adapter.notifyDataSetChanged();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Returns false whenever getActivity() is null, so no permission request or picker launch follows.
     */
    private boolean hasStoragePermission() {
        return (getActivity() != null) &&
                (
                        androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED
                );
    }

    /**
     * The answer arrives in onRequestPermissionsResult under permissionRequestCode; nothing is
     * asked if the fragment is detached.
     */
    private void requestStoragePermission() {
        if (getActivity() != null) {
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    permissionRequestCode
            );
        }
    }

    /**
     * Used only on API 28 and below; it sets just the MIME type, while the newer branch also
     * points the picker at the external MediaStore images collection. Launched from the fragment,
     * so the result returns to this fragment's onActivityResult.
     */
    private void launchImagePicker() {
        Intent iPick = new Intent(Intent.ACTION_PICK);
        iPick.setType("image/*");
        startActivityForResult(iPick, pickRequestCode);
    }

    /**
     * Only the first grant result is read, since a single permission is requested; the permission
     * is checked again before the picker opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (hasStoragePermission()) {
                launchImagePicker();
            }
        }
    }

    /**
     * Builds a new adapter on every resume, so a call screen name changed on another screen shows
     * up here. It needs prefs, recyclerView and gifList from onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The stored call screen name is the item that gets the overlay; "techgifnumber1" is used
        // when nothing is stored.
        adapter = new GifAdapter(getActivity(), gifList, prefs.getString("callScreenName", "techgifnumber1"));
        updateEmptyState();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Closes a confirmation dialog that is still showing and cancels running tasks; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so its view updates do not run after
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (selectAllTask != null) {
            selectAllTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * context is only set when a container exists; confirmDelete later wraps it for
     * DeleteGifsTask, which skips its work when that context is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            context = container.getContext();
        }

        // The listener slot on ActivityMainColor is static, so the fragment whose view was created
        // most recently receives back presses.
        ActivityMainColor.setBackListener(this);

        return inflater.inflate(R.layout.fragment_custom_screen, container, false);
    }

    /**
     * Wires the views, the folder and the click handlers, and loads the folder into gifList. If
     * the view or activity is missing it returns before injection, leaving every field below
     * unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = getView();
        if (rootView == null || getActivity() == null) {
            return;
        }

        // Injection fills gifStore here; confirmDelete hands it to DeleteGifsTask, so it must run
        // before any delete.
        DalbelixApp.getApp(getActivity()).getAppComponent().inject(this);

        selectAllText = (TextView) rootView.findViewById(R.id.select_all);
        selectedCountText = (TextView) rootView.findViewById(R.id.txt_selected);
        addButton = (CardView) rootView.findViewById(R.id.btnAdd);
        deleteButton = (CardView) rootView.findViewById(R.id.btnDelete);
        noItemsLayout = (LinearLayout) rootView.findViewById(R.id.layoutNoItems);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleViewScreen);

        // The same "prefColorCalling" file that deleteSelectedFiles opens, so the name read for
        // the overlay and the name reset after a delete are one value.
        prefs = getActivity().getSharedPreferences("prefColorCalling", Context.MODE_PRIVATE);

        // A new empty selection each time the view is created, so no selection survives a view
        // rebuild.
        selectedList = new ArrayList<>();
        // The folder sits in internal storage and is created when missing; loadGalleryFiles and
        // the save paths all resolve names inside it.
        galleryDir = new File(getActivity().getFilesDir(), "LetItGoImages");
        if (!galleryDir.exists()) {
            galleryDir.mkdirs();
        }
        // custom code to select all items


        selectAllText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // Clears selectedList before either task runs, so a repeated "Select All" never
                // adds the same names twice, and gives every item the state the tap asks for.
                // selectAllToggle only moves between 0 (next tap selects) and 1 (next tap
                // unselects).
                selectedList.clear();
                for (DalbelixGifModel gif : gifList) {
                    gif.setSelected(selectAllToggle == 0);
                }
                if (selectAllToggle == 0) {
                    selectAllText.setText("Unselect All");
                    selectAllToggle++;
                    allSelected = true;
                    // SelectAllTask fills selectedList in the background and then redraws the grid
                    // with the current adapter, so marks update after the list is built.
                    selectAllTask = new SelectAllTask(new CustomGifFragment(), adapter, true);
                    selectAllTask.execute();
                } else {
                    selectAllText.setText("Select All");
                    selectAllToggle--;
                    allSelected = false;
                    selectAllTask = new SelectAllTask(new CustomGifFragment(), adapter, false);
                    selectAllTask.execute();

                }
            }
        });

        // Asks for confirmation only when something is selected; with an empty selection it shows
        // a toast instead.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedList != null && selectedList.size() > 0) {
                    confirmDelete();
                } else {
                    Toast.makeText(getActivity(), "Please select a file", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The empty-state panel behaves like the add button. On API 28 and below reading the pick
        // needs READ_EXTERNAL_STORAGE, so the picker opens only once granted; on newer versions it
        // opens at once.
        noItemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (hasStoragePermission()) {
                        launchImagePicker();
                    } else {
                        // Permission not granted, request it
                        requestStoragePermission();
                    }
                } else {
                    Intent iPick = new Intent(Intent.ACTION_PICK);
                    iPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(iPick, pickRequestCode);
                }
            }
        });

        // gifList is reset before loading because loadGalleryFiles only appends; without the reset
        // a second view creation would list every file twice.
        gifList = new ArrayList<>();
        loadGalleryFiles();

        // show the items in a two-column grid
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Runs after loading so the empty panel or the grid matches what was found on disk.
        updateEmptyState();


        // Same flow as the empty-state panel: permission check and legacy picker on API 28 and
        // below, MediaStore picker on newer versions.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (hasStoragePermission()) {
                        launchImagePicker();
                    } else {
                        // Permission not granted, request it
                        requestStoragePermission();
                    }
                } else {
                    Intent iPick = new Intent(Intent.ACTION_PICK);
                    iPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(iPick, pickRequestCode);
                }
            }

        });

        // One builder is kept and reused; confirmDelete sets its title and buttons again on each
        // call before creating the dialog.
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());


    }

    // function to load all the custom images list initially
    public void loadGalleryFiles() {
        if (getActivity() != null) {
            File galleryDir = new File(getActivity().getFilesDir(), "LetItGoImages");
            if (galleryDir.isDirectory()) {
                galleryFiles = galleryDir.listFiles();
                for (File f : galleryFiles) {
                    DalbelixGifModel gifModel = new DalbelixGifModel();
                    gifModel.setGif_url(f.getAbsolutePath());
                    gifModel.setGif_Name(f.getName());
                    gifModel.setSelected(false);
                    gifList.add(gifModel);
                }
            }
        }
    }

    /**
     * An empty list shows only the "no items" panel; otherwise the grid, count and add button
     * show. "Select All" is only made visible here while selection mode is on and is never hidden
     * by this method.
     */
    public void updateEmptyState() {
        if (gifList == null || gifList.size() <= 0) {
            noItemsLayout.setVisibility(View.VISIBLE);
            selectedCountText.setVisibility(View.INVISIBLE);
            selectAllText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        } else {
            noItemsLayout.setVisibility(View.GONE);
            selectedCountText.setVisibility(View.VISIBLE);
            if (selectionActive) {
                selectAllText.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only a successful pick. Any exception in either branch, including a null path, ends
     * in the "Something went wrong" toast and adds nothing to the grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    pickedUri = data.getData();

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                        // Uses the MediaStore DATA path; when getRealPathFromUri returns null, the
                        // File constructor throws and the outer catch shows the error toast.
                        pickedFile = new File(getRealPathFromUri(getActivity(), pickedUri));

                        // The copy keeps the picked file's own name, so two pictures with the same
                        // name from different folders collide here.
                        savedFile = new File(galleryDir.getAbsolutePath(), pickedFile.getName());

                        // An existing file of that name is never overwritten; the toast appears
                        // and the method returns before the grid changes.
                        if (!savedFile.exists()) {
                            copyFile(pickedFile, savedFile);
                        } else {
                            Toast.makeText(getActivity(), "File with this name already exists. Try another", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // onResourceReady is the only callback overridden, so the entry for the
                        // copied file is added only once Glide finishes decoding the picked image;
                        // if that load fails, the copy stays on disk and the list is left
                        // unchanged.
                        Glide.with(this)
                                .asBitmap()
                                .load(pickedUri)
                                .centerCrop()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        DalbelixGifModel gifModel = new DalbelixGifModel();
                                        gifModel.setGif_url(savedFile.getAbsolutePath());
                                        gifModel.setGif_Name(savedFile.getName());
                                        gifModel.setSelected(false);
                                        gifList.add(gifModel);

                                        if (gifList != null && gifList.size() > 0) {
                                            noItemsLayout.setVisibility(View.GONE);
                                            recyclerView.setVisibility(View.VISIBLE);

                                            selectedCountText.setVisibility(View.VISIBLE);
                                            addButton.setVisibility(View.VISIBLE);
                                        } else {
                                            noItemsLayout.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                            selectedCountText.setVisibility(View.INVISIBLE);
                                            addButton.setVisibility(View.GONE);
                                        }

                                        // The adapter shares the gifList object, so this redraw
                                        // shows the entry just appended.
                                        adapter.notifyDataSetChanged();

                                    }
                                });

                    } else {
                        // A null result, from an empty cursor or a query error, skips the whole
                        // save without a toast.
                        FileMetaData_Dalbelix fileMetaData = queryFileMetaData(getActivity(), pickedUri);
                        if (fileMetaData != null) {
                            // Keeps only the last path segment of the display name, e.g.
                            // "a/b/cat.jpg" gives "cat.jpg". SaveBitmapTask builds the output file
                            // and the entry name from this value.
                            pendingName = fileMetaData.displayName != null ? new File(fileMetaData.displayName).getName() : null;
                            // Set only when the resolver reports "image/gif"; SaveBitmapTask then
                            // copies the original bytes instead of encoding the bitmap.
                            pendingGif = "image/gif".equals(fileMetaData.mimeType) ? pickedUri : null;
                            Log.d("dataTesting", "data is not null" + " : " + pickedUri.getPath());
                            Log.d("dataTesting", "name" + " : " + fileMetaData.displayName);
                            Log.d("dataTesting", "path" + " : " + fileMetaData.path);

                            Uri imageUri = data.getData();

                            if (getActivity() != null) {

                                // Decodes the full-size image; for a GIF this is still done,
                                // though SaveBitmapTask then writes the original bytes and not
                                // this bitmap.
                                pickedBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);


                                // Degrees from the image's EXIF data; the int cast lets a value
                                // such as 90.0 match the case 90 below.
                                imageOrientation = ExifUtils.Companion.getRotation(imageUri, getActivity());
                                int orientation = (int) imageOrientation;

                                Log.d("lastTesting", "orientation" + imageOrientation);


                                Bitmap rotatedBitmap = null;
                                // Only exact right angles rotate: a photo tagged 270 is turned by
                                // 270 degrees, while 0 or any other value keeps the decoded bitmap
                                // as it is.
                                switch (orientation) {

                                    case 90:
                                        rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 90);
                                        break;

                                    case 180:
                                        rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 180);
                                        break;

                                    case 270:
                                        rotatedBitmap = BitmapUtils.rotate(pickedBitmap, 270);
                                        break;

                                    default:
                                        rotatedBitmap = pickedBitmap;
                                        break;
                                }


                                // Hands off to SaveBitmapTask, which writes under pendingName and
                                // refuses a name that already exists.
                                if (rotatedBitmap != null) {
                                    saveBitmap(rotatedBitmap);
                                }

                            }

                        }


                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Try again", Toast.LENGTH_LONG).show();
                    Log.i("pic", "onActivityResult: error" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For a "file" URI the name, size and path come from the File itself and mimeType stays unset.
     * Otherwise the content resolver is queried and the first row supplies name and size. Returns
     * null when there is no row, no cursor or an exception.
     */
    public static FileMetaData_Dalbelix queryFileMetaData(Context context, Uri uri) {
        FileMetaData_Dalbelix fileMetaData = new FileMetaData_Dalbelix();

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri.getPath());
            fileMetaData.displayName = file.getName();
            fileMetaData.size = file.length();
            fileMetaData.path = file.getPath();
            return fileMetaData;
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                // The MIME type is taken from the resolver before the row checks, so it is known
                // even when the DATA column is absent.
                fileMetaData.mimeType = contentResolver.getType(uri);
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    fileMetaData.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (!cursor.isNull(sizeIndex)) {
                        // size is returned by DocumentsProvider
                        fileMetaData.size = cursor.getLong(sizeIndex);
                    } else {
                        // size is unknown.
                        fileMetaData.size = -1;
                    }
                    // DATA is optional: when the column is missing, the exception is swallowed and
                    // path keeps its default while the rest of the metadata is still returned.
                    try {
                        fileMetaData.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    } catch (Exception e) {
                    }
                    return fileMetaData;
                }
            } catch (Exception exception) {
                // The cursor from try-with-resources is closed on both the normal and the failing
                // path.
                Log.e("", exception.getMessage());
            }
        }

        return null;
    }

    /**
     * Copies the whole source by transferring from position 0 for the source channel's size. A
     * missing source is only logged; opening it then throws, that IOException is printed, and no
     * target file is opened. Errors never reach the caller, so onActivityResult goes on to Glide
     * either way.
     */
    private void copyFile(File fileToCopy, File savedFile) {
        if (!fileToCopy.exists()) {
            Log.i("error", "copyImage: file not exists");
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(fileToCopy).getChannel();
            outputChannel = new FileOutputStream(savedFile).getChannel();
            if (inputChannel != null) {
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * A null bitmap does nothing. Otherwise it starts SaveBitmapTask, which writes the file in the
     * background and lists it once done; any exception from starting it is only printed.
     */
    public void saveBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            FragmentActivity mainActivity = getActivity();
            CustomGifFragment customGifFragment = new CustomGifFragment();

            WeakReference<Context> activityWeakReference = new WeakReference<Context>(mainActivity);
            WeakReference<CustomGifFragment> customGifFragmentWeakReference = new WeakReference<CustomGifFragment>(customGifFragment);
            // This is the adapter from the last onResume; SaveBitmapTask's onPostExecute appends
            // to gifList and calls notifyDataSetChanged on it.
            WeakReference<GifAdapter> gifAdapterWeakReference = new WeakReference<GifAdapter>(adapter);
            WeakReference<LinearLayout> linearLayoutWeakReference = new WeakReference<LinearLayout>(noItemsLayout);
            WeakReference<RecyclerView> recyclerViewWeakReference = new WeakReference<RecyclerView>(recyclerView);
            WeakReference<CardView> cardViewWeakReference = new WeakReference<CardView>(addButton);
            WeakReference<TextView> textViewWeakReference = new WeakReference<TextView>(selectedCountText);


            try {
                new SaveBitmapTask(customGifFragmentWeakReference, activityWeakReference, gifAdapterWeakReference, linearLayoutWeakReference, cardViewWeakReference, textViewWeakReference, recyclerViewWeakReference).execute(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. An empty cursor makes getString throw,
     * which is caught and gives null; a null cursor also gives null. The cursor is closed in
     * finally on every path.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex = 0;
            if (cursor != null) {
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            }
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (cursor != null) {
                return cursor.getString(columnIndex);
            }
            return null;
        } catch (Exception e) {
            Log.i("error", "getRealPathFromUri: error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * True while selection mode is on. onBack uses it to choose between leaving the mode and
     * finishing, and updateEmptyState uses it to decide whether "Select All" appears.
     */
    static boolean selectionActive;

    // custom adapter
    public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
        /**
         * A non-static inner class, so its click handlers can change the fragment's "Select All"
         * label, buttons and selectAllToggle directly; context is the activity passed in onResume
         * and is used for Glide and for starting the detail screen.
         */
        private Context context;
        /**
         * The same object as the static gifList at construction; DeleteGifsTask reassigns it to
         * the post-delete copy.
         */
        private ArrayList<DalbelixGifModel> gifs;
        private DraweeController draweeController;
        private int lastClickedPosition;
        /**
         * The stored call screen name; the item whose file name equals it gets the overlay and,
         * for GIFs, animated playback.
         */
        private String activeName;


        public GifAdapter(Context context, ArrayList<DalbelixGifModel> gifs, String activeName) {
            this.context = context;
            this.gifs = gifs;
            this.activeName = activeName;
        }


        /**
         * Holds the views of one row, found once when the holder is created and reused on every
         * bind.
         */
        public class GifViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, numberText;
            RelativeLayout userDataLayout;
            RelativeLayout callButtonsLayout;
            ImageView gifImage, selectedOverlay, selectedMark, userImage;
            RelativeLayout allDataLayout;
            SimpleDraweeView frescoImage;

            public GifViewHolder(View itemView) {
                super(itemView);

                nameText = (TextView) itemView.findViewById(R.id.callingName);
                numberText = (TextView) itemView.findViewById(R.id.callingNumber);
                gifImage = (ImageView) itemView.findViewById(R.id.gifImage);
                frescoImage = (SimpleDraweeView) itemView.findViewById(R.id.gifImageFinal);
                userDataLayout = (RelativeLayout) itemView.findViewById(R.id.userDataRel);
                callButtonsLayout = (RelativeLayout) itemView.findViewById(R.id.callButtons);
                selectedOverlay = (ImageView) itemView.findViewById(R.id.selectedImage);
                selectedMark = (ImageView) itemView.findViewById(R.id.selected_mark);
                allDataLayout = (RelativeLayout) itemView.findViewById(R.id.allDataRel);
                userImage = (ImageView) itemView.findViewById(R.id.userImage);


            }
        }

        /**
         * Inflates one row per created holder; rows are not attached to the parent here, which
         * RecyclerView does itself.
         */
        @NonNull
        @Override
        public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.technoltscustom_list_row, parent, false);
            return new GifViewHolder(itemView);
        }

        /**
         * Counts the list this adapter currently points at, which after a delete is the copy set
         * by DeleteGifsTask.
         */
        @Override
        public int getItemCount() {
            return gifs.size();
        }

        /**
         * Chooses the image view, the overlay and the selection mark for one row, then attaches
         * the tap and long-press handlers, which read the row's current adapter position when they
         * run.
         */
        @Override
        public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {


            // Only the item matching the active name is treated specially; every other row uses
            // Glide with the overlay hidden.
            if (gifs.get(position).getGif_Name().equals(activeName)) {

                holder.selectedOverlay.setVisibility(View.VISIBLE);
                // "cat.gif" matches the lowercase test and "CAT.GIF" the uppercase one, but
                // "cat.Gif" matches neither and is shown through Glide as a still image.
                if (gifs.get(position).getGif_Name().endsWith("gif") || gifs.get(position).getGif_Name().endsWith(".GIF")) {
                    holder.frescoImage.setVisibility(View.VISIBLE);
                    holder.gifImage.setVisibility(View.GONE);

                    File imageFile = new File(gifs.get(position).getGif_url());
                    Uri imageUri = Uri.fromFile(imageFile);

                    // Fresco is used so the active GIF plays; autoplay starts the animation as
                    // soon as it loads.
                    draweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(imageUri)
                            .setAutoPlayAnimations(true)
                            .build();
                    holder.frescoImage.setController(draweeController);
                } else {
                    holder.frescoImage.setVisibility(View.GONE);
                    holder.gifImage.setVisibility(View.VISIBLE);

                    File imageFile = new File(gifs.get(position).getGif_url());
                    Uri imageUri = Uri.fromFile(imageFile);
                    Glide.with(context).load(imageUri).into(holder.gifImage);

                }
            } else {
                holder.frescoImage.setVisibility(View.GONE);
                holder.gifImage.setVisibility(View.VISIBLE);

                holder.selectedOverlay.setVisibility(View.GONE);

                File imageFile = new File(gifs.get(position).getGif_url());
                Uri imageUri = Uri.fromFile(imageFile);
                Glide.with(context).load(imageUri).into(holder.gifImage);
            }

            // isShown also checks the parent chain, so the mark is only made visible when it is
            // not already showing.
            if (selectionMode) {
                if (!holder.selectedMark.isShown()) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                }
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            // The row's mark follows the item's own flag, not selectedList, so a rebind shows what
            // setSelected last set.
            if (gifs.get(holder.getAdapterPosition()).isSelected()) {

                holder.selectedMark.setImageResource(R.drawable.techselect_custom);

            } else {
                holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
            }

            // The tag follows the item's own flag as well. It stores the drawable id, because the
            // click handler reads it to learn the current state.
            if (gifs.get(holder.getAdapterPosition()).isSelected()) {
                holder.selectedMark.setImageResource(R.drawable.techselect_custom);
                holder.selectedMark.setTag(R.drawable.techselect_custom);
            } else {
                holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
                holder.selectedMark.setTag(R.drawable.techunselect_custom);
            }

            holder.allDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside selection mode a tap opens DalbelixDownloadGifActivity. It passes
                    // the position, custom=true and the item's name and url.
                    if (!holder.selectedMark.isShown()) {
                        lastClickedPosition = holder.getAdapterPosition();
                        Intent intent = new Intent(context, DalbelixDownloadGifActivity.class);
                        intent.putExtra("position", holder.getAdapterPosition());
                        intent.putExtra("custom", true);
                        intent.putExtra("gif_Name", gifs.get(holder.getAdapterPosition()).getGif_Name());
                        intent.putExtra("gif_url", gifs.get(holder.getAdapterPosition()).getGif_url());
                        context.startActivity(intent);
                    } else {
                        // The tag holds the boxed drawable id from bind time or from an earlier
                        // tap; equals compares it with the boxed selected id to decide which way
                        // this tap toggles.
                        if (holder.selectedMark.getTag().equals(R.drawable.techselect_custom)) {
                            holder.selectedMark.setImageResource(R.drawable.techunselect_custom);
                            holder.selectedMark.setTag(R.drawable.techunselect_custom);
                            gifs.get(holder.getAdapterPosition()).setSelected(false);
                            // Removes the first entry with the same file name; names are unique
                            // within the folder, so at most one matches.
                            for (int i = 0; i < selectedList.size(); i++) {
                                if (selectedList.get(i).getGif_Name().equals(gifs.get(holder.getAdapterPosition()).getGif_Name())) {
                                    selectedList.remove(i);
                                    break;
                                }
                            }

                            // Any unselect means not everything is selected, so the next "Select
                            // All" tap must select again.
                            selectAllToggle = 0;
                            selectAllText.setText("Select All");

                            Log.d("sizeTesting", "listSize : " + selectedList.size() + "/" + gifs.size());
                        } else {
                            holder.selectedMark.setImageResource(R.drawable.techselect_custom);
                            holder.selectedMark.setTag(R.drawable.techselect_custom);
                            gifs.get(holder.getAdapterPosition()).setSelected(true);
                            // Only the name is copied into the selection, which is all
                            // deleteSelectedFiles needs to find the file.
                            DalbelixGifModel gifModel = new DalbelixGifModel();
                            gifModel.setGif_Name(gifs.get(holder.getAdapterPosition()).getGif_Name());
                            selectedList.add(gifModel);
                            Log.d("sizeTesting", "listSize : " + selectedList.size() + "/" + gifs.size());

                            // When every item is selected, the label switches as if "Select All"
                            // had been tapped; e.g. the third tap in a 3-item grid makes the sizes
                            // equal at 3.
                            if (selectedList.size() == gifs.size()) {
                                selectAllToggle++;
                                selectAllText.setText("Unselect All");
                            }

                        }
                    }
                }
            });

            // A long press enters selection mode when the mark is hidden, with nothing selected
            // and "Select All" ready to select, and leaves it when the mark is shown. Leaving
            // clears selectedList.
            holder.allDataLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!holder.selectedMark.isShown()) {
                        selectionActive = true;
                        selectAllText.setVisibility(View.VISIBLE);
                        selectAllText.setText("Select All");
                        selectAllToggle = 0;
                        for (DalbelixGifModel gif : gifs) {
                            gif.setSelected(false);
                        }
                        deleteButton.setVisibility(View.VISIBLE);
                        addButton.setVisibility(View.GONE);
                        holder.selectedOverlay.setVisibility(View.GONE);
                        selectionMode = true;
                    } else {
                        selectionActive = false;
                        selectAllText.setVisibility(View.INVISIBLE);
                        selectAllText.setText("Select All");
                        deleteButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                        selectionMode = false;
                        selectedList.clear();
                    }
                    // Rebinding every row applies the new selectionMode and cleared flags to all
                    // marks, not only the pressed row.
                    GifAdapter.this.notifyDataSetChanged();
                    return true;
                }
            });

            // Each bringToFront puts its view above the ones raised before, so the selection mark
            // ends on top, then the overlay, then the call buttons over the user data.
            holder.userDataLayout.bringToFront();
            holder.callButtonsLayout.bringToFront();
            holder.selectedOverlay.bringToFront();
            holder.selectedMark.bringToFront();

        }


    }

    /**
     * Deletes the selected files in the background with a blocking progress dialog, then gives the
     * adapter the shortened list. The fragment's views are held through weak references and the
     * adapter strongly.
     */
    private static class DeleteGifsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private final WeakReference<Context> contextRef;
        private final WeakReference<CustomGifFragment> fragmentRef;
        private final WeakReference<CardView> deleteButtonRef;
        private final WeakReference<LinearLayout> noItemsRef;
        private final WeakReference<TextView> selectedCountRef, selectAllRef;
        WeakReference<di.LazyProvider<CallerData>> gifStoreRef;
        GifAdapter adapter;

        public DeleteGifsTask(WeakReference<Context> contextRef,
                              WeakReference<CustomGifFragment> fragmentRef,
                              WeakReference<CardView> deleteButtonRef,
                              WeakReference<LinearLayout> noItemsRef,
                              WeakReference<TextView> selectedCountRef,
                              WeakReference<TextView> selectAllRef,
                              GifAdapter adapter, WeakReference<di.LazyProvider<CallerData>> gifStoreRef) {
            this.contextRef = contextRef;
            this.fragmentRef = fragmentRef;
            this.deleteButtonRef = deleteButtonRef;
            this.noItemsRef = noItemsRef;
            this.selectedCountRef = selectedCountRef;
            this.selectAllRef = selectAllRef;
            this.adapter = adapter;
            this.gifStoreRef = gifStoreRef;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Without a live context nothing is deleted, and gifList stays the untouched copy from
            // onPreExecute.
            Context context = contextRef.get();
            di.LazyProvider<CallerData> gifStore = gifStoreRef.get();
            if (context != null) {
                deleteSelectedFiles(context, gifStore, selectedList);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The background deletes from a copy of gifList; the adapter keeps the list it shows
            // until onPostExecute hands it the copy on the main thread.
            gifList = new ArrayList<>(gifList);
            Context context = contextRef.get();
            if (context != null) {
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Deleting files...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }


            if (context != null) {
                Log.d("colorTestingNull", "not null");
            } else {
                Log.d("colorTestingNull", "null");
            }

            if (context != null) {
                Log.d("colorTestingNull", "not null");
            } else {
                Log.d("colorTestingNull", "null");
            }

        }

        /**
         * Runs on the main thread; when the context is gone it changes nothing, leaving the
         * progress dialog and selectedList as they were.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Context context = contextRef.get();

            if (context != null) {
                selectedList.clear();
                // Dismiss the progress of deletion in progress
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Shown whatever deleteSelectedFiles found; a selected name with no file on disk
                // is skipped there without a message.
                Toast.makeText(context, "Deleted Successfully", Toast.LENGTH_SHORT).show();

                if (adapter != null) {
                    // The copy edited in the background becomes the adapter's data only here, on
                    // the main thread.
                    adapter.gifs = gifList;
                    adapter.notifyDataSetChanged();

                }

                // Only an emptied grid resets selection mode. When items remain, e.g. 3 of 5 after
                // deleting 2, the mode and the delete button stay on with nothing selected.
                if (gifList != null && gifList.size() == 0) {
                    selectionActive = false;
                    selectionMode = false;
                    allSelected = false;
                    deleteButtonRef.get().setVisibility(View.GONE);
                    noItemsRef.get().setVisibility(View.VISIBLE);

                    TextView selectAllText = selectAllRef.get();
                    selectAllText.setText("Select All");
                    selectAllText.setVisibility(View.GONE);
                    selectedCountRef.get().setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Re-sets title and buttons on the shared builder and shows a new dialog. "Yes" starts
     * DeleteGifsTask, and both buttons close the dialog, which cannot be dismissed any other way.
     */
    private void confirmDelete() {
        dialogBuilder.setCancelable(false)
                .setTitle("Are you sure you want to delete this!")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CustomGifFragment customGifFragment = new CustomGifFragment();

                        // The context captured in onCreateView; when it is null, DeleteGifsTask
                        // skips the delete.
                        WeakReference<Context> contextRef = new WeakReference<Context>(context);
                        WeakReference<CustomGifFragment> fragmentRef = new WeakReference<CustomGifFragment>(customGifFragment);
                        WeakReference<CardView> deleteButtonRef = new WeakReference<CardView>(deleteButton);
                        WeakReference<LinearLayout> noItemsRef = new WeakReference<LinearLayout>(noItemsLayout);
                        WeakReference<TextView> selectedCountRef = new WeakReference<TextView>(selectedCountText);
                        WeakReference<TextView> selectAllRef = new WeakReference<TextView>(selectAllText);
                        WeakReference<di.LazyProvider<CallerData>> gifStoreRef = new WeakReference<>(gifStore);

                        // Kept in a field so onDestroy can cancel it.
                        deleteTask = new DeleteGifsTask(contextRef, fragmentRef, deleteButtonRef, noItemsRef, selectedCountRef, selectAllRef, adapter, gifStoreRef);
                        deleteTask.execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                    }
                });

        dialog = dialogBuilder.create();


        dialog.show();

    }

    /**
     * For each selected name with a file in galleryDir: resets the call screen to the default when
     * that name is the active one, deletes the file and removes every gifList entry with that
     * name. Names without a file are left in gifList.
     */
    private static void deleteSelectedFiles(Context context, di.LazyProvider<CallerData> gifStore, ArrayList<DalbelixGifModel> selectedList) {
        // retrieve sharedPreferences here
        SharedPreferences prefs = context.getSharedPreferences("prefColorCalling", Context.MODE_PRIVATE);

        Log.d("listTest", "path : " + galleryDir.getAbsolutePath());
        Log.d("listTest", "size : " + selectedList.size());

        for (int i = 0; i < selectedList.size(); i++) {

            Log.d("listTest", "file : " + selectedList.get(i).getGif_Name());
            File fileToDelete = new File(galleryDir.getAbsolutePath(), selectedList.get(i).getGif_Name());
            Log.d("fileTest", "saved path : " + prefs.getString("callScreenPath", ""));
            Log.d("listTest", "original path : " + fileToDelete.getAbsolutePath());
            boolean isExist = fileToDelete.exists();
            Log.d("fileTest", "exist : " + isExist);
            if (isExist) {
                Log.d("fileTest", "exist : " + fileToDelete.getAbsolutePath());
                Log.d("nameTest", "1 : " + prefs.getString("callScreenName", ""));
                Log.d("nameTest", "2 : " + gifStore.get().getCallScreenName());
                Log.d("nameTest", "3 : " + selectedList.get(i).getGif_Name());
                // Either source counts as a match. Deleting the active "cat.jpg" sets
                // callScreenName to "techgifnumber1" in prefs and in CallerData, and
                // callScreenPath to the app's drawable resource URI.
                if (prefs.getString("callScreenName", "").equals(selectedList.get(i).getGif_Name()) ||
                        gifStore.get().getCallScreenName().equals(selectedList.get(i).getGif_Name())) {
                    // Two separate editors, each applied on its own; both writes land in the same
                    // preferences file.
                    prefs.edit().putString("callScreenPath", "android.resource://" + context.getPackageName() + "/drawable/").apply();
                    prefs.edit().putString("callScreenName", "techgifnumber1").apply();
                    gifStore.get().setCallScreenName("techgifnumber1");
                }
                // The boolean result is not checked; the list entry is removed even if the delete
                // did not succeed.
                fileToDelete.delete();

                // Iterator.remove allows removal during the loop and drops every entry with the
                // name, not just the first one.
                for (Iterator<DalbelixGifModel> iterator = gifList.iterator(); iterator.hasNext(); ) {
                    DalbelixGifModel gifModel = iterator.next();
                    String gifName = gifModel.getGif_Name();
                    if (selectedList.get(i).getGif_Name().equals(gifName)) {
                        iterator.remove();

                    }
                }
            }
        }
    }

    /**
     * Fills or empties selectedList in the background, then redraws the grid. The item flags are
     * already set by the click handler, and the list was cleared there, so e.g. 4 items give
     * exactly 4 names.
     */
    private static class SelectAllTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<CustomGifFragment> fragmentRef;
        GifAdapter adapter;
        boolean select;

        SelectAllTask(CustomGifFragment fragment, GifAdapter adapter, boolean select) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.adapter = adapter;
            this.select = select;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (select) {
                for (DalbelixGifModel gif :
                        gifList) {
                    DalbelixGifModel gifModel = new DalbelixGifModel();
                    gifModel.setGif_Name(gif.getGif_Name());
                    selectedList.add(gifModel);

                }
            } else {
                // Unselect only needs an empty list; the flags were cleared before the task
                // started.
                selectedList.clear();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rebinding shows the flags set by the click handler and the new "Select All" state on
            // every row.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the rotated bitmap, or a picked GIF's own bytes, under pendingName, unless a file of
     * that name already exists. If it is written, the new entry is appended to gifList and the
     * views are updated.
     */
    public static class SaveBitmapTask extends AsyncTask<Bitmap, Void, Void> {

        WeakReference<CustomGifFragment> fragmentRef;
        WeakReference<Context> contextRef;
        WeakReference<GifAdapter> adapterRef;
        WeakReference<LinearLayout> noItemsRef;
        WeakReference<CardView> addButtonRef;
        WeakReference<TextView> countRef;
        WeakReference<RecyclerView> recyclerRef;
        /**
         * Set in the background and read in onPostExecute to choose between adding the entry and
         * the "already exists" toast. It turns true as soon as the name is free, before any bytes
         * are written.
         */
        boolean fileWritten = false;

        public SaveBitmapTask(WeakReference<CustomGifFragment> fragmentRef,
                              WeakReference<Context> contextRef,
                              WeakReference<GifAdapter> adapterRef,
                              WeakReference<LinearLayout> noItemsRef,
                              WeakReference<CardView> addButtonRef,
                              WeakReference<TextView> countRef,
                              WeakReference<RecyclerView> recyclerRef) {
            this.fragmentRef = fragmentRef;
            this.contextRef = contextRef;
            this.adapterRef = adapterRef;
            this.noItemsRef = noItemsRef;
            this.addButtonRef = addButtonRef;
            this.countRef = countRef;
            this.recyclerRef = recyclerRef;
        }

        /**
         * Only the first bitmap passed to execute is used; saveBitmap passes exactly one.
         */
        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            FileOutputStream outputStream = null;
            CustomGifFragment fragment = fragmentRef.get();
            try {

                // The child path starts with "/", but java.io.File still resolves it under
                // galleryDir. For example, ".../LetItGoImages" plus "/cat.jpg" gives
                // ".../LetItGoImages/cat.jpg". pendingName and pendingGif are static and must be
                // set before this task runs; the result branch in onActivityResult sets them
                // before calling saveBitmap.
                File outputFile = new File(galleryDir.getAbsolutePath(), "/" + pendingName);
                if (outputFile.exists()) {
                    Log.d("imageTesting", "Already Exist");
                    fileWritten = false;
                } else {
                    Log.d("imageTesting", "Not Exist");
                    fileWritten = true;
                    outputStream = new FileOutputStream(outputFile);
                    // A picked GIF keeps its own bytes, so an animation keeps every frame. Any
                    // other image is written as JPEG at quality 100, whatever extension
                    // pendingName carries.
                    if (pendingGif != null) {
                        // Try-with-resources closes the picked GIF's stream; the activity behind
                        // contextRef must still exist to open it.
                        try (InputStream gifStream = contextRef.get().getContentResolver().openInputStream(pendingGif)) {
                            // Copies in 8192-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[8192];
                            for (int read; (read = gifStream.read(buffer)) > 0; ) {
                                outputStream.write(buffer, 0, read);
                            }
                        }
                    } else {
                        bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                }

            } catch (IOException e) {
                // A write failure is only printed; the output stream is still closed in finally.
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        /**
         * Rebuilds the same path from pendingName and, if the file was written, appends an
         * unselected entry, shows the grid views and redraws through the adapter reference;
         * otherwise it shows the "already exists" toast.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Context context = contextRef.get();
            CustomGifFragment fragment = fragmentRef.get();
            LinearLayout noItemsLayout = noItemsRef.get();
            CardView addButton = addButtonRef.get();
            TextView selectedCountText = countRef.get();
            RecyclerView recyclerView = recyclerRef.get();
            GifAdapter adapter = adapterRef.get();

            if (fileWritten) {

                File outputFile = new File(galleryDir.getAbsolutePath(), "/" + pendingName);
                Log.d("imageTesting", "url" + " : " + galleryDir.getAbsolutePath());
                Log.d("imageTesting", "name" + " : " + pendingName);
                Log.d("imageTesting", "file url" + " : " + outputFile.getAbsolutePath());


                NameFormatter.format(pendingName, "___");

                DalbelixGifModel gifModel = new DalbelixGifModel();
                gifModel.setGif_url(outputFile.getAbsolutePath());
                gifModel.setGif_Name(pendingName);
                gifModel.setSelected(false);
                // Appending to the shared gifList is what makes the new item visible, since the
                // adapter reads the same list.
                gifList.add(gifModel);
                if (gifList != null && gifList.size() > 0) {
                    noItemsLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    selectedCountText.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    noItemsLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    selectedCountText.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                Log.d("listTesting", "coming list : " + gifList.size());

            } else {
                Toast.makeText(context, "File with this name already exists. Try another", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Set by the API 29+ branch of onActivityResult before saveBitmap. SaveBitmapTask reads it in
     * doInBackground and again in onPostExecute, both for the output file and for the entry's
     * name.
     */
    public static String pendingName;
    /**
     * Non-null only when the pick's MIME type was "image/gif"; SaveBitmapTask then copies bytes
     * from this URI instead of encoding the bitmap.
     */
    public static Uri pendingGif;
}
