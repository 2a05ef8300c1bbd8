/*
 * ViewPager adapter that shows full-size previews from a list of ImagePager items. In MODE_MULTI,
 * each page also has a checkmark and a "(n/max)" counter. Tapping the checkmark flips the item's
 * selected flag, adjusts _numSelected within _maxSelect, refreshes the counter on the pages
 * currently attached to the pager, and reports the item's data path, its position and +1 or -1 to
 * the ImagePagerResultListener. The counter starts from the numSelected value passed to the
 * constructor, so it must match the caller's current selection.
 */
package com.dorvaza.enota.pickpics.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvaza.enota.R;
import com.dorvaza.enota.pickpics.listeners.ImagePagerResultListener;
import com.dorvaza.enota.pickpics.models.ImagePager;
import com.dorvaza.enota.pickpics.PickPics;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

  private Activity _activity;
  private ArrayList<ImagePager> _imagePager;
  private int _layout;
  private LayoutInflater inflater;
  /**
   * Holds the most recently inflated page; each instantiateItem call overwrites it.
   */
  View viewLayout;
  int _mode = 0;
  /**
   * Changed only by checkmark taps in this adapter after construction.
   */
  int _numSelected = 0;
  int _maxSelect = 0;

  ImagePagerResultListener _imagePagerResultListener;

  public ImagePagerAdapter(
    Activity activity,
    ArrayList<ImagePager> imagePager,
    int mode,
    int numSelected,
    int maxSelect,
    ImagePagerResultListener imagePagerResultListener
  ) {
    this._activity = activity;
    this._imagePager = imagePager;
    this._mode = mode;
    this._numSelected = numSelected;
    this._maxSelect = maxSelect;
    this._imagePagerResultListener = imagePagerResultListener;
    this._layout = R.layout.pp_preview_image_pager;
  }

  @Override
  public int getCount() {
    return this._imagePager.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself as the key, so an identity comparison
    // identifies the page.
    return view == ((RelativeLayout) object);
  }

  @Override
  public int getItemPosition(Object object) {
    // An object not found in _imagePager gives POSITION_NONE, which makes ViewPager drop and
    // recreate that page on notifyDataSetChanged.
    int index = _imagePager.indexOf(object);
    if (index == -1)
      return POSITION_NONE;
    else
      return index;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, final int pos) {
    // The page is inflated without attaching and is added to the pager explicitly just before it
    // is returned.
    inflater = (LayoutInflater) _activity
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    viewLayout = inflater.inflate(_layout, container,
      false);

    // The cast requires imgDisplay in pp_preview_image_pager to be an ImagePagerTouch.
    ImagePagerTouch imgDisplay = (ImagePagerTouch) viewLayout.findViewById(R.id.imgDisplay);

    imgDisplay.setImageBitmap(this._imagePager.get(pos).getBitmap());

    ImageView checkmark = viewLayout.findViewById(R.id.checkmark);
    final TextView txtSelect = viewLayout.findViewById(R.id.txtSelect);
    // Modes other than these two keep the visibility defined in the layout.
    if (_mode == PickPics.MODE_SINGLE) {
      checkmark.setVisibility(View.GONE);
      txtSelect.setVisibility(View.GONE);
    } else if (_mode == PickPics.MODE_MULTI) {
      checkmark.setVisibility(View.VISIBLE);
      txtSelect.setVisibility(View.VISIBLE);
    }

    infoSelected(txtSelect);

    if (this._imagePager.get(pos).getSelected()) {
      checkmark.setImageResource(R.drawable.pp_btn_selected);
    } else {
      checkmark.setImageResource(R.drawable.pp_btn_unselected);
    }

    checkmark.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Deselecting is always allowed. Selecting needs _numSelected < _maxSelect; for example,
        // with a max of 5 and 5 selected, the tap shows the limit toast and changes nothing.
        if (_imagePager.get(pos).getSelected()) {
          _imagePager.get(pos).setSelected(false);
          ((ImageView) view).setImageResource(R.drawable.pp_btn_unselected);
          _numSelected--;
          infoSelected(txtSelect);
          // ViewPager keeps neighbouring pages alive, so their counters would show the old count
          // without this refresh.
          updateInfoSelectedOtherPage(container, pos);
          _imagePagerResultListener.selectedDataPath(_imagePager.get(pos).getDataPath(), _imagePager.get(pos).getCurPos(), -1);
        } else if (_numSelected < _maxSelect) {
          _imagePager.get(pos).setSelected(true);
          ((ImageView) view).setImageResource(R.drawable.pp_btn_selected);
          _numSelected++;
          infoSelected(txtSelect);
          updateInfoSelectedOtherPage(container, pos);
          _imagePagerResultListener.selectedDataPath(_imagePager.get(pos).getDataPath(), _imagePager.get(pos).getCurPos(), +1);
        } else {
          Toast.makeText(_activity, _activity.getResources().getString(R.string.limit_max), Toast.LENGTH_SHORT).show();
        }
      }
    });

    ((ViewPager) container).addView(viewLayout);

    return viewLayout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((RelativeLayout) object);
  }

  private void infoSelected(TextView textView) {
    // Example: 2 selected of a maximum of 5 gives "(2/5)".
    textView.setText("(" + _numSelected + "/" + _maxSelect + ")");
  }

  /**
   * Loops over the item count, but only pages attached as pager children exist. For an index past
   * the child count, getChildAt returns null, and the resulting exception is swallowed, so only
   * attached pages, the current one included, are updated.
   */
  private void updateInfoSelectedOtherPage(ViewGroup container, int pos) {
    for (int i = 0; i < _imagePager.size(); i++) {
      try {
        ViewPager viewPager = (ViewPager) container;
        View view = viewPager.getChildAt(i);
        TextView txtSelectOtherPage = view.findViewById(R.id.txtSelect);
        infoSelected(txtSelectOtherPage);
      } catch (Exception ex) {}
    }
  }
}
