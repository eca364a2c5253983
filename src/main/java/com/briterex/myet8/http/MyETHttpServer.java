/*
 * Runs a NanoHTTPD server on the loopback address that passes each request's cmd parameter to the
 * MyETCommandHandler singleton and answers with the callback name followed by the command's result
 * text. setEnableHTTPS must come before start, since the socket factory is only used when start
 * opens the socket.
 */
package com.briterex.myet8.http;

import android.content.Context;
import android.util.Log;

import com.briterex.myet8.MyETCommandHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local command server: GET /?cmd=&lt;url-encoded FlashGame XML&gt;&amp;callback=&lt;name&gt;
 * answers "&lt;name&gt;({"value":"&lt;reply&gt;"})" as JavaScript that any origin may load.
 */
public class MyETHttpServer extends NanoHTTPD {
    private Context mAppContext;

    public MyETHttpServer() {
        // port 0: a free port, read back with GetPortNum
        super("127.0.0.1", 0);
    }

    public void setEnableHTTPS(boolean enable, SSLServerSocketFactory factory) {
        if (enable) {
            makeSecure(factory, null);
        }
    }

    public void setAppContext(Context context) {
        mAppContext = context;
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (IOException e) {
            // A failed start is only logged; no exception reaches the caller.
            Log.e("MyETHttpServer", "start failed: " + e);
        }
    }

    public int GetPortNum() {
        return getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        String cmd = first(params, "cmd");
        String callback = first(params, "callback");
        MyETCommandHandler.MyETCommandResult result =
                MyETCommandHandler.getInstance().HandleCommand(cmd, GetPortNum());
        // The body is the callback name joined directly to the result; with no callback parameter,
        // first supplies "" and the body is the result alone.
        Response response = newFixedLengthResponse(Response.Status.OK, "application/javascript",
                callback + result.strCmdResult);
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // A missing or empty parameter becomes "", and of repeated values only the first is used.
        return values == null || values.isEmpty() ? "" : values.get(0);
    }
}
