/*
 * Lets the user edit the variant rows of one item and hands the result back to the calling screen.
 * The row list comes in through the intent, is shown by an InputItemVarianAdapter that holds the
 * same list, and grows by one blank row when the add menu is pressed. On OK it checks each row,
 * requires one price for every row in the INPUTITEMJUAL transaction type, and returns the summed
 * quantity, a unit price and the list as RESULT_OK; the up button leaves without setting a result.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.recyclerview.InputItemVarianAdapter;
import com.dorvaza.enota.recyclerview.InputItemVarianStruktur;

import java.util.ArrayList;

/**       Daftar Isi
 - onCreate()
 - onOptionsItemSelected()
 - TambahBaris()
 - setListView()
 */
public class InputItemVarian extends AppCompatActivity {
    /**
     * This starting list is replaced in onCreate by the list from the intent, and the adapter is
     * built on that same object, so rows added here are the rows the adapter shows and the rows
     * returned.
     */
    ArrayList<InputItemVarianStruktur> arrList=new ArrayList<>();
    RecyclerView rv;
    InputItemVarianAdapter adapter;

    /**
     * Read from the intent extras and passed to the adapter; _tipetransaksi also decides whether
     * all rows must share one price on OK.
     */
    String _namabarang, _satuan, _tipetransaksi;

    /** TAHAP AWAL TERBUKANYA FORM INI */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both Utils calls run before the intent is read and before the layout is set.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        Intent intent = getIntent();

        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");
        _tipetransaksi = intent.getStringExtra("_tipetransaksi");
        arrList = (ArrayList<InputItemVarianStruktur>) intent.getExtras().getSerializable("_arrListVarian");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle( _namabarang ); //Menampilkan nama barang yang sedang diisi variannya
        setContentView( R.layout.activity_inputitemvarian );
        rv = (RecyclerView) findViewById(R.id.rv);

        BacaData();
    }

    /** MEMBUAT MENU YANG AKAN DITAMPILKAN PADA ActionBar / LOGO DI BAGIAN ATAS */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.addok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** TINDAKAN KALA MENU DIPILIH */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // totQty adds up every row's qty, while hargaSatuan ends up holding the last row's price.
        double totQty=0, hargaSatuan=0;

        switch (item.getItemId()) {

            /** MENU BACK DI TEKAN, KELUAR TANPA MENGEMBALIKAN DATA */
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;

            /** PERIKSA DAN KEMBALIKAN DATA VARIAN */
            case R.id.mnuOK:
                findViewById(R.id.mainLayout).requestFocus(); //Agar edittext tersimpan value-nya
                Utils.hideSoftKeyboard(this);

                // Rows are checked in order and the first failure shows a toast and returns false.
                // Example: a row with Varian1 "Merah", an empty Varian2 and isTanpaVarian2() false
                // is rejected. A row with both names filled but qty 0 is also rejected. Qty is
                // only checked when both names are filled.
                for (int i=0; i<arrList.size(); i++) {
                    totQty +=arrList.get(i).getQty();
                    hargaSatuan=arrList.get(i).getHargaSatuan();

                    if (arrList.get(i).getNamaVarian1().isEmpty()) {
                        Toast.makeText(InputItemVarian.this, getResources().getString(R.string.varian_belumisi_varian), Toast.LENGTH_LONG).show();
                        return false;
                    } else if (arrList.get(i).getNamaVarian2().isEmpty()) { //Mode Satu Varian
                        if (!adapter.isTanpaVarian2()) {
                            Toast.makeText(InputItemVarian.this, getResources().getString(R.string.varian_belumisi_varian), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else if (arrList.get(i).getQty()==0) { //Mode Dua Varian
                        Toast.makeText(InputItemVarian.this, getResources().getString(R.string.varian_belumisi_qty), Toast.LENGTH_LONG).show();
                        return false;
                    }
                } //for

                // Compares every pair of rows with an exact double comparison. For example, prices
                // 10000, 10000 and 12000 fail on the pair (0,2), so the returned hargaSatuan is
                // the same as every row's price.
                if (_tipetransaksi.equals("INPUTITEMJUAL")) {
                    for (int i=0; i<arrList.size(); i++) {
                        for (int j = i+1; j<arrList.size(); j++) {
                            if (arrList.get(i).getHargaSatuan() != arrList.get(j).getHargaSatuan()) {
                                Toast.makeText(InputItemVarian.this, getResources().getString(R.string.varian_hargabeda), Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                    }
                }

                // The caller reads these keys. Example: rows with qty 2 and 3 return totQty 5.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("totQty", totQty);
                returnIntent.putExtra("hargaSatuan", hargaSatuan);
                returnIntent.putExtra("arrListVarian", arrList);

                setResult(RESULT_OK,returnIntent);
                finish();
                return true;

            case R.id.mnuAdd:
                findViewById(R.id.mainLayout).requestFocus();
                TambahBaris();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** TAMBAH DATA DI ADAPTER */
    private void TambahBaris() {
        InputItemVarianStruktur obj = new InputItemVarianStruktur();
        obj.setNamaVarian1("");
        obj.setNamaVarian2("");
        obj.setQty(0);
        obj.setHargaSatuan(0);
        arrList.add(obj);
        // Needs the adapter from setListView, so this must not run before BacaData has built it.
        adapter.notifyItemInserted( arrList.size()-1 );
    }

    /** MENAMPILKAN DATA DI LAYAR */
    private void setListView() {
        rv.setLayoutManager(new LinearLayoutManager( this ));
        adapter=new InputItemVarianAdapter(arrList, this, _namabarang, _satuan, _tipetransaksi);
        rv.setAdapter(adapter);
    }

    /**
     * Logs each incoming row and then builds the list view. It adds one blank row when the list is
     * empty so the user has a row to fill. The order matters because TambahBaris notifies the
     * adapter that setListView creates.
     */
    private void BacaData() {
        for (int i=0; i<arrList.size(); i++)
            Log.e(
                    "InputItemVarian", arrList.get(i).getNamaVarian1() + "---" +
                            arrList.get(i).getNamaVarian2() + "---" +
                            arrList.get(i).getQty() + "---" +
                            arrList.get(i).getHargaSatuan()
            );
        setListView();
        if (arrList.size()==0)
            TambahBaris();
    }

}
