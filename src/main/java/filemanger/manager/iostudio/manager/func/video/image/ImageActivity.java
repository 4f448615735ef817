/*
 * Full-screen, swipeable image viewer. loadImages fills ImageAdapter either from paths resolved
 * out of the launching intent or from TempFileStore, and ViewPager2 pages through them while
 * PageChangeListener keeps the toolbar title in step. The top and bottom panes hide three seconds
 * after they appear, and a tap on an image toggles them; system UI visibility changes keep
 * controlsVisible and the panes in sync. Share, properties and delete act on the current page.
 * Delete goes through a confirm dialog to either the recycle bin or DeleteTask, and when
 * DeleteTask reports -2 it requests storage access and then retries.
 */
package filemanger.manager.iostudio.manager.func.video.image;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.PermissionActivity;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.IntentUriResolver;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.ProgressHintDialog;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.DeleteListener;
import unnamed.DeleteTask;
import unnamed.SystemBarColors;
import unnamed.CleanerViewHolder;
import unnamed.FileOperation;
import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.DocumentFileEntry;
import unnamed.FavoriteDb;
import unnamed.HideFileDb;
import unnamed.FullScreenHelper;
import unnamed.ToastHelper;
import unnamed.RecycleBin;
import unnamed.TempFileStore;
import unnamed.Analytics;

public class ImageActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, StoragePermissionHelper.PermissionCallback {
    private ViewPager2 viewPager;
    private PageChangeListener pageListener;
    private ImageAdapter adapter;
    private View bottomPane;

    /**
     * Starts at 0; onDeleteError sets it to defaultIndex, and only that value lets
     * onPermissionGranted or onPermissionDenied act, so those callbacks do nothing unless a delete
     * asked for access.
     */
    private int selectedIndex;
    /**
     * Failed entries kept from a -2 delete error, so the delete can be run again once access is
     * granted.
     */
    private List<FileEntry2> pendingDeleteList;
    private DeleteTask deleteManager;
    private StoragePermissionHelper resultHandler;
    private ProgressHintDialog loadingDialog;

    /**
     * Tracks whether the panes are shown. It is set in onResume, hideControls and
     * onSystemUiVisibilityChange, and toggleControls reads it to choose a direction.
     */
    private boolean controlsVisible;
    private FullScreenHelper uiController;
    private View topPane;
    private TextView toolbarTitle;
    /**
     * Stays null or empty when the images came from TempFileStore; onDestroy uses that to decide
     * whether to clear the store.
     */
    private ArrayList<String> filePaths;
    private final int defaultIndex = -1;
    private static final int REQUEST_STORAGE_PERMISSION = 124;

    /**
     * Holds only the delayed auto-hide, so removeCallbacksAndMessages(null) can drop every pending
     * hide at once.
     */
    Handler handler = new Handler();
    /**
     * The index extra selects the first page and, for TempFileStore items, the title; loadImages
     * treats negative values as 0.
     */
    public static void start(Context context, int index) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission the launch is forwarded to PermissionActivity with the
        // original intent as an extra, and this instance ends before any view or helper is
        // created. For that reason onResume and onDestroy check permission again before touching
        // those fields.
        if (!hasStoragePermission()) {
            Intent originalIntent = getIntent();
            Intent permissionIntent = new Intent(this, PermissionActivity.class)
                    .putExtra("extra_intent", originalIntent);
            startActivity(permissionIntent);
            finish();
            return;
        }

        setTheme(ThemeUtils.getCurrentThemeStyle());
        setContentView(R.layout.acitivit_image);

        // On API 28 and up the window may draw into the short-edge display cutout, so images can
        // fill the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // reset and show put the system UI in its visible state first. The visibility listener
        // then starts the three-second auto-hide whenever the helper reports that the UI became
        // visible.
        uiController = new FullScreenHelper(this);
        uiController.reset();
        uiController.show();
        uiController.setVisibilityListener(this::setAutoHide);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        adapter = new ImageAdapter();
        viewPager.setAdapter(adapter);

        pageListener = new PageChangeListener();
        viewPager.registerOnPageChangeCallback(pageListener);
        viewPager.setOnSystemUiVisibilityChangeListener(this);

        topPane = findViewById(R.id.top_pane);
        bottomPane = findViewById(R.id.bottom_pane);
        // toolbarTitle must be found before loadImages runs, because the overridden setTitle
        // writes to it.
        toolbarTitle = findViewById(R.id.toolbar_title);

        findViewById(R.id.toolbar_back).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.property).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        deleteManager = new DeleteTask();
        resultHandler = new StoragePermissionHelper(this);
        resultHandler.setCallback(this);
        loadingDialog = new ProgressHintDialog(this, ThemeUtils.getCurrentThemeStyle());
        // Images load only once write permission is held; otherwise the request result decides, in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            loadImages();
        }
    }

    /**
     * Called by FullScreenHelper; only a change to visible starts a new hide countdown, and a
     * change to hidden does nothing here.
     */
    private void setAutoHide(boolean visible) {
        if (visible) {
            scheduleHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackScreen("ImageViewPage");
        // Returns early when onCreate bailed out, since uiController was never created then.
        if (!hasStoragePermission()) {
            return;
        }
        SystemBarColors.setStatusBarColor(this, 1996488704);
        SystemBarColors.setNavigationBarColor(this, 1996488704);
        // Every return to the screen shows the controls again and restarts the three-second hide
        // timer.
        controlsVisible = true;
        uiController.show();
        scheduleHide();
    }

    private void loadImages() {
        // Index is clamped to at least 0, so a start() call with -1 opens the first page.
        int index = getIntent().getIntExtra("index", 0);
        if (index < 0) {
            index = 0;
        }
        IntentUriResolver intentHandler = new IntentUriResolver(getIntent());
        filePaths = intentHandler.resolvePaths(ImageActivity.this);

        if (filePaths != null && !filePaths.isEmpty()) {
            ArrayList<FileEntry> fileEntryItems = new ArrayList<>();

            for (String path : filePaths) {
                if (path.startsWith("/")) {
                    fileEntryItems.add(new FileEntry(new JavaFileEntry(path)));
                } else if (path.startsWith("content://")) {
                    fileEntryItems.add(new FileEntry(Uri.parse(path)));
                    findViewById(R.id.share).setVisibility(View.GONE);
                    findViewById(R.id.delete).setVisibility(View.GONE);
                } else {
                    fileEntryItems.add(new FileEntry(new DocumentFileEntry(Uri.parse(path))));
                }
            }
            adapter.setItems(fileEntryItems);
            // With intent paths the title always comes from the first entry, whatever the index
            // extra says.
            setTitle(fileEntryItems.get(0).getName());
        } else {
            // With no paths in the intent, the list a caller left in TempFileStore is shown
            // instead; if that is also empty the screen closes.
            List<FileEntry> items = TempFileStore.getItems();
            if (items == null || items.isEmpty()) {
                finish();
            } else {
                adapter.setItems(items);
                setTitle(items.get(index).getName());
            }
        }
        // Jumps without animation so the requested page is shown directly instead of scrolling
        // past earlier pages.
        viewPager.setCurrentItem(index, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since a single permission is requested. On denial, when
        // the system will not show a rationale again, the app details settings page opens and the
        // screen stays; otherwise it closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                SettingsUtils.openAppDetails(getPackageName(), this);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the storage-access flow started by resultHandler.requestAccess can call
        // back onPermissionGranted or onPermissionDenied.
        resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing below was set up when onCreate forwarded to PermissionActivity, so viewPager
        // would be null here.
        if (!hasStoragePermission()) {
            return;
        }
        // Clears TempFileStore only when it was the source of the images.
        if (filePaths == null || filePaths.size() == 0) {
            TempFileStore.clearItems();
        }
        // Drops the pending hide so hideControls does not run against a destroyed activity.
        cancelHide();
        viewPager.setOnSystemUiVisibilityChangeListener(null);
        viewPager.unregisterOnPageChangeCallback(pageListener);
    }

    class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Closes the screen if the list is empty when a page is selected.
            if (adapter.getItems().isEmpty()) {
                finish();
                return;
            }
            FileEntry fileEntry = adapter.getItems().get(position);

            // Uri entries take their title from the file name in the Uri path; others use getName.
            if (fileEntry.uri != null) {
                setTitle(FileUtils.getFileName(fileEntry.uri.getPath()));
            } else {
                setTitle(fileEntry.getName());
            }
        }
    }

    /**
     * The items list is shared by reference with the activity, so removeItem edits the adapter's
     * data in place before notifying.
     */
    class ImageAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        List<FileEntry> items;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createImageHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindImage((CleanerViewHolder) holder, position);
        }

        public List<FileEntry> getItems() {
            return items;
        }

        public void setItems(List<FileEntry> items) {
            this.items = items;
        }

        @NonNull
        public CleanerViewHolder createImageHolder(@NonNull ViewGroup viewGroup, int i) {
            // View type 1 inflates the sub-sampling layout and any other type the single ImageView
            // layout; getItemViewType yields 0 only for GIFs, so GIFs use the plain view.
            if (i == 1) {
                return new CleanerViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.sub_sample_imageview, viewGroup, false));
            } else {
                return new CleanerViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.imageview_single, viewGroup, false));
            }
        }

        public void bindImage(@NonNull CleanerViewHolder holder, int position) {
            FileEntry item = items.get(position);
            View imageView = holder.getRoot();

            // The branch depends on the inflated layout's root view class, not on the view type
            // directly.
            if (imageView instanceof SubsamplingScaleImageView) {
                SubsamplingScaleImageView subSampledView = (SubsamplingScaleImageView) imageView;

                if (item.getPath() != null && item.getPath().startsWith("content://")) {
                    subSampledView.setImage(ImageSource.uri(Uri.parse(item.getPath())));
                } else if (item.uri != null) {
                    subSampledView.setImage(ImageSource.uri(item.uri));
                } else {
                    subSampledView.setImage(ImageSource.uri(item.getPath()));
                }
                // Rotation follows the image's EXIF orientation tag.
                subSampledView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            } else {
                ImageView standardImageView = (ImageView) imageView;
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true).build();

                // The plain view is loaded through Glide with a cross-fade.
                Glide.with(standardImageView.getContext())
                    .load(item.getPath())
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(standardImageView);
            }

            // Tapping either kind of image view toggles the panes.
            imageView.setOnClickListener(this);
        }

        @Override
        public int getItemViewType(int position) {
            FileEntry item = items.get(position);
            boolean isGif = StorageFiles.isGif(item.getPath());
            // Use different view types for GIFs vs regular images
            return isGif ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setItems has supplied a list.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onClick(View v) {
            toggleControls();
        }
    }

    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void scheduleHide() {
        // Each call posts one more delayed hide, and hideControls clears every pending one when
        // the first fires.
        handler.postDelayed(() -> hideControls(), 3000);
    }

    private void hideControls() {
        handler.removeCallbacksAndMessages(null);
        // A delayed hide can fire after finish; it then skips the view work.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        controlsVisible = false;
        uiController.hide();
        topPane.setVisibility(View.GONE);
        // Only the bottom pane fades, while the top pane is set to GONE at once.
        fadeOut(bottomPane);
    }

    private void cancelHide() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The fullscreen bit being clear means the system bars are visible.
        boolean statusBarsVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // Bars shown by the system or by uiController bring the panes back and restart the
        // countdown; bars hidden cancel it.
        if (statusBarsVisible) {
            scheduleHide();
            topPane.setVisibility(View.VISIBLE);
            fadeIn(bottomPane);
            controlsVisible = true;
        } else {
            cancelHide();
            controlsVisible = false;
        }
    }


    private void fadeIn(View targetView) {
        animateAlpha(targetView, true);
    }

    private void fadeOut(View targetView) {
        animateAlpha(targetView, false);
    }

    /**
     * Always animates from the full start value over 300 ms, so a fade begun mid-animation jumps
     * to 0 or 1 first. A fade in makes the view visible first, and a fade out sets it to GONE at
     * the end if the controls are still hidden.
     */
    private void animateAlpha(View targetView, boolean fadeIn) {
        float initialAlpha = fadeIn ? 0f : 1f;
        float targetAlpha = fadeIn ? 1f : 0f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "alpha", initialAlpha, targetAlpha);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.play(animator);
        if (fadeIn) {
            targetView.setVisibility(View.VISIBLE);
        } else {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!controlsVisible) {
                        targetView.setVisibility(View.GONE);
                    }
                }
            });
        }
        animatorSet.start();
    }


    /**
     * controlsVisible is not changed here; it is updated when onSystemUiVisibilityChange reports
     * the new bar state.
     */
    private void toggleControls() {
        if (controlsVisible) {
            uiController.hide();
            topPane.setVisibility(View.GONE);
            fadeOut(bottomPane);
        } else {
            uiController.show();
            topPane.setVisibility(View.VISIBLE);
            fadeIn(bottomPane);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Guards against a missing list or a current page beyond the list, which can happen after
        // removals.
        if (adapter.getItems() == null || adapter.getItems().size() <= viewPager.getCurrentItem()) {
            return;
        }
        FileEntry currentItem = adapter.getItems().get(viewPager.getCurrentItem());
        if (currentItem == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.share:
                // Sharing sends the current entry's underlying file.
                FileIntents.shareFile(currentItem.source.getFile(), this);
                break;
            case R.id.delete:
                confirmDelete(currentItem);
                break;
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.property:
                // Uri entries show Uri properties; all others show the entry's file properties.
                if (currentItem.uri != null) {
                    PropertyDialogs.showUriProperties(this, currentItem.uri);
                } else {
                    PropertyDialogs.showFileItemProperties(this, currentItem.source);
                }
                break;
        }
    }

    private void confirmDelete(FileEntry fileEntry) {
        // A list with only the current entry's source, passed to both the recycle bin and
        // DeleteTask.
        ArrayList<FileEntry2> filesToDelete = new ArrayList<>();
        filesToDelete.add(fileEntry.source);

        DeleteListener deleteListener = new DeleteListener() {
            @Override
            public void onDeleteStart(List<FileEntry2> targets) {
                loadingDialog.show();
            }

            @Override
            public void onDeleteError(List<FileEntry2> list, List<FileEntry2> failures, final int errorCode) {
                // Error -2 keeps the failures, marks selectedIndex with defaultIndex, and asks for
                // access to the first failed path. The result returns through onActivityResult to
                // onPermissionGranted, which repeats the delete. Any other code only shows a
                // failure toast.
                if (errorCode == -2) {
                    pendingDeleteList = failures;
                    selectedIndex = defaultIndex;
                    resultHandler.requestAccess(failures.get(0).getAbsolutePath());
                } else {
                    ToastHelper.show(R.string.delete_fail);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onDeleteComplete(final List<FileEntry2> targets) {
                ToastHelper.show(R.string.delete_perm);
                loadingDialog.dismiss();
                // The page is removed on the main thread, while the hidden-file and favorite
                // records are cleared in the background.
                removeItem(fileEntry);
                MyApplication.getInstance().runInBackground(() -> removeFromStores(targets));
            }

            private void removeFromStores(List<FileEntry2> targets) {
                List<String> targetPaths = new ArrayList<>();
                // Iterates a copy of targets and collects absolute paths, so both stores are
                // updated in one call each.
                for (final FileEntry2 targetEntry : new ArrayList<>(targets)) {
                    String absolutePath = targetEntry.getAbsolutePath();
                    targetPaths.add(absolutePath);
                }
                HideFileDb.getInstance().unhideAll(targetPaths);
                FavoriteDb.getInstance().removeFavorites(targetPaths);
            }

            @Override
            public void onItemDeleted(FileEntry2 deletedEntry) { }
        };

        View dialogInflate = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null, false);

        // isRecyclable decides the default action: the dialog says move to bin when true and
        // delete from device otherwise.
        boolean isRecyclable = RecycleBin.getInstance().isRecyclable(FileOps.toFiles(filesToDelete));
        CheckBox checkBox = dialogInflate.findViewById(R.id.checkbox);
        // The checkbox, shown only for recyclable files, lets the user choose permanent deletion
        // instead.
        checkBox.setVisibility(isRecyclable ? View.VISIBLE : View.GONE);

        TextView deleteMessageView = dialogInflate.findViewById(R.id.delete_hint);
        // The warning hint is shown only for files that cannot be recycled and are not already in
        // the recycle bin.
        boolean isInBin = (fileEntry.getPath() != null && fileEntry.getPath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath()));
        deleteMessageView.setVisibility(!isRecyclable && !isInBin ? View.VISIBLE : View.GONE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(isRecyclable ? R.string.move_to_bin : R.string.delete_from_device)
                .setPositiveButton(R.string.delete, (dialog, which) -> performDelete(checkBox, isRecyclable, deleteListener, filesToDelete, fileEntry, dialog, which))
                .setNegativeButton(R.string.cancel, null);
        // VISIBLE is 0 and GONE is 8, so the product is 0 whenever either view is visible. For
        // example VISIBLE×GONE = 0 attaches the layout, while GONE×GONE = 64 leaves the dialog
        // with its message only.
        final boolean showCheckbox = checkBox.getVisibility() * deleteMessageView.getVisibility() == View.VISIBLE;
        if (showCheckbox) {
            dialogBuilder.setView(dialogInflate);
        }
        final AlertDialog deleteDialog = dialogBuilder.show();
        // The listener is set after show because it needs the created dialog to rewrite its
        // message.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateDeleteMessage(deleteDialog, buttonView, isChecked));
    }

    private void performDelete(CheckBox checkBox, boolean isRecyclable,
                                DeleteListener deleteListener,
                                ArrayList<FileEntry2> filesToDelete,
                                FileEntry fileEntry,
                                DialogInterface dialog, int which) {
        // Permanent deletion runs when the box is checked or the file cannot go to the bin;
        // otherwise the file moves to the bin asynchronously.
        boolean shouldPermanentlyDelete = checkBox.isChecked() || !isRecyclable;

        if (shouldPermanentlyDelete) {
            deleteManager.setListener(deleteListener);
            deleteManager.execute(filesToDelete, null);
        } else {
            RecycleBin.getInstance().moveToBinAsync(FileOps.toFiles(filesToDelete),
                    (result) -> {
                        removeFromStores(filesToDelete, fileEntry, result);
                    });
        }
    }

    /**
     * Runs from the recycle bin callback. It clears the hidden-file and favorite records for the
     * paths only when the move succeeded, then hands the UI update to the main thread.
     */
    private void removeFromStores(ArrayList<FileEntry2> filesToDelete, FileEntry fileEntry, boolean isMovedToBin) {
        List<String> targetPaths = new ArrayList<>();
        for (final FileEntry2 targetEntry : new ArrayList<>(filesToDelete)) {
            String absolutePath = targetEntry.getAbsolutePath();
            targetPaths.add(absolutePath);
        }
        if (isMovedToBin) {
            HideFileDb.getInstance().unhideAll(targetPaths);
            FavoriteDb.getInstance().removeFavorites(targetPaths);
        }
        MyApplication.getInstance().runOnMainThread(() -> onMovedToBin(isMovedToBin, fileEntry));
    }

    private void onMovedToBin(boolean isMovedToBin, FileEntry fileEntry) {
        // The toast and page removal happen only when the move to the bin succeeded.
        if (isMovedToBin) {
            ToastHelper.show(R.string.moved_to_bin);
            removeItem(fileEntry);
        }
    }

    private void updateDeleteMessage(AlertDialog deleteDialog, CompoundButton buttonView, final boolean isChecked) {
        // The message follows the checkbox: checked means permanent deletion, unchecked means move
        // to the bin, matching the choice performDelete makes.
        deleteDialog.setMessage(getString(isChecked ? R.string.delete_from_device : R.string.move_to_bin));
    }

    private void removeItem(FileEntry fileEntry) {
        // The position is read before removal, since indexOf returns -1 once the entry is gone.
        int removePosition = adapter.getItems().indexOf(fileEntry);
        adapter.getItems().remove(fileEntry);
        // Removing the last image closes the screen; otherwise the pager is told only about the
        // removed position.
        if (adapter.getItems().size() == 0) {
            finish();
        } else if (removePosition != -1) {
            adapter.notifyItemRemoved(removePosition);
        }
        ArrayList<FileEntry2> fileList = new ArrayList<>();
        fileList.add(fileEntry.source);
        // A DELETE FileOperation with the removed source is posted on the default EventBus so
        // other screens can drop the file.
        FileOperation fileOperation = new FileOperation();
        fileOperation.operation = FileOperation.OperationType.DELETE;
        fileOperation.targets = fileList;
        EventBus.getDefault().post(fileOperation);
    }

    @Override
    public void onPermissionGranted(Uri treeUri) {
        if (selectedIndex == defaultIndex) {
            // Repeats the delete for the kept failures with the listener already set, so success
            // or another error goes through the same callbacks.
            deleteManager.execute(pendingDeleteList, null);
        }
    }

    @Override
    public void onPermissionDenied() {
        if (selectedIndex == defaultIndex) {
            ToastHelper.show(R.string.delete_fail);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        toolbarTitle.setText(title);
    }
}
