/*
 * STAND-IN for the phoneme SOAP web service (MyCombine GenSentencePhonemeData), which cannot be
 * had here. A plain HTTP server: it checks the AuthHeader as WebServiceRequest computes it and
 * answers phoneme data made from the letters of each word of the sentence it was sent.
 * Run: java stubs/standin/PhonemeServiceStandIn.java [port]   (default 8091)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhonemeServiceStandIn {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("phoneme service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PhonemeServiceStandIn::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = element(body, "authKey");
        String val = element(body, "authVal");
        String sentence = element(body, "Sentence");
        if (key == null || val == null || !val.equals(checksum(Integer.parseInt(key)))) {
            send(exchange, 403, "<error>AuthHeader refused</error>");
            return;
        }
        if (sentence == null) {
            send(exchange, 400, "<error>no Sentence</error>");
            return;
        }
        String json = "{\"Phoneme\":\"" + phonemes(sentence.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")) + "\"}";
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><GenSentencePhonemeDataResponse xmlns=\"http://www.valbelia.com/MyCombine\"><GenSentencePhonemeDataResult>"
                + json.replace("&", "&amp;").replace("<", "&lt;")
                + "</GenSentencePhonemeDataResult></GenSentencePhonemeDataResponse></soap12:Body></soap12:Envelope>");
    }

    /** one phoneme for each run of vowels and for each other letter; words are parted by " | " */
    static String phonemes(String sentence) {
        StringBuilder out = new StringBuilder();
        for (String word : sentence.toLowerCase().split("[^a-z']+")) {
            Matcher m = Pattern.compile("[aeiouy]+|[b-df-hj-np-tv-xz]").matcher(word);
            StringBuilder w = new StringBuilder();
            while (m.find()) {
                w.append(w.length() > 0 ? " " : "").append(m.group());
            }
            if (w.length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(w);
            }
        }
        return out.toString();
    }

    static String checksum(int key) {
        int val = key % 725;
        return Integer.toString(1308 + 5 * (key % 39) + 4 * val * val + key * (key + 8) / 71);
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
