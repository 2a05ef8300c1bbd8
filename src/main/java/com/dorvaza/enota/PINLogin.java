/*
 * Gates entry to MainActivity behind a six-digit PIN typed on an on-screen keypad, with a password
 * prompt as the other route. Each digit tap appends to sPIN and increments nPIN, animPINBullet
 * redraws six dot pairs from that count, and the delete image removes the last digit. At six
 * digits the entry is compared with GlobalVars.SETTINGLAIN_PIN. A match sets GlobalVars.LOGIN_PIN
 * true and opens MainActivity; a mismatch sets it false and, after a 100 ms timer, shows an error
 * toast and clears the entry. tapKey and delKey change nPIN and sPIN together so the count equals
 * the digits held.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

public class PINLogin extends AppCompatActivity {
    /**
     * Digits entered so far, from 0 to 6; kept equal to sPIN.length().
     */
    int nPIN = 0;
    /**
     * The entered digits in order; compared as a string, so a leading 0 counts.
     */
    StringBuilder sPIN = new StringBuilder();
    /**
     * For each of the six positions, the Off image marks an empty slot and the On image a filled
     * one; animPINBullet leaves exactly one of each pair visible.
     */
    ImageView imgPIN1Off,imgPIN2Off,imgPIN3Off,imgPIN4Off,imgPIN5Off,imgPIN6Off;
    ImageView imgPIN1On,imgPIN2On,imgPIN3On,imgPIN4On,imgPIN5On,imgPIN6On;
    ImageView imgHapus;
    TextView lbl1,lbl2,lbl3,lbl4,lbl5,lbl6,lbl7,lbl8,lbl9,lbl0;
    TextView lblLupaPIN,lblPakaiPasswd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and fullscreen flags are set before setContentView because window features must be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin);
        //**** LAYOUT
        lbl1 = findViewById(R.id.lbl1);
        lbl2 = findViewById(R.id.lbl2);
        lbl3 = findViewById(R.id.lbl3);
        lbl4 = findViewById(R.id.lbl4);
        lbl5 = findViewById(R.id.lbl5);
        lbl6 = findViewById(R.id.lbl6);
        lbl7 = findViewById(R.id.lbl7);
        lbl8 = findViewById(R.id.lbl8);
        lbl9 = findViewById(R.id.lbl9);
        lbl0 = findViewById(R.id.lbl0);
        imgPIN1Off = findViewById(R.id.imgPIN1Off);
        imgPIN2Off = findViewById(R.id.imgPIN2Off);
        imgPIN3Off = findViewById(R.id.imgPIN3Off);
        imgPIN4Off = findViewById(R.id.imgPIN4Off);
        imgPIN5Off = findViewById(R.id.imgPIN5Off);
        imgPIN6Off = findViewById(R.id.imgPIN6Off);
        imgPIN1On = findViewById(R.id.imgPIN1On);
        imgPIN2On = findViewById(R.id.imgPIN2On);
        imgPIN3On = findViewById(R.id.imgPIN3On);
        imgPIN4On = findViewById(R.id.imgPIN4On);
        imgPIN5On = findViewById(R.id.imgPIN5On);
        imgPIN6On = findViewById(R.id.imgPIN6On);
        lblLupaPIN = findViewById(R.id.lblLupaPIN);
        lblPakaiPasswd = findViewById(R.id.lblPakaiPasswd);
        //**** TOMBOL
        imgHapus = findViewById(R.id.imgHapus);
        //**** KLIK
        lbl1.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(1);}});
        lbl2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(2);}});
        lbl3.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(3);}});
        lbl4.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(4);}});
        lbl5.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(5);}});
        lbl6.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(6);}});
        lbl7.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(7);}});
        lbl8.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(8);}});
        lbl9.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(9);}});
        lbl0.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tapKey(0);}});
        // Tapping the delete image removes the last digit through delKey.
        imgHapus.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {delKey();}});

        // The forgot-PIN label and the use-password label both open the same password prompt.
        lblLupaPIN.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {pakaiPasswd();}});
        lblPakaiPasswd.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {pakaiPasswd();}});
    }

    //****** P E N C E T A K A N   P I N *******//
    private void tapKey(int i){
        // Taps beyond the sixth digit add nothing, but the rest of the method still runs, so the
        // six-digit check below repeats on each extra tap.
        if (nPIN < 6){
            nPIN++;
            sPIN.append(i);
        }
        animPINBullet();
        // Shown after any tap because at least one digit is now held.
        imgHapus.setVisibility(View.VISIBLE);
        //***** bila masuk 6 bullet PIN
        if (nPIN == 6){
            // Exact string match: with SETTINGLAIN_PIN "123456", tapping 1,2,3,4,5,6 succeeds
            // while 1,2,3,4,5,7 fails.
            if (sPIN.toString().equals(GlobalVars.SETTINGLAIN_PIN)){
                GlobalVars.LOGIN_PIN = true;
                // MainActivity is started with LOGIN_PIN already true; the entered digits are left
                // in place.
                startActivity(new Intent(PINLogin.this,MainActivity.class));
            }else{
                GlobalVars.LOGIN_PIN = false;
                // The reset is delayed by one 100 ms timer whose onTick does nothing. The six
                // filled dots stay on screen briefly, then the toast appears and count, digits,
                // dots and delete image return to the empty state.
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        Toast.makeText(PINLogin.this,getResources().getString(R.string.pin_pesan_salah),Toast.LENGTH_SHORT).show();
                        // Clearing both the count and the buffer keeps them in step for the next
                        // attempt.
                        nPIN = 0;
                        sPIN.delete(0,sPIN.length());
                        animPINBullet();
                        imgHapus.setVisibility(View.INVISIBLE);
                    }
                }.start();
            }
        }
        // Logs the count only, not the digits.
        Log.e("PIN:", String.valueOf(nPIN));
    }
    private void delKey(){
        // Guarding on nPIN > 0 keeps deleteCharAt off an empty buffer, where index -1 would throw
        // StringIndexOutOfBoundsException.
        if (nPIN > 0){
            nPIN--;
            sPIN.deleteCharAt(sPIN.length() - 1);
        }
        animPINBullet();
        // The delete image is hidden only once no digits remain.
        if (nPIN == 0){
            imgHapus.setVisibility(View.INVISIBLE);
        }
        Log.e("PIN:", String.valueOf(nPIN));
    }

    private void animPINBullet(){
        // For count n, positions 1 to n show On and hide Off, and positions n+1 to 6 do the
        // reverse; with nPIN 2 the first two dots are filled and four are empty. A count outside 0
        // to 6 matches no case and changes nothing, which the guards in tapKey and delKey prevent.
        switch (nPIN){
            case 0: {
                imgPIN1Off.setVisibility(View.VISIBLE);
                imgPIN2Off.setVisibility(View.VISIBLE);
                imgPIN3Off.setVisibility(View.VISIBLE);
                imgPIN4Off.setVisibility(View.VISIBLE);
                imgPIN5Off.setVisibility(View.VISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.INVISIBLE);
                imgPIN2On.setVisibility(View.INVISIBLE);
                imgPIN3On.setVisibility(View.INVISIBLE);
                imgPIN4On.setVisibility(View.INVISIBLE);
                imgPIN5On.setVisibility(View.INVISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 1: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.VISIBLE);
                imgPIN3Off.setVisibility(View.VISIBLE);
                imgPIN4Off.setVisibility(View.VISIBLE);
                imgPIN5Off.setVisibility(View.VISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.INVISIBLE);
                imgPIN3On.setVisibility(View.INVISIBLE);
                imgPIN4On.setVisibility(View.INVISIBLE);
                imgPIN5On.setVisibility(View.INVISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 2: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.INVISIBLE);
                imgPIN3Off.setVisibility(View.VISIBLE);
                imgPIN4Off.setVisibility(View.VISIBLE);
                imgPIN5Off.setVisibility(View.VISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.VISIBLE);
                imgPIN3On.setVisibility(View.INVISIBLE);
                imgPIN4On.setVisibility(View.INVISIBLE);
                imgPIN5On.setVisibility(View.INVISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 3: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.INVISIBLE);
                imgPIN3Off.setVisibility(View.INVISIBLE);
                imgPIN4Off.setVisibility(View.VISIBLE);
                imgPIN5Off.setVisibility(View.VISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.VISIBLE);
                imgPIN3On.setVisibility(View.VISIBLE);
                imgPIN4On.setVisibility(View.INVISIBLE);
                imgPIN5On.setVisibility(View.INVISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 4: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.INVISIBLE);
                imgPIN3Off.setVisibility(View.INVISIBLE);
                imgPIN4Off.setVisibility(View.INVISIBLE);
                imgPIN5Off.setVisibility(View.VISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.VISIBLE);
                imgPIN3On.setVisibility(View.VISIBLE);
                imgPIN4On.setVisibility(View.VISIBLE);
                imgPIN5On.setVisibility(View.INVISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 5: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.INVISIBLE);
                imgPIN3Off.setVisibility(View.INVISIBLE);
                imgPIN4Off.setVisibility(View.INVISIBLE);
                imgPIN5Off.setVisibility(View.INVISIBLE);
                imgPIN6Off.setVisibility(View.VISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.VISIBLE);
                imgPIN3On.setVisibility(View.VISIBLE);
                imgPIN4On.setVisibility(View.VISIBLE);
                imgPIN5On.setVisibility(View.VISIBLE);
                imgPIN6On.setVisibility(View.INVISIBLE);
                break;
            }
            case 6: {
                imgPIN1Off.setVisibility(View.INVISIBLE);
                imgPIN2Off.setVisibility(View.INVISIBLE);
                imgPIN3Off.setVisibility(View.INVISIBLE);
                imgPIN4Off.setVisibility(View.INVISIBLE);
                imgPIN5Off.setVisibility(View.INVISIBLE);
                imgPIN6Off.setVisibility(View.INVISIBLE);
                imgPIN1On.setVisibility(View.VISIBLE);
                imgPIN2On.setVisibility(View.VISIBLE);
                imgPIN3On.setVisibility(View.VISIBLE);
                imgPIN4On.setVisibility(View.VISIBLE);
                imgPIN5On.setVisibility(View.VISIBLE);
                imgPIN6On.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    //******** BYPASS PIN JADI PAKAI PASSWORD
    private void pakaiPasswd(){
        // Any nonzero result from the prompt counts as accepted: it sets LOGIN_PIN true and opens
        // MainActivity. Zero leaves the PIN screen, LOGIN_PIN and the entered digits as they are.
        Utils.TanyaPasswd(PINLogin.this,"",
                new Utils.ListenerPasswd() {
                    public void onReturnValue(int iRes){
                        if (iRes != 0){
                            GlobalVars.LOGIN_PIN = true;
                            Intent i = new Intent(PINLogin.this, MainActivity.class);
                            startActivity(i);
                        }
                    }
                });
    }

}
