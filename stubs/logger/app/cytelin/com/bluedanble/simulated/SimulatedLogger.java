/*
 * STAND-IN (stubs/logger): a simulated BLE data logger of the amlog type, for Robolectric tests and
 * the start command. It is not the real device and not part of the app. It stands in for the logger
 * through Robolectric's Bluetooth shadows: it advertises to the app's LE scan, answers connectGatt as
 * a GATT server (service 0x2220, notify 0x2221 with CCCD 0x2902, write 0x2222) and answers every
 * command frame the app writes from its own state (three measurement series with their value lines
 * and alarms), in the frames the app's parsers read.
 */
package app.cytelin.com.bluedanble.simulated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import app.cytelin.com.bluedanble.bluetooth.BluetoothHelper;
import app.cytelin.com.bluedanble.bluetooth.CRC;
import app.cytelin.com.bluedanble.database.GlobalVersions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class SimulatedLogger {

    public static final UUID UUID_SERVICE = BluetoothHelper.sixteenBitUuid(0x2220);
    public static final UUID UUID_RECEIVE = BluetoothHelper.sixteenBitUuid(0x2221);
    public static final UUID UUID_SEND = BluetoothHelper.sixteenBitUuid(0x2222);
    public static final UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper.sixteenBitUuid(0x2902);

    /** An RFduino sends at most 20 bytes a notification. */
    private static final int NOTIFICATION_SIZE = 20;
    private static final int SCAN_RECORD_LENGTH = 62;
    private static final int RSSI = -60;
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private static final double TEMPERATUR_UNTERGRENZE = 0.0;
    private static final double TEMPERATUR_OBERGRENZE = 30.0;
    private static final double FEUCHTE_UNTERGRENZE = 10.0;
    private static final double FEUCHTE_OBERGRENZE = 80.0;
    private static final double BESCHLEUNIGUNG_OBERGRENZE = 2.0;
    private static final int BIT_FEUCHTE = 1 << 1;
    private static final int BIT_TEMPERATUR = 1 << 2;
    private static final int BIT_BESCHLEUNIGUNG = 1 << 3;
    private static final DateTimeFormatter DATUM_UHRZEIT = DateTimeFormat.forPattern("dd.MM.yyyy;HH:mm:ss").withZone(DateTimeZone.UTC);

    private final String name;
    private final String address;
    private final String versionName;
    private final List<Messreihe> messreihen = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService gattService;
    private final BluetoothGattCharacteristic receiveCharacteristic;
    private final StringBuilder receivedCommandBytes = new StringBuilder();
    private final StringBuilder writtenBytes = new StringBuilder();
    private final List<String> commands = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean notificationsEnabled;
    private boolean advertising;
    private String datum;
    private String uhrzeit;
    private long notificationIntervalMs;

    public SimulatedLogger() {
        this("amlog-123456", "F0:C7:7F:12:34:56");
    }

    /**
     * name: the advertised device name; the app lists it when it starts with an entry of
     * list_of_visible_logger_types and reads the serial number from its last 6 characters.
     */
    public SimulatedLogger(String name, String address) {
        this.name = name;
        this.address = address;
        this.versionName = GlobalVersions.getAmlogVersion(4).getName();

        gattService = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        receiveCharacteristic = new BluetoothGattCharacteristic(UUID_RECEIVE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        receiveCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(receiveCharacteristic);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Three series: the first without alarm, the second with a temperature above its upper
        // limit, the third with a shock.
        messreihen.add(new Messreihe(1, 1, 20, new DateTime(2017, 3, 6, 8, 0, DateTimeZone.UTC), 60, 21.0));
        Messreihe zweite = new Messreihe(2, 21, 45, new DateTime(2017, 3, 7, 9, 30, DateTimeZone.UTC), 300, 24.0);
        zweite.zeilen.get(10).temperatur = 31.5;
        messreihen.add(zweite);
        Messreihe dritte = new Messreihe(3, 46, 60, new DateTime(2017, 3, 9, 14, 0, DateTimeZone.UTC), 30, 18.0);
        dritte.zeilen.get(5).beschleunigung = 3.2;
        messreihen.add(dritte);
    }

    /** Adds a series after the others, with value lines ersteZeile..letzteZeile one a minute. */
    public void addMessreihe(int ersteZeile, int letzteZeile) {
        messreihen.add(new Messreihe(messreihen.size() + 1, ersteZeile, letzteZeile, new DateTime(2017, 3, 10, 8, 0, DateTimeZone.UTC), 60, 20.0));
    }

    /**
     * Makes the device known to the default adapter under its address and name, answers its
     * connectGatt and starts advertising.
     */
    public void switchOn() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
        startAdvertising();
    }

    /** Delivers onLeScan to every registered LE scan callback now and then every second until connected. */
    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            mainHandler.post(advertisingRunnable);
        }
    }

    /**
     * Drops the connection from the device's side (out of range, battery): the app's GATT
     * callback reports STATE_DISCONNECTED on the main looper as on a real drop, and the logger
     * advertises again.
     */
    public void dropConnection() {
        final BluetoothGatt droppedGatt = gatt;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(droppedGatt).notifyDisconnection(address);
            }
        });
    }

    /**
     * Time between two notifications of an answer, as a real logger takes seconds for a long
     * answer; 0 (the default) sends them all at once.
     */
    public void setNotificationInterval(long notificationIntervalMs) {
        this.notificationIntervalMs = notificationIntervalMs;
    }

    public void stopAdvertising() {
        advertising = false;
        mainHandler.removeCallbacks(advertisingRunnable);
    }

    private final Runnable advertisingRunnable = new Runnable() {
        @Override
        public void run() {
            // Every registered callback gets the device, with no filtering by the service UUIDs a
            // scan may have asked for, which Android applies.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, RSSI, scanRecord());
            }
            mainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * AD structures [len][type][data] as an RFduino advertises them: flags, the 16-bit service
     * UUID, the tx power and manufacturer data with the serial number, then the complete local
     * name as scan response; the rest up to 62 bytes is 0.
     */
    private byte[] scanRecord() {
        byte[] serialNumber = name.substring(name.length() - 6).getBytes(StandardCharsets.US_ASCII);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[SCAN_RECORD_LENGTH];
        int pos = 0;
        for (byte b : new byte[]{2, 0x01, 0x06, 3, 0x03, 0x20, 0x22, 2, 0x0A, 4, (byte) (3 + serialNumber.length), (byte) 0xFF, 0, 0}) {
            record[pos++] = b;
        }
        System.arraycopy(serialNumber, 0, record, pos, serialNumber.length);
        pos += serialNumber.length;
        record[pos++] = (byte) (1 + nameBytes.length);
        record[pos++] = 0x09;
        System.arraycopy(nameBytes, 0, record, pos, nameBytes.length);
        return record;
    }

    /** Runs inside the app's connectGatt: the device takes the connection and reports it on the main looper. */
    private void acceptConnection(BluetoothGatt newGatt) {
        // Every connectGatt is accepted here, while a real connection attempt can fail or time
        // out.
        stopAdvertising();
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new GattServer());
        shadowGatt.addDiscoverableService(gattService);
        shadowGatt.allowCharacteristicNotification(receiveCharacteristic);
        gatt = newGatt;
        notificationsEnabled = false;
        receivedCommandBytes.setLength(0);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    /** Sits between the shadow and the app's callback: sees the CCCD and the command writes and passes everything on. */
    private class GattServer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && changedGatt == gatt) {
                gatt = null;
                startAdvertising();
            }
            appCallback.onConnectionStateChange(changedGatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
            appCallback.onServicesDiscovered(discoveredGatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt writtenGatt, BluetoothGattDescriptor descriptor, int status) {
            if (UUID_CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
                notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(writtenGatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt writtenGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (UUID_SEND.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
            appCallback.onCharacteristicWrite(writtenGatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicRead(readGatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            appCallback.onCharacteristicChanged(changedGatt, characteristic);
        }
    }

    /**
     * Collects the written parts. A command is '\n' '\n' '\n' + ASCII + '\r'; bytes before the
     * three '\n' are dropped with the next command.
     */
    private void receive(byte[] part) {
        writtenBytes.append(new String(part, StandardCharsets.ISO_8859_1));
        receivedCommandBytes.append(new String(part, StandardCharsets.ISO_8859_1));
        int start = receivedCommandBytes.indexOf("\n\n\n");
        while (start >= 0) {
            int end = receivedCommandBytes.indexOf("\r", start);
            if (end < 0) {
                break;
            }
            String command = receivedCommandBytes.substring(start + 3, end);
            receivedCommandBytes.delete(0, end + 1);
            commands.add(command);
            send(answerTo(command));
            start = receivedCommandBytes.indexOf("\n\n\n");
        }
    }

    /** Splits the answer into notifications of 20 bytes, posted in order on the main looper, notificationIntervalMs apart. */
    private void send(String answer) {
        if (answer == null || !notificationsEnabled) {
            return;
        }
        final BluetoothGatt connection = gatt;
        byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
        for (int from = 0; from < bytes.length; from += NOTIFICATION_SIZE) {
            final byte[] notification = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + NOTIFICATION_SIZE));
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connection != null && connection == gatt) {
                        receiveCharacteristic.setValue(notification);
                        // Notifications and all other GATT callbacks reach the app on the main
                        // looper here, whereas Android calls a BluetoothGattCallback on a binder
                        // thread unless connectGatt was given a handler.
                        appCallback.onCharacteristicChanged(connection, receiveCharacteristic);
                    }
                }
            }, from / NOTIFICATION_SIZE * notificationIntervalMs);
        }
    }

    /** null: no answer (ESC). */
    private String answerTo(String command) {
        String[] parts = command.split(" ", 2);
        String arguments = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "\033":
                return null;
            case "ver":
                return echo("VERSION", arguments) + "\r\n" + versionName + "\r\n";
            case "dt":
                datum = arguments;
                return echo("DATUM", arguments) + "\r\n";
            case "zt":
                uhrzeit = arguments;
                return echo("UHRZEIT", arguments) + "\r\n";
            case "B37": {
                int[] range = range(arguments);
                List<String> lines = new ArrayList<>();
                for (Messreihe messreihe : messreihen) {
                    if (messreihe.nummer >= range[0] && messreihe.nummer <= range[1]) {
                        lines.add(messreihe.line());
                    }
                }
                return block(echo("MESSREIHEN_LISTE", arguments), lines);
            }
            case "B39": {
                int nummer = Integer.parseInt(arguments);
                List<String> lines = new ArrayList<>();
                for (Messreihe messreihe : messreihen) {
                    if (messreihe.nummer == nummer) {
                        for (Zeile zeile : messreihe.zeilen) {
                            if (zeile.alarmBitsUnten() != 0 || zeile.alarmBitsOben() != 0) {
                                lines.add(zeile.line());
                            }
                        }
                    }
                }
                return block(echo("ALARM_LISTE_DER_MESSREIHE", arguments), lines);
            }
            case "B28": {
                int[] range = range(arguments);
                List<String> lines = new ArrayList<>();
                for (Messreihe messreihe : messreihen) {
                    for (Zeile zeile : messreihe.zeilen) {
                        if (zeile.nummer >= range[0] && zeile.nummer <= range[1]) {
                            lines.add(zeile.line());
                        }
                    }
                }
                return block(echo("DATEN_AUSLESEN", arguments), lines);
            }
            default:
                return "UNBEKANNTER BEFEHL\r\n";
        }
    }

    private static String echo(String answerName, String arguments) {
        return answerName + ":" + (arguments.isEmpty() ? "" : " " + arguments);
    }

    /** "a,b" gives a..b, "a" gives a.. and "" everything. */
    private static int[] range(String arguments) {
        int[] range = {0, Integer.MAX_VALUE};
        if (!arguments.isEmpty()) {
            String[] bounds = arguments.split(",");
            range[0] = Integer.parseInt(bounds[0].trim());
            if (bounds.length > 1) {
                range[1] = Integer.parseInt(bounds[1].trim());
            }
        }
        return range;
    }

    private static String block(String echo, List<String> lines) {
        StringBuilder answer = new StringBuilder(echo).append("\r\nBeginn\r\n");
        for (String line : lines) {
            answer.append(line).append("\r\n");
        }
        return answer.append("Ende\r\n").toString();
    }

    /** The last two characters of a line are the hex XOR of all characters before them. */
    private static String withCheck(String lineWithoutCheck) {
        return lineWithoutCheck + String.format("%02X", CRC.calcXORCRC(lineWithoutCheck) & 0xFF);
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** Whether the app holds a GATT connection to the logger. */
    public boolean isConnected() {
        return gatt != null;
    }

    public String getName() {
        return name;
    }

    /** The date the app set with `dt` (dd.MM.yy), null before. */
    public String getDatum() {
        return datum;
    }

    /** The time the app set with `zt` (HH:mm:ss), null before. */
    public String getUhrzeit() {
        return uhrzeit;
    }

    /** Every byte the app wrote, in order, framing included. */
    public String getWrittenBytes() {
        return writtenBytes.toString();
    }

    /** Every command the app wrote, in order, without its framing ('\n' x3 ... '\r'). */
    public List<String> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    /** One measurement series: value lines ersteZeile..letzteZeile, one every abtastrateSekunden. */
    private static class Messreihe {
        public final int nummer;
        public final int ersteZeile;
        public final int letzteZeile;
        private final List<Zeile> zeilen = new ArrayList<>();

        Messreihe(int nummer, int ersteZeile, int letzteZeile, DateTime start, int abtastrateSekunden, double grundTemperatur) {
            this.nummer = nummer;
            this.ersteZeile = ersteZeile;
            this.letzteZeile = letzteZeile;
            for (int line = ersteZeile; line <= letzteZeile; line++) {
                int index = line - ersteZeile;
                zeilen.add(new Zeile(line, nummer, start.plusSeconds(index * abtastrateSekunden),
                        grundTemperatur + (index % 5) * 0.4, 45.0 + (index % 7) * 1.5, 0.1 * (index % 3)));
            }
        }

        /** nr;firstLine;lastLine;start;stop;alarmBitsLow;alarmBitsHigh;minHum;maxHum;minTemp;maxTemp;maxAxl;CC */
        String line() {
            int alarmBitsUnten = 0;
            int alarmBitsOben = 0;
            double minFeuchte = Double.MAX_VALUE, maxFeuchte = -Double.MAX_VALUE;
            double minTemperatur = Double.MAX_VALUE, maxTemperatur = -Double.MAX_VALUE;
            double maxBeschleunigung = 0;
            for (Zeile zeile : zeilen) {
                alarmBitsUnten |= zeile.alarmBitsUnten();
                alarmBitsOben |= zeile.alarmBitsOben();
                minFeuchte = Math.min(minFeuchte, zeile.feuchte);
                maxFeuchte = Math.max(maxFeuchte, zeile.feuchte);
                minTemperatur = Math.min(minTemperatur, zeile.temperatur);
                maxTemperatur = Math.max(maxTemperatur, zeile.temperatur);
                maxBeschleunigung = Math.max(maxBeschleunigung, zeile.beschleunigung);
            }
            return withCheck(nummer + ";" + ersteZeile + ";" + letzteZeile + ";"
                    + DATUM_UHRZEIT.print(zeilen.get(0).zeit) + ";" + DATUM_UHRZEIT.print(zeilen.get(zeilen.size() - 1).zeit) + ";"
                    + alarmBitsUnten + ";" + alarmBitsOben + ";"
                    + number(minFeuchte) + ";" + number(maxFeuchte) + ";" + number(minTemperatur) + ";" + number(maxTemperatur) + ";"
                    + number(maxBeschleunigung) + ";");
        }
    }

    /** One value line; its status holds the alarm bits it raises. */
    private static class Zeile {
        final int nummer;
        final int messreihenNummer;
        final DateTime zeit;
        double temperatur;
        double feuchte;
        double beschleunigung;

        Zeile(int nummer, int messreihenNummer, DateTime zeit, double temperatur, double feuchte, double beschleunigung) {
            this.nummer = nummer;
            this.messreihenNummer = messreihenNummer;
            this.zeit = zeit;
            this.temperatur = temperatur;
            this.feuchte = feuchte;
            this.beschleunigung = beschleunigung;
        }

        int alarmBitsUnten() {
            return (feuchte < FEUCHTE_UNTERGRENZE ? BIT_FEUCHTE : 0) | (temperatur < TEMPERATUR_UNTERGRENZE ? BIT_TEMPERATUR : 0);
        }

        int alarmBitsOben() {
            return (feuchte > FEUCHTE_OBERGRENZE ? BIT_FEUCHTE : 0) | (temperatur > TEMPERATUR_OBERGRENZE ? BIT_TEMPERATUR : 0)
                    | (beschleunigung > BESCHLEUNIGUNG_OBERGRENZE ? BIT_BESCHLEUNIGUNG : 0);
        }

        /** line;messreihenNr;date;time;status;v1..v11;CC with acceleration in v5, temperature in v6, humidity in v7. */
        String line() {
            StringBuilder line = new StringBuilder();
            line.append(nummer).append(';').append(messreihenNummer).append(';').append(DATUM_UHRZEIT.print(zeit)).append(';')
                    .append(alarmBitsUnten() | alarmBitsOben()).append(';');
            double[] slots = new double[11];
            slots[4] = beschleunigung;
            slots[5] = temperatur;
            slots[6] = feuchte;
            for (double slot : slots) {
                line.append(number(slot)).append(';');
            }
            return withCheck(line.toString());
        }
    }
}
