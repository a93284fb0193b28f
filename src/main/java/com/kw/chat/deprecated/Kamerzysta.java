/*
 * Keeps a plain TCP text connection to a fixed server for subscribing to and keeping alive
 * per-nick streams. connect resolves the host, opens the socket and takes its output stream. It
 * then starts a ReceiveThread that reads lines and posts each non-empty one to recvHandler, which
 * logs it, and sends an initial CAUTH line. subscribe, keepalive, unsubscribe and sendAuth each
 * build one command and go through sendTCP, which needs a prior successful connect. Both
 * directions use ISO-8859-2, and every method returns 0 or an Errors code.
 */
package com.kw.chat.deprecated;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.kw.utils.Errors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

@SuppressWarnings("unused")
public class Kamerzysta {
    private static final boolean D = true;
    private static final String TAG = "Kamerzysta";
    private String adres = "213.180.150.28";
    private int port = 5008;
    private Socket socket;
    private OutputStream outStream;

    /**
     * A Handler made without a Looper binds to the creating thread's Looper, so a Kamerzysta must
     * be created on a thread that has one, such as the main thread; received lines arrive as
     * String msg.obj.
     */
    private final Handler recvHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("CastToConcreteClass")
            String ts = (String) msg.obj;
            super.handleMessage(msg);
            Log.d(TAG, ts);
        }
    };

    /**
     * Shared with ReceiveThread, which reads it in its loop and clears it on end of stream, an IO
     * error or a lost connection; nothing here sets it back to true.
     */
    private boolean isThread = true;

    /**
     * Returns 0 on success or an Errors code; on any failure it returns before the reader is
     * started or CAUTH is sent.
     */
    public int connect() {
        int err;
        InetAddress host;
        try {
            host = InetAddress.getByName(adres);
            // This constructor already connects or throws, so the timed connect below runs only if
            // isConnected is still false.
            socket = new Socket(host.getHostName(), port);
            if (!socket.isConnected()) {
                socket.connect(socket.getRemoteSocketAddress(), 2000);
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "Connect: Unknown host.", e);
            return Errors.ERR_UNKNOWN_HOST;
        } catch (IOException e) {
            Log.e(TAG, "Connect: IO blad.", e);
            return Errors.ERR_IO_NET;
        }

        try {
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "Connect: Nie udalo sie utworzyc strumieni.", e);
            return Errors.ERR_GETSTREAM;
        }

        if (socket.isConnected()) {
            err = 0; // polaczono
            if (D) Log.d(TAG, "Connect: połączono z serwerem " + host.getHostName());
            // The reader starts before CAUTH goes out; the send's code is not checked, so
            // connect's result reflects only the connection itself.
            ReceiveThread threadRec = new ReceiveThread(socket);
            threadRec.start();
        } else {
            err = Errors.ERR_NOTCONN; // błąd nieznany
            if (D) Log.e(TAG, "Connect: Nie połączone, błąd nieznany");
            return err;
        }
        sendTCP("CAUTH 1234567890123456 3.1(applet)");
        return err;
    }

    /**
     * Each command returns sendTCP's code: ERR_NOTCONN before a connect, ERR_IO_NET when the write
     * fails.
     */
    public int subscribe(String nick) {
        return sendTCP("SUBSCRIBE_BIG * " + nick);
    }

    public int keepalive(String nick) {
        return sendTCP("KEEPALIVE_BIG * " + nick);
    }

    public int unsubscribe(String nick) {
        return sendTCP("UNSUBSCRIBE_BIG * " + nick);
    }

    public int sendAuth(String uoKey) {
        return sendTCP("AUTH " + uoKey + " 3.1(applet)");
    }

    private class ReceiveThread extends Thread {
        private InputStream inStream;

        /**
         * A failure to get the input stream is only logged, and inStream stays null.
         */
        ReceiveThread(Socket socket) {
            try {
                this.inStream = socket.getInputStream();
                if (D) Log.d(TAG, "ON THROW: get input stream");
            } catch (IOException e) {
                Log.e(TAG, "ON THROW: Unable to get input stream.", e);
            }
        }

        @Override
        public void run() {
            BufferedReader br;
            Log.d(TAG, "Thread start");
            String s_inStream = "istnieje";
            if (inStream == null) {
                s_inStream = "null";
            }
            Log.d(TAG, "inStream: " + s_inStream);
            while (isThread) {
                if (socket != null) {
                    if (socket.isConnected()) {
                        try {
                            // The inner readLine loop runs until readLine returns null, which
                            // means the server closed the stream; empty lines are dropped and not
                            // posted.
                            br = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-2"));

                            String line;
                            while ((line = br.readLine()) != null) {
                                if (line.length() > 0) {
                                    recvHandler.obtainMessage(0, 0, 0, line).sendToTarget();
                                }
                            }
                            isThread = false; // koniec strumienia: serwer zamknal polaczenie
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            isThread = false;
                            Log.e(TAG, "ON THROW: Błąd w wątku", e);
                        }
                    } else
                        isThread = false;
                }
            }
        }
    }

    private int sendTCP(String str) {
        String pom;
        int err;
        // CRLF is appended so the server receives one command per line.
        pom = str + "\r\n";
        if (socket == null || !(socket.isConnected())) {
            err = Errors.ERR_NOTCONN;
        } else {
            try {
                // A new writer is made on each call over the shared outStream; it is flushed but
                // not closed, because closing it would also close the socket's stream.
                OutputStreamWriter bw = new OutputStreamWriter(outStream, "ISO-8859-2");
                bw.write(pom);
                bw.flush();
                // the AUTH key is not written to the log
                Log.e(TAG, "sendTCP: " + (str.startsWith("AUTH ") ? "AUTH <hidden>" : pom));
                err = 0; // ok
            } catch (IOException e) {
                Log.e(TAG, "SEND: Exception during write. Niestety nie da sie nic wyslac", e);
                err = Errors.ERR_IO_NET; // lost connect
            }
        }
        return err;
    }

}
