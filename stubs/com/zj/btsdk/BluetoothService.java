// Stand-in for the vendor printer SDK com.zj.btsdk (a jar on no registry), written from the app's
// callers: connects an SPP RFCOMM socket to the printer and sends bytes to it; state changes go to
// the given Handler (codes below, decoded by com.dorvaza.enota.bluetooth.BluetoothHandler).
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public void connect(final BluetoothDevice device) {
        stop();
        handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTING, -1).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    adapter.cancelDiscovery();
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    out = s.getOutputStream();
                    socket = s;
                    handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
                } catch (Exception e) {
                    try {
                        if (s != null) s.close();
                    } catch (Exception ignored) {
                    }
                    handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
                }
            }
        }).start();
    }

    public void write(byte[] data) {
        OutputStream os = out;
        if (os == null) return;
        try {
            os.write(data);
            os.flush();
        } catch (Exception e) {
            stop();
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    public void sendMessage(String message, String charset) {
        byte[] data;
        try {
            data = charset == null || charset.isEmpty() ? message.getBytes() : message.getBytes(charset);
        } catch (Exception e) {
            data = message.getBytes();
        }
        write(data);
    }

    public void stop() {
        BluetoothSocket s = socket;
        socket = null;
        out = null;
        try {
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
    }
}
