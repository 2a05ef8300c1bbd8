package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BillingInterface
{
	// for cloud
	int PROGRESS_START 							= 0;
	int PROGRESS_ERROR 							= -1;
	int PROGRESS_DONE 							= 1;
	String savedEmail							= "";
	/**
	 * These separators must match the literals that UploadRekeningToko writes by hand.
	 */
	String sepCol								= "<~@col@~>";
	String sepRow								= "<~@row@~>";
	// \cloud

	private int DownloadTabelUbahRekeningToko(Activity activity, BACKGROUNDCLOUD_Download bg)
	{
		// Stays 0 until any one item finishes fully, then stays 1, even if later items fail.
		int iOK = 0;

		bg.letPublishProgress(PROGRESS_START);

		HTTPConn conn = new HTTPConn();

		// 1. dapatkan daftar nama toko dan lastupdate-nya
		HashMap<String, String> nv = new HashMap<String, String>();
		nv.put("Page", "DOWNLOADDAFTARUBAHREKENINGTOKO");
		nv.put("Email", savedEmail);
		nv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
		nv.put("Username", GlobalVars.SETTING_USERNAME);

		int progress = PROGRESS_START;

		JSONObject json = conn.getJSON(GlobalVars.urlCloud, nv);
		// A null response returns 0 after only the START progress has been published.
		if(json!=null)
		{
			try
			{
				JSONArray jsonArray = json.getJSONArray("DaftarUbahRekeningToko");
				for(int i=0;i < jsonArray.length(); i++)
				{
					// Each item starts as an error and becomes DONE only when the local parse
					// succeeds and the server answers exactly "OK". One bad item therefore reports
					// -1 without stopping the loop.
					progress = PROGRESS_ERROR;

					JSONObject jso = jsonArray.getJSONObject(i);
					String IDExim = jso.getString("IDExim");
					String TglWktUpload = jso.getString("TglWktUpload");
					String ByKodeCabang = jso.getString("ByKodeCabang");
					String ByUsername = jso.getString("ByUsername");

					// execute per tabel
					HashMap<String, String> snv = new HashMap<String, String>();
					snv.put("Page", "DOWNLOADUBAHREKENINGTOKO");
					snv.put("Email", savedEmail);
					snv.put("Username", GlobalVars.SETTING_USERNAME);
					snv.put("IDExim", IDExim);
					snv.put("TglWktUpload", TglWktUpload);
					snv.put("ByKodeCabang", ByKodeCabang);
					snv.put("ByUsername", ByUsername);

					// Every item publishes START and then its outcome, so the listener sees a pair
					// per item.
					bg.letPublishProgress(PROGRESS_START);
					String ret = conn.hitURL(GlobalVars.urlCloud, snv);
					if(!ret.isEmpty())
					{
						// The TglWktLastDownload update is sent only after the rows are stored
						// locally. A failed parse never sends it.
						if(ParsingInsertUbahRekeningToko(activity, ret))
						{
							// parsing sukses, update TglWktLastDownload
							HashMap<String, String> nv1 = new HashMap<String, String>();
							nv1.put("Page", "UPDATETGLWKTLASTDOWNLOADUBAHREKENINGTOKO");
							nv1.put("Email", savedEmail);
							nv1.put("Username", GlobalVars.SETTING_USERNAME);
							nv1.put("TglWktLastDownloadUbahRekeningToko", TglWktUpload);
							nv1.put("IDEximLastDownloadUbahRekeningToko", IDExim);
							String _ret = conn.hitURL(GlobalVars.urlCloud, nv1);
							if(!_ret.isEmpty())
							{
								if(_ret.equals("OK"))
								{
									progress = PROGRESS_DONE;
									iOK = 1;
								}
							}
						}
					}

					bg.letPublishProgress(progress);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return iOK;
	}

	private boolean ParsingInsertUbahRekeningToko(Activity activity, String ret)
	{
		try
		{
			String[] rows = ret.split(sepRow);
			DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for(String row : rows)
			{
				// A UBAHREKENINGTOKO row needs at least 12 columns, tag plus fields 1 to 11. A
				// shorter row throws, the method returns false, and rows stored before it are
				// kept.
				String cols[] = row.trim().split(sepCol);
				for(int i=0; i < cols.length; i++) { cols[i] = cols[i].trim(); }

				// Rows with any other tag are skipped. This includes the empty text after a
				// trailing row separator.
				if(cols[0].equals("UBAHREKENINGTOKO"))
				{
					ContentValues cv = new ContentValues();
					cv.put("IDExim", cols[1]);														// 1
					cv.put("Tanggal", cols[2]);														// 2
					cv.put("Waktu", cols[3]);														// 3
					cv.put("Keterangan", cols[4]);													// 4

					String prev_namarek = cols[5];
					String input_namarek = cols[6];
					String input_detailrek = cols[7];
					String input_saldoawal = cols[8];
					String input_extra = cols[9];

					cv.put("PrevNamaRek", prev_namarek);											// 5
					cv.put("NamaRek", input_namarek);												// 6
					cv.put("DetailRek", input_detailrek);											// 7
					cv.put("SaldoAwal", input_saldoawal);											// 8
					cv.put("_extra_", input_extra);													// 9
					cv.put("KodeCabang", cols[10]);													// 10
					cv.put("Username", cols[11]);													// 11
					cv.put("bUpload", "1"); 														// mark

					String xIDExim = Utils.valid(cols[1]);
					String qTbUbahRekeningToko = "SELECT * FROM tbubahrekeningtoko WHERE IDExim='" + xIDExim + "'";
					Cursor c = db.rawQuery(qTbUbahRekeningToko, null);
					// An IDExim already present is updated in place by its _no. Downloading the
					// same item again therefore does not add a second log row.
					if(c!=null && c.moveToFirst())
					{
						String _no = c.getString(c.getColumnIndexOrThrow("_no"));
						db.update("tbubahrekeningtoko", cv, "_no=?", new String[]{_no});
					}
					else
					{
						db.insert("tbubahrekeningtoko", null, cv);

						c = db.rawQuery("SELECT last_insert_rowid() _last FROM tbubahrekeningtoko", null);
						if(c!=null && c.moveToFirst())
						{
							c.getString(c.getColumnIndexOrThrow("_last"));
						}
					}
					if(c!=null) c.close();

					// execute :
					if(cols[4].equals("~d"))			// DELETE dari Cloud
					{
						db.delete("tbrekeningtoko", "NamaRek=?",new String[]{input_namarek});
					}
					else								// INSERT, UPDATE ke Cloud
					{
						// The Intent only carries these extras into Utils.SimpanRekeningToko.
						Intent data = new Intent();
						data.putExtra("prev_namarek", prev_namarek);
						data.putExtra("input_namarek", input_namarek);
						data.putExtra("input_detailrek", input_detailrek);
						data.putExtra("input_saldoawal", input_saldoawal);
						data.putExtra("_extra_", input_extra);

						if(cols[4].equals("~n"))
						{
							int status = Utils.SIMPANREKENINGTOKO_INSERT;
							Utils.SimpanRekeningToko(data, this, status);
						}
						else if(cols[4].equals("~a"))
						{
							int status = Utils.SIMPANREKENINGTOKO_UPDATE;
							Utils.SimpanRekeningToko(data, this, status);
						}
					}
				}
			}
			dbHelper.close();
			// Returns true even when no row carried the UBAHREKENINGTOKO tag.
			return true;
		}
		catch(Exception e) { }
		// Any exception ends here. The caller then reports an error for this item.
		return false;
	}


	public static void UploadRekeningToko(Activity activity, String email)
	{
		String _data = "";

		DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String query = "SELECT * FROM tbrekeningtoko";
		Cursor c = db.rawQuery(query, null);
		if(c!=null && c.moveToFirst())
		{
			StringBuilder buffer = new StringBuilder();
			do
			{
				String nama_rek = c.getString(c.getColumnIndexOrThrow("NamaRek"));
				String detail = c.getString(c.getColumnIndexOrThrow("DetailRek"));
				String saldo = c.getString(c.getColumnIndexOrThrow("SaldoAwal"));
				String _extra = c.getString(c.getColumnIndexOrThrow("_extra_"));

				// Written as literals because this static method cannot read the instance fields
				// sepCol and sepRow.
				buffer.append(nama_rek).append("<~@col@~>")
						.append(detail).append("<~@col@~>")
						.append(saldo).append("<~@col@~>")
						.append(_extra).append("<~@row@~>");
			} while(c.moveToNext());
			_data = buffer.toString();

			HashMap<String, String> nv = new HashMap<String, String>();
			nv.put("Page", "UPLOADREKENINGTOKO");
			nv.put("Email", email);
			nv.put("Username", GlobalVars.SETTING_USERNAME);
			nv.put("_data", _data);

			HTTPConn conn = new HTTPConn();
			conn.hitURL(GlobalVars.urlCloud, nv);
		}
		if(c!=null) c.close();
	}

	/**
	 * Replaces the local table with the server copy.
	 */
	private static void DownloadRekeningToko(Activity activity, String email)
	{
		HTTPConn conn = new HTTPConn();
		DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// kosongkan dulu
		db.execSQL("DELETE FROM tbrekeningtoko");

		HashMap<String, String> nv = new HashMap<String, String>();
		nv.put("Page", "DOWNLOADREKENINGTOKO");
		nv.put("Email", email);

		JSONObject json = conn.getJSON(GlobalVars.urlCloud, nv);
		if(json!=null)
		{
			try
			{
				JSONArray jsonArray = json.getJSONArray("RekeningToko");
				for(int i=0;i < jsonArray.length(); i++)
				{
					JSONObject jso = jsonArray.getJSONObject(i);
					String NamaRek = jso.getString("NamaRek");
					String DetailRek = jso.getString("DetailRek");
					String SaldoAwal = jso.getString("SaldoAwal");
					String _extra_ = jso.getString("_extra_");

					String query = "SELECT * FROM tbrekeningtoko WHERE NamaRek='" + Utils.valid(NamaRek) + "'";
					Cursor c = db.rawQuery(query, null);
					// A NamaRek repeated in the response updates the row inserted earlier in this
					// loop rather than adding a duplicate.
					if(c!=null && c.moveToFirst())
					{
						ContentValues cv = new ContentValues();
						cv.put("DetailRek", DetailRek);
						cv.put("SaldoAwal", SaldoAwal);
						cv.put("_extra_", _extra_);

						db.update("tbrekeningtoko", cv, "NamaRek=?", new String[]{NamaRek});
					}
					else
					{
						// Positional INSERT, so tbrekeningtoko must have exactly these four
						// columns in this order.
						db.execSQL(
								"INSERT INTO tbrekeningtoko VALUES('" +
										Utils.valid(NamaRek) +
										"','" + Utils.valid(DetailRek) +
										"','" + Utils.valid(SaldoAwal) +
										"','" + Utils.valid(_extra_) +
										"')"
						);
					}
					if(c!=null) c.close();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		dbHelper.close();
	}

	private static interface interfacePopupDropDownListNotaListener
	{
		void mnuPembelian();
		void mnuBiaya();
	}

	private boolean HapusBeliKarenaUbahKodeCabang(Activity activity, String IDExim)
	{
		return true;
	}

	private boolean HapusBiayaKarenaUbahKodeCabang(Activity activity, String IDExim)
	{
		return true;
	}

	/**
	 * Downloads first. Only if the flag is set does it then upload, sending the table it has just
	 * refreshed.
	 */
	public static class BACKGROUNDCLOUD_DownloadRekeningToko extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadRekeningToko(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadRekeningToko(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			// Starting the upload here rather than in doInBackground keeps it strictly after the
			// download has finished.
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadRekeningToko(activity, email).execute();
			}
		}
	}

	public static class BACKGROUNDCLOUD_UploadRekeningToko extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadRekeningToko(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadRekeningToko(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

	/**
	 * Inner class, so the upload runs with the enclosing MainActivity as its Activity.
	 */
	class BACKGROUNDCLOUD_UploadNilaiStok extends CoroutinesAsyncTask<String, String, String>
	{
		BACKGROUNDCLOUD_Download bg;
		int iOK = 0;
		int iProgress = 0;

		@Override
		public void onPreExecute()
		{

		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadNilaiStok(MainActivity.this);
			return null;
		}

		/**
		 * Publishes nothing.
		 */
		public void letPublishProgress(int progress)
		{

		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

	/**
	 * Same download-then-optional-upload chain as the account download.
	 */
	public static class BACKGROUNDCLOUD_DownloadKonversiSatuan extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadKonversiSatuan(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadKonversiSatuan(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadKonversiSatuan(activity, email).execute();
			}
		}
	}

	/**
	 * Same download-then-optional-upload chain as the account download.
	 */
	public static class BACKGROUNDCLOUD_DownloadLokalisasi extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadLokalisasi(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadLokalisasi(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadLokalisasi(activity, email).execute();
			}
		}
	}

	public static class BACKGROUNDCLOUD_UploadKonversiSatuan extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadKonversiSatuan(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadKonversiSatuan(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

	public static class BACKGROUNDCLOUD_UploadLokalisasi extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadLokalisasi(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadLokalisasi(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}
}
