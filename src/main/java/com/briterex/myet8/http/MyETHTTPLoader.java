/*
 * Downloads one URL into a file on a background thread, skipping the transfer when a file of the
 * same length already exists, and exposes a rough percent progress. The constructor normalises the
 * URL and file name and records whether the scheme is https; run then opens a GET connection with
 * createConnection and copies the body with readStream, making at most two attempts. stopDownload,
 * called from another thread, clears the live flag and disconnects the shared connection field to
 * cut a transfer short.
 */
package com.briterex.myet8.http;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MyETHTTPLoader extends Thread {

    public static final int TIMEOUT = 20000; //millis
    public static Object lock = new Object();
    String NAME = "MyETHTTPLoader";
    HttpURLConnection httpConnection;
    HttpsURLConnection httpsConnection;
    String urlstr = null;
    Boolean isHttps = false;
    String filename = "1.owv";
    String path;
    String MIME_TYPE = "audio/owv";
    /**
     * Percent done, 0 to 100; written by the download thread and read by progress(), which
     * truncates it to an int.
     */
    double progress = 0;
    Boolean enableOWVCheck = false;


    private volatile Boolean mIsALive = false;


    public MyETHTTPLoader(String url, String path, String filename, String mime_type)
    {
        urlstr = getConvertedUri(url);
        this.filename = getConvertedFileName(filename);
        this.path = path;
        MIME_TYPE = mime_type;

        //extract scheme
        Uri uri = Uri.parse(urlstr);
        String scheme = uri.getScheme().toLowerCase();

        if(scheme.equals("https"))
            isHttps = true;
    }

    public static String getConvertedFileName(String filename)
    {
        String converted = filename.replace(" ", "_");
        return converted;
    }

    public static String getConvertedUri(String uri)
    {
        String converted = uri.replace(" ", "%20");
        return converted;
    }

    public int progress()
    {
        return (int)progress;
    }

    public String getFileName()
    {
        return filename;
    }

    /**
     * Plain concatenation, as in readStream, so path must end with a separator to name the same
     * file as new File(path, filename) in hasDownloadedBefore.
     */
    public String getPath()
    {
        return path + filename;
    }

    public void stopDownload() {
        // Clearing the flag ends run's loop after the current attempt, and disconnecting lets a
        // blocked read end with an exception that run catches. The connection is kept, as run may
        // be about to read from it.
        mIsALive = false;
        if(isHttps) {
            if (httpsConnection != null) httpsConnection.disconnect();
        }else{
            if(httpConnection != null) httpConnection.disconnect();
        }
    }

    public boolean hasDownloadedBefore()
    {
        File file = new File(path, filename);
        return file.exists();
    }


    @Override
    public void run() {
        /**
         * Download the file into path, trying once more if it is incomplete
         */
        int i = 0;

        //extract scheme
        Uri uri = Uri.parse(urlstr);
        String scheme = uri.getScheme().toLowerCase();

        mIsALive = true;

        do
        {
            try {
                if (scheme.equals("https")) {
                    createConnection(urlstr, "GET", MIME_TYPE);
                    this.readStream();
                } else {
                    createConnection(urlstr, "GET", MIME_TYPE);
                    this.readStream();
                }
            } catch (SocketTimeoutException e) {
                Log.e("HTTPDownload", "SocketTimeoutException: " + e.toString());
            } catch (IOException e) {
                Log.e("HTTP Download", "IOException: " + e.toString());
                e.printStackTrace();
            } finally {
                if (isHttps) {
                    if (httpsConnection != null) httpsConnection.disconnect();
                } else {
                    if (httpConnection != null) httpConnection.disconnect();
                }
            }
            // Caps the loop at two attempts: after the first, i is 1 and the loop repeats only if
            // progress is still below 100 and no stop was asked; after the second, i is 2 and it
            // breaks.
            i++;
            if (i > 1) break;
        } while (progress < 100 && mIsALive);
    }

    private void createConnection(String url, String requestMethod, String accept) throws IOException, MalformedURLException {
        URL url1 = new URL(url);

        if(isHttps) {
            try {
                httpsConnection = (HttpsURLConnection) url1.openConnection();
                httpsConnection.setRequestMethod(requestMethod);
                httpsConnection.setConnectTimeout(TIMEOUT);
                httpsConnection.setRequestProperty("Accept", accept);

                // Initialising with null arguments uses the platform's default key managers, trust
                // managers and random source; if either exception is caught the connection keeps
                // its default socket factory.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, null);

                SSLSocketFactory sf = sslContext.getSocketFactory();

                httpsConnection.setSSLSocketFactory(sf);
            } catch (NoSuchAlgorithmException e) {
                Log.e("createConnection","NoSuchAlgorithmException");
            } catch (KeyManagementException e) {
                Log.e("createConnection","KeyManagementException");
            }
        }else{
            httpConnection = (HttpURLConnection) url1.openConnection();
            httpConnection.setRequestMethod(requestMethod);
            httpConnection.setConnectTimeout(TIMEOUT);
            httpConnection.setRequestProperty("Accept", accept);
        }
    }

    private void readStream() throws IOException {

        InputStream is;
        long length;
        if(isHttps)
        {
            is = httpsConnection.getInputStream();
            length = httpsConnection.getContentLength();
        }else{
            is = httpConnection.getInputStream();
            length = httpConnection.getContentLength();
        }

        // getContentLength returns -1 when the server sends no length; the method then writes
        // nothing and leaves progress unchanged, which is what lets run try once more.
        if (length <= 0) {
            return;
        }

        File filecheck = new File(path, filename);
        // A file already there with exactly the server's length counts as done; setting
        // enableOWVCheck makes the size match count for nothing, so the file is fetched again.
        if((filecheck.length() == length) && !enableOWVCheck){

            progress = 100;
            is.close();
            return;
        }

        FileOutputStream fos;
        try {
            // The file is created if absent and then truncated by the output stream, so an earlier
            // partial copy is overwritten from the start.
            File newfile = new File(path + filename);
            newfile.createNewFile();
            fos = new FileOutputStream(path + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }



        int readBytes = 1;
        long writeBytes = 0;

        int size = 2048;
        while (readBytes > 0) {
            byte[] data = new byte[size];
            readBytes = is.read(data, 0, data.length);
            if (readBytes > 0) {
                writeBytes += readBytes;
                fos.write(data, 0, readBytes);
                // 100 * writeBytes and length are longs, so the division truncates before the
                // result becomes a double: 2048 bytes of 10000 gives 20, not 20.48.
                progress = 100 * writeBytes / length;
            }
        }
        // Reached also when the stream ends early, so progress 100 means the copy loop finished,
        // not that every byte arrived; the length check below only logs.
        progress = 100; //force progress 100%
        fos.close();
        is.close();

        if(length == writeBytes)
        {
            Log.d(NAME, "Download " + filename + " complete with length " + length/1024 + " KB");
            //file has been downloaded completely
        }
    }
}
