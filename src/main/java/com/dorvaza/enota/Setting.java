/*
 * Shows the settings screen as a list of menu rows and opens the screen that matches the tapped
 * row. Titles and descriptions are loaded into two parallel arrays of ten. setMenu copies them
 * into arrList, leaving out row 1 when GlobalVars.SETTINGLAIN_FITURREKENINGTOKO is off, and
 * setListView binds arrList through MenuAdapter together with the imgMenu icons. Because that row
 * can be hidden, both the click handler and MenuAdapter.getView translate list positions back to
 * array indices. Other screens set the static bRefreshMenu, and onResume then rebuilds the menu
 * once and resets the flag.
 */
package com.dorvaza.enota;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Setting extends Fragment implements Utils.InterfaceFragmentMainActivity{
    ListView lstMenuSetting;
    ImageView imgLogout;

    /**
     * These map keys are shared by setMenu, setListView and MenuAdapter.getView, and getView picks
     * the icon while it is writing the KEY_SUBMENU field.
     */
    String KEY_SUBMENU = "SubMenu";
    String KEY_KETMENU = "KetMenu";

    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    ArrayList<Bitmap> arrBitmap = new ArrayList<Bitmap>();
    /**
     * subMenu, ketMenu and imgMenu are parallel by index: entry x of each describes the same menu
     * row, and setMenu loops over all ten entries.
     */
    String[] subMenu = new String[10];  //maksimum 10 sub menu
    String[] ketMenu = new String[10];
    /**
     * An entry of 0 means no icon, and getView hides the image for that row, as happens for the
     * last one.
     */
    int[] imgMenu = new int[]{R.drawable.ic_store_black_24dp,
            R.drawable.ic_baseline_account_balance_wallet_24,
            R.drawable.ic_vpn_key_black_24dp,
            R.drawable.ic_pref,
            R.drawable.ic_baseline_storage_24,
            R.drawable.ic_cloud_queue_black_24dp,
            R.drawable.ic_import_export_black_24dp,
            R.drawable.ic_baseline_stars_24,
            R.drawable.ic_help_black_24dp,
            0};
    MenuAdapter adapter;
    /**
     * Static, so other activities such as RestoreDB can ask for a rebuild; onResume reads it and
     * clears it.
     */
    public static boolean bRefreshMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_setting, null);
        lstMenuSetting = (ListView) rootView.findViewById(R.id.lstMenuSetting);
        imgLogout = (ImageView) rootView.findViewById(R.id.imgLogout);

        subMenu[0] = getContext().getResources().getString(R.string.setting_submenu_tokosaya);
        subMenu[1] = getContext().getResources().getString(R.string.setting_submenu_rekeningtoko);
        subMenu[2] = getContext().getResources().getString(R.string.setting_submenu_passwd);
        subMenu[3] = getContext().getResources().getString(R.string.setting_submenu_lokalisasi);
        subMenu[4] = getContext().getResources().getString(R.string.setting_submenu_backuprestore);
        subMenu[5] = getContext().getResources().getString(R.string.setting_submenu_cloud);
        subMenu[6] = getContext().getResources().getString(R.string.setting_submenu_eximdata);
        subMenu[7] = getContext().getResources().getString(R.string.setting_submenu_hapusdemo);
        subMenu[8] = getContext().getResources().getString(R.string.setting_submenu_bantuan);
        subMenu[9] = getContext().getResources().getString(R.string.setting_submenu_versiaplikasi);
        ketMenu[0] = getContext().getResources().getString(R.string.setting_ketmenu_tokosaya);
        ketMenu[1] = getContext().getResources().getString(R.string.setting_ketmenu_rekeningtoko);
        ketMenu[2] = getContext().getResources().getString(R.string.setting_ketmenu_passwd);
        ketMenu[3] = getContext().getResources().getString(R.string.setting_ketmenu_lokalisasi);
        ketMenu[4] = getContext().getResources().getString(R.string.setting_ketmenu_backuprestore);
        ketMenu[5] = getContext().getResources().getString(R.string.setting_ketmenu_cloud);
        ketMenu[6] = getContext().getResources().getString(R.string.setting_ketmenu_eximdata);
        ketMenu[7] = getContext().getResources().getString(R.string.setting_ketmenu_hapusdemo);
        ketMenu[8] = getContext().getResources().getString(R.string.setting_ketmenu_bantuan);
        ketMenu[9] = getContext().getResources().getString(R.string.setting_ketmenu_versiaplikasi);

        lstMenuSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions depend on the flag. With the flag on, rows follow array order (0
                // shop info, 1 account, 2 password and so on). With it off, row 1 is hidden and
                // every later row moves up by one, so each branch accepts position n+1 with the
                // flag or n without it. The account branch comes first, so with the flag on,
                // position 1 never reaches the password branch's bare test. The last row, position
                // 9 with the flag or 8 without it, matches no branch.
                if (position == 0) {    //Info toko saya
                    Intent intent = new Intent(getContext(), InfoToko.class);
                    startActivity(intent);
                } else if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 1) {    //rekening toko
                    // Without a stored password the screen opens directly; otherwise TanyaPasswd
                    // must return a non-zero value first.
                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Intent intent = new Intent(getContext(), RekeningToko.class);
                        startActivity(intent);
                    } else {
                        Utils.TanyaPasswd(getActivity(), getString(R.string.password_popup_rekeningtoko), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) {
                                if (nilai != 0) {
                                    Intent intent = new Intent(getContext(), RekeningToko.class);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 2) || position == 1) {    //password
                    //Password Hapus Pesanan
                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Intent intent = new Intent(getContext(), Password.class);
                        startActivity(intent);
                    } else {
                        Utils.TanyaPasswd(getActivity(), "", new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) {
                                if (nilai != 0) {
                                    Intent intent = new Intent(getContext(), Password.class);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 3) || position == 2) {    //Lokalisasi
                    Intent intent = new Intent(getContext(), Lokalisasi.class);
                    startActivity(intent);
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 4) || position == 3) {  //backup restore
                    Intent intent = new Intent(getContext(), BackupRestore.class);
                    startActivity(intent);
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 5) || position == 4) {  //Cloud
                    Intent intent = new Intent(getContext(), Cloud.class);
                    startActivity(intent);
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 6) || position == 5) {  //exim data
                    Intent intent = new Intent(getContext(), EximData.class);
                    startActivity(intent);
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 7) || position == 6) {  //Subscribe (Hapus Tombol Demo)
                    Intent intent = new Intent(getContext(), Subscribe.class);
                    startActivity(intent);
                } else if ((GlobalVars.SETTINGLAIN_FITURREKENINGTOKO && position == 8) || position == 7) {  //bantuan
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVars.link_bantuan));
                    startActivity(intent);
                }

            }
        });

        // Clears GlobalVars.LOGIN_PIN, opens PINLogin and finishes the host activity, so the user
        // has to pass the PIN screen again.
        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Kunci aplikasi kembali menggunakan PIN
                GlobalVars.LOGIN_PIN = false;
                Intent intent = new Intent(getActivity(), PINLogin.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        setMenu();
        return rootView;
    }

    /**
     * Clears arrList and notifies the old adapter before refilling it, so the old rows are not
     * shown while the menu is rebuilt. For example, with the flag off, x = 1 is skipped and
     * arrList ends up with nine maps.
     */
    private void setMenu() {
        arrList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        for (int x=0; x < subMenu.length; x++) {
            if (!(x == 1 && !GlobalVars.SETTINGLAIN_FITURREKENINGTOKO)) { //untuk menyembunyikan rekening toko
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(KEY_SUBMENU, subMenu[x]);
                map.put(KEY_KETMENU, ketMenu[x]);
                arrList.add(map);
            }

        }
        // A fresh adapter is then built over the refilled arrList.
        setListView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The logout icon is shown only when a PIN is stored. This is checked on every resume, so
        // a PIN set or removed in another screen shows up on return.
        if (!Utils.getPIN(getActivity()).isEmpty()) {
            imgLogout.setVisibility(View.VISIBLE);
        } else {
            imgLogout.setVisibility(View.GONE);
        }
        if (bRefreshMenu) {
            // The flag is cleared before setMenu runs, so one request causes exactly one rebuild.
            bRefreshMenu = false;
            setMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setListView() {
        adapter = new MenuAdapter(this, arrList,
                R.layout.listview_setting,
                new String[]{KEY_SUBMENU, KEY_KETMENU},
                new int[]{R.id.lblSubMenu, R.id.lblKetSubMenu},
                new int[]{R.id.imgSubMenu}, imgMenu);
        lstMenuSetting.setAdapter(adapter);
    }

    /**
     * Binds each arrList row by writing fields[i] into views[i], and for the title field it also
     * sets the row icon from drawables.
     */
    private class MenuAdapter extends BaseAdapter {
        private Fragment fragment;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        private int[] imgViews;
        private int[] drawables;

        int layout;

        public MenuAdapter(Fragment fragment, ArrayList<HashMap<String, String>> lists,
                           int layout,
                           String[] fields, int[] views, int[] imgViews, int[] drawables) {
            this.fragment = fragment;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
            this.imgViews = imgViews;
            this.drawables = drawables;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the map, and getItemId likewise uses the
            // position as the id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled row views are reused, and a new one is inflated only when convertView is
            // null.
            if (convertView == null)
                convertView = inflater.inflate(layout, null);

            HashMap<String, String> map2 = new HashMap<String, String>();
            HashMap<String, String> map = lists.get(position);

            for (int i = 0; i < views.length; i++) {
                TextView txt = (TextView) convertView.findViewById(views[i]);
                txt.setText(map.get(fields[i]));

                if (fields[i].equals(KEY_SUBMENU)) {
                    ImageView imgView = (ImageView) convertView.findViewById(R.id.imgSubMenu);
                    //Untuk menghindari menu pilihan rekening toko
                    int iPosition = position;
                    if (position >= 1 && !GlobalVars.SETTINGLAIN_FITURREKENINGTOKO)
                        iPosition++;
                    if (drawables[iPosition] == 0) {
                        // INVISIBLE keeps the icon's space, so the text stays aligned with the
                        // rows that have icons.
                        imgView.setVisibility(View.INVISIBLE);
                    } else {
                        imgView.setImageDrawable(fragment.getResources().getDrawable(drawables[iPosition]));
                        imgView.setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Required by Utils.InterfaceFragmentMainActivity; this fragment has nothing to load here.
     */
    @Override
    public void BacaData() {

    }
}
