/*
 * Stand-in for the radio between the phone and a classic (RFCOMM) reader: pumps the bytes of one
 * Robolectric BluetoothSocket to and from a Reader on its own thread. Replies go out one frame at
 * a time, each once the app has read the previous one. The thread ends when the app closes the socket, which ends the app's
 * pending read as a dropped link does.
 */
package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

class ClassicLink extends Thread {
    private final BluetoothSocket socket;
    private final Reader reader;

    ClassicLink(BluetoothSocket socket, Reader reader) {
        this.socket = socket;
        this.reader = reader;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
            InputStream appReads = socket.getInputStream();
            for (int i = 0; i < 1000 && !socket.isConnected(); i++)
                Thread.sleep(5);
            while (socket.isConnected()) {
                while (fromApp.available() > 0)
                    reader.write(new byte[] {(byte) fromApp.read()});
                if (appReads.available() == 0) {
                    String reply = reader.poll();
                    if (reply != null) {
                        toApp.write(Phone.bytes(reply));
                        toApp.flush();
                    }
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
