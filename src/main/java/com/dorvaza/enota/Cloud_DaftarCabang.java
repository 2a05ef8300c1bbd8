/*
 * Shows the signed-in account's cloud branches in a list, opens Cloud_InputCabang to add or edit
 * one, and deletes several at once from a selection mode. BacaData starts
 * BACKGROUNDCLOUD_DaftarCabang, which fetches the rows off the UI thread, copies them into arrList
 * on the UI thread and builds a new adapter. A long press turns on delete mode. Each row map then
 * carries a FlagHapus value of "0" or "1", jumPilih counts the rows set to "1", and the adapter
 * reads both to draw the selection images. Deletion starts BACKGROUNDCLOUD_HapusCabang, which
 * reloads the list when the server accepts it.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud_DaftarCabang extends AppCompatActivity {
	/**
	 * Key of the array in the server's JSON reply that holds the branch objects.
	 */
	private static final String ARRAY_MAIN = "Cabang";

	ActionBar actionBar;
	ProgressBar progressBar;

	ListView lstCabang;
	FloatingActionButton fabTambah;
	DaftarCabangAdapter adapter;
	MenuItem mnuCheckAll, mnuHapus;

	/**
	 * These keys name the fields in the server JSON and in each row map. FlagHapus exists only in
	 * the row maps, as "0" or "1".
	 */
	String FIELD_KODECABANG = "KodeCabang";
	String FIELD_NAMATOKO = "NamaToko";
	String FIELD_ALAMAT = "Alamat";
	String FIELD_TELEPON = "Telepon";
	String FIELD_CATATANKAKI = "CatatanKaki";
	String FIELD_FLAGHAPUS = "FlagHapus";

	/**
	 * Request codes sent with startActivityForResult and checked in onActivityResult.
	 */
	int INPUT_CABANG = 1;
	int UBAH_CABANG = 2;

	/**
	 * The adapter keeps this same list object, so the code changes its contents in place and never
	 * replaces it.
	 */
	ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
	JSONArray arrJSON = null;

	/**
	 * bModeHapus decides whether a tap edits or selects a row and whether rows show images.
	 * bPilihSemua records whether every row is selected, which decides what check-all does next.
	 */
	boolean bInputCabang = false;
	boolean bModeHapus = false;
	int jumPilih = 0;
	boolean bPilihSemua = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.pemisahCurrency();
		Utils.BacaSettingUmum(this);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		// A null indicator gives the default up arrow. tampilModeHapus swaps it for a clear icon
		// in delete mode and back again.
		actionBar.setHomeAsUpIndicator(null);

		setContentView(R.layout.activity_cloud_daftarcabang);

		lstCabang = (ListView) findViewById(R.id.lstCabang);
		fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The adapter is created only when this first load finishes.
		BacaData();

		fabTambah.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bModeHapus = false;
				bInputCabang = true;
				Intent intent = new Intent(Cloud_DaftarCabang.this, Cloud_InputCabang.class);
				// Action "BARU" with empty extras asks the input screen for a new branch. Edits
				// use "UBAH" instead.
				intent.setAction("BARU");
				intent.putExtra("kodecabang", "");
				intent.putExtra("namatoko", "");
				intent.putExtra("alamat", "");
				intent.putExtra("telepon", "");
				startActivityForResult(intent, INPUT_CABANG);
			}
		});

		lstCabang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (bModeHapus) {
					togglePilihHapus(position);
				} else {
					bInputCabang = true;
					Intent intent = new Intent(Cloud_DaftarCabang.this, Cloud_InputCabang.class);
					// The edit values come from the row's TextViews, so they are the strings as
					// displayed.
					String kodecabang = ((TextView)view.findViewById(R.id.lblKodeCabang)).getText().toString();
					String namatoko = ((TextView)view.findViewById(R.id.lblNamaToko)).getText().toString();
					String alamat = ((TextView)view.findViewById(R.id.lblAlamat)).getText().toString();
					String telepon = ((TextView)view.findViewById(R.id.lblTelepon)).getText().toString();
					intent.setAction("UBAH");
					intent.putExtra("kodecabang", kodecabang);
					intent.putExtra("namatoko", namatoko);
					intent.putExtra("alamat", alamat);
					intent.putExtra("telepon", telepon);
					startActivityForResult(intent, UBAH_CABANG);
				}
			}
		});

		lstCabang.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the first long press enters delete mode and selects that row. Returning
				// true consumes the event, so no click fires as well.
				if (!bModeHapus) {
					bModeHapus = true;
					tampilModeHapus(true);
					togglePilihHapus(position);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.daftaruser, menu);
		// tampilModeHapus changes these items, so the menu must be inflated before delete mode can
		// change.
		mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
		mnuHapus = menu.findItem(R.id.mnuHapus);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// In delete mode the home button leaves that mode instead of closing the screen.
				if (bModeHapus) {
					bModeHapus = false;
					tampilModeHapus(false);
				} else {
					this.onBackPressed();
					finish();
				}
				return true;
			case R.id.mnuCheckAll:
				togglePilihHapusSemua();
				return true;
			case R.id.mnuHapus:
				konfirmasiHapus();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel reloads the list whatever the request was. RESULT_OK reloads only for the two
		// known request codes.
		if (resultCode == RESULT_CANCELED) {
			BacaData();
		} else if (requestCode == INPUT_CABANG && resultCode == RESULT_OK) {
			BacaData();
		} else if (requestCode == UBAH_CABANG && resultCode == RESULT_OK) {
			BacaData();
		}
	}

	private void tampilModeHapus(boolean bNilai) {
		// Leaving delete mode clears every flag. Entering it leaves the flags as they are, and
		// jumPilih goes to 0 either way. The long-press handler then calls togglePilihHapus, so
		// the count starts at 1.
		if (!bNilai) {
			double rc = arrList.size();
			for (int i=0; i<rc; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "0");
			}

			actionBar.setTitle(getResources().getString(R.string.title_cloud_daftarcabang));
			actionBar.setHomeAsUpIndicator(null);
			mnuHapus.setVisible(false);
			mnuCheckAll.setVisible(false);
		} else {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
			mnuHapus.setVisible(true);
			mnuCheckAll.setVisible(true);
		}
		jumPilih = 0;
		adapter.notifyDataSetChanged();
	}

	private void togglePilihHapus(int pos) {
		// Example: 3 rows with 2 flagged. Tapping the third sets its flag to "1" and jumPilih to
		// 3. That equals the list size, so bPilihSemua becomes true and the title shows "3".
		if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS)) == 0) {
			arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
			jumPilih++;
		} else {
			arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
			jumPilih--;
			// This keeps the count at zero or above.
			if (jumPilih <= 0) jumPilih = 0;
		}

		if (jumPilih == arrList.size()) {
			bPilihSemua = true;
		} else {
			bPilihSemua = false;
		}
		// In delete mode the action bar title shows how many rows are selected.
		actionBar.setTitle(""+jumPilih);
		adapter.notifyDataSetChanged();
	}

	private void togglePilihHapusSemua() {
		// Check-all toggles on bPilihSemua. A full selection is cleared, and a partial or empty
		// one becomes full.
		if (bPilihSemua) {
			jumPilih = 0;
			double rc = arrList.size();
			for (int i=0; i<rc; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "0");
			}
			bPilihSemua = false;
		} else {
			double rc = arrList.size();
			jumPilih = (int)rc;
			for (int i=0; i<rc; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "1");
			}
			bPilihSemua = true;
		}
		actionBar.setTitle(""+jumPilih);
		adapter.notifyDataSetChanged();
	}

	private void konfirmasiHapus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_hapus));
		// Item 0 confirms and item 1 cancels. Delete mode is left just after the request starts,
		// before the server answers.
		builder.setItems(new String[]{getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					lakukanHapus();
					bModeHapus = false;
					tampilModeHapus(false);
				}
			}
		});
		builder.show();
	}

	private void lakukanHapus() {
		// Flagged codes are joined as A','B and wrapped as ('A','B'), each passed through
		// Utils.valid. If a flagged code appears between "|" marks in
		// Cloud_DaftarUser.strKodeCabangAdaUsername, the loop stops and nothing is sent. The toast
		// then puts that code in place of "$$$".
		String kodecabang = "";
		boolean bAdaCabangDipakaiUsername = false;
		double rc = arrList.size();
		StringBuilder arrKodeCabang = new StringBuilder();
		for (int i=0; i<rc; i++) {
			if (Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS)) == 1) {
				kodecabang = arrList.get(i).get(FIELD_KODECABANG);
				// a branch still used by a username cannot be deleted
				if (Cloud_DaftarUser.strKodeCabangAdaUsername.contains("|" + kodecabang + "|")) {
					bAdaCabangDipakaiUsername = true;
					break;
				}
				if (arrKodeCabang.length() > 0) arrKodeCabang.append("','");
				arrKodeCabang.append(Utils.valid(kodecabang));
			}
		}

		if (!bAdaCabangDipakaiUsername) {
			// With no rows flagged, no request is sent.
			if (arrKodeCabang.length() > 0) {
				String daftarKodeCabang = "('" + arrKodeCabang.toString() + "')";
				BACKGROUNDCLOUD_HapusCabang bgCloud = new BACKGROUNDCLOUD_HapusCabang(daftarKodeCabang);
				bgCloud.execute();
			}

		} else {
			Toast.makeText(this,
					getResources().getString(R.string.cabang_tidakbisahapuscabangini).replace("$$$", kodecabang),
					Toast.LENGTH_LONG).show();
		}
	}

	private void BacaData() {
		Log.e("CLOUD_DAFCABANG", "BacaData");
		BACKGROUNDCLOUD_DaftarCabang bgCloud = new BACKGROUNDCLOUD_DaftarCabang();
		bgCloud.execute();
	}

	private void setListView() {
		// A new adapter is built on every load. Each name in the first array is written to the
		// TextView with the same index in the second, so the two arrays must stay the same length
		// and in order.
		adapter = new DaftarCabangAdapter(this, arrList, R.layout.listview_cloud_cabang,
				new String[]{FIELD_KODECABANG, FIELD_NAMATOKO, FIELD_ALAMAT, FIELD_TELEPON, FIELD_CATATANKAKI, FIELD_FLAGHAPUS},
				new int[]{R.id.lblKodeCabang, R.id.lblNamaToko, R.id.lblAlamat, R.id.lblTelepon, R.id.lblCatatanKaki, R.id.lblHapus});
		lstCabang.setAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Draws rows straight from the shared maps. getItem returns only the position, not the row
	 * data.
	 */
	private class DaftarCabangAdapter extends BaseAdapter {
		int layout;
		private Activity activity;
		private ArrayList<HashMap<String, String>> lists;
		private String[] fields;
		private int[] views;

		public DaftarCabangAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
			this.activity = activity;
			this.lists = lists;
			this.fields = fields;
			this.views = views;
			this.layout = layout;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)
					activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row view is reused, so every image visibility must be set on each call.
			if (view == null) {
				view = inflater.inflate(layout, null);
			}

			HashMap<String, String> map = new HashMap<>();
			map = lists.get(position);

			for (int i=0; i < views.length; i++) {
				TextView text = (TextView) view.findViewById(views[i]);
				text.setText(map.get(fields[i]));

				// In delete mode both images are shown at the KodeCabang step. The FlagHapus step
				// comes later in the fields array, so it has the last word on imgSelect: hidden
				// for "0", shown otherwise.
				if (fields[i].equals(FIELD_KODECABANG)) {
					if (bModeHapus) {
						((ImageView) view.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
						((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
					} else {
						((ImageView) view.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
						((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
					}
				}

				if (fields[i].equals(FIELD_FLAGHAPUS) && bModeHapus) {
					if (map.get(fields[i]).trim().equals("0")) {
						((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
					} else {
						((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
					}
				}
			}
			return view;
		}
	}

	class BACKGROUNDCLOUD_DaftarCabang extends CoroutinesAsyncTask<String, String, String> {
		/**
		 * The email is read when the task is constructed, on the UI thread.
		 */
		String sEmail = Utils.BacaSetting(Cloud_DaftarCabang.this, "Email");
		StringBuilder sbKodeCabang = new StringBuilder();
		ArrayList<HashMap<String, String>> arrHasil = new ArrayList<>();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Old rows are cleared before the fetch. A non-empty list also means the adapter
			// already exists.
			if (!arrList.isEmpty()) {
				arrList.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public String doInBackground(String... params) {
			HashMap<String, String> values = new HashMap<>();
			values.put("Page", "DAFTARCABANG");
			values.put("Email", sEmail);
			HTTPConn conn = new HTTPConn();
			JSONObject json = conn.getJSON(GlobalVars.urlCloud, values);
			// A null reply leaves arrHasil empty, so the list ends up empty. A parse error keeps
			// the rows read before it.
			if (json != null) {
				try {
					JSONArray arrData = json.getJSONArray(ARRAY_MAIN);
					arrJSON = arrData;
					for (int i=0; i<arrData.length(); i++) {
						JSONObject c = arrData.getJSONObject(i);

						String kodecabang = c.getString(FIELD_KODECABANG);
						String namatoko = c.getString(FIELD_NAMATOKO);
						String alamat = c.getString(FIELD_ALAMAT);
						String telepon = c.getString(FIELD_TELEPON);
						String catatankaki = c.getString(FIELD_CATATANKAKI);

						// The codes are joined with "<sep>" and published to
						// MainActivity.strKodeCabang after the load.
						if (sbKodeCabang.length() > 0) { sbKodeCabang.append("<sep>"); }
						sbKodeCabang.append(kodecabang);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put(FIELD_KODECABANG, kodecabang);
						map.put(FIELD_NAMATOKO, namatoko);
						map.put(FIELD_ALAMAT, alamat);
						map.put(FIELD_TELEPON, telepon);
						map.put(FIELD_CATATANKAKI, catatankaki);
						map.put(FIELD_FLAGHAPUS, "0");
						arrHasil.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String file_url) {
			// Views and the shared list change only on the UI thread. Rows are built in the
			// separate arrHasil, so the adapter never sees a half-filled list.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.strKodeCabang = sbKodeCabang.toString();
					arrList.clear();
					arrList.addAll(arrHasil);
					setListView();
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	class BACKGROUNDCLOUD_HapusCabang extends CoroutinesAsyncTask<String, String, String> {
		String sEmail = Utils.BacaSetting(Cloud_DaftarCabang.this, "Email");
		/**
		 * Holds the bracketed, quoted list of codes built by lakukanHapus.
		 */
		String sKodeCabang = "";
		String res;
		boolean bOK = false;

		BACKGROUNDCLOUD_HapusCabang(String arrKCabang) {
			this.sKodeCabang = arrKCabang;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public String doInBackground(String... param) {
			HashMap<String, String> values = new HashMap<>();
			values.put("Page", "HAPUSCABANG");
			values.put("Email", sEmail);
			values.put("KodeCabang", sKodeCabang);
			HTTPConn conn = new HTTPConn();
			res = conn.hitURL(GlobalVars.urlCloud, values);
			Log.e("__res__", res);
			// Only a reply starting "OK:" counts as success and triggers a reload.
			if (!res.isEmpty() && res.startsWith("OK:")) {
				bOK = true;
			}
			return null;
		}

		@Override
		public void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bOK) {
						BacaData();
					} else {
						// Only "ERR_DELETE" shows a message. Any other failure just hides the
						// progress bar.
						if (res.equals("ERR_DELETE")) {
							Toast.makeText(Cloud_DaftarCabang.this,
									getResources().getString(R.string.web_hapusgagal),
									Toast.LENGTH_LONG).show();
						}
					}
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
}
