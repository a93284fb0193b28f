/*
 * Builds a multipart/form-data POST in memory. The constructor opens and configures the connection
 * and the cookie header. addFormField and addFilePart append encoded parts to a byte buffer.
 * finish appends the closing boundary, sends the buffer with a fixed length and returns the
 * response lines. Parts must be added before finish, which disconnects the connection whether or
 * not the request succeeds.
 */
package com.kw.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * POST multipart/form-data. Czesci zbierane w pamieci, wysylane w finish(),
 * wiec naglowki (addHeaderField) mozna ustawiac po konstruktorze.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * The random UUID makes it unlikely that the delimiter appears inside any part's content; each
     * part begins with "--" plus this value.
     */
    private final String boundary = "----" + UUID.randomUUID().toString();
    private final String charset;
    private final HttpURLConnection conn;
    /**
     * The whole body, file contents included, is held here, so finish knows the exact length
     * before sending.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String requestURL, String charset, Hashtable<String, String> cookies) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // cookies jak w ChatikApi: wartosci koncza sie ';' -> "k=v; k2=v2; "
        String setCookie = "";
        if (cookies != null) {
            Enumeration<String> e = cookies.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                setCookie += key + "=" + cookies.get(key) + " ";
            }
        }
        // With a null or empty table the cookie header is not set at all.
        if (setCookie.length() > 0) conn.setRequestProperty("cookie", setCookie);
    }

    public void addHeaderField(String name, String value) {
        conn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file extension, for example "a.png" gives image/png; an
        // unknown extension gives null, which falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
        FileInputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // File bytes are copied raw, 4096 at a time, between the part header and the CRLF
                // that ends the part.
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        write(LINE_FEED);
    }

    /**
     * Wysyla zadanie, zwraca linie odpowiedzi; IOException gdy status inny niz 200.
     */
    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        List<String> response = new ArrayList<>();
        try {
            // Sends the buffered size as Content-Length instead of chunking; this has to be set
            // before getOutputStream.
            conn.setFixedLengthStreamingMode(body.size());
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.close();
            int status = conn.getResponseCode();
            // Any status other than 200, even another 2xx such as 201, ends in IOException; the
            // finally block still disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            InputStream is = conn.getInputStream();
            // The response is decoded with the same charset used to encode the parts.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
        } finally {
            conn.disconnect();
        }
        return response;
    }

    private void write(String s) throws IOException {
        body.write(s.getBytes(charset));
    }
}
