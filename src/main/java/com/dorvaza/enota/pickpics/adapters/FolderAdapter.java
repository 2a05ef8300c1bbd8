/*
 * RecyclerView adapter that shows Folder rows, each with a cover image loaded by Glide from the
 * cover's path and name, a photo-count text, the folder name, and an indicator visible only on the
 * row at lastSelected. setData swaps or clears the backing list and redraws every row. addData
 * appends without notifying, so the caller has to trigger a redraw. setSelectIndex moves the
 * indicator. Row clicks go to the listener registered with setItemClickListener, carrying the
 * bound position and Folder.
 */
package com.dorvaza.enota.pickpics.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvaza.enota.R;
import com.dorvaza.enota.pickpics.listeners.FolderOnItemClickListener;
import com.dorvaza.enota.pickpics.models.Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

  /**
   * setData can replace this with the caller's own list object, and getList hands out this same
   * reference, so edits made through either one are seen by the other.
   */
  private List<Folder> mFolders = new ArrayList<>();
  private Context mContext;
  private FolderOnItemClickListener mFolderOnItemClickListener;
  /**
   * Starts at 0, so the first row shows its indicator before any call to setSelectIndex.
   */
  private int lastSelected = 0;

  public FolderAdapter(Context context) {
    this.mContext = context;
  }

  public void setItemClickListener(FolderOnItemClickListener mFolderOnItemClickListener) {
    this.mFolderOnItemClickListener = mFolderOnItemClickListener;
  }

  public Folder getData(int position) {
    return mFolders.get(position);
  }

  public List<Folder> getList() {
    return mFolders;
  }

  /**
   * A non-empty list is stored by reference, not copied. A null or empty argument clears the list
   * held now, which may be a list a caller passed in earlier.
   */
  public void setData(List<Folder> mFolders) {
    if (mFolders != null && mFolders.size() > 0)
      this.mFolders = mFolders;
    else
      this.mFolders.clear();
    notifyDataSetChanged();
  }

  /**
   * No notify call here, so the RecyclerView only shows the new row after the caller calls a
   * notify method.
   */
  public void addData(Folder folder) {
    mFolders.add(folder);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView attaches the row view itself.
    View view = LayoutInflater.from(mContext).inflate(R.layout.pp_list_item_folder, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

    // A null entry returns before anything is bound, so that row keeps the views from its last
    // binding.
    final Folder folder = mFolders.get(position);
    if (folder == null) {
      return;
    }

    // The file path is cover.path + "/" + cover.name; if loading fails, the error drawable is
    // shown instead.
    Glide
      .with(mContext)
      .load(new File(folder.cover.path + "/" + folder.cover.name))
      .error(R.drawable.pp_default_error)
      .centerCrop()
      .into(holder.getCover());

    // A count of zero uses the fixed no-photo string. Otherwise, for example, totFiles 12 is
    // formatted into the photos_unit format string.
    if (folder.totFiles == 0L)
      holder.getSize().setText(mContext.getResources().getString(R.string.no_photo_unit));
    else
      holder.getSize().setText(String.format(mContext.getResources().getString(R.string.photos_unit), folder.totFiles));
    holder.getName().setText(folder.name);

    // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not shift
    // when the selection moves.
    if (lastSelected == position) {
      holder.indicator.setVisibility(View.VISIBLE);
    } else {
      holder.indicator.setVisibility(View.INVISIBLE);
    }

    // position and folder are captured when the row is bound, so the click reports what this row
    // showed at its last binding.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mFolderOnItemClickListener.folderOnItemClick(position, folder);
      }
    });

  }

  @Override
  public int getItemCount() {
    return mFolders.size();
  }

  /**
   * Selecting the index that is already selected returns without a redraw. Otherwise every row is
   * rebound, so the old row hides its indicator and the new row shows it.
   */
  public void setSelectIndex(int position) {
    if (lastSelected == position) {
      return;
    }
    this.lastSelected = position;
    notifyDataSetChanged();
  }

  /**
   * Looks up the cover, name, size and indicator views once per inflated row, so binding avoids
   * repeated findViewById calls.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    private final ImageView cover;
    private final TextView name;
    private final TextView size;
    private final ImageView indicator;

    public ViewHolder(View itemView) {
      super(itemView);
      cover = itemView.findViewById(R.id.cover);
      name = itemView.findViewById(R.id.name);
      size = itemView.findViewById(R.id.size);
      indicator = itemView.findViewById(R.id.indicator);
    }

    public ImageView getCover() {
      return cover;
    }

    public TextView getName() {
      return name;
    }

    public TextView getSize() {
      return size;
    }

    public ImageView getIndicator() {
      return indicator;
    }
  }

  private int getTotalImageSize() {
    return 0;
  }
}
