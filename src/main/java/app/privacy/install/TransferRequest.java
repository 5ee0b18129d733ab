package app.privacy.install;

import com.google.gson.ContextHolder;
import transport.PacketWriter;
import transport.Transport;

/**
 * {@code TransferRequest} holds the state of one file transfer to the sandbox.
 */
public final class TransferRequest {
    public PacketWriter sender;

    public Transport transport;

    public ContextHolder avfFileHolder;

    /**
     * Includes the 16-byte packet header; send() halves it on repeated failures and resets it to
     * 16384 when it drops to 16 or below.
     */
    public int chunkSize;

    public String zipPath;
}
