/*
 * Lists six report titles and opens the matching report activity when a title is tapped. The
 * summary, sales-profit and stock-value reports are gated. When the Passwd setting is non-empty,
 * Utils.TanyaPasswd is shown, and the activity starts only if its callback returns a nonzero
 * result. A logout icon clears the PIN login flag and returns to the PIN screen.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Laporan extends Fragment implements Utils.InterfaceFragmentMainActivity {
    ListView lstMenuLaporan;
    ImageView imgLogout;

    String KEY_JUDULLAP = "JudulLap";
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * Sizes judulLap and the loop that builds arrList. The click handler relies on positions 0 to
     * 5 matching the order in which the titles are assigned below.
     */
    int jumlahLap = 6;
    String[] judulLap = new String[jumlahLap];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_laporan, null);
        lstMenuLaporan = (ListView) v.findViewById(R.id.lstMenuLaporan);
        imgLogout = (ImageView) v.findViewById(R.id.imgLogout);

        // The order of these assignments fixes which activity each list position opens in the
        // click handler.
        judulLap[0] = getContext().getResources().getString(R.string.laporan_judul_summary);
        judulLap[1] = getContext().getResources().getString(R.string.laporan_judul_rekapanitemterjual);
        judulLap[2] = getContext().getResources().getString(R.string.laporan_judul_cashinout);
        judulLap[3] = getContext().getResources().getString(R.string.laporan_judul_labapenjualan);
        judulLap[4] = getContext().getResources().getString(R.string.laporan_judul_koresistok);
        judulLap[5] = getContext().getResources().getString(R.string.laporan_judul_nilaistok);

        for (int i = 0; i < jumlahLap; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(KEY_JUDULLAP, judulLap[i]);

            arrList.add(map);
        }

        lstMenuLaporan.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    // An empty stored password skips the prompt and opens the report directly.
                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Intent i = new Intent(getActivity(), LapSummary.class);
                        startActivity(i);
                    } else {
                        Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_summary), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int iResult) {
                                // Any nonzero result counts as accepted; zero leaves the user on
                                // this list.
                                if (iResult != 0) {
                                    Intent i = new Intent(getActivity(), LapSummary.class);
                                    startActivity(i);
                                }
                            }
                        });
                    }
                } else if (position == 1) {

                    Intent i = new Intent(getActivity(), LapRekapanItemTerjual.class);
                    startActivity(i);

                } else if (position == 2) {

                    Intent i = new Intent(getActivity(), LapCash.class);
                    startActivity(i);

                } else if (position == 3) {
                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Intent i = new Intent(getActivity(), LapLabaPenjualan.class);
                        startActivity(i);
                    } else {
                        Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_summary), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int iResult) {
                                if (iResult != 0) {
                                    Intent i = new Intent(getActivity(), LapLabaPenjualan.class);
                                    startActivity(i);
                                }
                            }
                        });
                    }
                } else if (position == 4) {

                    Intent i = new Intent(getActivity(), LapKoreksiStok.class);
                    startActivity(i);

                } else if (position == 5) {
                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Intent i = new Intent(getActivity(), LapNilaiStok.class);
                        startActivity(i);
                    } else {
                        // This prompt uses the password_popup_laba text, whereas positions 0 and 3
                        // use password_popup_summary.
                        Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int iResult) {
                                if (iResult != 0) {
                                    Intent i = new Intent(getActivity(), LapNilaiStok.class);
                                    startActivity(i);
                                }
                            }
                        });
                    }
                }
            }
        });

        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is cleared before PINLogin starts, and the host activity is then
                // finished, so the PIN screen is left as the way back in.
                GlobalVars.LOGIN_PIN = false;

                Intent i = new Intent(getActivity(), PINLogin.class);
                startActivity(i);
                getActivity().finish();

            }
        });

        setListView();

        return v;
    }

    private void setListView() {

        // Maps the JudulLap key of each map to the single title label of the row layout.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), arrList, R.layout.listview_laporan,
                new String[]{KEY_JUDULLAP},
                new int[]{R.id.lblJudulLap});

        lstMenuLaporan.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Required by Utils.InterfaceFragmentMainActivity. This menu has no data to reload, so the
     * method does nothing.
     */
    @Override
    public void BacaData() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
