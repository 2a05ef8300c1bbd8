package com.dorvaza.enota.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

/** Turns the state messages of BluetoothService into HandlerInterface callbacks on the main thread. */
public class BluetoothHandler extends Handler {

    public interface HandlerInterface {
        void onDeviceConnected();

        void onDeviceConnecting();

        void onDeviceConnectionLost();

        void onDeviceUnableToConnect();
    }

    private final HandlerInterface hi;

    public BluetoothHandler(HandlerInterface hi) {
        super(Looper.getMainLooper());
        this.hi = hi;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BluetoothService.MESSAGE_STATE_CHANGE:
                if (msg.arg1 == BluetoothService.STATE_CONNECTED) hi.onDeviceConnected();
                else if (msg.arg1 == BluetoothService.STATE_CONNECTING) hi.onDeviceConnecting();
                break;
            case BluetoothService.MESSAGE_CONNECTION_LOST:
                hi.onDeviceConnectionLost();
                break;
            case BluetoothService.MESSAGE_UNABLE_CONNECT:
                hi.onDeviceUnableToConnect();
                break;
        }
    }
}
