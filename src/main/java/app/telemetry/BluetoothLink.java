/*
 * Keeps a Bluetooth RFCOMM link to a remote device and turns its text stream into local
 * broadcasts. connect starts a ConnectThread, which opens a socket from createSocket and hands it
 * to a ReaderThread. The reader polls the input, feeds each chunk through the shared UwbParser one
 * message at a time, runs positions through the DistanceFilterBank, and sends distance, battery,
 * DGPIO, drone-status and receive-timeout intents. After 2 seconds without data the reader closes
 * the socket and starts a new connection. The static fields instance, connected, armed and
 * dgpioSamples are shared with other classes, and the constructor must run before a ConnectThread,
 * which reads instance.
 */
package app.telemetry;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothLink {

    /**
     * Set by each constructor call to the newest link; ConnectThread passes it to each
     * ReaderThread as the link to reconnect through.
     */
    public static BluetoothLink instance   = null ;

    /**
     * Service UUID used by createSocket for both the insecure and the secure socket.
     */
    public final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set true by ConnectThread once a socket connects; it is static, so there is one flag for all
     * links.
     */
    public   static         boolean connected = false ;
    public BluetoothAdapter        adapter ;
    public BluetoothDevice         device;
    public ReaderThread            readerThread ;
    public UwbParser parser;
    public DistanceFilterBank tracker;



    /**
     * DGPIO status level above which a sample counts as high; 0.2 times it, 1,600,000, is the
     * level below which an active detection ends.
     */
    public int threshold           = 8000000;
    /**
     * Device timestamps of consecutive high DGPIO samples, each within 800 of the one before;
     * three in a row raise a detection. It is static, so every link shares it.
     */
    public static ArrayList<Integer> dgpioSamples = new ArrayList<>();


    /**
     * Gates the DIMU handling and the DGPIO detection in the reader; while it is false, DGPIO
     * levels are still broadcast, but samples are neither added nor cleared.
     */
    public static boolean armed = false;
    /**
     * True from a detection broadcast until the matching end broadcast.
     */
    public boolean droneActive     = false ;
    public final String tag= BluetoothLink.class.getSimpleName();
    public final Context context ;

    /**
     * Latest filtered distance read from the tracker on a DPOS or DIST message, written on each
     * such message even when its broadcast is held back by the rate limit.
     */
    public double lastDistance;


    /**
     * Polls one connected socket until it times out or fails; ConnectThread creates one for each
     * successful connection.
     */
    class ReaderThread extends Thread {

        public final BluetoothSocket   socket;
        public final InputStream       input;
        public BluetoothLink manager;
        public String address;
        public String name;

        /**
         * The link, address and name are kept so that a receive timeout can call manager.connect
         * with the same target.
         */
        public ReaderThread(BluetoothSocket socket, BluetoothLink manager, String address, String name){

            InputStream tmpIn = null;
            this.address = address;
            this.name = name;
            this.manager = manager;

            this.socket = socket;

            try{

                tmpIn = this.socket.getInputStream();
                this.socket.getOutputStream();

            }catch(IOException e){

            }
            input = tmpIn;

        }


        public void run() {
            byte[] buffer;
            // Device time of the last distance broadcast; it starts at 0 for each reader, so the
            // first report needs a message time above 100.
            int lastReportingTime = 0;

            UwbParser.UwbMessageType msgType;

            boolean quit = false;
            // Elapsed-realtime at which the current idle spell began, or 0 while data is flowing.
            long timeoutTime = 0;
            int dataCount = 0;


            while (!quit) {

                try {
                    // available() lets the loop poll without blocking in read, so it can run the
                    // idle timer; the buffer is sized to what is waiting, and dataCount is
                    // replaced by the count actually read.
                    dataCount = input.available();
                    if (dataCount != 0) {

                        buffer = new byte[dataCount];
                        dataCount = input.read(buffer, 0, dataCount);



                        // The chunk is turned into text only for the log; parsing works on the raw
                        // bytes.
                        String data = new String(buffer, "UTF-8");
                        Log.v("data from bt", data);

                        int processed = 0;

                        while (dataCount > processed) {

                            // parse consumes bytes up to the end of at most one frame and returns
                            // how many it used; for a non-empty slice that is at least 1, so this
                            // loop ends. Each pass acts on the one message type that the call set,
                            // and CONTINU, a partial frame, matches no branch.
                            processed += parser.parse(Arrays.copyOfRange(buffer, processed, dataCount), dataCount-processed);
                            msgType = parser.messageType;


                            if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_DPOS) {

                                String uid = parser.dposMessage.uid;
                                double distance = parser.dposMessage.distance;
                                double percent = parser.dposMessage.percent;
                                long rxPower = parser.dposMessage.rxPower;
                                int dataTime = parser.dposMessage.time;

                                // update runs first, then the filtered distance and percent for
                                // uid are read back from the tracker's two maps.
                                tracker.update(uid, distance,percent,dataTime);
                                double filteredDist = tracker.primaryValues.get(uid);
                                double filteredPercent = tracker.secondaryValues.get(uid);
                                lastDistance = filteredDist;
                                // Rate limit shared by DPOS and DIST: with the last report at 150,
                                // a message at 240 is not sent and one at 251 is, which moves the
                                // mark to 251.
                                if(dataTime - lastReportingTime > 100){
                                    broadcastDistance(filteredDist, filteredPercent, rxPower);
                                    lastReportingTime = dataTime;}


                           }else if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_DIST){

                               String anchorUid = parser.distMessage.anchorUid;
                               double distance = parser.distMessage.distance;
                               double percent = parser.distMessage.percent;
                               long rxPower = parser.distMessage.rxPower;
                               int dataTime = parser.distMessage.time;
                               // DIST messages do not feed the tracker; they re-send its stored
                               // values for anchorUid with this message's rxPower, and nothing is
                               // sent until both maps hold that key.
                               if (tracker.primaryValues.get(anchorUid) != null
                                       && tracker.secondaryValues.get(anchorUid) != null) {
                                   double filteredDist = tracker.primaryValues.get(anchorUid);
                                   double filteredPercent = tracker.secondaryValues.get(anchorUid);
                                   lastDistance = filteredDist;
                                   if(dataTime - lastReportingTime > 100){
                                        broadcastDistance(filteredDist, filteredPercent, rxPower);
                                        lastReportingTime = dataTime;}
                               }


                            }else if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_DIMU){

                               if (armed) {
                                   handleImu();
                               }

                           }else if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_INFO){

                                Log.d("dataInfo;",String.format("%s;%b",parser.infoMessage.data,parser.infoMessage.timeout));

                               // Only info text containing TIMEOUT, in any case, is forwarded as a
                               // receive-timeout intent.
                               if(parser.infoMessage.timeout) {

                                   broadcastRxTimeout(parser. infoMessage.data);
                               }

                           }else if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_DVDD){

                                broadcastBattery(parser.dvddMessage.power);

                           }else if(msgType == UwbParser.UwbMessageType.UWB_PARSER_MSG_DGPIO){

                               int localTime = parser.dgpioMessage.time;
                               long status = parser.dgpioMessage.status;

                                // The raw level is broadcast for every DGPIO message, armed or
                                // not.
                                broadcastDgpio(status);

                                if(armed){

                                    // With threshold 8,000,000, high samples at times 1000, 1500
                                    // and 2100 each fall within 800 of the previous one, so the
                                    // list grows to 3 and a detection is sent at 2100; a fourth at
                                    // 2500 makes 4 and sends nothing more.
                                    if(status > threshold)
                                    {
                                        if(dgpioSamples.isEmpty()) {
                                            dgpioSamples.add(localTime);
                                        }
                                        else {
                                            if (localTime - dgpioSamples.get(dgpioSamples.size() - 1) < 800)
                                                dgpioSamples.add(localTime);
                                            else {
                                                dgpioSamples.clear();
                                                droneActive = false;
                                                broadcastDroneStatus(false);
                                            }

                                            // The test is for exactly 3, so a detection is sent
                                            // once per run and not on each later sample.
                                            if (dgpioSamples.size() == 3) {
                                                broadcastDroneStatus(true);
                                                droneActive = true;
                                            }
                                        }
                                    }
                                    else if (droneActive && status < 0.2*threshold)
                                    {
                                        droneActive = false;
                                        dgpioSamples.clear();
                                        broadcastDroneStatus(false);
                                    }
                                }
                           }

                        }

                        // data received, restart the timeout
                        timeoutTime = 0;

                    } else {

                        // sleep for 1ms
                        SystemClock.sleep(1);
                        if (timeoutTime == 0) {
                            timeoutTime = SystemClock.elapsedRealtime();
                        }

                        // After 2000 ms with nothing available, the socket is closed and a new
                        // ConnectThread is started for the same address and name; this reader then
                        // ends and sends a receive-timeout intent with the text shown.
                        if (SystemClock.elapsedRealtime() - timeoutTime > 2000) {

                            Log.d("thread red bt", " timeout recv data");
                            socket.close();
                            manager.connect(address, name);
                            timeoutTime = 0;
                            quit = true;
                            broadcastRxTimeout("...");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // An IO error ends the reader without reconnecting, and releases the socket.
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    quit = true;
                    break;
                }
            }
        }
    }


    /**
     * Unregister broadcast receivers
     */
    public static void unregisterReceivers(BroadcastReceiver receiver, Context context) {
        // Undoes both kinds of registration made by registerReceivers; Android throws if the
        // receiver was not registered with context, so call it only after registerReceivers with
        // the same receiver and context.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unregisterReceiver(receiver);
    }



    private void handleImu() {



    }


    /**
     * One receiver gets all these actions, so it must dispatch on the intent action. Local
     * broadcasts stay inside this process; the adapter's own come from the system.
     */
    public static void registerReceivers(BroadcastReceiver receiver, Context context){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("UWB_BT_DIST"));
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("UWB_DRONE_STATUS"));
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("UWB_BT_CNX_STATUS"));
        localBroadcastManager.registerReceiver(receiver,new IntentFilter("UWB_BT_UWB_RX_TIMEOUT"));
        context.registerReceiver(receiver, new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        context.registerReceiver(receiver, new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("UWB_BATTERY_STATUS"));
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("UWB_DGPIO"));

    }



    /**
     * Builds one parser and one tracker per link. Every reader of this link shares them, so a
     * partial frame held by the parser carries over to the next connection. The constructor also
     * makes this link the static instance.
     */
    public BluetoothLink(Context context, BluetoothAdapter adapter) {
        this.context = context ;
        parser = new UwbParser();
        tracker = new DistanceFilterBank();
        this.adapter = adapter ;
        instance = this ;
    }

    public final BluetoothSocket createSocket(BluetoothDevice device) throws IOException {

        BluetoothSocket socket;
        try {
            // The insecure socket is tried first through reflection; any failure there, such as a
            // missing method or an exception thrown by the call, falls back to the secure
            // createRfcommSocketToServiceRecord, whose IOException goes to the caller.
            Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            socket = (BluetoothSocket) m.invoke(device, sppUuid);

        } catch (Exception e) {
            Log.e(tag, "Could not create Insecure RFComm Connection", e);
            socket = device.createRfcommSocketToServiceRecord(sppUuid);
        }
        return socket;
    }

    /**
     * Like the other broadcast methods, it sends only to local receivers; the battery value
     * travels as a double extra.
     */
    public final void broadcastBattery(double batteryPower) {

        Intent intent = new Intent("UWB_BATTERY_STATUS");
        intent.putExtra("battery", batteryPower);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);


    }

    /**
     * Extras: distance, percent under radio, and rxPower under rxpwr; receivers must read these
     * keys and types.
     */
    public final void broadcastDistance(double distance, double percent, long rxPower) {

        Intent intent = new Intent("UWB_BT_DIST");
        intent.putExtra("distance", distance);
        intent.putExtra("radio", percent);
        intent.putExtra("rxpwr", rxPower);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void broadcastDgpio(long level) {

        Intent intent = new Intent("UWB_DGPIO");
        intent.putExtra("dgpio", level);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);


    }

    public final void broadcastRxTimeout(String data) {

        Intent intent = new Intent("UWB_BT_UWB_RX_TIMEOUT");
        intent.putExtra("message", data);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns at once; each call starts its own ConnectThread, with no check for an existing
     * connection or reader.
     */
    public void connect(String address, String name){
        new ConnectThread(this, address, name).start();
    }

    /**
     * Sends the string extra status together with the boolean connected; broadcastDroneStatus uses
     * status as a boolean, so a receiver must check the action before it reads that key.
     */
    public final void broadcastCnxStatus(String data, boolean cnxOK) {

        Log.d("sender", "Broadcasting message CnxStatus " + data);

        Intent intent;
        intent = new Intent("UWB_BT_CNX_STATUS");
        intent.putExtra("status", data);
        intent.putExtra("connected", cnxOK);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);


    }

    public final void broadcastDroneStatus(boolean detected) {

        Intent intent = new Intent("UWB_DRONE_STATUS");
        intent.putExtra("status", detected);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);

    }

}
