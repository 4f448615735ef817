/*
 * Lists the storage disks as destinations for a copy, move or extract, and is titled by operation
 * code (1 and 2 paste, 4 extract). All setters must run before the view is inflated, since
 * onViewInflated builds the PathAdapter from them. Choosing a disk opens FileExploreActivity with
 * the path, operation code, disk and selection. For a one-archive extract, the adapter also offers
 * two quick targets next to the archive, and these run an UnzipController. The fragment frees that
 * controller in onDestroyView and forwards activity results to it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathSelectFragment extends BaseTitledFragment {

  private PathAdapter adapter;
  private ArrayList<String> selectedPaths;
  private String pathTitle;

  public void setPathTitle(String pathTitle) {
    this.pathTitle = pathTitle;
  }

  @Override
  protected String getTitle2() {
    String res;
    switch (operationCode) {
      case 1:
      case 2:
        res = getString(R.string.paste_to);
        break;
      case 4:
        res = getString(R.string.extract_to);
        break;
      default:
        res = getString(R.string.choose_path);
        break;
    }
    return res;
  }

  public void setSelectedPaths(ArrayList<String> selectedPaths) {
    this.selectedPaths = selectedPaths;
  }

  private int operationCode;

  public void setOperationCode(int operationCode) {
    this.operationCode = operationCode;
  }

  private boolean finishOnSelect;
  public void setFinishOnSelect(boolean finishOnSelect) {
    this.finishOnSelect = finishOnSelect;
  }

  @Override
  protected void onViewInflated(View view) {
    view.findViewById(R.id.refresh).setEnabled(false);
    RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new PathAdapter(DiskUtils.getAllDisks(), selectedPaths, operationCode, this);
    if (initialPath != null) {
      adapter.setCurrentPath(initialPath);
    }
    adapter.setFinishOnSelect(finishOnSelect);
    adapter.setPathTitle(pathTitle);
    recyclerView.setAdapter(adapter);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.recyclerview_2;
  }

  /**
   * Holds the disk list and keeps each row's MyDiskInfo as the view tag, which both the click
   * handler and the free-space loader read. Rows with a null disk type are real disks; the two
   * zip_quick_path types are the extract shortcuts.
   */
  static class PathAdapter extends RecyclerView.Adapter implements View.OnClickListener, UnzipController.PathCallback {
    List<MyDiskInfo> disks;
    ArrayList<String> selectedPaths;
    int operationCode;
    UnzipController zipDialog;
    private String currentPath;
    private String pathTitle;
    private boolean finishOnSelect;

    public void setPathTitle(String pathTitle) {
      this.pathTitle = pathTitle;
    }

    public void setFinishOnSelect(boolean finishOnSelect) {
      this.finishOnSelect = finishOnSelect;
    }

    public PathAdapter(List<MyDiskInfo> filesList, ArrayList<String> selectedPaths, int operation, Fragment context) {
      this.disks = filesList;
      fragment = context;
      // This works on the list passed in, not a copy. It drops only the first USB disk whose
      // file-system total is zero, then stops.
      if (operation == 4 || operation == 3) {
        // remove nonexist usb
        for (int i = 0; i < disks.size(); i++) {
          MyDiskInfo disk = disks.get(i);
          if (disk.isUsb()) {
            long total = DiskUtils.getTotalBytes(disk.getPath());
            if (total == 0) {
              disks.remove(i);
              break;
            }
          }
        }
      }
      this.selectedPaths = selectedPaths;
      this.operationCode = operation;
      // Shortcuts are added only for a single local archive outside /data and /mnt. Each is
      // inserted at index 0, so the archive's own folder ends up first and the folder named after
      // the archive second. For /storage/x/b.zip, the second entry is named b with path
      // /storage/x/b.
      if (operation == 4
              && selectedPaths != null && selectedPaths.size() == 1
              && selectedPaths.get(0).startsWith("/")
              && !selectedPaths.get(0).startsWith("/data")
              && !selectedPaths.get(0).startsWith("/mnt")) {
        String zipPath = selectedPaths.get(0);
        MyDiskInfo zipNameInfo = new MyDiskInfo();
        zipNameInfo.setDiskType("zip_quick_path_name");
        zipNameInfo.setName(com.blankj.utilcode.util.FileUtils.getFileNameNoExtension(zipPath));
        zipNameInfo.setPath(FileUtils.getDirName(zipPath) + zipNameInfo.getName());
        disks.add(0, zipNameInfo);
        MyDiskInfo zipDirInfo = new MyDiskInfo();
        zipDirInfo.setDiskType("zip_quick_path_current");
        zipDirInfo.setName(MyApplication.getInstance().getString(R.string.current_path));
        zipDirInfo.setPath(new File(zipPath).getParent());
        disks.add(0, zipDirInfo);
      }
    }

    public void setCurrentPath(String initialPath) {
      this.currentPath = initialPath;
    }

    @NonNull
    public CleanerViewHolder createHolder(@NonNull ViewGroup viewGroup, int viewType) {
      CleanerViewHolder holder;
      if (viewType == 1 || viewType == 2) {
        holder = new CleanerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.path_select_zip_item, viewGroup, false));
      } else {
        holder = new CleanerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.path_select_item, viewGroup, false));
      }
      return holder;
    }

    /**
     * Types 1 and 2 share the zip binding, and every other type binds as a disk.
     */
    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
      int type = getItemViewType(position);
      MyDiskInfo info = disks.get(position);
      if (type == 0) {
        bindDiskItem(holder, info);
      } else {
        bindZipItem(holder, info);
      }
      holder.getRoot().setTag(info);
      holder.getRoot().setOnClickListener(this);
    }

    /**
     * The icon is SD for a removable SD card, USB for any other removable disk, and internal
     * otherwise. A USB disk whose file system reports zero total bytes takes its free and total
     * sizes from the document URI saved for it, or shows zero for both when there is no URI or no
     * space data. It then returns before the background load.
     */
    private void bindDiskItem(CleanerViewHolder holder, MyDiskInfo info) {
      Context context = holder.getRoot().getContext();
      int resId;
      if(info.isRemovable()) {
        if (info.isSdCard()) {
          resId = R.mipmap.icon_sd_select;
        } else {
          resId = R.mipmap.icon_usd_select;
        }
      } else {
        resId = R.mipmap.icon_internal_select;
      }
      holder.findImageView(R.id.cover).setImageResource(resId);
      holder.findTextView(androidx.media.R.id.title).setText(info.getName());
      if (info.isUsb()) {
        long total = DiskUtils.getTotalBytes(info.getPath());
        if (total == 0) {
          long free = 0;
          UsbDeviceMonitor.StorageSpace space;
          Uri uri = DocumentUriHelper.loadUri(info.getPath());
          if (uri != null && (space = UsbDeviceMonitor.getStorageSpace(uri)) != null) {
            free = space.freeBytes;
            total = space.totalBytes;
          }
          holder.findTextView(R.id.used).setText(context.getString(R.string._free, StorageFiles.formatSize(free)));
          holder.findTextView(R.id.total).setText(context.getString(R.string._total, StorageFiles.formatSize(total)));
          return;
        }
      }
      // Free space is read off the main thread, while the total is read and shown right away.
      MyApplication.getInstance().runInBackground(() -> loadFreeSpace(info, holder, context));
      holder.findTextView(R.id.total).setText(context.getString(R.string._total, StorageFiles.formatSize(DiskUtils.getTotalBytes(info.getPath()))));
    }

    private static void loadFreeSpace(MyDiskInfo info, CleanerViewHolder holder, Context context) {
      long free = DiskUtils.getAvailableBytes(info.getPath());
      MyApplication.getInstance().runOnMainThread(() -> {
        // By the time the free space is read, the holder may have been recycled for another row.
        // The tag identity check keeps a stale value from landing on the wrong disk.
        if (holder.getRoot().getTag() == info) {
          showFreeSpace(holder, context, free);
        }
      });
    }

    private static void showFreeSpace(CleanerViewHolder holder, Context context, long free) {
      holder.findTextView(R.id.used).setText(context.getString(R.string._free, StorageFiles.formatSize(free)));
    }

    private void bindZipItem(CleanerViewHolder holder, MyDiskInfo info) {
      if ("zip_quick_path_name".equals(info.getDiskType())) {
        holder.findImageView(R.id.cover).setImageResource(R.mipmap.icon_current_name_select);
      } else if ("zip_quick_path_current".equals(info.getDiskType())) {
        holder.findImageView(R.id.cover).setImageResource(R.mipmap.icon_current_select);
      }
      holder.findTextView(androidx.media.R.id.title).setText(info.getName());
      holder.findTextView(R.id.path).setText(info.getPath());
    }

    @Override
    public int getItemCount() {
      return disks == null ? 0 : disks.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
      bindItem((CleanerViewHolder) viewHolder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
      int type = 0;
      MyDiskInfo info = disks.get(position);
      // An unknown non-null type falls back to the base adapter, which returns 0 and binds as a
      // disk.
      if (info.getDiskType() == null) {
        type = 0;
      } else if ("zip_quick_path_current".equals(info.getDiskType())) {
        type = 1;
      } else if ("zip_quick_path_name".equals(info.getDiskType())) {
        type = 2;
      } else {
        type = super.getItemViewType(position);
      }
      return type;
    }

    @Override
    public void onClick(View v) {
      Object tag = v.getTag();
      if (tag instanceof MyDiskInfo) {
        MyDiskInfo info = (MyDiskInfo) tag;
        Context context = v.getContext();
        // A disk click launches the explorer and then reaches the finish below, so this picker
        // closes.
        if (info.getDiskType() == null) {
          Intent intent = new Intent(v.getContext(), FileExploreActivity.class);
          intent.putExtra("path", info.getPath())
                  .putExtra("code", operationCode)
                  .putExtra("extra_disk", info);
          // large selections are handed over through TempPathStore instead of the intent extras
          if (selectedPaths != null && selectedPaths.size() > 500) {
            TempPathStore.clearPaths();
            TempPathStore.addPaths(selectedPaths);
          } else {
            intent.putStringArrayListExtra("list", selectedPaths);
          }
          context.startActivity(intent);
        } else {
          // Shortcut rows exist only when the selection holds exactly one path, so the size check
          // also guards the get(0) below. In picker mode, where finishOnSelect is true, the
          // shortcut path is stored and the activity finishes. Otherwise extraction starts here
          // and the activity stays open until onPathChosen.
          if (selectedPaths.size() == 1) {
            UnzipController.setZipPath(info.getPath());
            if (!finishOnSelect) {
              zipDialog = new UnzipController(fragment, this);
              zipDialog.setOutputPath(selectedPaths.get(0));
              zipDialog.startExtract();
              return;
            }
          }
        }
        if (context instanceof Activity) {
          ((Activity) context).finish();
        }
      }
    }

    private Fragment fragment;

    /**
     * Falls back to the application context when the fragment is detached, and then adds
     * FLAG_ACTIVITY_NEW_TASK, which an activity start from a non-activity context requires.
     */
    @Override
    public void onPathChosen(String path) {
      Context context = fragment.getActivity();
      if (context == null) {
        context = MyApplication.getInstance();
      }
      Intent intent = new Intent(context, FileExploreActivity.class);
      intent.putExtra("path", path);
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      if (fragment.getActivity() != null) {
        fragment.getActivity().finish();
      }
    }

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (adapter != null) {
      if (adapter.zipDialog != null) {
        adapter.zipDialog.release();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (adapter != null) {
      if (adapter.zipDialog != null) {
        adapter.zipDialog.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * Takes effect only if set before onViewInflated, which passes it to the adapter.
   */
  private String initialPath;
  public void setInitialPath(String initialPath) {
    this.initialPath = initialPath;
  }
}
