/*
 * Shows the cloud user list fetched from a remote endpoint, opens an editor for a new or existing
 * user, and supports a multi-select delete mode. BacaData starts BACKGROUNDCLOUD_DaftarUser, which
 * posts the stored Email with page DAFTARUSER, parses the "User" array into row maps, and on the
 * UI thread refills arrList and rebuilds the adapter. A long press enters delete mode, where each
 * row's FlagHapus value ("0" or "1") marks selection and jumPilih counts it. A confirmed delete
 * sends the selected usernames in one HAPUSUSER request and reloads on success, and any return
 * from the editor reloads too.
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

import com.dorvaza.enota.inapp.BillingHelper;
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

public class Cloud_DaftarUser extends AppCompatActivity {

	ActionBar actionBar;
	
	ListView lstUser ;
	FloatingActionButton fabTambah;
	ProgressBar progressBar;
		
	/**
	 * JSON key of the array that holds one object per user row.
	 */
	private static final String ARRAY_MAIN = "User";		
	
    /**
     * These keys are used both to read each JSON row and to store values in the row maps;
     * FIELD_FLAGHAPUS is never read from JSON and only tracks local selection.
     */
    String FIELD_USERNAME = "Username";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_REKENINGKASIR = "RekeningKasir";
    String FIELD_PEMILIKUSAHA = "bPemilikUsaha";
    String FIELD_HAKAKSES = "HakAkses";
    String FIELD_FLAGHAPUS = "FlagHapus";
    
    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list on RESULT_OK for
     * either code.
     */
    int INPUT_USER = 1;
    int UBAH_USER = 2;
    
    /**
     * Backing list shared with the adapter by reference, so it is cleared and refilled in place
     * rather than replaced.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    JSONArray arrJSON = null;
	DaftarUserAdapter adapter;
	
	boolean bInputUser = false;
	/**
	 * While true, a tap toggles selection instead of opening the editor, and getView shows the
	 * selection images.
	 */
	boolean bModeHapus = false;
	
	MenuItem mnuCheckAll;	
	MenuItem mnuHapus;
	
	/**
	 * jumPilih counts rows flagged "1"; bPilihSemua records whether every row is selected and
	 * decides what the check-all item does next.
	 */
	int jumPilih = 0;
	boolean bPilihSemua = false;
	
	/**
	 * Branch-code string passed to the editor as an extra; filled from MainActivity or a
	 * STRINGCABANG request after each list load.
	 */
	String strKodeCabang = "";
	/**
	 * Distinct branch codes of the loaded users, each wrapped in pipes, in ArrayList string form
	 * such as "[|A|, |B|]"; reset to "" whenever a load starts.
	 */
	public static String strKodeCabangAdaUsername;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
		Utils.BacaSettingUmum(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);
        setContentView(R.layout.activity_cloud_daftaruser);

        lstUser = (ListView) findViewById(R.id.lstUser);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Starts the asynchronous load; the adapter only exists once that load finishes and
        // setListView runs.
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
    			// Adding is skipped entirely for one fixed Email setting; otherwise demo mode
    			// blocks it, and without a premium SKU or PREMIUM cloud plan it is blocked once
    			// the loaded count reaches GlobalVars.MAXUSERCLOUD_STANDARD (with a limit of 3 and
    			// 3 rows, the toast shows).
    			boolean bNambah = true;
    			
    			if (!Utils.BacaSetting(Cloud_DaftarUser.this, "Email").equals("developer@mail.example")) {
    				if (Utils.SedangDemo()) {
    					bNambah = false;
    					Toast.makeText(Cloud_DaftarUser.this, getResources().getString(R.string.cloud_batasanuser_demo), Toast.LENGTH_LONG).show();
    				} else {
                        if (!BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM) && !MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM")) {
                            if (arrList.size() >= GlobalVars.MAXUSERCLOUD_STANDARD) {
                                bNambah = false;
                                Toast.makeText(Cloud_DaftarUser.this, getResources().getString(R.string.cloud_batasanuser_standard), Toast.LENGTH_LONG).show();
                            }
                        }
    				}
    			}
    			
    			if (bNambah) {
    	            bModeHapus = false;
    	    		bInputUser = true;
    				Intent intentapl = new Intent(Cloud_DaftarUser.this, Cloud_InputUser.class);
    				// Action "BARU" with empty extras tells the editor this is a new user.
    				intentapl.setAction("BARU");
    				intentapl.putExtra("username", "");
    				intentapl.putExtra("kodecabang", "");
    				intentapl.putExtra("rekeningkasir", "");
    				intentapl.putExtra("pemilikusaha", "");
    				intentapl.putExtra("hakakses", "");
    				intentapl.putExtra("strKodeCabang", strKodeCabang);
    		        startActivityForResult(intentapl, INPUT_USER);
    			}
            }
        });
         
        lstUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	
        		if (bModeHapus) {
        			togglePilihHapus(position);
        		} else {
                    bInputUser = true;
                    Intent intent = new Intent(Cloud_DaftarUser.this, Cloud_InputUser.class);
                    // Values come from the row's TextViews, which hold the text getView bound from
                    // that row's map.
                    String editUsername = ((TextView) view.findViewById(R.id.lblUsername)).getText().toString();
                    String editKodeCabang = ((TextView) view.findViewById(R.id.lblKodeCabang)).getText().toString();
                    String editRekeningKasir = ((TextView) view.findViewById(R.id.lblRekeningKasir)).getText().toString();
                    String editPemilikUsaha = ((TextView) view.findViewById(R.id.lblPemilikUsaha)).getText().toString();
                    String editHakAkses = ((TextView) view.findViewById(R.id.lblHakAkses)).getText().toString();
                    intent.setAction("UBAH");
                    intent.putExtra("username", editUsername);
                    intent.putExtra("kodecabang", editKodeCabang);
                    intent.putExtra("rekeningkasir", editRekeningKasir);
                    intent.putExtra("pemilikusaha", editPemilikUsaha);
                    intent.putExtra("hakakses", editHakAkses);
                    intent.putExtra("strKodeCabang", strKodeCabang);
                    startActivityForResult(intent, UBAH_USER);
        		}
            }
         });
        
        // A long press enters delete mode and selects the pressed row at once; returning true
        // consumes the event so the normal click handler does not also fire.
        lstUser.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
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

    	// Kept so tampilModeHapus can show or hide them; they are only set after the menu is
    	// inflated.
    	mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
    	mnuHapus = menu.findItem(R.id.mnuHapus);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	// In delete mode the home button leaves the mode and clears selections instead of
	    	// closing the screen.
	    	case android.R.id.home:
	    		if (bModeHapus) {
	    			bModeHapus = false;
	    			tampilModeHapus(false);
	    		} else {
	                onBackPressed();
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

        // A cancelled result reloads for any request code, so the list is refetched after backing
        // out of the editor as well as after saving.
        if (resultCode == RESULT_CANCELED) {
            BacaData();
        } else {
            if (requestCode == INPUT_USER && resultCode == RESULT_OK) {
                BacaData();
            } else if (requestCode == UBAH_USER && resultCode == RESULT_OK) {
                BacaData();
            }
        }
    }
        
	/**
	 * Turning the mode off resets every flag to "0", restores the title and indicator and hides
	 * both menu items; turning it on shows the clear icon and the items. Both paths zero jumPilih,
	 * so a following togglePilihHapus counts from zero.
	 */
	private void tampilModeHapus(boolean bEnable) {
    	if (!bEnable) {
    		double jumList = arrList.size();
			for (int i = 0; i < jumList; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "0");
			}
			actionBar.setTitle(getResources().getString(R.string.title_cloud_daftaruser));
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
    
	/**
	 * Flips one row's flag and adjusts the count, clamped at zero. With 3 rows, selecting two sets
	 * the title to "2" and bPilihSemua false; selecting the third gives "3" and true.
	 */
	private void togglePilihHapus(int pos) {
		if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS)) == 0) {
			arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
			jumPilih++;
		} else {
			arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
			jumPilih--;
			if (jumPilih <= 0) {
				jumPilih = 0;
			}
		}
		
		if (jumPilih == arrList.size()) {
			bPilihSemua = true;
		} else {
			bPilihSemua = false;
		}
		actionBar.setTitle("" + jumPilih);
		adapter.notifyDataSetChanged();
	}
	
    /**
     * If all rows are selected, every flag is cleared; otherwise every row is flagged, including
     * ones already selected, and the count becomes the list size.
     */
    private void togglePilihHapusSemua() {
		if (bPilihSemua) {
			jumPilih = 0;
			double jumList = arrList.size();
			for (int i = 0; i < jumList; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "0");
			}
			bPilihSemua = false;
		} else {
			double jumList = arrList.size();
			jumPilih = (int) jumList;
			for (int i = 0; i < jumList; i++) {
				arrList.get(i).put(FIELD_FLAGHAPUS, "1");
			}
			bPilihSemua = true;
		}
		actionBar.setTitle("" + jumPilih);
		adapter.notifyDataSetChanged();
    }
    
    /**
     * Item 0 is OK and item 1 is cancel; OK sends the delete request and leaves delete mode
     * immediately, before the request completes, and a successful delete then reloads the list.
     */
    private void konfirmasiHapus() {
		AlertDialog.Builder pilihan = new AlertDialog.Builder(Cloud_DaftarUser.this);
		pilihan.setTitle(getResources().getString(R.string.dialog_hapus));
		pilihan.setItems(new String[] { getResources().getString(R.string.dialog_ok), 
										getResources().getString(R.string.dialog_batal) }, 
				
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							lakukanHapus();
				            bModeHapus = false;
				            tampilModeHapus(false);
						}
					}
				});
		pilihan.show();
	}
	
	/**
	 * Builds one parenthesised, quoted, comma-separated list of selected usernames, each passed
	 * through Utils.valid; for "ani" and "budi" the result is "('ani','budi')". No request is sent
	 * when nothing is selected.
	 */
	private void lakukanHapus() {
		
		double jumList = arrList.size();
		StringBuilder filter = new StringBuilder();
		
		for (int i = 0; i < jumList; i++) {
			if (Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS)) == 1) {
				String username = arrList.get(i).get(FIELD_USERNAME);
				if (filter.length() > 0) {
					filter.append("','");
				}
				filter.append(Utils.valid(username));
			}
		}
		if (filter.length() > 0) {
			filter.insert(0, "('");
			filter.append("')");
			new BACKGROUNDCLOUD_HapusUser(filter.toString()).execute();
		}
	}

    private void BacaData() {
    	Log.e("CLOUD_DAFUSER", "BacaData");
        new BACKGROUNDCLOUD_DaftarUser().execute();
    }

    /**
     * Creates a fresh adapter over arrList on each load; the field and view arrays pair by index,
     * so FIELD_FLAGHAPUS is bound to lblHapus.
     */
    private void setListView() {
        adapter = new DaftarUserAdapter(this, arrList,
                R.layout.listview_cloud_user, new String[]{FIELD_USERNAME,
                FIELD_KODECABANG, FIELD_REKENINGKASIR, FIELD_PEMILIKUSAHA, FIELD_HAKAKSES, FIELD_FLAGHAPUS}, new int[]{
                R.id.lblUsername, R.id.lblKodeCabang, R.id.lblRekeningKasir, R.id.lblPemilikUsaha, R.id.lblHakAkses, R.id.lblHapus});

        lstUser.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

	/**
	 * Posts page HAPUSUSER with the Email and the quoted username list; only a response starting
	 * with "OK:" counts as success and triggers a reload.
	 */
	class BACKGROUNDCLOUD_HapusUser extends CoroutinesAsyncTask<String, String, String> {

		String sUsername;
		boolean bOK = false;
		String res;

		/**
		 * Read when the task object is created, which happens on the UI thread before execute.
		 */
		String sEmail = Utils.BacaSetting(Cloud_DaftarUser.this, "Email");
		
		BACKGROUNDCLOUD_HapusUser(String Username) {
			sUsername = Username;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public String doInBackground(String... params) {

			HashMap<String, String> dataPost = new HashMap<String, String>();
			dataPost.put("Page", "HAPUSUSER");

			dataPost.put("Email", sEmail);
			dataPost.put("Username", sUsername);

			res = new HTTPConn().hitURL(GlobalVars.urlCloud, dataPost);

            if (!res.isEmpty()){
                if (res.startsWith("OK:")) {
                	bOK = true;
                }
            }
			return null;
		}

		@Override
		public void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (bOK) {
						BacaData();
					} else {
						// Only the exact response "ERR_DELETE" shows the failure toast; any other
						// failure just hides the progress bar.
						if (res.equals("ERR_DELETE")) {
							Toast.makeText(Cloud_DaftarUser.this, getResources().getString(R.string.web_hapusgagal), Toast.LENGTH_LONG).show();		
						}
					}
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Posts page STRINGCABANG and stores the raw response in strKodeCabang from the background
	 * thread; onPostExecute does nothing, so the value only reaches the editor if it arrives
	 * before the user opens it.
	 */
	class BACKGROUNDCLOUD_StringCabang extends CoroutinesAsyncTask<String, String, String> {

		String sEmail = Utils.BacaSetting(Cloud_DaftarUser.this, "Email");

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params) {

			HashMap<String, String> dataPost = new HashMap<String, String>();
			dataPost.put("Page", "STRINGCABANG");

			dataPost.put("Email", sEmail);

			String item = new HTTPConn().hitURL(GlobalVars.urlCloud, dataPost);

			if (item != null){
				Log.e("StringCabang", item);
				strKodeCabang = item;
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}

    /**
     * Loads the user list for the stored Email, collecting rows and distinct branch codes in
     * task-local lists that are published on the UI thread.
     */
    class BACKGROUNDCLOUD_DaftarUser extends CoroutinesAsyncTask<String, String, String> {

        String sEmail = Utils.BacaSetting(Cloud_DaftarUser.this, "Email");
        ArrayList<String> arrTmp = new ArrayList<String>();
        ArrayList<HashMap<String, String>> arrHasil = new ArrayList<HashMap<String, String>>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Reset at the start so the value never reflects a previous load while this one runs.
            strKodeCabangAdaUsername = "";

            // Clears the shown rows right away so stale users are not displayed during the reload.
            if (!arrList.isEmpty()) {
                arrList.clear();
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        public String doInBackground(String... params) {

            HashMap<String, String> dataPost = new HashMap<String, String>();
            dataPost.put("Page", "DAFTARUSER");

            dataPost.put("Email", sEmail);

            // A null result leaves arrHasil empty, so the screen ends up showing an empty list.
            JSONObject jObj = new HTTPConn().getJSON(GlobalVars.urlCloud, dataPost);

            if (jObj != null) {
                try {
                    // Rows are collected off the UI thread into a separate list and handed to the
                    // adapter's list on the UI thread afterwards. A missing field makes getString throw, which ends the loop and keeps only the
                    // rows added before it.
                    arrJSON = jObj.getJSONArray(ARRAY_MAIN);
                    for (int i = 0; i < arrJSON.length(); i++) {

                        JSONObject c = arrJSON.getJSONObject(i);

                        String Username = c.getString(FIELD_USERNAME);
                        String KodeCabang = c.getString(FIELD_KODECABANG);
                        String RekeningKasir = c.getString(FIELD_REKENINGKASIR);
                        String PemilikUsaha = c.getString(FIELD_PEMILIKUSAHA);
                        String HakAkses = c.getString(FIELD_HAKAKSES);

                        // The pipe-wrapped code is checked before adding so each branch appears
                        // once; rows with codes A, A, B give [|A|, |B|].
                        if (!(arrTmp.contains("|"+KodeCabang+"|"))){
                            arrTmp.add("|"+KodeCabang+"|");
                        }

                        HashMap<String, String> item = new HashMap<String, String>();

                        item.put(FIELD_USERNAME, Username);
                        item.put(FIELD_KODECABANG, KodeCabang);
                        item.put(FIELD_REKENINGKASIR, RekeningKasir);
                        item.put(FIELD_PEMILIKUSAHA, PemilikUsaha);
                        item.put(FIELD_HAKAKSES, HakAkses);
                        // Every freshly loaded row starts unselected.
                        item.put(FIELD_FLAGHAPUS, "0");

                        arrHasil.add(item);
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
            runOnUiThread(new Runnable() {
                public void run() {
                    // Refills the shared list in place and rebuilds the adapter, then records the
                    // branch codes gathered during the load.
                    arrList.clear();
                    arrList.addAll(arrHasil);
                    setListView();
                    strKodeCabangAdaUsername = arrTmp.toString();
                    // Reuses the branch string already held by MainActivity and only asks the
                    // server when that string is empty.
                    if (MainActivity.strKodeCabang.isEmpty()) {
                        new BACKGROUNDCLOUD_StringCabang().execute();
                    } else {
                        strKodeCabang = MainActivity.strKodeCabang;
                    }

                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

	/**
	 * Binds each row map to the row layout by pairing field names with view ids; getItem and
	 * getItemId both return the position, not the row.
	 */
	private class DaftarUserAdapter extends BaseAdapter { 

		private Activity activity;     
		private ArrayList<HashMap<String, String>> lists; 
		private String[] fields;     
		private int[] views;     
		int layout;

		public DaftarUserAdapter(Activity a, ArrayList<HashMap<String, String>> list, int layoutid, String[] fl, int[] vi) { 
			activity = a;         
			lists = list;         
			fields = fl;         
			views = vi;
			layout = layoutid;
		}     
    
		public int getCount() {         
			return lists.size();     
		}     
    
		public Object getItem(int pos) {         
			return pos;     
		}     
    
		public long getItemId(int pos) {         
			return pos;     
		}     
		    
		/**
		 * Reuses the recycled row view when given one. The username entry first shows or hides
		 * both selection images for the mode; the flag entry comes later in the arrays, so its
		 * result overrides that: imgSelect turns INVISIBLE for "0", leaving only the unselected
		 * image.
		 */
		public View getView(final int pos, View v, ViewGroup parent) { 
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (v == null) {    
				v = inflater.inflate(layout, null);
			}

			HashMap<String, String> items = new HashMap<String, String>();
			items = lists.get(pos); 
		            
			for (int i = 0; i < views.length; i++) {             
				TextView lbl = (TextView)v.findViewById(views[i]);
				lbl.setText(items.get(fields[i]));

				if (fields[i].equals(FIELD_USERNAME)) {
					if (bModeHapus) {
						((ImageView)v.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
						((ImageView)v.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
					} else {
						((ImageView)v.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
						((ImageView)v.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
					}
				}

				if (fields[i].equals(FIELD_FLAGHAPUS)) {
					if (bModeHapus) {
						if (items.get(fields[i]).trim().equals("0")) {
							((ImageView)v.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
						} else {
							((ImageView)v.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
						}
					}					
				}
			}
			
			// Runs after the loop so lblPemilikUsaha already holds this row's value.
			aturTampilan(v);
     
			return v; 
		}     
    
	}

    /**
     * Parses the owner flag from the label text, which must be an integer string; only 1 shows the
     * owner icon, and any other number hides it.
     */
    private void aturTampilan(View v) {
		int iPemilik = Integer.valueOf(((TextView)v.findViewById(R.id.lblPemilikUsaha)).getText().toString());
		ImageView imgPemilik = (ImageView) v.findViewById(R.id.imgPemilikUsaha);
		if (iPemilik == 1) {
			imgPemilik.setVisibility(View.VISIBLE);
		} else {
			imgPemilik.setVisibility(View.GONE);
		}
    }

}
