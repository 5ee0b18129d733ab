/*
 * Process-wide connection hub: getInstance lazily creates one Transport, whose maps track
 * sessions, per-channel listeners and the stream pairs of open connections. receivePacket reads a
 * stream into a fixed buffer and splits it into packets, each an 8-byte header of channel id and
 * length followed by the payload, and each channel id must have a registered listener. reset
 * closes every stored stream, empties sessions and listeners, zeroes the counter, marks the state
 * disconnected and notifies the callbacks. notifyConnection posts to a handler a runnable whose
 * second argument is 0 when connected and 1 otherwise. PacketWriter locks on this same instance
 * while writing.
 */
package transport;

import android.util.Pair;

import csv.ListenerDispatcher;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.pa.DispatchRunnable;

import common.ConnectionListener;
import handler.HandlerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Transport {

    /**
     * Receive buffer size; the largest accepted payload is this minus HEADER_LENGTH, 262136 bytes.
     */
    private static final int MAX_CAPACITY = 262144;

    // channel id and packet length read ahead of each packet
    private static final int HEADER_LENGTH = 8;

    private static final int TEMP_BUFFER_LENGTH = 4096;

    private static final int STATE_DISCONNECTED = 0;

    private static final int STATE_CONNECTED = 1;

    public final ConcurrentHashMap<Integer, Object> sessions;
    public final ConcurrentHashMap<Integer, Object> listeners; // key == channelId
    /**
     * closeStreams closes both streams of each pair and then empties this map.
     */
    public final ConcurrentHashMap<Object, Pair<InputStream, OutputStream>> streams;

    public final ConcurrentHashMap<Object, Object> responses;
    public final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Volatile, so a thread that finds it non-null outside the lock in getInstance also sees the
     * fully constructed object.
     */
    public static volatile Transport instance;
    public final ArrayList<ConnectionListener> callbacks;

    // 连接状态
    public final AtomicInteger connectionState = new AtomicInteger(STATE_DISCONNECTED);

    public Transport() {
        this.streams = new ConcurrentHashMap<>();
        this.responses = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        this.listeners = new ConcurrentHashMap<>();
        this.sessions.clear();
        this.listeners.clear();
        this.callbacks = new ArrayList<ConnectionListener>();
    }
    /**
     * Double-checked: the unlocked test skips synchronization once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating one.
     */
    public static Transport getInstance() {
        if (null == instance) {
            synchronized (Transport.class) {
                if (instance == null) {
                    Transport transport = new Transport();
                    instance = transport;
                }
            }
        }
        return instance;
    }


    /**
     * Iterates the plain ArrayList while holding this instance's monitor; PacketWriter.send takes
     * the same monitor, so its writes wait for the notification pass.
     */
    public final void notifyListeners() {
        synchronized (this) {
            callbacks.forEach(new ListenerDispatcher(1, this));
        }
    }

    /**
     * The listener runs later on the handler's thread, with the state as read here rather than at
     * run time.
     */
    public final void notifyConnection(ConnectionListener listener) {
        LogUtil.info("TRANPORT", "notifyConnection().");
        if (connectionState.get() == STATE_CONNECTED) {
            // 连接建立
            HandlerProvider.getHandler().post(new DispatchRunnable(listener, 0));
        } else {
            // 连接断开
            HandlerProvider.getHandler().post(new DispatchRunnable(listener, 1));
        }
    }

    /**
     * Both close calls run for every pair even after earlier failures. Only the first IOException
     * is kept, and it is rethrown wrapped after the map is cleared, so a failed close still leaves
     * no entries behind.
     */
    public final void closeStreams() throws IOException {
        IOException exception = null;
        try {
            for (Pair<InputStream, OutputStream> pair : streams.values()) {
                try {
                    if (pair != null) {
                        if (pair.first != null) {
                            pair.first.close();
                        }
                    }
                } catch (IOException e) {
                    if (exception == null) {
                        exception = e;
                    }
                }
                try {
                    if (pair != null) {
                        if (pair.second != null) {
                            pair.second.close();
                        }
                    }
                } catch (IOException e) {
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
        } finally {
            streams.clear();
        }
        if (exception != null) {
            throw new IOException("Exception occurred during closing streams", exception);
        }
    }

    public final void reset() {
        ConcurrentHashMap<Integer, Object> listeners = this.listeners;
        ConcurrentHashMap<Integer, Object> sessions = this.sessions;
        AtomicInteger counter = this.counter;
        AtomicInteger connectionState = this.connectionState;
        // Does nothing unless connected, so a second call after a disconnect does not notify the
        // callbacks again.
        if (connectionState.get() == STATE_CONNECTED) {
            try {
                closeStreams();
            } catch (IOException e) {
                // The finally block runs first, so state is cleared and callbacks are notified
                // before this RuntimeException reaches the caller.
                throw new RuntimeException(e);
            } finally {
                sessions.clear();
                listeners.clear();
                counter.set(0);
                connectionState.set(STATE_DISCONNECTED);
                notifyListeners();
            }
        }
    }

    /**
     * Returns normally at end of stream. It throws IOException for a header length outside
     * 0..262136, and NullPointerException for a channel id with no registered listener.
     */
    public final void receivePacket(InputStream inputStream) throws IOException {
        LogUtil.debug("TRANPORT", "enter receivePacket");
        ByteBuffer buffer = ByteBuffer.allocate(MAX_CAPACITY);
        buffer.order(ByteOrder.BIG_ENDIAN);
        byte[] data = new byte[MAX_CAPACITY];
        byte[] temp = new byte[TEMP_BUFFER_LENGTH];
        while (true) {
            // The buffer is in write mode here, so remaining() is its free space and a read can
            // never overflow it.
            int len = inputStream.read(temp, 0, Math.min(temp.length, buffer.remaining()));
            if (-1 == len) {
                LogUtil.error("TRANPORT", "end of stream");
                break;
            }
            buffer.put(temp, 0, len);
            // Switches to read mode over everything buffered, including bytes kept from the
            // previous pass.
            buffer.flip();
            while (buffer.remaining() >= HEADER_LENGTH) {
                buffer.mark();
                int segmentId = buffer.getInt();
                int packLength = buffer.getInt();
                // The upper bound keeps header plus payload within the buffer; a larger packet
                // could never be completed.
                if (packLength < 0 || packLength > Math.min(data.length, buffer.capacity() - HEADER_LENGTH)) {
                    throw new IOException("Invalid packet length: " + packLength);
                }
                // Example: with 4096 bytes buffered and length 100, 108 bytes are consumed and the
                // loop goes on with 3988; with length 5000, too few bytes remain, so the else
                // branch runs.
                if (buffer.remaining() >= packLength) {
                    //读取整个消息段
                    if (0 >= packLength) {
                        break;
                    }
                    buffer.get(data, 0, packLength);
                    // a listener must be registered for the segment id
                    Objects.requireNonNull(listeners.get(segmentId));
                    Arrays.copyOf(data, packLength);
                    if (!buffer.hasRemaining()) {
                        break;
                    }
                } else {
                    //恢复到上一次
                    buffer.reset();
                    break;
                }
            }
            // Moves the unread bytes to the front and returns to write mode for the next read.
            buffer.compact();
            Arrays.fill(temp, (byte) 0);
        }
    }
}
