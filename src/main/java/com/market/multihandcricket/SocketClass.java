/*
 * Keeps one Socket.IO client for the whole app process. It builds it once at startup from the
 * app_main_link string resource and hands the same instance to each caller of getSocket.
 */
package com.market.multihandcricket;

import android.app.Application;
import android.util.Log;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

public class SocketClass extends Application {
    private Socket applicationSocket;
    @Override
    public void onCreate() {
        super.onCreate();
        String mainServerLink = getString(R.string.app_main_link);
        IO.Options options = new IO.Options();
        options.secure = true;
        options.timeout = 8000;
        options.forceNew = true;
        try {
            this.applicationSocket = IO.socket(mainServerLink, options);
        } catch (Exception e) {
            // If building the client throws, the field stays null and getSocket returns null.
            Log.e("SocketError","Could not connect to socket",e);
        }
    }

    public Socket getSocket() {
        return this.applicationSocket;
    }
}
