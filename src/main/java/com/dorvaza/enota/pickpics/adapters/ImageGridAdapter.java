/*
 * Grid adapter over Image items that tracks a selection in mSelectedImages, alongside a numSelect
 * counter capped by maxSelect. select toggles one image. selectImages parses a POS_PATH string
 * through StringUtils and selects each entry not already chosen. The getters expose the selection
 * as a list, as path strings, or as a POS_PATH string. Binding shows the checkmark and mask only
 * when showSelectIndicator is set, loads the thumbnail, and hides or fills the video duration
 * views depending on tipe. Checkmark taps go to imageOnItemClick and image taps go to
 * imageOnItemPreview, so the listener decides when select runs.
 */
package com.dorvaza.enota.pickpics.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvaza.enota.R;
import com.dorvaza.enota.pickpics.listeners.ImageOnItemClickListener;
import com.dorvaza.enota.pickpics.models.Image;
import com.dorvaza.enota.pickpics.models.ImagePosPath;
import com.dorvaza.enota.pickpics.utils.StringUtils;
import com.dorvaza.enota.pickpics.PickPics;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;
  private ImageOnItemClickListener mImageOnItemClickListener;
  private ArrayList<Image> mImages = new ArrayList<>();
  /**
   * Membership is tested with contains and remove, so it depends on Image's equals rather than on
   * object identity.
   */
  private ArrayList<Image> mSelectedImages = new ArrayList<>();
  private int maxSelect = 0;
  /**
   * Changed only by select: incremented when an image is added and decremented when one is
   * removed.
   */
  private int numSelect = 0;
  private boolean showSelectIndicator = true;
  /**
   * Compared with PickPics.TIPE_IMAGES and PickPics.TIPE_VIDEOS while binding, to decide what the
   * duration views show.
   */
  private int tipe = 1;
  private int mode = 0;

  public ImageGridAdapter(Context context, int maxSelect, int tipe, int mode) {
    this.mContext = context;
    this.maxSelect = maxSelect;
    this.tipe = tipe;
    this.mode = mode;
    // Only MODE_MULTI shows the selection checkmark; showSelectIndicator can change this later.
    if (mode == PickPics.MODE_MULTI) {
      showSelectIndicator = true;
    } else {
      showSelectIndicator = false;
    }
  }

  public void setItemClickListener(ImageOnItemClickListener mImageOnItemClickListener) {
    this.mImageOnItemClickListener = mImageOnItemClickListener;
  }

  public void showSelectIndicator(boolean b) {
    showSelectIndicator = b;
  }

  /**
   * Toggles one image. A selected image is removed and the count drops. An unselected image is
   * added only while numSelect < maxSelect. For example, with maxSelect 3 and numSelect 3, a
   * fourth image gets the limit toast and returns before any redraw. Only the row at pos is
   * redrawn.
   */
  public void select(int pos, Image image) {
    if (mSelectedImages.contains(image)) {
      numSelect--;
      mSelectedImages.remove(image);
    } else {
      if (numSelect < maxSelect) {
        ++numSelect;
        mSelectedImages.add(image);
      } else {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.limit_max), Toast.LENGTH_SHORT).show();
        return;
      }
    }
    notifyItemChanged(pos);
  }

  /**
   * Each entry's path is split into a file name and a folder that keeps a trailing slash. For
   * example, "/sdcard/DCIM/a.jpg" gives "a.jpg" and "/sdcard/DCIM/". A new Image is then built
   * with the entry's pos.
   */
  public void selectImages(String POS_PATH) {
    ArrayList<ImagePosPath> pictures = new ArrayList<>();
    ArrayList<String> path = new ArrayList<>();
    StringUtils.parsePOSPATHStringToArrayList(POS_PATH, pictures, path);
    for (int i = 0; i < pictures.size(); i++) {
      int pos = pictures.get(i).pos;
      String filePath = pictures.get(i).path;
      String[] sPath = filePath.split("/");
      String fileName = sPath[sPath.length - 1];
      String folder = filePath.replace("/" + fileName, "") + "/";
      Image image = new Image(folder, fileName, "", pos);
      // Images already selected are skipped, because select would toggle them back off.
      if (!mSelectedImages.contains(image)) {
        select(pos, image);
      }
    }
  }

  public int getNumSelected() {
    return numSelect;
  }

  public int getMaxSelect() {
    return maxSelect;
  }

  public void setMaxSelect(int max) {
    this.maxSelect = max;
  }

  /**
   * Matches each path against image.path, ignoring case, and adds the match straight to
   * mSelectedImages rather than going through select. So numSelect and the maxSelect check are not
   * applied here.
   */
  public void setDefaultSelected(ArrayList<String> resultList) {
    for (String path : resultList) {
      Image image = getImageByPath(path);
      if (image != null) {
        mSelectedImages.add(image);
      }
    }
    // The grid is redrawn only when the selection is non-empty after the loop.
    if (mSelectedImages.size() > 0) {
      notifyDataSetChanged();
    }
  }

  /**
   * Linear scan that returns the first case-insensitive match, or null when the list is null,
   * empty, or has no match.
   */
  private Image getImageByPath(String path) {
    if (mImages != null && mImages.size() > 0) {
      for (Image image : mImages) {
        if (image.path.equalsIgnoreCase(path)) {
          return image;
        }
      }
    }
    return null;
  }

  /**
   * The list held now is emptied first, even when it is replaced, unless it is the list passed
   * in. A non-empty list is then kept as the same object. The selection is left as it was.
   */
  public void setData(ArrayList<Image> images) {
    if (mImages != images)
      mImages.clear();
    if (images != null && images.size() > 0)
      mImages = images;
    else
      mImages.clear();
    notifyDataSetChanged();
  }

  /**
   * Redraws even when nothing was appended.
   */
  public void addData(ArrayList<Image> images) {
    if (images != null && images.size() > 0)
      mImages.addAll(images);
    notifyDataSetChanged();
  }

  /**
   * Empties the items but leaves the selection and numSelect unchanged.
   */
  public void clearData() {
    mImages.clear();
    notifyDataSetChanged();
  }

  public void notifyData() {
    notifyDataSetChanged();
  }

  public ArrayList<Image> getImageList() {
    return mImages;
  }

  public ArrayList<Image> getSelectedImageList() {
    return mSelectedImages;
  }

  public String getPOSPATHStringOfSelectedImageList() {
    return StringUtils.getSelectedImagePOSPATHString(mSelectedImages);
  }

  /**
   * Joins path and name with no separator, unlike onBindViewHolder, which inserts "/". These
   * strings are only full paths when path ends in "/", as selectImages builds it.
   */
  public ArrayList<String> getAllSelectedImages() {
    ArrayList<String> list = new ArrayList<>();
    for (int i = 0; i < mSelectedImages.size(); i++) {
      list.add(mSelectedImages.get(i).path + mSelectedImages.get(i).name);
    }
    return list;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Every row uses the same layout and ViewHolder2.
    View view = LayoutInflater.from(mContext).inflate(R.layout.pp_list_item_image, parent, false);
    return new ViewHolder2(view);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

    // The cast holds because onCreateViewHolder only ever creates ViewHolder2.
    final ViewHolder2 viewHolder2 = (ViewHolder2) holder;

    final Image image = mImages.get(position);

    if (image != null) {
      if (showSelectIndicator) {
        viewHolder2.getIndicator().setVisibility(View.VISIBLE);
        // The mask is shown only on selected images, and only when the indicator is shown.
        if (mSelectedImages.contains(image)) {
          viewHolder2.getIndicator().setImageResource(R.drawable.pp_btn_selected);
          viewHolder2.getMask().setVisibility(View.VISIBLE);
        } else {
          viewHolder2.getIndicator().setImageResource(R.drawable.pp_btn_unselected);
          viewHolder2.getMask().setVisibility(View.GONE);
        }
      } else {
        viewHolder2.getIndicator().setVisibility(View.GONE);
      }

      // The file's existence is checked first; a missing file gets the error drawable directly,
      // without a Glide load.
      File f = new File(image.path + "/" + image.name);
      if (f.exists()) {
        Glide
          .with(mContext)
          .load(f)
          .placeholder(R.drawable.pp_default_error)
          .centerCrop()
          .into(viewHolder2.getImage());
      } else {
        viewHolder2.getImage().setImageResource(R.drawable.pp_default_error);
      }

      // For any tipe other than these two, the duration views stay as the layout defines them.
      if (tipe == PickPics.TIPE_IMAGES) {
        viewHolder2.getLayoutDurasiVideo().setVisibility(View.GONE);
        viewHolder2.getImageDurasiVideo().setVisibility(View.GONE);
        viewHolder2.getTextDurasiVideo().setVisibility(View.GONE);
      } else if (tipe == PickPics.TIPE_VIDEOS) {
        viewHolder2.getTextDurasiVideo().setText(image.tag);
      }
    }

    // The listeners are attached even when image is null, and they pass the captured position and
    // image.
    viewHolder2.getIndicator().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mImageOnItemClickListener.imageOnItemClick(position, image);
      }
    });

    viewHolder2.getImage().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mImageOnItemClickListener.imageOnItemPreview(position, image);
      }
    });

  }

  @Override
  public int getItemCount() {
    return mImages.size();
  }

  /**
   * Always 0, matching the single holder type created in onCreateViewHolder.
   */
  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  public static class ViewHolder1 extends RecyclerView.ViewHolder {
    public ViewHolder1(View itemView) {
      super(itemView);
    }
  }

  /**
   * Caches the image, checkmark, mask and video duration views looked up from pp_list_item_image.
   */
  public static class ViewHolder2 extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final ImageView indicator;
    private final View mask;
    private final View layoutDurasiVideo;
    private final ImageView imgDurasiVideo;
    private final TextView txtDurasiVideo;

    public ViewHolder2(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.image);
      indicator = itemView.findViewById(R.id.checkmark);
      mask = itemView.findViewById(R.id.mask);
      layoutDurasiVideo = itemView.findViewById(R.id.layoutDurasiVideo);
      imgDurasiVideo = itemView.findViewById(R.id.imgDurasiVideo);
      txtDurasiVideo = itemView.findViewById(R.id.txtDurasiVideo);
    }

    public ImageView getIndicator() {
      return indicator;
    }

    public ImageView getImage() {
      return image;
    }

    public View getMask() {
      return mask;
    }

    public View getLayoutDurasiVideo() {
      return layoutDurasiVideo;
    }

    public ImageView getImageDurasiVideo() {
      return imgDurasiVideo;
    }

    public TextView getTextDurasiVideo() {
      return txtDurasiVideo;
    }
  }
}
