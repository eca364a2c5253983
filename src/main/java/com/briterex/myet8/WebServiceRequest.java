/*
 * Builds a SOAP 1.2 request asking a web service for the phoneme data of one sentence, posts it to
 * the URL given at construction and pulls the phoneme string out of the reply. getPhonemeData
 * drives the whole path: it fills the auth header from getChecksum, escapes the sentence with
 * escapeXml, sends the bytes, reads the reply through convertStreamToString and passes the text to
 * GetPhonemeDataFromWebServiceResponse, which returns the JSON "Phoneme" field or null.
 */
package com.briterex.myet8;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {
    URL webServiceUrl;
    int language;

    public WebServiceRequest(URL url, int lang){
        language = lang;
        webServiceUrl = url;
    }

    public String getPhonemeData(String text){
        // The key must equal the authKey value written into the XML below, since the server
        // receives both the key and the value derived from it.
        String key = "56";
        String auth = getChecksum(key);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Header><AuthHeader xmlns=\"http://www.valbelia.com/MyCombine\"><authKey>56</authKey><authVal>" +
                auth +
                "</authVal></AuthHeader></soap12:Header><soap12:Body><GenSentencePhonemeData xmlns=\"http://www.valbelia.com/MyCombine\"><Lang>" +
                language +
                "</Lang><Sentence>" +
                escapeXml(text) +
                "</Sentence></GenSentencePhonemeData></soap12:Body></soap12:Envelope>";

        String response = "";
        HttpURLConnection connection = null;
        try {
            // Encoding first gives the exact byte count needed for fixed-length streaming; a
            // multi-byte character such as an accented letter counts as two or more bytes, not
            // one.
            byte[] xmlData = xml.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) webServiceUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(xmlData.length);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(xmlData);
            wr.flush();
            wr.close();
            // On any IOException the response stays empty, so the parser finds no result tag and
            // the method returns null.
            response = convertStreamToString(connection.getInputStream());
        } catch (IOException e) {
            Log.i("getPhonemeData", "IOException");
        } finally {
            connection.disconnect();
        }
        return GetPhonemeDataFromWebServiceResponse(response);
    }

    // Escapes XML markup characters so the sentence stays plain element text
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Takes the text between the first opening result tag and the next closing tag, parses it as
     * JSON and returns its Phoneme string: a reply containing
     * <GenSentencePhonemeDataResult>{"Phoneme":"a b"}</GenSentencePhonemeDataResult> gives "a b",
     * while a missing opening tag or unparsable JSON gives null.
     */
    private String GetPhonemeDataFromWebServiceResponse(String response) {
        String[] temp = response.split("<GenSentencePhonemeDataResult>");
        if (temp.length < 2) return null;
        temp = temp[1].split("</GenSentencePhonemeDataResult>");
        String res = null;
        JSONObject object;
        try {
            object = new JSONObject(temp[0]);
            res = object.getString("Phoneme");
        }catch (JSONException e){
            Log.e("GetPhoneme","JSONException!");
        }

        return res;
    }

    // Auth value sent in the SOAP header for the given auth key
    private String getChecksum(String key) {
        int val0 = Integer.parseInt(key);
        int val = Integer.parseInt(key) % 725;
        // All of this is int arithmetic, so the last term is truncated division; the key must
        // parse as an int or parseInt throws NumberFormatException.
        int auth = 1308 + (5 * (val0 % 39)) + (4 * val * val) + (val0 * (val0 + 8) / 71);
        return Integer.toString(auth);
    }

    public String convertStreamToString(java.io.InputStream is) {
        String response = "";
        try {
            java.io.BufferedReader r1 = new java.io.BufferedReader(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
            String tempResp;
            // readLine drops line terminators, so lines are joined with nothing between them; the
            // stream is closed in finally even when reading fails.
            while ((tempResp = r1.readLine()) != null) {
                response = response + tempResp;
            }
        }catch (UnsupportedEncodingException e){
            Log.e("convertStreamToString","UnsupportedEncodingException!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
