/*
 * Background service that holds the Bluetooth link to the telemeter, the subtitle recording
 * session, notifications and a distance history. It also keeps the latest distance and radio
 * values and the inspection details in public fields. The activity reaches it through LocalBinder,
 * which starts recording and hands out the service. Other classes read and write its state through
 * the static accessors. onCreate builds these parts and registers uwbReceiver; startSampling then
 * runs ForegroundNotifyTask every second until stopSampling or onDestroy cancels the timer.
 */
package com.tornenor.uwbtelemetredji;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.telemetry.ForegroundNotifyTask;
import app.telemetry.BluetoothLink;
import app.telemetry.DataSink;
import app.telemetry.DistanceHistory;
import app.telemetry.NotificationHelper;
import app.telemetry.SubtitleSession;
import app.telemetry.ToastRunnable;
import app.telemetry.UwbBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ReadTelemeterUWBData_service extends Service {

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLink bluetoothLink;

    public SubtitleSession fileStorage;
    public NotificationHelper notificationHelper;

    /**
     * The inspection details start as empty strings, not null, so createSrtFile can pass city
     * before anything is typed.
     */
    public String  address = "";
    public double  lastDistance;
    public String  city = "";
    public double  lastRadio;
    public String sensInspection ="";
    public String diameter ="";
    public String material = "";
    public boolean errorLogged = false;

    /**
     * Null whenever no sampling runs; stopSampling and onDestroy both cancel the timer and set it
     * back to null.
     */
    public Timer           sampleTimer;
    public TimerTask       sampleTask;
    public DistanceHistory dataBuffer;
    private static final String logTag = "ReadTelemeterService";
    /**
     * A single binder object is returned to every client by onBind.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * These timestamps start at 0 and, in this class, change only through their static setters.
     */
    public long lastFixTime = 0;
    public long lastToastTime = 0;
    public long lastDgpio = 0;

    public ReadTelemeterUWBData_service() {
    }

    /**
     * As an inner class it works on the enclosing service's fileStorage and city; implementing
     * DataSink lets the activity hold it under that type and cast back when it needs these
     * methods.
     */
    public class LocalBinder extends Binder implements DataSink {

        public boolean isRecording() {
            return fileStorage.isActive();
        }

        public void createSrtFile() {
            // Quoted h and m are literal letters, so hour 14, minute 05 and second 09 end the name
            // as 14h05m09, after the dotted year, month and day and an underscore.
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy.MM.dd_HH'h'mm'm'ss");
            Date date = new Date();
            String dateTime = ft.format(date);
            log("create srt file :"+dateTime);
            // The city passed is its value at the moment of the call.
            fileStorage.startSession(dateTime,city,getApplicationContext());
        }

        public ReadTelemeterUWBData_service getService() {
            return ReadTelemeterUWBData_service.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("Création du service");
        // The activity starts this service only after finding a default adapter, so this is not
        // null when started from there.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        notificationHelper = new NotificationHelper(this);
        fileStorage = new SubtitleSession(getString(R.string.app_folder));

        // the link to the telemeter
        bluetoothLink = new BluetoothLink(
                getApplicationContext(),
                bluetoothAdapter);
        dataBuffer  = new DistanceHistory(4000);
        // registration, once for this service
        BluetoothLink.registerReceivers(uwbReceiver, this);
    }

    @Override
    public void onDestroy() {
        log("destruction du service");
        // Removes the registration made in onCreate, then turns Bluetooth off on the device.
        BluetoothLink.unregisterReceivers(uwbReceiver, this);
        bluetoothAdapter.disable();
        stopSelf();
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Démarrage du service");
        // START_STICKY makes the system restart the service after it is killed, with a new
        // instance whose onCreate registers its receiver.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (binder);
    }

    public final void log(String text) {
        Log.v(logTag, text);
    }

    /**
     * Runs ForegroundNotifyTask at once and then every 1000 ms on the Timer's own background
     * thread, not the main thread; each call makes a new Timer.
     */
    public final void startSampling() {
        sampleTimer = new Timer();
        sampleTask = new ForegroundNotifyTask(this);
        sampleTimer.schedule(sampleTask, 0, 1000);
    }

    /**
     * Does nothing when sampling never started or was already stopped; otherwise cancels the
     * timer, which ends its scheduled task, and clears the field so startSampling can make a fresh
     * one.
     */
    public static void stopSampling(ReadTelemeterUWBData_service dataService) {
        Timer timer = dataService.sampleTimer;
        if (timer != null) {
            timer.cancel();
            dataService.sampleTimer = null;
        }
    }

    public static void setErrorLogged(ReadTelemeterUWBData_service dataService, boolean errorLogged) {
        dataService.errorLogged = errorLogged;
    }

    public static boolean isErrorLogged(ReadTelemeterUWBData_service dataService) {
        return dataService.errorLogged;
    }

    public static void logStatus(ReadTelemeterUWBData_service dataService, String text) {
        dataService.log(text);
    }

    public static void postStatusToast(ReadTelemeterUWBData_service dataService, String text, Context context) {
        dataService.postToast(text, context);
    }

    public static SubtitleSession getFileStorage(ReadTelemeterUWBData_service dataService) {
        return dataService.fileStorage;
    }

    public static String getCity(ReadTelemeterUWBData_service dataService) {
        return dataService.city;
    }

    public static String getAddress(ReadTelemeterUWBData_service dataService) {
        return dataService.address;
    }

    public static String getSensInspection(ReadTelemeterUWBData_service dataService) {
        return dataService.sensInspection;
    }

    public static String getDiameter(ReadTelemeterUWBData_service dataService) {
        return dataService.diameter;
    }

    public static String getMaterial(ReadTelemeterUWBData_service dataService) {
        return dataService.material;
    }

    public static DistanceHistory getDataBuffer(ReadTelemeterUWBData_service dataService) {
        return dataService.dataBuffer;
    }

    public static long getLastToastTime(ReadTelemeterUWBData_service dataService) {
        return dataService.lastToastTime;
    }

    public static void setLastToastTime(ReadTelemeterUWBData_service dataService, long lastToastTime) {
        dataService.lastToastTime = lastToastTime;
    }

    public static long getLastFixTime(ReadTelemeterUWBData_service dataService) {
        return dataService.lastFixTime;
    }

    public static void setLastFixTime(ReadTelemeterUWBData_service dataService, long lastFixTime) {
        dataService.lastFixTime = lastFixTime;
    }

    /**
     * Returns value as given; the service argument is not read.
     */
    public static double identityDouble(ReadTelemeterUWBData_service dataService, double value) {
        return value;
    }

    public static long getLastDgpio(ReadTelemeterUWBData_service dataService) {
        return dataService.lastDgpio;
    }

    public static void setLastDgpio(ReadTelemeterUWBData_service dataService, long lastDgpio) {
        dataService.lastDgpio = lastDgpio;
    }

    public static double getLastDistance(ReadTelemeterUWBData_service dataService) {
        return dataService.lastDistance;
    }

    public static void setLastDistance(ReadTelemeterUWBData_service dataService, double lastDistance) {
        dataService.lastDistance = lastDistance;
    }

    public static double getLastRadio(ReadTelemeterUWBData_service dataService) {
        return dataService.lastRadio;
    }

    public static void setLastRadio(ReadTelemeterUWBData_service dataService, double lastRadio) {
        dataService.lastRadio = lastRadio;
    }

    public static NotificationHelper getNotificationHelper(ReadTelemeterUWBData_service dataService) {
        return dataService.notificationHelper;
    }

    public static BluetoothLink getBluetoothLink(ReadTelemeterUWBData_service dataService) {
        return dataService.bluetoothLink;
    }

    public static void beginSampling(ReadTelemeterUWBData_service dataService) {
        dataService.startSampling();
    }

    /**
     * Built as a field initializer, so it already exists, holding this service, when onCreate
     * registers it.
     */
    public final BroadcastReceiver uwbReceiver=new UwbBroadcastReceiver(this);

    /**
     * Posting to the main looper lets any thread, such as the sampling Timer's, raise the toast.
     */
    public final void postToast(final String text, Context context) {
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this,text));
    }

}
