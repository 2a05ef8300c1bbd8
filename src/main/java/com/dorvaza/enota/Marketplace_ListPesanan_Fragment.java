/*
 * Shows one stage tab of marketplace orders and runs the seller's actions on them. The fragment
 * arguments supply the platform, the stage, the tab title and a list of raw order JSON strings.
 * BACKGROUNDCLOUD_ListOrderan turns each string into a map of display strings, reading the local
 * tbbarang, tbbarangvarian and tbjual tables for photo, variant and nota state, and setListView
 * binds those maps through ListOrderanAdapter. Row buttons, the Marketplace_DetailPesanan and
 * Marketplace_InputResi results and the batch dialogs all call Utils background tasks, then report
 * to the hosting Marketplace_ListPesanan through its refreshlist_* methods and drop the row. For
 * the Toped platform, arrList and _arrlistOrderan are both read by the same row position, so code
 * that removes or reorders entries in one has to keep them in step.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting activity must be Marketplace_ListPesanan: several callbacks cast getActivity() to it
 * to read calendarDari and to call its refreshlist_* methods.
 */
public class Marketplace_ListPesanan_Fragment extends Fragment {
	/**
	 * Copied from the fragment arguments in onCreateView. _tahapOrderan is compared against the
	 * GlobalVars.TAHAPORDER_* constants throughout, and that choice decides colours, buttons and
	 * batch menus.
	 */
	String                  _platform, _tahapOrderan, _judulTab;
	/**
	 * One raw order JSON string per order, taken straight from the arguments. The loader deletes
	 * unreadable entries from it, and the action handlers re-parse the entry at a row position to
	 * change its order_status before passing it to the host.
	 */
	ArrayList<String>       _arrlistOrderan;
	ListView                lvOrderan;
	ListOrderanAdapter      adapter;
	SwipeRefreshLayout      refreshLayout;

	/**
	 * Keys of each row map in arrList. setListView pairs them one to one with label ids, so each
	 * value also ends up as the text of a label in the row layout. Flag fields hold "0" or "1",
	 * and FIELD_RPU holds either GlobalVars.tagRPU or "".
	 */
	String  FIELD_STATUSPESANAN     = "StatusPesanan",
			FIELD_DEADLINE          = "Deadline",
			FIELD_IDORDER           = "IDOrder",
			FIELD_NOINVOICE         = "NoInvoice",
			FIELD_NAMAPENERIMA      = "NamaPenerima",
			FIELD_NAMAPRODUK        = "NamaProduk",
			FIELD_VARIAN            = "Varian",
			FIELD_QTY               = "Qty",
			FIELD_PRODUKLAIN        = "ProdukLain",
			FIELD_NAMAJASAKIRIM     = "NamaJasaKirim",
			FIELD_IDJASAKIRIM       = "IDJasaKirim",
			FIELD_RPU               = "RPU",                // RequestPickupable
			FIELD_AWBOTOMATIS       = "AWBOtomatis",
			FIELD_PROPINSI          = "Propinsi",
			FIELD_NAMAFILELOKAL     = "NamaFileLokal",
			FIELD_ORIGINALURL       = "OriginalURL",
			FIELD_ADAENOTA          = "bAdaENota",
			FIELD_ADABAYAR          = "bAdaBayar",
			FIELD_SUDAHCETAK        = "bSudahCetak",
			FIELD_RESITIDAKVALID    = "ResiTidakValid",
			FIELD_PILIH             = "bPilih";

	/**
	 * Rows behind the adapter, filled only in onPostExecute of the loader. The adapter keeps this
	 * same list object, so clear, add and remove here show up after notifyDataSetChanged without
	 * building a new adapter.
	 */
	ArrayList<HashMap<String, String>>  arrList     = new ArrayList<HashMap<String, String>>();
	/**
	 * Selection mode. When true, each row shows a checkbox in place of its status bar, the per-row
	 * action buttons stay hidden, and infoJumlahPesanan counts only rows whose FIELD_PILIH is "1".
	 */
	boolean     bModePilih      = false;
	CheckBox    chkPilihSekaligus;
	TextView    lblPaddingLeft,
			lblJumlahPesanan, lblPilihSekaligus, lblDipilih,
			btnAturSekaligus;
	TableRow hr;
	ConstraintLayout panelBawah;

	ActivityResultLauncher<Intent>    resultLauncherDetailPesanan, resultLauncherInputResi;

	/**
	 * Localised month names from resources. The deadline text indexes this array with the month
	 * number minus one, so month 1 maps to bln[0].
	 */
	String[]    bln         = new String[12];
	boolean     bEnglish = false;

	/**
	 * Set by the loader when a completed order's nota is not fully paid, or when the nota is
	 * created during loading. When it is set, onPostExecute fetches the saldo history and tries to
	 * settle the notas before it stops the refresh spinner.
	 */
	boolean     bADABELUMLUNAS = false;
	//----------------------------------------------
	View			viewToProcess;
	/**
	 * Static row positions that onResume applies to FIELD_ADAENOTA and then resets. A value of -1
	 * means nothing is pending. Because they are static, every instance of this fragment shares
	 * them.
	 */
	public static int		positionBikinNota = -1, positionHapusNota = -1;
	/**
	 * Invoice numbers whose labels went into the current batch print. onResume uses them to flag
	 * matching rows as printed, but only once Marketplace_CetakLabel.bTEKANCETAK has been set.
	 */
	public static ArrayList<String> arrInvCetakLabelSekaligus = new ArrayList<> ();
	/**
	 * The combined label HTML that sekaligusCetakLabel builds up one order at a time and finally
	 * hands to Marketplace_CetakLabel.
	 */
	String  _htmlCetakLabelSekaligus = "";
	//----------------------------------------------


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be non-null and must carry these four keys. A missing list or string
		// leads to a NullPointerException later, when the loader or infoJumlahPesanan reads it.
		Bundle bundle = getArguments();
		_platform               = bundle.getString("_platform");
		_arrlistOrderan         = bundle.getStringArrayList("_arrlistOrderan");
		_judulTab               = bundle.getString("_judulTab");
		_tahapOrderan           = bundle.getString("_tahapOrderan");

		// The layout is inflated with a null parent, so it is not attached here; the returned view
		// becomes the fragment's root.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_marketplace_pesanan, null);
		//-------------------------------------------------------------------------
		refreshLayout           = (SwipeRefreshLayout)  view.findViewById(R.id.swipe_to_refresh_layout);
		lblPaddingLeft          = (TextView)            view.findViewById(R.id.lblPaddingLeft);
		chkPilihSekaligus       = (CheckBox)            view.findViewById(R.id.chkPilihSekaligus);
		lblJumlahPesanan        = (TextView)            view.findViewById(R.id.lblJumlahPesanan);
		lblPilihSekaligus       = (TextView)            view.findViewById(R.id.lblPilihSekaligus);
		lblDipilih              = (TextView)            view.findViewById(R.id.lblDipilih);
		hr                      = (TableRow)            view.findViewById(R.id.hr);
		panelBawah              = (ConstraintLayout)    view.findViewById(R.id.panelBawah);
		btnAturSekaligus        = (TextView)            view.findViewById(R.id.btnAturSekaligus);
		//-----------------------------------------------------------------------------------
		lblJumlahPesanan.setVisibility(View.GONE);
		lblPilihSekaligus.setVisibility(View.GONE);
		lblDipilih.setVisibility(View.GONE);
		hr.setVisibility(View.GONE);
		panelBawah.setVisibility(View.GONE);
		//-----------------------------------------------------------------------------------
		infoJumlahPesanan();

		bln[0] = getResources().getString(R.string.bln_01);
		bln[1] = getResources().getString(R.string.bln_02);
		bln[2] = getResources().getString(R.string.bln_03);
		bln[3] = getResources().getString(R.string.bln_04);
		bln[4] = getResources().getString(R.string.bln_05);
		bln[5] = getResources().getString(R.string.bln_06);
		bln[6] = getResources().getString(R.string.bln_07);
		bln[7] = getResources().getString(R.string.bln_08);
		bln[8] = getResources().getString(R.string.bln_09);
		bln[9] = getResources().getString(R.string.bln_10);
		bln[10]= getResources().getString(R.string.bln_11);
		bln[11]= getResources().getString(R.string.bln_12);

		// The language resource decides the deadline format: English puts the month name before
		// the day, any other language puts the day first.
		if (getResources().getString(R.string.bahasa).equals("English"))
			bEnglish = true;

		//-----------------------------------------------------------------------------------
		lvOrderan = (ListView) view.findViewById(R.id.lvOrderan);
		// Opens the order detail. Along with the raw JSON at the clicked position, it sends values
		// read from the row's hidden labels, which the adapter filled from the row map.
		lvOrderan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				// Remembered here so that simpanRespon, which runs when the detail screen returns,
				// can animate this row out.
				viewToProcess = v;
				Intent intent = new Intent(getActivity(), Marketplace_DetailPesanan.class);
				intent.putExtra("_platform", _platform);
				intent.putExtra("_tahapOrderan", _tahapOrderan);
				intent.putExtra("_judulTab", _judulTab);
				// The click position indexes _arrlistOrderan directly, which relies on that list
				// and arrList staying aligned.
				intent.putExtra("_detailOrderan", _arrlistOrderan.get(position));

				TextView lblIDOrder         = (TextView) v.findViewById(R.id.lblIDOrder);
				TextView lblIDJasaKirim     = (TextView) v.findViewById(R.id.lblIDJasaKirim);
				TextView lblRPU             = (TextView) v.findViewById(R.id.lblRPU);
				TextView lblResiTidakValid  = (TextView) v.findViewById(R.id.lblResiTidakValid);
				TextView lblAWBOtomatis     = (TextView) v.findViewById(R.id.lblAWBOtomatis);

				intent.putExtra("_idOrder", lblIDOrder.getText().toString());
				Log.e("MP_LIstPesanan_Fragment", "lvOrderan.setOnItemClickListener: " + position);
				intent.putExtra("_position", position);
				intent.putExtra("_idJasaKirim", lblIDJasaKirim.getText().toString());
				intent.putExtra("_rpu", lblRPU.getText().toString());
				intent.putExtra("_resiTidakValid", lblResiTidakValid.getText().toString());
				intent.putExtra("_awbOtomatis", lblAWBOtomatis.getText().toString());
				TextView lblStatusPesanan   = (TextView) v.findViewById(R.id.lblStatusPesanan);
				intent.putExtra("_statusPesanan", lblStatusPesanan.getText().toString());

				// Any RESULT_OK reply with data comes back through resultLauncherDetailPesanan's
				// callback into simpanRespon.
				resultLauncherDetailPesanan.launch(intent);
			}
		});

		lvOrderan.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only while the first visible child's top is at or
				// below the list's top edge. For example, a top of -40 means the list has
				// scrolled, so refresh is turned off and a downward swipe scrolls the list back
				// up. An empty list counts as 0 and keeps refresh on.
				int topRowVerticalPosition = (lvOrderan == null || lvOrderan.getChildCount() == 0) ? 0 : lvOrderan.getChildAt(0).getTop();
				if (topRowVerticalPosition >= 0)
					refreshLayout.setEnabled(true);
				else
					refreshLayout.setEnabled(false);
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});

		refreshLayout.setColorSchemeResources(android.R.color.black);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each refresh starts a new loader, which clears arrList in its onPreExecute
				// before the rows are rebuilt.
				new BACKGROUNDCLOUD_ListOrderan().execute();
			}
		});

		lblPilihSekaligus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePilihSekaligus();
			}
		});

		chkPilihSekaligus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The select-all checkbox copies its own state into every row's FIELD_PILIH. The
				// redraw then updates each row's checkbox, and infoJumlahPesanan recounts the
				// selection.
				for (int i=0; i<arrList.size(); i++)
					arrList.get(i).put(FIELD_PILIH, chkPilihSekaligus.isChecked() ? "1":"0");
				adapter.notifyDataSetChanged();

				infoJumlahPesanan();
			}
		});

		btnAturSekaligus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only three stages have a batch menu; in the other stages this button does
				// nothing.
				if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
					dialogAturSekaligus_PesananBaru (getActivity());

				} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
					dialogAturSekaligus_PerluKirim (getActivity());

				} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
					dialogAturSekaligus_Selesai (getActivity());
				}
			}
		});

		// Starts the first load as soon as the view is built. The result launchers below are
		// registered before any row can be clicked.
		new BACKGROUNDCLOUD_ListOrderan().execute();

		// Both launchers send their results to simpanRespon. Cancelled results, and results
		// without data, are ignored.
		resultLauncherDetailPesanan = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent resIntent = result.getData();
							if( null != resIntent ) {
								simpanRespon(resIntent);

							}
						}
					}
				});

		resultLauncherInputResi = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent resIntent = result.getData();
							if( null != resIntent ) {
								simpanRespon(resIntent);

							}
						}
					}
				});

		return view;
	}

	/**
	 * Switches selection mode on or off. Leaving the mode clears every row's FIELD_PILIH and the
	 * select-all checkbox, so the next time the mode opens nothing is selected. The batch actions
	 * also call this when they finish.
	 */
	private void togglePilihSekaligus () {
		bModePilih = !bModePilih;
		if (bModePilih==false) {
			chkPilihSekaligus.setChecked(false);
			for (int i=0; i<arrList.size(); i++)
				arrList.get(i).put(FIELD_PILIH, "0");
		}
		adapter.notifyDataSetChanged();

		if (bModePilih) {
			chkPilihSekaligus.setVisibility(View.VISIBLE);
			// The padding label holds a single space only while the select-all checkbox is
			// visible, and is empty otherwise.
			lblPaddingLeft.setText(" ");
			lblPilihSekaligus.setText(getResources().getString(R.string.marketplace_orderan_batalpilih));

			lblDipilih.setVisibility(View.VISIBLE);
		} else {
			chkPilihSekaligus.setVisibility(View.GONE);
			lblPaddingLeft.setText("");
			lblPilihSekaligus.setText(getResources().getString(R.string.marketplace_orderan_pilihsekaligus));

			lblDipilih.setVisibility(View.GONE);
			panelBawah.setVisibility(View.GONE);
		}
		infoJumlahPesanan();
	}

	@Override
	public void onResume() {
		super.onResume();
		//-------------------------------------------------------------------------------------------
		if (positionBikinNota != -1) {
			arrList.get(positionBikinNota).put(FIELD_ADAENOTA, "1");
			adapter.notifyDataSetChanged();
			//----------------------------------------
			positionBikinNota = -1;
		}
		//----------------------------------------
		if (positionHapusNota != -1) {
			arrList.get(positionHapusNota).put(FIELD_ADAENOTA, "0");
			adapter.notifyDataSetChanged();
			//----------------------------------------
			positionHapusNota = -1;
		}
		//----------------------------------------
		if (Marketplace_CetakLabel.bTEKANCETAK) {
			// Flags every row whose invoice number was part of the last batch print, comparing
			// each row against each printed invoice.
			for (int i=0; i<arrList.size(); i++)
				for (int x=0; x<arrInvCetakLabelSekaligus.size(); x++)
					if (arrList.get(i).get(FIELD_NOINVOICE).equals(arrInvCetakLabelSekaligus.get(x)))
						arrList.get(i).put(FIELD_SUDAHCETAK, "1");
			//-----------------------------------------------
			arrInvCetakLabelSekaligus.clear();
			// The buffer and the flag are reset so that the same print is applied only once, even
			// if onResume runs again.
			Marketplace_CetakLabel.bTEKANCETAK = false;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the result from the detail or input-resi screen. _action chooses between accepting
	 * the order, requesting pickup, and the Toped-only branch that treats the result as either an
	 * input resi or a rejection. A missing _position defaults to 0, and a missing _action defaults
	 * to 0, which falls into that last branch.
	 */
	void simpanRespon (Intent resIntent) {
		String noResi   = resIntent.getStringExtra("_noResi");
		int tolak       = resIntent.getIntExtra("_tolak", -1);
		String idOrder  = resIntent.getStringExtra("_idOrder");
		int position    = resIntent.getIntExtra("_position", 0);
		//--------------------------------------------------------------------------------------------
		int action  = resIntent.getIntExtra("_action", 0);
		//--------------------------------------------------------------------------------------------
		Log.e("MP_ListPesanan_Fragment", "_noResi: " + noResi + " --- " + "_position: " + position);
		//--------------------------------------------------------------------------------------------
		if (action == GlobalVars.ACTION_TERIMAPESANAN) {
			// Accept and pickup go through the same helpers as the row buttons, with animation
			// turned on and a callback that does nothing.
			doTerimaPesanan(idOrder, position, viewToProcess, true, new Utils.InterfaceDone() {
				@Override public void onDone(String result, String extra1, String extra2) { }
			});

		} else if (action == GlobalVars.ACTION_REQUESTPICKUP) {
			doRequestPickUp(idOrder, position, viewToProcess, true, new Utils.InterfaceDone() {
				@Override public void onDone(String result, String extra1, String extra2) { }
			});
		//--------------------------------------------------------------------------------------------
		} else {
			// In this branch, ACTION_INPUTRESI moves the order to shipment, and any other action
			// counts as the seller rejecting it. The host is sent a different refresh for a new
			// order than for a need-to-ship order, and the row is then animated out using
			// viewToProcess.
			if (_platform.equals(GlobalVars.MP_Toped)) {
				JSONObject json;
				try {
					// Re-parses the stored JSON at the returned position, so the updated
					// order_status goes to the host as a full order string. A parse or index error
					// is only logged, and in that case the row is not removed.
					json = new JSONObject(_arrlistOrderan.get(position));

					if (action == GlobalVars.ACTION_INPUTRESI) {
						json.put("order_status", GlobalVars.toped_orderstatus_ordershipment);
						((Marketplace_ListPesanan) getActivity()).refreshlist_InputResi (position, json.toString());
					} else {
						if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
							json.put("order_status", GlobalVars.toped_orderstatus_orderrejectedbyseller);
							((Marketplace_ListPesanan) getActivity()).refreshlist_TolakOrderanPesananBaru (position, json.toString());
						} else {
							json.put("order_status", GlobalVars.toped_orderstatus_orderrejectedbyseller);
							((Marketplace_ListPesanan) getActivity()).refreshlist_TolakOrderanPerluKirim (position, json.toString());
						}
					}
					//------------------------------------------------------------------------
					removeListItem(viewToProcess, position);

				} catch (Exception e) {
					Log.e("MP_ListPesanan_Fragment", "Kirim>InputResi ERROR_1: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads one stage's rows. onPreExecute clears the list and opens the database. doInBackground
	 * builds arrHasil from _arrlistOrderan, and onPostExecute appends those rows to arrList, binds
	 * the adapter, and may start payment matching. Rows are collected in arrHasil, not in arrList,
	 * so the bound list does not change while it is being built.
	 */
	class BACKGROUNDCLOUD_ListOrderan extends CoroutinesAsyncTask<String, String, String>
	{
		/**
		 * A writable database is opened in onPreExecute, and doInBackground uses it for every
		 * query.
		 */
		DBHelper dbhelper = null;
		SQLiteDatabase db = null;
		Cursor cursor   = null,
				curvar  = null;
		ContentValues values = null;
		/**
		 * Each task instance starts with an empty arrHasil, so two refreshes never mix their
		 * collected rows.
		 */
		ArrayList<HashMap<String, String>> arrHasil = new ArrayList<HashMap<String, String>>();

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			Log.e("MP_Orderan_Fragment", _platform + " --- " + _tahapOrderan + " --- " + _arrlistOrderan.toString());

			// The spinner is stopped in onPostExecute: either right away, or after the saldo
			// history call returns.
			refreshLayout.setRefreshing(true);

			bADABELUMLUNAS = false;

			//-------------------------------------------------------------------------
			arrList.clear();
			// The adapter is null on the first load, because setListView has not created it yet.
			if (adapter != null)
				adapter.notifyDataSetChanged();

			//-------------------------------------------------------------------------
			dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			db = dbhelper.getWritableDatabase();
		}

		@Override
		public String doInBackground(String... params) {
			JSONObject json;
			// One pass per raw order. Orders that fail to parse are removed inside the catch
			// below, so i and the list size stay consistent.
			for (int i=0; i<_arrlistOrderan.size(); i++) {
				try {
					json = new JSONObject(_arrlistOrderan.get(i));

					// Only orders on the Toped platform produce rows; any other platform leaves
					// the tab empty.
					if (_platform.equals(GlobalVars.MP_Toped)) {
						// The status text defaults to the tab title and is replaced only for the
						// order_status codes checked below.
						String sStatusPesanan = _judulTab;
						String sIDOrder = json.getString("order_id");
						int nOrderStatus = json.getInt("order_status");

						String sNoInvoice = json.getString("invoice_ref_num");
						String sNamaPenerima = json.getJSONObject("recipient").getString("name"),
								sPropinsi = json.getJSONObject("recipient").getJSONObject("address").getString("province"),
								sServiceType = json.getJSONObject("logistics").getString("service_type"),
								sNamaJasaKirim = json.getJSONObject("logistics").getString("shipping_agency") + " - " + sServiceType;
						int nIDJasaKirim = json.getJSONObject("logistics").getInt("shipping_id");
						// An order counts as automatic-AWB when its shipping_id is in
						// GlobalVars.toped_shipper_id_awbotomatis. The send button then shows an
						// info box in place of opening the resi input screen.
						boolean bAWBOtomatis = Utils.contains(GlobalVars.toped_shipper_id_awbotomatis, nIDJasaKirim);

						if (nOrderStatus == GlobalVars.toped_orderstatus_waitingforpickup)
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_dikirim_menunggupickup);
						else if (nOrderStatus == GlobalVars.toped_orderstatus_ordershipment)
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_dikirim);
						else if (nOrderStatus == GlobalVars.toped_orderstatus_waitingresi)
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_dikirim_menunggustatusresi);
						else if (nOrderStatus == GlobalVars.toped_orderstatus_orderrejectedbyseller)
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_dibatalkanpenjual);
						else if (nOrderStatus == GlobalVars.toped_orderstatus_sellercancelorder)
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_dibatalkansistem);
						//----------------------------------------------------------------------------------------
						boolean bResiTidakValid = false;
						// The invalid-AWB code wins over the earlier status text and also sets
						// FIELD_RESITIDAKVALID, which hides the request-pickup button.
						if (nOrderStatus == GlobalVars.toped_orderstatus_invalidawb) {
							bResiTidakValid = true;
							sStatusPesanan = getResources().getString(R.string.marketplace_orderan_resitidakvalid);
						}
						//----------------------------------------------------------------------------------------
						String  sDeadline = json.getJSONObject("shipment_fulfillment").getString("confirm_shipping_deadline");
						// Orders still waiting to be accepted show the accept deadline; all other
						// orders show the confirm-shipping deadline.
						if (nOrderStatus==GlobalVars.toped_orderstatus_orderreadytoprocess)
							sDeadline = json.getJSONObject("shipment_fulfillment").getString("accept_deadline");
						// Works on fixed character positions in the deadline string: characters
						// 5–6 are the month, 8–9 the day and 11–15 the hour and minute. A month of
						// "03" selects bln[2]. English output is then month, day, "; ", time, and
						// other languages put the day first. A shorter string throws, and the
						// order is dropped.
						String  sDeadlineJam    = sDeadline.substring(11, 16),
								sDeadlineHari   = sDeadline.substring(8, 10),
								sDeadlineBulan  = sDeadline.substring(5, 7);
						int nDeadlineBulan = Integer.valueOf(sDeadlineBulan);
						sDeadline = bln[nDeadlineBulan-1];
						if (bEnglish)
							sDeadline = sDeadline + " " + sDeadlineHari + "" + "; " + sDeadlineJam;
						else
							sDeadline = sDeadlineHari + " " + sDeadline + "; " + sDeadlineJam;
						//----------------------------------------------------------------------------------------
						JSONArray jProducts = json.getJSONArray("products");
						// Only the first product describes the row; any further products appear
						// only as a count in FIELD_PRODUKLAIN.
						long    nIDChildren     = jProducts.getJSONObject(0).getLong("id");
						String	sNamaProduk     = jProducts.getJSONObject(0).getString("name"),
								sVariant        = "",
								sNamaFileLokalFoto  = "",
								sOriginalURL        = "";
						int		nQty            = jProducts.getJSONObject(0).getInt("quantity");
						//----------------------------------------------
						String sMPProduk = ",\"IDChildren\":" + nIDChildren + "}";
						// Finds the local item whose stored _mp_ JSON text contains
						// ,"IDChildren":<id>} – for id 123 that is ,"IDChildren":123} – so it
						// matches only where IDChildren is the last key of its object. Only the
						// first matching row is used.
						cursor = db.rawQuery("SELECT * FROM tbbarang WHERE _mp_ LIKE '%" + sMPProduk + "%'", null);
						Log.e("MP_Orderan_Fragment", "SELECT * FROM tbbarang WHERE _mp_ LIKE '%" + sMPProduk + "%'");
						if (cursor != null) {
							// When no local item matches, the photo name, URL and variant stay
							// empty, and the row shows the marketplace product name as it is.
							if (cursor.moveToFirst()) {
								String  sNamaBarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang")),
										sSatuan     = cursor.getString(cursor.getColumnIndexOrThrow("Satuan")),
										sMP         = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
								//----------------------------------------------
								Log.e("MP_Orderan_Fragment", "_mp_: " + sMP);
								try {
									// The default photo is IDFileLokal plus "-0", using the first
									// stored photo's URL. A variant entry whose IDChildren equals
									// the ordered product then switches to that variant's photo,
									// strips " - <variant>" from the product name, and fills
									// FIELD_VARIAN.
									JSONObject jData = new JSONObject(sMP);
									sNamaFileLokalFoto  = jData.getString("IDFileLokal") + "-0";
									sOriginalURL        = jData.getJSONArray("Foto").getJSONObject(0).getString("OriginalURL");
									JSONArray   jPenggunaMP     = jData.getJSONObject("Toped").getJSONArray("Varian"),
											jFotoMP         = null;
									for (int x = 0; x < jPenggunaMP.length(); x++) {
										long nIDVarian = jPenggunaMP.getJSONObject(x).getLong("IDChildren");
										String sNamaVarian = jPenggunaMP.getJSONObject(x).getString("NamaVarian");
										if (nIDVarian == nIDChildren) {
											jFotoMP = jData.getJSONObject("Varian").getJSONArray("Foto");
											for (int y = 0; y < jFotoMP.length(); y++) {
												String namavarian = jFotoMP.getJSONObject(y).getString("NamaVarian");
												// The variant name is lowercased before the
												// comparison, so a stored photo name matches only if
												// it is already in lowercase.
												if (sNamaVarian.toLowerCase().equals(namavarian)) {
													sNamaFileLokalFoto = jData.getString("IDFileLokal") + "-" + namavarian;
													sOriginalURL = jFotoMP.getJSONObject(y).getString("OriginalURL");
													break;
												}
											}
											//----------------------------------------------
											sNamaProduk = sNamaProduk.replace(" - " + sNamaVarian, "");
											// A name with a comma is a two-level variant. It is
											// matched against Varian1 + "," + Varian2 rows of
											// tbbarangvarian for the same item and unit, and shown
											// as "Varian1 | Varian2". For example, "Merah,XL"
											// becomes "Merah | XL". If no row matches,
											// FIELD_VARIAN stays empty.
											if (sNamaVarian.contains(",")) {
												curvar = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(sNamaBarang)
																		+ "' AND Satuan='" + Utils.valid(sSatuan) + "'", null);
												if (curvar != null) {
													if (curvar.moveToFirst()) {
														do {
															String  sVarian1 = curvar.getString(curvar.getColumnIndexOrThrow("Varian1")),
																	sVarian2 = curvar.getString(curvar.getColumnIndexOrThrow("Varian2"));
															if ((sVarian1 + "," + sVarian2).equals(sNamaVarian)) {
																sVariant = sVarian1 + " | " + sVarian2;
																break;
															}
														} while (curvar.moveToNext());
													}
												}
												curvar.close();
											} else
												sVariant = sNamaVarian;
										}
									}
								} catch (Exception e) {
									// Any key missing from the stored _mp_ JSON keeps whatever
									// photo and variant values were set before the failure, and
									// the order is still listed.
									Log.e("MP_Orderan_Fragment", "ERROR_1: " + e.getMessage());
								}
							}
						}
						//----------------------------------------------
						cursor.close();
						//-------------------------------------------------------------------------------
						Log.e("MP_Orderan_Fragment", sNamaProduk + " --- " + "Foto: " + sNamaFileLokalFoto + " --- " + sOriginalURL);
						// The photo is downloaded only when the local file is not there yet. It is
						// fetched at 720×720, and the file extension is taken from the text after
						// the last dot of the URL, so a URL ending in "photo.jpg" is saved with
						// "jpg". A failed download is only logged.
						File file = Utils.getFile(getActivity(), sNamaFileLokalFoto);
						if (file.exists() == false) {   // Kalau belum terdownload ...
							try {
								Bitmap foto = new HTTPConn().getImage(sOriginalURL, 720, 720);
								if (foto != null) {
									Log.e("MP_Orderan_Fragment", "LoadFotoVarian: " + sOriginalURL + " --- " + sNamaFileLokalFoto);
									File mediaStorageDir = new File (getActivity().getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
									if (!mediaStorageDir.exists())
										mediaStorageDir.mkdir();
									//----------------------------------------------
									String extension = sOriginalURL.substring(sOriginalURL.lastIndexOf(".")+1);
									// The marketplace folder under the app's external files
									// directory is created first if it does not exist, then the
									// bitmap is saved there.
									Utils.saveBitmap(getActivity(), foto, GlobalVars.strMarketplace, sNamaFileLokalFoto + "." + extension);
								}
							} catch (Exception e) {
								Log.e("Varian", "LoadFotoVarian err: " + e.getMessage());
							}
						}
						//-------------------------------------------------------------------------------
						final String sNoInvoice_ = sNoInvoice;
						final HashMap<String, String> map = new HashMap<String, String>();
						map.put(FIELD_STATUSPESANAN, sStatusPesanan);
						map.put(FIELD_DEADLINE, sDeadline);
						map.put(FIELD_IDORDER, sIDOrder);
						map.put(FIELD_NOINVOICE, sNoInvoice_);
						map.put(FIELD_NAMAPENERIMA, sNamaPenerima);
						map.put(FIELD_NAMAPRODUK, sNamaProduk);
						map.put(FIELD_VARIAN, sVariant);
						map.put(FIELD_QTY, "x" + nQty);
						// With more than one product, the row shows "+N" followed by the resource
						// text, where N is the product count minus one. With more than two
						// products the word is made plural; for example, three products give "+2
						// products" in English.
						if (jProducts.length()>1) {
							String produklainya = getResources().getString(R.string.marketplace_orderan_produklain);
							if (jProducts.length()>2)
								produklainya = produklainya.replace("product", "products").replace("producto", "productos");
							map.put(FIELD_PRODUKLAIN, "+" + (jProducts.length()-1) + " " + produklainya);
						}
						//----------------------------------------------
						map.put(FIELD_PROPINSI, sPropinsi);
						map.put(FIELD_NAMAJASAKIRIM, sNamaJasaKirim);
						map.put(FIELD_IDJASAKIRIM, nIDJasaKirim + "");
						// FIELD_RPU is set to the tag only when the shipper id is in the
						// request-pickup list; the adapter and the batch menu compare against that
						// tag.
						if (Utils.contains(GlobalVars.toped_shipper_id_requestpickupable, nIDJasaKirim))
							map.put(FIELD_RPU, GlobalVars.tagRPU);
						else
							map.put(FIELD_RPU, "");
						map.put(FIELD_AWBOTOMATIS, bAWBOtomatis ? "1" : "0");
						map.put(FIELD_RESITIDAKVALID, bResiTidakValid ? "1" : "0");
						//----------------------------------------------
						map.put(FIELD_NAMAFILELOKAL, sNamaFileLokalFoto);
						map.put(FIELD_ORIGINALURL, sOriginalURL);
						//----------------------------------------------
						map.put(FIELD_PILIH, "0");
						//----------------------------------------------
						String  sAdaBayar = "0";
						// Every flag starts at "0", and the nota lookup below raises only the
						// flags that apply.
						map.put(FIELD_ADAENOTA, "0");
						map.put(FIELD_SUDAHCETAK, "0");
						//---------------------------------------------
						// Kalau sudah jadi nota ...
						cursor = db.rawQuery("SELECT * FROM tbjual WHERE NoNota=?", new String[]{sNoInvoice_});
						// An existing tbjual row whose NoNota equals the invoice means an e-nota
						// already exists. In the completed stage, the nota counts as paid only
						// when Total equals Bayar exactly as doubles; otherwise bADABELUMLUNAS is
						// set. In the need-to-ship stage, a non-zero CetakLabel in the nota's _mp_
						// JSON marks the label as printed.
						if (cursor != null && cursor.moveToFirst()) {
							map.put(FIELD_ADAENOTA, "1");
							//---------------------------------------------
							// Kalau hanya di Tahap Pesanan selesai ...
							if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
								if (cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))==cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"))) {
									sAdaBayar = "1";

								} else {
									bADABELUMLUNAS = true;
								}
							//---------------------------------------------
							// Kalau hanya di Tahap Pesanan perlu kirim ...
							} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
								// A nota without _mp_ JSON, or without a CetakLabel key, leaves
								// FIELD_SUDAHCETAK at "0".
								try {
									String sMP_nota = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
									Log.e("MP_ListPesanan_Fragment", "Nota _mp_: " + sMP_nota);

									JSONObject jMPData = new JSONObject(sMP_nota);
									if (jMPData.getInt("CetakLabel")!=0)
										map.put(FIELD_SUDAHCETAK, "1");
								} catch (Exception e) {
								}
							}
						//---------------------------------------------------
						} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
							// Belum jadi nota di tahap selesai, bikin notanya sekarang
							Utils.BikinNota(getActivity(), _platform, _arrlistOrderan.get(i), new Utils.InterfaceDone() {
								// Runs when BikinNota has created the nota for a completed order
								// that had none. It writes into the same map object that was added
								// to arrHasil, so its changes reach the row on the next redraw,
								// whenever the callback arrives.
								@Override
								public void onDone(String result, String extra1, String extra2) {
									map.put(FIELD_NOINVOICE, sNoInvoice_);
									map.put(FIELD_ADAENOTA, "1");

									bADABELUMLUNAS = true;
								}
							});
						}
						cursor.close();
						//---------------------------------------------------
						map.put(FIELD_ADABAYAR, sAdaBayar);
						// Rows are added only for the Toped platform. Any exception while reading
						// an order skips that order alone, and drops it from _arrlistOrderan too,
						// so a row's position still indexes its own order there.
						arrHasil.add(map);
					}
				} catch (Exception e) {
					Log.e("MP_Orderan_Fragment", "ERROR_2: " + e.getMessage());
					_arrlistOrderan.remove(i--);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Appends the rows to the shared list and builds a new adapter. Only after that do
			// rows become visible and clickable.
			arrList.addAll(arrHasil);
			setListView();
			//-------------------------------------------------------------------------------
			if (bADABELUMLUNAS) {
				// calendarDari is read from the hosting activity and gives the start point for the
				// saldo history request.
				Calendar    calendarDari = ((Marketplace_ListPesanan) getActivity()).calendarDari;
				new Utils.BACKGROUNDCLOUD_GetSaldoHistory(getContext(), _platform, calendarDari, 1, new Utils.InterfaceDone() {
					@Override
					public void onDone(String result, String extra1, String extra2) {
						// After an "OK" reply, settlement is tried for the invoice of every row,
						// not only the unpaid ones. Each success callback marks its own row paid
						// through the captured index finalI.
						if (result.equals("OK")) {
							for (int i=0; i<arrList.size(); i++) {
								String  sNoNota = arrList.get(i).get(FIELD_NOINVOICE);
								Log.e("MP_ListPesanan_Fragment", "BAYARIN noNota: " + sNoNota);
								final int finalI = i;
								Utils.LunasiNotaMarketplace(getActivity(), _platform, sNoNota, new Utils.InterfaceDone() {
									@Override
									public void onDone(String result, String extra1, String extra2) {
										arrList.get(finalI).put(FIELD_ADABAYAR, "1");
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
						// The spinner stops whatever the saldo reply was, but
						// LunasiNotaMarketplace callbacks can still arrive afterwards and update
						// rows.
						refreshLayout.setRefreshing(false);
					}
				}).execute();
				//-------------------------------------------------------------------------------
			} else
				refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Binds the row maps to the row layout. For each index, fields[i] becomes the text of
	 * views[i], and some field names also drive extra widgets. Handlers read labels that were
	 * filled earlier in the same pass, so the order of the arrays matters.
	 */
	private class ListOrderanAdapter extends BaseAdapter {
		private Fragment fragment;
		private ArrayList<HashMap<String, String>> lists;
		private String[] fields;
		private int[] views;
		int layout;

		public ListOrderanAdapter(Fragment fragment, ArrayList<HashMap<String, String>> lists, int layout,
		                          String[] fields, int[] views) {
			this.fragment = fragment;
			this.lists = lists;
			this.fields = fields;
			this.views = views;
			this.layout = layout;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		/**
		 * Returns the position itself and not the row map; no code in this class reads the item.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused. Every branch below sets the visibility of its own
			// widgets again, so state left from an earlier row does not carry over.
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = convertView;
			if (convertView == null) itemView = inflater.inflate(layout, null);
			HashMap<String, String> map = new HashMap<String, String>();
			map = lists.get(position);
			for (int i = 0; i < views.length; i++) {
				// Every id in views must be a TextView. A key missing from the map gives a null
				// text, which the TextView shows as empty; this happens for FIELD_PRODUKLAIN on
				// single-product orders.
				TextView txt = itemView.findViewById(views[i]);
				txt.setText(map.get(fields[i]));
				//---------------------------------------------------------------
				if (fields[i].equals(FIELD_IDORDER)) {
					// Deadline widgets are hidden first and shown again only for new and
					// need-to-ship orders, which get a red or yellow badge. The other stages only
					// change the colour of the status bar.
					TextView lblBatasRespon = itemView.findViewById(R.id.lblBatasRespon),
							lblDeadline     = itemView.findViewById(R.id.lblDeadline);
					ImageView   imgJam      = itemView.findViewById(R.id.imgJam);

					lblBatasRespon.setVisibility(View.INVISIBLE);
					lblDeadline.setVisibility(View.INVISIBLE);
					imgJam.setVisibility(View.INVISIBLE);

					if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
						ImageView imgBarStatus  = itemView.findViewById(R.id.imgBarStatus);
						imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_green));
						//----------------------------------------------
						lblDeadline.setBackground(getResources().getDrawable(R.drawable.border_rounded_red));
						//----------------------------------------------
						lblBatasRespon.setVisibility(View.VISIBLE);
						lblDeadline.setVisibility(View.VISIBLE);
						imgJam.setVisibility(View.VISIBLE);

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
						ImageView imgBarStatus  = itemView.findViewById(R.id.imgBarStatus);
						imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_yellow));
						//----------------------------------------------
						lblDeadline.setBackground(getResources().getDrawable(R.drawable.border_rounded_yellow));
						//----------------------------------------------
						lblBatasRespon.setVisibility(View.VISIBLE);
						lblDeadline.setVisibility(View.VISIBLE);
						imgJam.setVisibility(View.VISIBLE);

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKIRIM)) {
						ImageView imgBarStatus  = itemView.findViewById(R.id.imgBarStatus);
						imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_yellow));

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
						ImageView imgBarStatus  = itemView.findViewById(R.id.imgBarStatus);
						imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_gray));

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {
						ImageView imgBarStatus  = itemView.findViewById(R.id.imgBarStatus);
						imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_gray));
					}
				//---------------------------------------------------------------
				} else if (fields[i].equals(FIELD_AWBOTOMATIS)) {
					// These labels are read off the row here because FIELD_IDORDER,
					// FIELD_IDJASAKIRIM, FIELD_RPU and FIELD_RESITIDAKVALID come before
					// FIELD_AWBOTOMATIS in setListView's arrays, so their text is already filled
					// in this pass.
					TextView lblIDOrder = itemView.findViewById(R.id.lblIDOrder),
							lblIDJasaKirim      = itemView.findViewById(R.id.lblIDJasaKirim),
							lblRPU              = itemView.findViewById(R.id.lblRPU),
							lblAWBOtomatis      = itemView.findViewById(R.id.lblAWBOtomatis),
							lblResiTidakValid   = itemView.findViewById(R.id.lblResiTidakValid);

					final String sIDOrder = lblIDOrder.getText().toString(),
							sIDJasaKirim = lblIDJasaKirim.getText().toString(),
							sRPU = lblRPU.getText().toString(),
							sAWBOtomatis = lblAWBOtomatis.getText().toString(),
							sResiTidakValid = lblResiTidakValid.getText().toString();

					TextView    btnTerimaPesanan        = itemView.findViewById(R.id.btnTerimaPesanan),
							btnKirimPesanan         = itemView.findViewById(R.id.btnKirimPesanan),
							btnRequestPickup        = itemView.findViewById(R.id.btnRequestPickup);
					// All three action buttons start hidden, and only the one that fits the stage
					// is shown again. In selection mode each of them stays hidden.
					btnTerimaPesanan.setVisibility(View.GONE);
					btnKirimPesanan.setVisibility(View.GONE);
					btnRequestPickup.setVisibility(View.GONE);

					final View finalConvertView = itemView;
					// Accepting creates the e-nota first and then calls the accept API with
					// animation, using this row's view for the slide-out.
					if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
						if (bModePilih==false)
							btnTerimaPesanan.setVisibility(View.VISIBLE);

						btnTerimaPesanan.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								doBikinNota(position);
								doTerimaPesanan(sIDOrder, position, finalConvertView, true, new Utils.InterfaceDone() {
									@Override public void onDone(String result, String extra1, String extra2) { }
								});
							}
						});

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
						// A request-pickup courier gets the pickup button, except when the resi is
						// invalid. Its click creates the nota and then opens a confirmation sheet.
						if (sRPU.equals(GlobalVars.tagRPU)) {
							if (sResiTidakValid.equals("1")==false && bModePilih==false)
								btnRequestPickup.setVisibility(View.VISIBLE);

							btnRequestPickup.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									doBikinNota(position);
									dialogRequestPickUp(getActivity(), sIDOrder, position, finalConvertView);
								}
							});

						} else {
							// Other couriers get the send button. Its click first creates the
							// nota, then either shows the automatic-AWB info box or opens
							// Marketplace_InputResi, whose result goes to simpanRespon.
							if (bModePilih==false)
								btnKirimPesanan.setVisibility(View.VISIBLE);

							btnKirimPesanan.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									doBikinNota(position);
									if (sAWBOtomatis.equals("1")) {
										Utils.KotakInfo(getActivity(), getResources().getString(R.string.marketplace_orderan_awbotomatis_konfirmotomatis),
												getResources().getString(R.string.marketplace_orderan_awbotomatis),
												new Utils.InterfaceKotakInfo() {
													@Override
													public void onclickOK() { }
												});

									} else {
										// Stored before launching Marketplace_InputResi, so that
										// simpanRespon removes this row when the resi result comes
										// back.
										viewToProcess = finalConvertView;
										Intent intent = new Intent(getActivity(), Marketplace_InputResi.class);
										intent.putExtra("_platform", _platform);
										intent.putExtra("_idOrder", sIDOrder);
										Log.e("MP_ListPesanan_Fragment", "KirimPesanan position: " + position);
										intent.putExtra("_position", position);
										resultLauncherInputResi.launch(intent);
									}
								}
							});
						}
					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKIRIM)) {

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKOMPLAIN)) {

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {

					} else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {

					}
				//---------------------------------------------------------------
				} else if (fields[i].equals(FIELD_NAMAFILELOKAL)) {
					// The photo is decoded from the local file on every bind. If the file is
					// missing or cannot be decoded, decodeFile returns null and the image is
					// cleared.
					Bitmap bmpProduk = BitmapFactory.decodeFile(Utils.getFile(getActivity(), map.get(fields[i]).trim()).getAbsolutePath());
					ImageView imgProduk = (ImageView) itemView.findViewById(R.id.imgProduk);
					imgProduk.setImageBitmap(bmpProduk);
				//---------------------------------------------------------------
				} else if (fields[i].equals(FIELD_ADAENOTA)) {
					TextView    lblNoInvoice    = (TextView)    itemView.findViewById(R.id.lblNoInvoice);
					ImageView   imgENota        = (ImageView)   itemView.findViewById(R.id.imgENota),
							imgENotaOff     = (ImageView)   itemView.findViewById(R.id.imgENotaOff);

					// Cancelled orders hide both nota icons. Otherwise only imgENota changes with
					// the flag, and imgENotaOff keeps the visibility set in the layout.
					if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {
						imgENota.setVisibility(View.GONE);
						imgENotaOff.setVisibility(View.GONE);

					} else {
						if (map.get(fields[i]).equals("0")) {
							imgENota.setVisibility(View.GONE);

						} else {
							imgENota.setVisibility(View.VISIBLE);
						}
					}

					// Tapping the "no nota" icon creates the nota, except for cancelled orders.
					imgENotaOff.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)==false)
								doBikinNota(position);
						}
					});

					// Opens the existing nota: it finds the tbjual row by the invoice shown on the
					// row, then starts InputNota with that row's _no, Username and KodeCabang. If
					// no row matches, nothing happens.
					imgENota.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
							SQLiteDatabase db = dbhelper.getWritableDatabase();

							String  sNoInvoice  = lblNoInvoice.getText().toString(),
									sNoNota     = "",
									sUsername   = "",
									sKodeCabang = "";
							Log.e("LihatNota", "SELECT * FROM tbjual WHERE NoNota='" + sNoInvoice + "'");
							Cursor cursor = db.rawQuery("SELECT * FROM tbjual WHERE NoNota=?", new String[]{sNoInvoice});
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									sNoNota     = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
									sUsername   = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
									sKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
									//----------------------------------------------------------------------------------
									// Buka e-Nota ...
									Intent intent   = new Intent(getActivity(), InputNota.class);
									intent.putExtra("_no", sNoNota);
									intent.putExtra("_username", sUsername);
									intent.putExtra("_kodecabang", sKodeCabang);
									startActivity(intent);
								}
							}
						}
					});
				} else if (fields[i].equals(FIELD_ADABAYAR)) {
					// The paid icon is used only in the completed stage, and is shown when
					// FIELD_ADABAYAR is "1".
					ImageView imgBayar = (ImageView) itemView.findViewById(R.id.imgBayar);
					if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
						if (map.get(fields[i]).equals("0"))
							imgBayar.setVisibility(View.GONE);
						else
							imgBayar.setVisibility(View.VISIBLE);

					} else
						imgBayar.setVisibility(View.GONE);
				} else if (fields[i].equals(FIELD_SUDAHCETAK)) {
					// Only the need-to-ship stage sets the printed icon, which shows for any value
					// other than "0".
					if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
						ImageView imgBarStatus = (ImageView) itemView.findViewById(R.id.imgSudahCetak);
						if (map.get(fields[i]).equals("0")==false)
							imgBarStatus.setVisibility(View.VISIBLE);
						else
							imgBarStatus.setVisibility(View.GONE);
					}
				//---------------------------------------------------------------
				} else if (fields[i].equals(FIELD_PILIH)) {
					ImageView   imgBarStatus    = itemView.findViewById(R.id.imgBarStatus);
					CheckBox    chkPilih        = itemView.findViewById(R.id.chkPilih);

					// The listener is removed before setChecked. Otherwise, restoring the state
					// from the map would fire a listener left on a recycled view and write to that
					// older row's position.
					chkPilih.setOnCheckedChangeListener(null);
					if (map.get(fields[i]).trim().equals("1"))
						chkPilih.setChecked(true);
					else
						chkPilih.setChecked(false);

					if (bModePilih) {
						chkPilih.setVisibility(View.VISIBLE);
						imgBarStatus.setVisibility(View.GONE);
					} else {
						chkPilih.setVisibility(View.GONE);
						imgBarStatus.setVisibility(View.VISIBLE);
					}
					// A user's tap stores the new state in this row's map, redraws the list, and
					// updates the count and the bottom panel.
					chkPilih.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							arrList.get(position).put(FIELD_PILIH, isChecked ? "1":"0");
							adapter.notifyDataSetChanged();
							infoJumlahPesanan();
						}
					});
				}
			}
			return itemView;
		}
	}

	private void setListView () {
		// Builds a new adapter each time and stores it in the field as well. The field and label
		// arrays must be the same length and in matching order, because the adapter pairs them by
		// index and some handlers depend on earlier fields being bound first.
		ListOrderanAdapter adapter = this.adapter = new ListOrderanAdapter(this, arrList, R.layout.listview_marketplace_listorderan,
				new String[]{FIELD_STATUSPESANAN, FIELD_NAMAFILELOKAL, FIELD_ORIGINALURL, FIELD_DEADLINE, FIELD_IDORDER,
						FIELD_NOINVOICE, FIELD_NAMAPENERIMA, FIELD_NAMAPRODUK, FIELD_VARIAN, FIELD_QTY, FIELD_PRODUKLAIN,
							FIELD_NAMAJASAKIRIM, FIELD_IDJASAKIRIM, FIELD_RPU, FIELD_RESITIDAKVALID, FIELD_AWBOTOMATIS, FIELD_PROPINSI,
								FIELD_ADAENOTA, FIELD_ADABAYAR, FIELD_SUDAHCETAK, FIELD_PILIH},
				new int[]{R.id.lblStatusPesanan, R.id.lblNamaFileLokal, R.id.lblOriginalURL, R.id.lblDeadline, R.id.lblIDOrder,
						R.id.lblNoInvoice, R.id.lblNamaPenerima, R.id.lblNamaProduk, R.id.lblVarian, R.id.lblQty, R.id.lblProdukLainnya,
							R.id.lblNamaJasaKirim, R.id.lblIDJasaKirim, R.id.lblRPU, R.id.lblResiTidakValid, R.id.lblAWBOtomatis,
								R.id.lblPropinsi, R.id.lblAdaENota, R.id.lblAdaBayar, R.id.lblSudahCetak, R.id.lblPilih});
		lvOrderan.setAdapter(adapter);
		this.adapter.notifyDataSetChanged();
	}

	protected void removeListItem(View view, int position) {
		// The slide-out runs on the given view, and arrList is changed only when the 600 ms delay
		// ends. The position removed is the one passed in at call time.
		final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_right);
		view.startAnimation (animation);

		// The header count is refreshed after the removal so it matches the shortened list.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				Log.e("removeListItem", "position: " + position);
				arrList.remove(position);
				adapter.notifyDataSetChanged();
				animation.cancel();
				infoJumlahPesanan();
			}
		}, 600);
	}

	/**
	 * Accepts the order through the marketplace API. It does nothing on other platforms, and on
	 * success it updates the raw JSON, tells the host, and removes the row. interfaceDone is
	 * called only on success, so a failed accept ends a batch run by sekaligusTerimaPesanan.
	 */
	private void doTerimaPesanan (String sIDOrder, int position, View finalConvertView, boolean bAnim, Utils.InterfaceDone interfaceDone) {
		Log.e("MP_ListPesanan_Fragment", "TerimaPesanan");
		if (_platform.equals(GlobalVars.MP_Toped))
			new Utils.BACKGROUNDCLOUD_AcceptOrder(getActivity(), GlobalVars.MP_Toped, sIDOrder, new Utils.InterfaceDone() {
				@Override
				public void onDone(String result, String extra1, String extra2) {
					Log.e("MP_ListPesanan_Fragment", "TerimaPesanan sRes: " + result);
					if (_platform.equals(GlobalVars.MP_Toped)) {
						try {
							JSONObject jData = new JSONObject(result);
							//----------------------------------------------
							JSONObject jHeader = jData.getJSONObject("header");
							String  sErrorCode  = "",
									sReason     = "",
									sMessages   = "";
							// Missing header keys leave the strings empty, and an empty error code
							// is treated as no error.
							try {
								sErrorCode = jHeader.getString("error_code");
								sReason = jHeader.getString("reason");
								sMessages = jHeader.getString("messages");
							} catch (Exception e) {
							}
							//----------------------------------------------
							if (sErrorCode.isEmpty() == false)
								Toast.makeText(getActivity(), "Error: " + sMessages, Toast.LENGTH_LONG).show();
							else {
								String success = jData.getString("data");
								// Success means the data field, lowercased, equals
								// GlobalVars.res_success. Any other value leaves the row in place
								// without a message.
								if (success.toLowerCase().equals(GlobalVars.res_success)) {
									try {
										// The stored JSON gets the seller-accepted status before
										// it is sent to the host's refreshlist_TerimaPesanan.
										JSONObject json = new JSONObject(_arrlistOrderan.get(position));
										json.put("order_status", GlobalVars.toped_orderstatus_selleracceptorder);
										//------------------------------------
										((Marketplace_ListPesanan) getActivity()).refreshlist_TerimaPesanan (position, json.toString());

										//------------------------------------
										viewToProcess = finalConvertView;
										// With animation, the row slides out and is removed 600 ms
										// later. Without it, the row is removed at once, which the
										// batch loop needs so the next selected row has already
										// moved up.
										if (bAnim)
											removeListItem(viewToProcess, position);
										else {
											arrList.remove(position);
											adapter.notifyDataSetChanged();
											infoJumlahPesanan();
										}
										//------------------------------------
										interfaceDone.onDone("", "", "");
										//------------------------------------
										Log.e("MP_ListPesanan_Fragment", "TerimaPesanan _arrListOrderan: " + position + " --- " + _arrlistOrderan);

									} catch (Exception e) {
										Log.e("MP_ListPesanan_Fragment", "TerimaPesanan ERROR_2: " + e.getMessage());
									}
								}
							}
						} catch (Exception e) {
							Log.e("MP_ListPesanan_Fragment", "TerimaPesanan ERROR_1: " + e.getMessage());
						}
					}
				}
			}).execute();
	}

	/**
	 * Requests a courier pickup. The flow matches doTerimaPesanan, except that success means a
	 * non-empty order_id in the data object and the stored status becomes waiting-for-pickup.
	 */
	private void doRequestPickUp (String sIDOrder, int position, View finalConvertView, boolean bAnim, Utils.InterfaceDone interfaceDone) {
		Log.e("MP_ListPesanan_Fragment", "RequestPickup");
		if (_platform.equals(GlobalVars.MP_Toped))
			new Utils.BACKGROUNDCLOUD_RequestPickup(getActivity(), GlobalVars.MP_Toped, sIDOrder, new Utils.InterfaceDone() {
				@Override
				public void onDone(String result, String extra1, String extra2) {
					Log.e("MP_ListPesanan_Fragment", "RequestPickup sRes: " + result);
					if (_platform.equals(GlobalVars.MP_Toped)) {
						try {
							JSONObject jData    = new JSONObject(result);
							//----------------------------------------------
							JSONObject jHeader = jData.getJSONObject("header");
							String  sErrorCode  = "",
									sReason     = "",
									sMessages   = "";
							try {
								sErrorCode = jHeader.getString("error_code");
								sReason = jHeader.getString("reason");
								sMessages = jHeader.getString("messages");
							} catch (Exception e) {
							}
							//----------------------------------------------
							if (sErrorCode.isEmpty() == false)
								Toast.makeText(getActivity(), "Error: " + sMessages, Toast.LENGTH_LONG).show();
							else {
								JSONObject  jOrder      = jData.getJSONObject("data");
								// A data object without order_id throws here, and the outer catch
								// only logs it.
								String      success     = jOrder.getString("order_id");
								if (success.isEmpty() == false) {
									try {
										JSONObject json = new JSONObject(_arrlistOrderan.get(position));
										json.put("order_status", GlobalVars.toped_orderstatus_waitingforpickup);
										//------------------------------------
										((Marketplace_ListPesanan) getActivity()).refreshlist_RequestPickup (position, json.toString());

										//------------------------------------
										viewToProcess = finalConvertView;
										if (bAnim)
											removeListItem(viewToProcess, position);
										else {
											arrList.remove(position);
											adapter.notifyDataSetChanged();
											infoJumlahPesanan();
										}
										//------------------------------------
										interfaceDone.onDone("", "", "");
										//------------------------------------
										Log.e("MP_ListPesanan_Fragment", "RequestPickup _arrListOrderan: " + position + " --- " + _arrlistOrderan);

									} catch (Exception e) {
										Log.e("MP_ListPesanan_Fragment", "RequestPickup ERROR_2: " + e.getMessage());
									}
								}
							}
						} catch (Exception e) {
							Log.e("MP_ListPesanan_Fragment", "RequestPickup ERROR_1: " + e.getMessage());
						}
					}
				}
			}).execute();
	}

	/**
	 * Creates an e-nota from the raw order JSON at this position, and when it is done flags the
	 * row at that same position and redraws.
	 */
	private void doBikinNota (int position) {
		Utils.BikinNota(getActivity(), GlobalVars.MP_Toped, _arrlistOrderan.get(position), new Utils.InterfaceDone() {
			@Override
			public void onDone(String result, String extra1, String extra2) {
				arrList.get(position).put(FIELD_ADAENOTA, "1");
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Updates the header only for the new-order and need-to-ship stages; in every other stage the
	 * header widgets stay as they were.
	 */
	private void infoJumlahPesanan () {
		if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU) || _tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
			if (_arrlistOrderan.size()>0) {
				int nJumlahPesanan = 0;
				// In selection mode, the count is the number of selected rows, and the select-all
				// box is checked when every row is selected. The bottom action panel shows once at
				// least one row is selected. Outside selection mode, the count is the number of
				// raw orders.
				if (bModePilih) {
					nJumlahPesanan = 0;
					for (int i=0; i<arrList.size(); i++)
						if (arrList.get(i).get(FIELD_PILIH).equals("1"))
							nJumlahPesanan++;
					if (nJumlahPesanan==arrList.size())
						chkPilihSekaligus.setChecked(true);
					else
						chkPilihSekaligus.setChecked(false);
					if (nJumlahPesanan==0)
						panelBawah.setVisibility(View.GONE);
					else
						panelBawah.setVisibility(View.VISIBLE);
				} else
					nJumlahPesanan = _arrlistOrderan.size();
				//----------------------------------------------------------
				String  sJumlahPesanan = nJumlahPesanan > 1 ? getResources().getString(R.string.marketplace_orderan_jumlahpesanan_lebihdari1).replace("xxx", nJumlahPesanan+""):
								getResources().getString(R.string.marketplace_orderan_jumlahpesanan).replace("xxx", nJumlahPesanan+"");
				// The plural string is used above one, with its "xxx" placeholder replaced; three
				// selected orders give the plural text with "3".
				lblJumlahPesanan.setText(sJumlahPesanan);
				lblJumlahPesanan.setVisibility(View.VISIBLE);
				lblPilihSekaligus.setVisibility(View.VISIBLE);
				hr.setVisibility(View.VISIBLE);
			} else {
				lblJumlahPesanan.setVisibility(View.GONE);
				lblPilihSekaligus.setVisibility(View.GONE);
				hr.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Confirmation sheet for a single pickup. Its courier and invoice text are copied from the row
	 * view's labels, so the view passed in must be the row that was clicked.
	 */
	private void dialogRequestPickUp (Activity activity, String sIDOrder, int position, View finalConvertView) {
		Dialog dialog   = new BottomSheetDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_marketplace_requestpickup);
		// The sheet is stretched to the full screen width in pixels, with height fitted to its
		// content.
		int     width   = activity.getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();

		//------------------------------------------------------------------------------------------
		TextView txtNamaKurir   = dialog.findViewById(R.id.txtNamaKurir),
				txtTipeKirim    = dialog.findViewById(R.id.txtTipeKirim),
				txtNoInvoice    = dialog.findViewById(R.id.txtNoInvoice),
				btnRequestPickUp= dialog.findViewById(R.id.btnRequestPickUp);
		TextView    lblNamaJasaKirim    = finalConvertView.findViewById(R.id.lblNamaJasaKirim),
				lblNoInvoice        = finalConvertView.findViewById(R.id.lblNoInvoice);
		txtNamaKurir.setText(lblNamaJasaKirim.getText().toString());
		txtNoInvoice.setText(lblNoInvoice.getText().toString());
		//----------------------------------------------
		btnRequestPickUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doRequestPickUp(sIDOrder, position, finalConvertView, true, new Utils.InterfaceDone() {
					@Override public void onDone(String result, String extra1, String extra2) { }
				});
			}
		});
	}

	/**
	 * The batch menu for new orders has a single entry, which accepts every selected row starting
	 * from row 0.
	 */
	private void dialogAturSekaligus_PesananBaru (Activity activity) {
		Dialog dialog   = new BottomSheetDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
		int     width   = activity.getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();

		//------------------------------------------------------------------------------------------
		final ListView  lvLainnya       = (ListView) dialog.findViewById(R.id.lvLainnya);
		TextView        lblJudul        = dialog.findViewById(R.id.lblJudul);
		lblJudul.setText(getResources().getString(R.string.marketplace_orderan_atursekaligus));
		lblJudul.setVisibility(View.VISIBLE);
		//-----------------------------------------------------------------------------------------
		final String[] arr = {getResources().getString(R.string.marketplace_orderan_terimapesanan)};
		ArrayList<HashMap<String, String>> arrItem = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		for (int i = 0; i < arr.length; i++) {
			map = new HashMap<String, String>();
			map.put("Item", arr[i]);
			arrItem.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, arrItem, R.layout.listview_marketplace_orderan_lainnya,
				new String[]{"Item"},
				new int[]{R.id.lblLainnya});
		lvLainnya.setAdapter(adapter);
		//----------------------------------------------------------------------------------------
		lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id){
				// Dismissing the sheet before the batch starts keeps it from staying open while
				// requests run.
				if (position==0) {
					dialog.dismiss();
					//----------------------------------------------
					sekaligusTerimaPesanan (0);
				}
			}
		});
	}

	/**
	 * Builds the batch menu for need-to-ship orders: print labels is always first, request pickup
	 * is added only when a selected row has the pickup tag, and make nota is always last.
	 */
	private void dialogAturSekaligus_PerluKirim (Activity activity) {
		Dialog dialog   = new BottomSheetDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
		int     width   = activity.getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();

		//------------------------------------------------------------------------------------------
		final ListView  lvLainnya       = (ListView) dialog.findViewById(R.id.lvLainnya);
		TextView        lblJudul        = dialog.findViewById(R.id.lblJudul);
		lblJudul.setText(getResources().getString(R.string.marketplace_orderan_atursekaligus));
		lblJudul.setVisibility(View.VISIBLE);
		//-----------------------------------------------------------------------------------------
		final String[] arr = {  getResources().getString(R.string.marketplace_orderan_cetaklabel),
								getResources().getString(R.string.marketplace_orderan_requestpickup),
								getResources().getString(R.string.marketplace_orderan_bikinnota)};
		ArrayList<HashMap<String, String>> arrItem = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		map = new HashMap<String, String>();
		map.put("Item", arr[0]);
		arrItem.add(map);
		//-----------------------------------------------------------------------------------------
		boolean bAdaRPU = false;
		// The search stops at the first selected row that carries the pickup tag; one is enough to
		// offer the pickup entry.
		for (int i=0; i<arrList.size(); i++)
			if (arrList.get(i).get(FIELD_PILIH).equals("1"))
				if (arrList.get(i).get(FIELD_RPU).equals(GlobalVars.tagRPU)) {
					bAdaRPU = true;
					break;
				}
		//------------------------------------------------
		if (bAdaRPU) {
			// Because this entry is optional, list position 1 means pickup when there are three
			// entries and make nota when there are two; the click handler tells them apart by
			// arrItem.size().
			map = new HashMap<String, String>();
			map.put("Item", arr[1]);
			arrItem.add(map);
		}
		//------------------------------------------------
		Log.e("MP_ListPesanan_Fragment", "bAdaRPU: " + bAdaRPU);
		map = new HashMap<String, String>();
		map.put("Item", arr[2]);
		arrItem.add(map);
		//------------------------------------------------
		SimpleAdapter adapter = new SimpleAdapter(activity, arrItem, R.layout.listview_marketplace_orderan_lainnya,
				new String[]{"Item"},
				new int[]{R.id.lblLainnya});
		lvLainnya.setAdapter(adapter);
		//----------------------------------------------------------------------------------------
		lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id){
				// Printing starts at the first selected row, with the invoice list and HTML buffer
				// cleared first. If nothing is selected, nothing is printed.
				if (position==0) {
					dialog.dismiss();
					//----------------------------------------------
					int nPosition = -1;
					for (int i=0; i<arrList.size(); i++)
						if (arrList.get(i).get(FIELD_PILIH).equals("1")) {
							nPosition = i;
							break;
						}
					//------------------------------------------------
					if (nPosition!=-1) {
						arrInvCetakLabelSekaligus.clear();
						_htmlCetakLabelSekaligus = "";
						sekaligusCetakLabel(nPosition);
					}
				} else if (position==1) {
					dialog.dismiss();
					//-----------------------------------------------
					if (arrItem.size() == 2) {  // Tidak ada RPU
						// Two entries means position 1 is make nota: it creates notas for all
						// selected rows and leaves selection mode.
						for (int i = 0; i < arrList.size(); i++)
							if (arrList.get(i).get(FIELD_PILIH).equals("1"))
								doBikinNota(i);
						//------------------------------------------------
						togglePilihSekaligus();
						//------------------------------------------------
					} else
						sekaligusRequestPickUp(0);

				} else if (position==2) {
					// Reached only when three entries are shown: it makes notas for the selected
					// rows and then leaves selection mode.
					dialog.dismiss();
					//----------------------------------------------
					for (int i=0; i<arrList.size(); i++)
						if (arrList.get(i).get(FIELD_PILIH).equals("1"))
							doBikinNota(i);
					//------------------------------------------------
					togglePilihSekaligus();
				}
			}
		});
	}

	/**
	 * The completed-stage batch menu has a single payment entry. Its click creates a nota for
	 * every row, whether selected or not.
	 */
	private void dialogAturSekaligus_Selesai (Activity activity) {
		Dialog dialog   = new BottomSheetDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
		int     width   = activity.getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();

		//------------------------------------------------------------------------------------------
		final ListView  lvLainnya       = (ListView) dialog.findViewById(R.id.lvLainnya);
		TextView        lblJudul        = dialog.findViewById(R.id.lblJudul);
		lblJudul.setText(getResources().getString(R.string.marketplace_orderan_atursekaligus));
		lblJudul.setVisibility(View.VISIBLE);
		//-----------------------------------------------------------------------------------------
		final String[] arr = {getResources().getString(R.string.title_bayar)};
		ArrayList<HashMap<String, String>> arrItem = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		for (int i = 0; i < arr.length; i++) {
			map = new HashMap<String, String>();
			map.put("Item", arr[i]);
			arrItem.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, arrItem, R.layout.listview_marketplace_orderan_lainnya,
				new String[]{"Item"},
				new int[]{R.id.lblLainnya});
		lvLainnya.setAdapter(adapter);
		//----------------------------------------------------------------------------------------
		lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id){
				if (position==0) {
					dialog.dismiss();
					//----------------------------------------------
					for (int i=0; i<arrList.size(); i++)
						doBikinNota(i);
				}
			}
		});
	}

	/**
	 * Accepts selected orders one at a time. It finds the first selected row at or after
	 * nMulaiPosition, creates its nota, accepts it without animation, and calls itself again from
	 * the same index when that succeeds. When no selected row is left, it leaves selection mode.
	 */
	private void sekaligusTerimaPesanan (int nMulaiPosition) {
		boolean bADATerpilih = false;
		int nPosition = -1;
		// Accepted rows are removed immediately, so the next selected row moves into the same
		// index. For example, with rows 1 and 3 selected, row 3 becomes row 2 after the first
		// accept, and the search from 1 finds it.
		for (int i=nMulaiPosition; i<arrList.size(); i++)
			if (arrList.get(i).get(FIELD_PILIH).equals("1")) {
				nPosition = i;
				bADATerpilih = true;
				break;
			}
		//------------------------------------------------
		if (bADATerpilih) {
			// The nota request is started before the accept call; the accept does not wait for it
			// to finish.
			doBikinNota(nPosition);
			final int finalMulaiPosition = nPosition;
			// The child view is passed only to be stored in viewToProcess; with animation off,
			// removal works by position alone.
			doTerimaPesanan(arrList.get(nPosition).get(FIELD_IDORDER), nPosition, lvOrderan.getChildAt(nPosition), false, new Utils.InterfaceDone() {
				@Override
				public void onDone(String result, String extra1, String extra2) {
					sekaligusTerimaPesanan (finalMulaiPosition);
				}
			});
			//------------------------------------------------
		} else
			togglePilihSekaligus();
	}

	/**
	 * Works like sekaligusTerimaPesanan, but only rows that are both selected and tagged for
	 * pickup are handled. Selected rows without the tag stay in the list and are skipped on each
	 * search.
	 */
	private void sekaligusRequestPickUp (int nMulaiPosition) {
		boolean bADATerpilih = false;
		int nPosition = -1;
		// Each successful pickup removes its row, so the search restarts from that row's index.
		for (int i=nMulaiPosition; i<arrList.size(); i++)
			if (arrList.get(i).get(FIELD_PILIH).equals("1") && arrList.get(i).get(FIELD_RPU).equals(GlobalVars.tagRPU)) {
				nPosition = i;
				bADATerpilih = true;
				break;
			}
		//------------------------------------------------
		if (bADATerpilih) {
			doBikinNota(nPosition);
			final int finalMulaiPosition = nPosition;
			doRequestPickUp(arrList.get(nPosition).get(FIELD_IDORDER), nPosition, lvOrderan.getChildAt(nPosition), false, new Utils.InterfaceDone() {
				@Override
				public void onDone(String result, String extra1, String extra2) {
					sekaligusRequestPickUp (finalMulaiPosition);
				}
			});
			//------------------------------------------------
		} else
			togglePilihSekaligus();
	}

	/**
	 * Walks the rows from nMulaiPosition upward and adds each selected order's label to one HTML
	 * document. Rows are not removed here, so each step moves on by one index. A label error shows
	 * a toast and stops the walk, so the print screen does not open.
	 */
	private void sekaligusCetakLabel (int nMulaiPosition) {
		if (nMulaiPosition >= arrList.size()) {
			// Once past the last row, the final page-breaker before the closing tags is removed so
			// the print has no blank last page. The HTML then goes to Marketplace_CetakLabel, and
			// selection mode is left.
			_htmlCetakLabelSekaligus =
					_htmlCetakLabelSekaligus.replace("</table><span class=\"page-breaker\">&nbsp;</span></div></div></body></html>",
							"</table></div></div></body></html>");
			//---------------------------------------------------------------------------------
			Intent intent   = new Intent(getActivity(), Marketplace_CetakLabel.class);
			intent.putExtra("_platform", _platform);
			intent.putExtra("_noInvoice", "");
			intent.putExtra("_html", _htmlCetakLabelSekaligus);
			intent.putExtra("_sekaligus", true);
			startActivity (intent);

			togglePilihSekaligus();

		} else {
			// Only selected rows are printed; each one gets a nota request before its label is
			// fetched.
			if (arrList.get(nMulaiPosition).get(FIELD_PILIH).equals("1")) {
				doBikinNota(nMulaiPosition);
				//--------------------------------------------------
				String  sIDOrder = arrList.get(nMulaiPosition).get(FIELD_IDORDER);
				// The label result is usually HTML, and the error check below parses it as JSON
				// only to find a header error.
				new Utils.BACKGROUNDCLOUD_CetakLabel(getActivity(), _platform, sIDOrder, new Utils.InterfaceDone() {
					@Override
					public void onDone(String result, String extra1, String extra2) {
						if (_platform.equals(GlobalVars.MP_Toped)) {
							String  sErrorCode  = "",
									sReason     = "",
									sMessages   = "";
							// Hasil berupa HTML; header error hanya ada kalau hasilnya JSON
							try {
								JSONObject jData = new JSONObject(result);
								//----------------------------------------------
								JSONObject jHeader = jData.getJSONObject("header");
								try {
									sErrorCode = jHeader.getString("error_code");
									sReason = jHeader.getString("reason");
									sMessages = jHeader.getString("messages");
								} catch (Exception e) {
								}
							} catch (Exception e) {}

							//----------------------------------------------
							if (sErrorCode.isEmpty() == false)
								Toast.makeText(getActivity(), "Error: " + sMessages, Toast.LENGTH_LONG).show();

							else {
								//----------------------------------------------
								String  sNoInvoice = arrList.get(nMulaiPosition).get(FIELD_NOINVOICE);
								Log.e("MP_ListPesanan_Fragment", "sNoInvoice: " + sNoInvoice);
								//----------------------------------------------
								if (arrInvCetakLabelSekaligus.size() == 0) {
									// The first label becomes the document: print CSS for A6
									// portrait pages and a page-break class is added before
									// </head>, then everything after the last </table> is replaced
									// with a page breaker and the closing tags.
									String sHtml = result.replace("</head>",
											"<style>@media print{@page{size:A6 portrait;}} @media print{span.page-breaker{display:block;page-break-before:always;}} .address_container{width:100%; margin:0px; padding:0px; font-family:sans-serif;} .address{position:relative; display:block; float:left; width:98%; margin:0px; padding:0px;}</style></head>");
									// If the label has no </table>, lastIndexOf returns -1 and
									// substring throws, which stops the batch.
									sHtml = sHtml.substring(0, sHtml.lastIndexOf("</table>"))
											+ "</table><span class=\"page-breaker\">&nbsp;</span></div></div></body></html>";
									// Removing tabs and each pair of spaces keeps the HTML small:
									// four spaces disappear entirely, and three spaces leave one.
									_htmlCetakLabelSekaligus = sHtml.replace("\t", "").replace("  ", "");

								} else {
									// Later labels add only the part from the first <table to the
									// last </table>. That part is wrapped in an address div
									// numbered one past the labels already added, and a page
									// breaker follows it.
									int nLast = -1;
									nLast = result.lastIndexOf("</table>");
									result = "<div class=\"address\" counter-label=\"" + (arrInvCetakLabelSekaligus.size() + 1) + "\">" +
											result.substring(result.indexOf("<table"), nLast) +
											"</table><span class=\"page-breaker\">&nbsp;</span></div>";
									//---------------------------------------------
									int nCetakLabel = arrInvCetakLabelSekaligus.size()+1;
									// The per-label suffixes "-1" that come with the fragment are
									// renumbered to nCetakLabel, then the fragment is inserted
									// before the document's closing tags, so the ids of each
									// label differ.
									result = result.replace("counter-label=\"1\"", "counter-label=\"" + nCetakLabel + "\"")
											.replace("barcode-printout-1", "barcode-printout-"+nCetakLabel)
											.replace("booking-code-input-1", "booking-code-input-"+nCetakLabel)
											.replace("shipper-id-1", "shipper-id-"+nCetakLabel);
									// The new label is inserted in front of the document's closing
									// div, body and html tags, so labels appear in the order they
									// were fetched.
									_htmlCetakLabelSekaligus =
											_htmlCetakLabelSekaligus.replace("</div></body></html>", result + "</div></body></html>")
											.replace("\t", "")
											.replace("  ", "");
								}
								//------------------------------------------------------------------------------
								arrInvCetakLabelSekaligus.add(sNoInvoice);
								// The invoice is recorded before moving on, so its size gives the
								// next label's number and onResume can flag the row as printed.
								sekaligusCetakLabel(nMulaiPosition + 1);
							}
						}
					}
				}).execute();
			} else
				sekaligusCetakLabel(nMulaiPosition+1);
		}
	}

	//----------------------------------------------------------------------------------------------
}
