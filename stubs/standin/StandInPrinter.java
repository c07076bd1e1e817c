// Stands in for the label printer device: speaks the SDK's packet protocol (PrinterConstants) over
// a loopback TCP port, over any stream pair (e.g. Robolectric's shadow Bluetooth socket streams)
// and answers the UDP search; it keeps settings, reports its model, heartbeat state and errors,
// and records the rows of every page it receives.
package standin;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class StandInPrinter {

    /** One received page: its announced rows and copies, and row i's printed dots as bits. */
    public static class Page {
        public int rows;
        public int copies = 1;
        public final List<BitSet> lines = new ArrayList<>();
    }

    private static final Charset TEXT = Charset.forName("UTF-8");
    private static final int FIRMWARE_REPLY_DELAY_MS = 150;
    private static final int PUSH_DELAY_MS = 30;
    /** The print buffer (status frame); progress replies report all of it spare, as pages print at once. */
    private static final int CACHE = 0x03E8;

    private final int modelCode;
    /** 0 to 4: 0-1 answer the protocol query only, 2 and up send the status frame, 4 also the config frame. */
    private final int protocolVersion;
    public volatile String name = "StandIn-0001";
    public volatile String softwareVersion = "4.05";
    public volatile String hardwareVersion = "4.01";
    private final String serialNumber = "SI0001";
    private final byte[] bluetoothAddress = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /** Config frame items (ConfigBean keys), sent when protocolVersion is 4 or more. */
    public final Map<Integer, byte[]> config = new TreeMap<>();

    private final Map<Integer, byte[]> values = new HashMap<>();
    private final List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
    private final List<byte[]> firmwares = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(daemon("standin-push"));
    private volatile int cover = 0;
    private volatile int battery = 4;
    private volatile int paper = 0;
    private volatile int errorByte = 0;
    private volatile int printed = 0;
    private volatile boolean stopped = false;

    private interface Closeable {
        void close() throws IOException;
    }

    public StandInPrinter(int modelCode, int protocolVersion) {
        this.modelCode = modelCode;
        this.protocolVersion = protocolVersion;
        resetSettings();
        config.put(1, new byte[]{0x03});
        config.put(2, new byte[]{0x01});
        config.put(4, new byte[]{0x00, (byte) 203});
        config.put(6, new byte[]{4, 1});
        config.put(7, new byte[]{5, 1});
        config.put(8, new byte[]{3, 1});
        config.put(9, new byte[]{0, 0, 0, 0x0F});
        config.put(10, new byte[]{0x01, (byte) 0x80});
        config.put(11, new byte[]{0x03, (byte) 0xE8});
        config.put(12, new byte[]{8});
        config.put(14, new byte[]{0x03});
        config.put(15, new byte[]{0x03});
        config.put(17, new byte[]{4, 1});
        config.put(18, new byte[]{0x00});
        config.put(23, new byte[]{0x01});
        config.put(26, new byte[]{0x01});
    }

    // ---- what tests set and read ----

    /** The heartbeat's cover (0 closed, 1 open), battery level and paper (0 present, 1 none). */
    public void setHeartbeat(int cover, int battery, int paper) {
        this.cover = cover;
        this.battery = battery;
        this.paper = paper;
    }

    /**
     * Makes the printer report this error byte (0 clears it): it sends the error frame on every
     * link at once, answers progress queries and print start with it, pushes it for a page ended
     * meanwhile, and prints no page until it is cleared.
     */
    public void setError(int errorByte) {
        this.errorByte = errorByte;
        synchronized (sessions) {
            for (Session session : sessions) {
                if (errorByte != 0 && !session.wifi) {
                    session.error();
                }
            }
        }
    }

    /** The value a setting last wrote (or its default); null if none. */
    public byte[] getSetting(int key) {
        synchronized (values) {
            byte[] value = values.get(key);
            return value == null ? null : value.clone();
        }
    }

    /** Every page received so far, in order. */
    public List<Page> getPages() {
        synchronized (pages) {
            return new ArrayList<>(pages);
        }
    }

    /** Every firmware image received whole, in order. */
    public List<byte[]> getFirmwares() {
        synchronized (firmwares) {
            return new ArrayList<>(firmwares);
        }
    }

    // ---- links ----

    /** Serves TCP connections on the loopback port (0 picks a free one); returns the port. */
    public int startTcp(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        open.add(new Closeable() {
            @Override
            public void close() throws IOException {
                server.close();
            }
        });
        thread("standin-tcp", new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        final Socket socket = server.accept();
                        socket.setTcpNoDelay(true);
                        open.add(new Closeable() {
                            @Override
                            public void close() throws IOException {
                                socket.close();
                            }
                        });
                        serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return server.getLocalPort();
    }

    /** Serves one link: reads the SDK's frames from fromSdk and writes the replies to toSdk. */
    public void serve(final InputStream fromSdk, final OutputStream toSdk) {
        thread("standin-link", new Runnable() {
            @Override
            public void run() {
                Session session = new Session(toSdk);
                sessions.add(session);
                session.run(fromSdk);
                sessions.remove(session);
            }
        });
    }

    /** Answers the WiFi search datagrams that arrive on the loopback UDP port. */
    public void startSearchResponder(int port) throws IOException {
        final DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        open.add(new Closeable() {
            @Override
            public void close() {
                socket.close();
            }
        });
        thread("standin-udp", new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                while (!stopped) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                        if (data.length >= 8 && data[0] == 0x57 && data[1] == 0x46 && data[3] == (byte) PrinterConstants.CMD_SET_IP) {
                            byte[] answer = InstructionSetWiFi.frame(data[2], PrinterConstants.CMD_SET_IP, name.getBytes(TEXT));
                            socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Closes every link, port and thread the stand-in opened. */
    public void stop() {
        stopped = true;
        synchronized (open) {
            for (Closeable closeable : open) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
        pusher.shutdownNow();
    }

    // ---- the printer ----

    private void resetSettings() {
        synchronized (values) {
            values.clear();
            values.put(PrinterConstants.KEY_DENSITY, new byte[]{3});
            values.put(PrinterConstants.KEY_SPEED, new byte[]{2});
            values.put(PrinterConstants.KEY_LABEL_TYPE, new byte[]{1});
            values.put(PrinterConstants.KEY_PRINT_MODE, new byte[]{1});
            values.put(PrinterConstants.KEY_LANGUAGE, new byte[]{1});
            values.put(PrinterConstants.KEY_AUTO_SHUTDOWN, new byte[]{2});
            values.put(PrinterConstants.KEY_DEVICE_VOICE, new byte[]{1});
            values.put(PrinterConstants.KEY_BLUETOOTH_VOICE, new byte[]{1});
            values.put(PrinterConstants.KEY_VOLUME_LEVEL, new byte[]{2});
            values.put(PrinterConstants.KEY_AREA_CODE, new byte[]{0, 1});
            values.put(PrinterConstants.KEY_ANTI, new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
            values.put(PrinterConstants.KEY_PAPER_GAP, new byte[]{0, 0, 24});
            // one label: uuid 04A1B2C3, code "6901234", serial "B01", 50 m of which 3 used, type 1
            values.put(PrinterConstants.KEY_RFID_INFO, new byte[]{0, 4, 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3,
                    7, '6', '9', '0', '1', '2', '3', '4', 3, 'B', '0', '1', 0, 50, 0, 3, 1});
            values.put(PrinterConstants.KEY_RFID_SUCCESS_TIMES, new byte[]{0, 10, 0, 9});
            values.put(PrinterConstants.KEY_PRINTING_HISTORY, new byte[]{1, 4, 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0, 3});
            values.put(PrinterConstants.KEY_WIFI_CONFIG, "none".getBytes(TEXT));
        }
    }

    // the reply payload of a query key; null when the printer has no such value
    private byte[] query(int key) {
        switch (key) {
            case PrinterConstants.KEY_ELECTRICITY:
                return new byte[]{(byte) battery};
            case PrinterConstants.KEY_SOFTWARE_VERSION:
                return version(softwareVersion);
            case PrinterConstants.KEY_HARDWARE_VERSION:
                return version(hardwareVersion);
            case PrinterConstants.KEY_SN:
                return serialNumber.getBytes(TEXT);
            case PrinterConstants.KEY_BLUETOOTH_ADDRESS:
                return bluetoothAddress.clone();
            case PrinterConstants.KEY_PRINTER_INFO: {
                byte[] sw = version(softwareVersion);
                byte[] hw = version(hardwareVersion);
                return new byte[]{sw[0], sw[1], hw[0], hw[1], 1, 0};
            }
            case PrinterConstants.KEY_PRINTER_MODEL:
                return new byte[]{(byte) (modelCode >> 8), (byte) modelCode};
            case PrinterConstants.KEY_PROTOCOL_LEVEL:
                return new byte[]{(byte) Math.min(protocolVersion + 1, 3)};
            case PrinterConstants.KEY_BUSY:
                return new byte[]{0};
            case PrinterConstants.KEY_CONNECT:
                return new byte[]{1};
            default:
                return getSetting(key);
        }
    }

    // status frame payload (layout in ByteResolveUtil): caches, packet size, chunk, colour, version
    private byte[] status() {
        return new byte[]{CACHE >> 8, (byte) CACHE, 0x00, (byte) 0xC8, CACHE >> 8, (byte) CACHE, 0x00, 0x00, 0x00, 0x00,
                (byte) (protocolVersion >= 3 ? protocolVersion : 0), 0x00, 0x00};
    }

    private byte[] configPayload() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        synchronized (config) {
            for (Map.Entry<Integer, byte[]> item : config.entrySet()) {
                payload.write(item.getKey());
                payload.write(item.getValue().length);
                payload.write(item.getValue(), 0, item.getValue().length);
            }
        }
        return payload.toByteArray();
    }

    private static byte[] version(String text) {
        String[] parts = text.split("\\.");
        return new byte[]{(byte) Integer.parseInt(parts[0]), (byte) (parts.length > 1 ? Integer.parseInt(parts[1]) : 0)};
    }

    /** One link's state: where replies go, the page being received and a firmware upgrade. */
    private class Session {
        private final OutputStream out;
        private Page page;
        private int pageCopies = 1;
        private boolean wifi;
        private int wifiId;
        private boolean crcUpgrade;
        private String firmwareCrc;
        private ByteArrayOutputStream firmware;

        Session(OutputStream out) {
            this.out = out;
        }

        void run(InputStream in) {
            byte[] buffer = new byte[0];
            byte[] chunk = new byte[4096];
            while (!stopped) {
                int count;
                try {
                    count = in.read(chunk);
                } catch (SocketException e) {
                    return;
                } catch (IOException e) {
                    // a pipe whose writer thread ended reports this until the SDK writes again
                    sleep(20);
                    continue;
                }
                if (count < 0) {
                    return;
                }
                buffer = Arrays.copyOf(buffer, buffer.length + count);
                System.arraycopy(chunk, 0, buffer, buffer.length - count, count);
                buffer = consume(buffer);
            }
        }

        // handles every whole frame at the start of buffer; returns the bytes left over
        private byte[] consume(byte[] buffer) {
            int at = 0;
            while (at < buffer.length) {
                int length = frameLength(buffer, at);
                if (length == 0) {
                    break;
                }
                if (length < 0) {
                    at++;
                    continue;
                }
                handle(Arrays.copyOfRange(buffer, at, at + length));
                at += length;
            }
            return Arrays.copyOfRange(buffer, at, buffer.length);
        }

        // the length of the frame at at: 0 when more bytes are needed, -1 when none starts there
        private int frameLength(byte[] buffer, int at) {
            if (buffer.length - at < 2) {
                return 0;
            }
            boolean sdk = buffer[at] == 0x55 && buffer[at + 1] == 0x55;
            boolean wifiFrame = buffer[at] == 0x57 && buffer[at + 1] == 0x46;
            if (!sdk && !wifiFrame) {
                return -1;
            }
            if (buffer.length - at < 5) {
                return 0;
            }
            int length;
            if (wifiFrame) {
                length = 8 + unsigned(buffer[at + 4]);
            } else {
                int command = unsigned(buffer[at + 2]);
                if (command == PrinterConstants.CMD_FW_CRC_SEND || command == unsigned(PrinterConstants.FW_DONE[0]) || command == unsigned(PrinterConstants.FW_FAILED[0])) {
                    length = 13;
                } else if (command == PrinterConstants.CMD_FW_DATA || command == PrinterConstants.CMD_FW_DATA_END) {
                    if (buffer.length - at < 7) {
                        return 0;
                    }
                    length = 9 + word(buffer, at + 5) + (crcUpgrade ? 4 : 1);
                } else if (command == PrinterConstants.CMD_COMPRESS_DATA) {
                    length = 8 + word(buffer, at + 3);
                } else {
                    length = 7 + unsigned(buffer[at + 3]);
                }
            }
            if (buffer.length - at < length) {
                return 0;
            }
            return buffer[at + length - 1] == (byte) 0xAA && buffer[at + length - 2] == (byte) 0xAA ? length : -1;
        }

        private void handle(byte[] frame) {
            if (frame[0] == 0x57) {
                wifi = true;
                wifiId = frame[2];
                command(unsigned(frame[3]), Arrays.copyOfRange(frame, 5, frame.length - 3));
                return;
            }
            int command = unsigned(frame[2]);
            if (command == PrinterConstants.CMD_FW_CRC_SEND || command == unsigned(PrinterConstants.FW_DONE[0])
                    || command == PrinterConstants.CMD_FW_DATA || command == PrinterConstants.CMD_FW_DATA_END) {
                firmware(command, frame);
            } else if (command == PrinterConstants.CMD_COMPRESS_DATA) {
                compressed(frame);
            } else if (command != unsigned(PrinterConstants.FW_FAILED[0])) {
                wifi = false;
                command(command, Arrays.copyOfRange(frame, 4, frame.length - 3));
            }
        }

        private void command(int command, byte[] payload) {
            if (command == 0x83 || command == 0x84 || command == 0x85 || command == 0x8A) {
                rows(command, payload);
            } else if (command >= PrinterConstants.CMD_GET_BASE && command < PrinterConstants.CMD_GET_BASE + 0x20) {
                int key = command - PrinterConstants.CMD_GET_BASE;
                if (key == PrinterConstants.KEY_PROTOCOL_LEVEL && errorByte != 0) {
                    error();
                    return;
                }
                reply(command, query(key));
            } else if (command >= PrinterConstants.CMD_SET_BASE && command < PrinterConstants.CMD_GET_BASE) {
                set(command - PrinterConstants.CMD_SET_BASE, payload);
                reply(command, new byte[]{1});
            } else {
                job(command, payload);
            }
        }

        private void set(int key, byte[] value) {
            if (key == PrinterConstants.KEY_RESET) {
                resetSettings();
                return;
            }
            if (key == PrinterConstants.KEY_WIFI_CONFIG) {
                value = Arrays.copyOfRange(value, 1, 1 + unsigned(value[0]));
            }
            synchronized (values) {
                values.put(key, value.clone());
            }
        }

        private void job(int command, byte[] payload) {
            switch (command) {
                case PrinterConstants.CMD_HEARTBEAT:
                case PrinterConstants.CMD_STATUS:
                    reply(command, new byte[]{(byte) cover, (byte) battery, (byte) paper});
                    return;
                case PrinterConstants.CMD_PRINTER_STATUS:
                    reply(command, status());
                    return;
                case PrinterConstants.CMD_PRINTER_CONFIG:
                    reply(command, protocolVersion >= 4 ? configPayload() : null);
                    return;
                case PrinterConstants.CMD_FW_START:
                case PrinterConstants.CMD_FW_START_MAIN:
                    startUpgrade(command);
                    return;
                case PrinterConstants.CMD_PROGRESS_QUERY:
                    progress(payload);
                    return;
                case PrinterConstants.CMD_CANCEL:
                case PrinterConstants.CMD_PRINT_END:
                    page = null;
                    reply(command, new byte[]{1});
                    return;
                default:
                    break;
            }
            switch (command) {
                case PrinterConstants.CMD_PRINT_START:
                    if (errorByte != 0) {
                        error();
                        return;
                    }
                    printed = 0;
                    reply(command, new byte[]{1});
                    break;
                case PrinterConstants.CMD_PAGE_START:
                    page = new Page();
                    pageCopies = 1;
                    reply(command, new byte[]{1});
                    break;
                case PrinterConstants.CMD_PAGE_HEIGHT:
                    current().rows = word(payload, 0);
                    reply(command, new byte[]{1});
                    break;
                case PrinterConstants.CMD_PAGE_SIZE:
                    current().rows = word(payload, 0);
                    pageCopies = payload.length >= 6 ? Math.max(1, word(payload, 4)) : pageCopies;
                    reply(command, new byte[]{1});
                    break;
                case PrinterConstants.CMD_PRINT_TIMES:
                    pageCopies = Math.max(1, word(payload, 0));
                    reply(command, new byte[]{1});
                    break;
                case PrinterConstants.CMD_CHECK_DATA:
                case PrinterConstants.CMD_CHECK_RESEND:
                    reply(command, new byte[]{payload[0], payload[1], 1});
                    break;
                case PrinterConstants.CMD_PAGE_END:
                    int before = printed;
                    endPage();
                    reply(command, new byte[]{1});
                    if (errorByte != 0) {
                        push(PrinterConstants.CMD_ERROR, new byte[]{(byte) errorByte}, 1);
                    }
                    // one progress push per copy printed
                    for (int copy = before + 1; copy <= printed; copy++) {
                        push(PrinterConstants.CMD_PROGRESS_PUSH, new byte[]{(byte) (copy >> 8), (byte) copy}, copy - before);
                    }
                    break;
                default:
                    if (command < PrinterConstants.CMD_SET_BASE) {
                        reply(command, new byte[]{1});
                    } else {
                        send(wifi ? wifiFrame(PrinterConstants.CMD_STATUS_REPLY, new byte[]{1}) : PrinterConstants.NOT_SUPPORTED_RESPONSE);
                    }
            }
        }

        private Page current() {
            if (page == null) {
                page = new Page();
            }
            return page;
        }

        // a page ended while the printer reports an error is kept but not printed
        private void endPage() {
            Page done = current();
            done.copies = pageCopies;
            pages.add(done);
            printed += errorByte == 0 ? pageCopies : 0;
            page = null;
            pageCopies = 1;
        }

        // progress: [page hi, lo, batch, 0, spare hi, lo, error, pause, rfid n]; a batch query gets 0x88
        private void progress(byte[] payload) {
            if (errorByte != 0) {
                error();
            } else if (payload.length == 2) {
                batchProgress(payload[0], payload[1]);
            } else {
                reply(PrinterConstants.CMD_PROGRESS, new byte[]{(byte) (printed >> 8), (byte) printed, (byte) pages.size(), 0, CACHE >> 8, (byte) CACHE, 0, 0, 0});
            }
        }

        private void batchProgress(byte batchHi, byte batchLo) {
            reply(PrinterConstants.CMD_BATCH_PROGRESS, new byte[]{batchHi, batchLo, 1, (byte) (printed >> 8), (byte) printed,
                    (byte) pages.size(), 0, CACHE >> 8, (byte) CACHE, 0, 0});
        }

        // the rows of one data frame: [row hi, lo, three zero counts, count, data] (0x84: [row hi, lo, count])
        private void rows(int command, byte[] payload) {
            if (command == 0x8A) {
                // colour frames: [3, row hi, lo, count, bits] or [colour, 0x83/0x84/0x85, row hi, lo, count, data];
                // every colour's dots go into the same rows
                if (payload[0] == 3) {
                    fill(word(payload, 1), unsigned(payload[3]), bits(payload, 4));
                } else {
                    fill(word(payload, 2), unsigned(payload[4]), payload[1] == (byte) 0x83 ? positions(payload, 5) : payload[1] == (byte) 0x85 ? bits(payload, 5) : new BitSet());
                }
                return;
            }
            int start = word(payload, 0);
            if (command == 0x84) {
                fill(start, unsigned(payload[2]), new BitSet());
            } else {
                fill(start, unsigned(payload[5]), command == 0x83 ? positions(payload, 6) : bits(payload, 6));
            }
        }

        private void fill(int start, int count, BitSet dots) {
            List<BitSet> lines = current().lines;
            while (lines.size() < start + count) {
                lines.add(new BitSet());
            }
            for (int i = start; i < start + count; i++) {
                lines.get(i).or(dots);
            }
        }

        private BitSet positions(byte[] payload, int from) {
            BitSet dots = new BitSet();
            for (int i = from; i + 1 < payload.length; i += 2) {
                dots.set(word(payload, i));
            }
            return dots;
        }

        private BitSet bits(byte[] payload, int from) {
            BitSet dots = new BitSet();
            for (int i = from; i < payload.length; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((payload[i] & (0x80 >> bit)) != 0) {
                        dots.set((i - from) * 8 + bit);
                    }
                }
            }
            return dots;
        }

        // an LZO batch of data frames; answered at once with its batch progress
        private void compressed(byte[] frame) {
            byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 3);
            byte[] rows = new byte[64 * 1024];
            lzo_uintp length = new lzo_uintp(rows.length);
            LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
            decompressor.decompress(data, 0, data.length, rows, 0, length);
            consume(Arrays.copyOf(rows, length.value));
            batchProgress(frame[5], frame[6]);
        }

        // ---- firmware upgrade ----

        private void startUpgrade(int command) {
            crcUpgrade = version(hardwareVersion)[0] >= 2;
            firmware = new ByteArrayOutputStream();
            firmwareCrc = null;
            reply(command, new byte[]{0});
            later(crcUpgrade ? DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.FW_CRC_REQUEST) : fwProgress(0), FIRMWARE_REPLY_DELAY_MS);
        }

        private void firmware(int command, byte[] frame) {
            if (command == PrinterConstants.CMD_FW_CRC_SEND) {
                firmwareCrc = String.format("%02X%02X%02X%02X", frame[3], frame[4], frame[5], frame[6]);
                later(fwProgress(0), FIRMWARE_REPLY_DELAY_MS);
            } else if (command == PrinterConstants.CMD_FW_DATA && firmware != null) {
                if (word(frame, 3) * PrinterConstants.FW_BLOCK_SIZE == firmware.size()) {
                    firmware.write(frame, 7, word(frame, 5));
                }
                later(fwProgress(firmware.size() / PrinterConstants.FW_BLOCK_SIZE + (firmware.size() % PrinterConstants.FW_BLOCK_SIZE == 0 ? 0 : 1)), FIRMWARE_REPLY_DELAY_MS);
            } else if (command == PrinterConstants.CMD_FW_DATA_END && firmware != null) {
                byte[] image = firmware.toByteArray();
                boolean good = !crcUpgrade || DataGenerator.generateCyclicRedundancyCheckValue(image).equalsIgnoreCase(firmwareCrc);
                if (good) {
                    firmwares.add(image);
                }
                byte[] body = good ? PrinterConstants.FW_DONE : PrinterConstants.FW_FAILED;
                later(crcUpgrade ? DataGenerator.generateCyclicRedundancyCheck(body) : PrinterConstants.frame(body[0], 1), FIRMWARE_REPLY_DELAY_MS);
                firmware = null;
            }
        }

        // 0x55 0x55 0x9A, block hi, lo, 0, 0, then the CRC (4 bytes) or the XOR byte, 0xAA 0xAA
        private byte[] fwProgress(int block) {
            byte[] body = {(byte) PrinterConstants.CMD_FW_PROGRESS, (byte) (block >> 8), (byte) block, 0, 0};
            if (crcUpgrade) {
                return DataGenerator.generateCyclicRedundancyCheck(body);
            }
            return new byte[]{0x55, 0x55, body[0], body[1], body[2], 0, 0, ByteUtil.xor(body, 0, 5), (byte) 0xAA, (byte) 0xAA};
        }

        // ---- replies ----

        private void error() {
            byte[] code = {(byte) errorByte};
            send(wifi ? wifiFrame(PrinterConstants.CMD_ERROR, code) : PrinterConstants.frame(PrinterConstants.CMD_ERROR, errorByte));
        }

        private void reply(int command, byte[] payload) {
            if (payload == null) {
                send(wifi ? wifiFrame(PrinterConstants.CMD_STATUS_REPLY, new byte[]{1}) : PrinterConstants.NOT_SUPPORTED_RESPONSE);
                return;
            }
            send(wifi ? wifiFrame(command, payload) : frame(command, payload));
        }

        // pushed after n push delays, so pushes in a row arrive apart
        private void push(final int command, final byte[] payload, int n) {
            if (!wifi) {
                later(frame(command, payload), PUSH_DELAY_MS * n);
            }
        }

        private void later(final byte[] bytes, int delayMs) {
            try {
                pusher.schedule(new Runnable() {
                    @Override
                    public void run() {
                        send(bytes);
                    }
                }, delayMs, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // stopped
            }
        }

        private void send(byte[] bytes) {
            synchronized (out) {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    // the SDK closed the link
                }
            }
        }

        private byte[] wifiFrame(int command, byte[] payload) {
            return InstructionSetWiFi.frame(wifiId, command, payload);
        }
    }

    private static byte[] frame(int command, byte[] payload) {
        return new NiimbotSppPacket((byte) command, payload).toBytes();
    }

    private static int word(byte[] bytes, int at) {
        return bytes.length >= at + 2 ? unsigned(bytes[at]) * 256 + unsigned(bytes[at + 1]) : 0;
    }

    private static int unsigned(byte value) {
        return value & 0xFF;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void thread(String name, Runnable runnable) {
        Thread thread = daemon(name).newThread(runnable);
        thread.start();
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
