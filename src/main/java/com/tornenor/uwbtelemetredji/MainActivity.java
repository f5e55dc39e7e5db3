/*
 * Main screen of a Bluetooth telemeter reader. It finds its views, attaches listener objects to
 * them and forces landscape. It then asks for any missing runtime permission. Only when every one
 * is granted does initBluetooth start and bind the reading service and hook the service-dependent
 * buttons. The service's binder arrives later through setServiceBinder and is used to start and
 * stop subtitle recording, stop sampling and check recording state. A static instance field,
 * public fields and static accessors taking the activity let the helper classes read and change
 * its views and state. Picture-in-picture hides the settings and status layouts and shrinks the
 * distance text; onDestroy takes down receivers, service, notifications and recording.
 */
package com.tornenor.uwbtelemetredji;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.telemetry.DataSink;
import app.telemetry.BluetoothLink;
import app.telemetry.DeviceClickListener;
import app.telemetry.DistanceToggleListener;
import app.telemetry.SubtitleButtonClickListener;
import app.telemetry.HideKeyboardTouchListener;
import app.telemetry.ModeSelectListener;
import app.telemetry.NotificationHelper;
import app.telemetry.PipAspectHelper;
import app.telemetry.RunButtonClickListener;
import app.telemetry.PairedButtonClickListener;
import app.telemetry.ServiceBinderConnection;
import app.telemetry.StatusReceiver;
import app.telemetry.DiscoverButtonClickListener;
import app.telemetry.ActivityToastRunnable;
import app.telemetry.ToggleLayoutClickListener;
import app.telemetry.CityInputWatcher;
import app.telemetry.AddressInputWatcher;
import app.telemetry.SecondAddressInputWatcher;
import app.telemetry.SensInputWatcher;
import app.telemetry.DiameterInputWatcher;
import app.telemetry.MaterialInputWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All UI state sits in public fields so the helper objects built with this activity can reach it;
 * the static accessors near the end hand out the same fields.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set on each onCreate to the newest activity; onDestroy does not clear it, so it keeps
     * pointing at the last created one.
     */
    public static MainActivity instance;                        //reference à l'activité courante
    /**
     * Zero until setCalibratedDistance changes it; getCalibratedDistance and
     * readCalibratedDistance both return it unchanged.
     */
    public double calibratedDistance = 0.0;
    /**
     * Each entry is a device name and its address on two lines, as onPairedClicked builds them;
     * onPairedClicked, onDiscoverClicked and clearDevices empty it first.
     */
    public ArrayAdapter<String> devicesAdapter;                 //liste de devices Bluetooth
    public LinearLayout calibrationLayout, paramsLayout, batteryLayout, cityLayout, sensInspectionLayout, materialLayout, addressLayout,
            diameterLayout, statusLayout;               //sous layouts dans la fenêtre de paramètre
    public Button subtitleButton;                                  //bouton d'ecriture des sous-titres
    public Button runServiceButton;                            //bouton de demarage du service de lecture
    public Intent serviceIntent;
    public TextView bluetoothStatusView, calibrationDistView, batteryLevelView, distanceView, radioInfoView, signalQualityView;            //données télémètre dans l'activité
    public RelativeLayout rootLayout;
    public Button pairedButton;
    public Button discoverButton;
    public ToggleButton calibrationToggle;
    /**
     * Mirrors whether the service is recording subtitles: onWriteClicked sets it, and onResume
     * resyncs it from fileStorage.isActive().
     */
    public boolean writing = false;
    /**
     * Filled by missingPermissions() in onCreate and shrunk by onRequestPermissionsResult; an
     * empty list is what lets initBluetooth run.
     */
    public List<String> missingPermissions = new ArrayList<>();
    public ListView devicesListView;                           //liste des périphériques bluetooth
    /**
     * Replaced with the adapter's bonded set on every onPairedClicked.
     */
    public Set<BluetoothDevice> pairedDevices;                 //liste des périphériques pairés
    public EditText sensInput, diameterInput, materialInput, cityInput, addressInput;   //Champs d'écriture dans la fenêtre de paramètres
    public Spinner modeSpinner;
    public ImageButton settingsButton;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Swapped by onPictureInPictureModeChanged: 50 in the small window, 90 back in full screen.
     */
    public int pipDistTextSize = 50, normalDistTextSize = 90;
    public PipAspectHelper pipParams;
    /**
     * The same object must go to bindService in initBluetooth and to unbindService in onDestroy,
     * which is why it is kept in a field.
     */
    public ServiceConnection serviceConnection = new ServiceBinderConnection(this);
    /**
     * Null until the binding delivers it through setServiceBinder; onResume, onDestroy and
     * onWriteClicked each check for null before casting it to the service's LocalBinder.
     */
    public DataSink serviceBinder;
    public ActionBar actionBar;
    public boolean droneDetected = false;
    /**
     * Six points from 3.7 at 0 percent to 4.2 at 100 percent, 20 percent per 0.1 step; the keys
     * are Double, so a get matches only an equal double, such as 3.9, and returns null for 3.85.
     */
    public Map<Double, Integer> voltageToPercent;
    public static final String logTag = MainActivity.class.getName();
    /**
     * Each of the seven is checked in missingPermissions(); all the ones not granted go out
     * together in one request from onCreate.
     */
    public static final String[] requiredPermissions =
            new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
            };                                                  //liste des autorisations requises

    /**
     * One receiver object serves several registrations: BluetoothLink.registerReceivers in
     * onResume and on entering picture-in-picture, and the ACTION_FOUND filter in
     * onDiscoverClicked; onDestroy removes it through LocalBroadcastManager, BluetoothLink and
     * unregisterReceiver.
     */
    public final BroadcastReceiver bluetoothReceiver=new StatusReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);                                 // on etabli la vue formée par l'activité avec la vue "activity_main.xml"
        rootLayout= findViewById(R.id.rootView);
        rootLayout.setOnTouchListener(new HideKeyboardTouchListener(this));

        sensInspectionLayout= findViewById(R.id.sensInspection);
        diameterLayout = findViewById(R.id.diameter);
        materialLayout=findViewById(R.id.material);
        sensInput = findViewById(R.id.sensInput);
        diameterInput = findViewById(R.id.diameterInput);
        materialInput= findViewById(R.id.materialInput);
        cityInput =findViewById(R.id.cityInput);
        addressInput=findViewById(R.id.adressInput);
        calibrationToggle = findViewById(R.id.Calibration);
        calibrationToggle.setOnCheckedChangeListener(new DistanceToggleListener(this));  //calibrage
        calibrationLayout = findViewById(R.id.calibLayout);
        calibrationDistView = findViewById(R.id.calibrationDistView);
        bluetoothStatusView = findViewById(R.id.bluetoothStatus);
        distanceView = findViewById(R.id.UWBInfoDist);
        radioInfoView = findViewById(R.id.UWBInfoRadio);
        signalQualityView = findViewById(R.id.signalQualityView);
        runServiceButton= findViewById(R.id.RunService);
        // Starts disabled; initBluetooth only attaches its click listener and does not enable it.
        runServiceButton.setEnabled(false);
        discoverButton = findViewById(R.id.discover);
        subtitleButton =  findViewById(R.id.subtitle);
        pairedButton =  findViewById(R.id.PairedBtn);
        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        modeSpinner=findViewById(R.id.spinner1);
        String[] modes =new String[] {"Automatic sound detection","Manual"};
        ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, modes);
        modeSpinner.setAdapter(modesAdapter);
        batteryLevelView=findViewById(R.id.UWBBatteryLevel);
        batteryLayout=findViewById(R.id.battery);
        cityLayout=findViewById(R.id.city);
        addressLayout=findViewById(R.id.adress);
        statusLayout=findViewById(R.id.status);
        paramsLayout=findViewById(R.id.params);
        devicesListView = findViewById(R.id.devicesListView);
        devicesListView.setAdapter(devicesAdapter);
        // deviceClickListener is declared further down, but as a field initializer it is already
        // built when onCreate runs.
        devicesListView.setOnItemClickListener(deviceClickListener);
        settingsButton=findViewById(R.id.settings);
        settingsButton.setOnClickListener(new ToggleLayoutClickListener(this));

        // Ajoutez un TextWatcher au champ de texte cityInput
        cityInput.addTextChangedListener(new CityInputWatcher(this));
        addressInput.addTextChangedListener(new AddressInputWatcher(this));
        // Two watchers on the same field; both are notified of each change to the address text.
        addressInput.addTextChangedListener(new SecondAddressInputWatcher(this));
        sensInput.addTextChangedListener(new SensInputWatcher(this));
        diameterInput.addTextChangedListener(new DiameterInputWatcher(this));
        materialInput.addTextChangedListener(new MaterialInputWatcher(this));

        // On force le paysage ici
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Picture In Picture
        pipParams = new PipAspectHelper(this);

        // Permissions
        List<String> missingPermissions = missingPermissions();
        if (missingPermissions.isEmpty()) {
            initBluetooth();
        } else {
            // The same code is checked again in onRequestPermissionsResult to recognise this
            // request's answer.
            int requestCode = 12345;

            showToast("Need to grant the permissions!");
            // The request returns at once; the user's answer comes back later in
            // onRequestPermissionsResult, which calls initBluetooth if nothing is left missing.
            ActivityCompat.requestPermissions(
                    this,
                    missingPermissions.toArray(
                            new String[missingPermissions.size()]),
                    requestCode);
        }
        actionBar = getSupportActionBar();
        // Built after the permission step, so it exists whether or not Bluetooth gets set up.
        voltageToPercent = new HashMap<>();
        voltageToPercent.put(3.7,0);
        voltageToPercent.put(3.8,20);
        voltageToPercent.put(3.9,40);
        voltageToPercent.put(4.0,60);
        voltageToPercent.put(4.1,80);
        voltageToPercent.put(4.2,100);
    }

    /**
     * Runs only once every required permission is granted. With no adapter it reports that and
     * returns, leaving serviceIntent null so onDestroy neither stops nor unbinds a service.
     * Otherwise it both starts and binds the service, so the service keeps running after unbinding
     * until stopService, then attaches the buttons that need the adapter or the binder.
     */
    public final void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {     //si cela renvoie null, le matériel ne dispose pas du Bluetooth.
            bluetoothStatusView.setText("Status: Bluetooth not found");
            Toast.makeText(getApplicationContext(),
                    "Bluetooth device not found!", Toast.LENGTH_SHORT).show();
            return;
        } else {    //le matériel dispose du Bluetooth
            serviceIntent = new Intent(this, ReadTelemeterUWBData_service.class);   //on crée un service qui se chargera de lire les informations émises par le télémètre
            startService(serviceIntent);                                            //on le lance
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);//et on l'attache
            runServiceButton.setOnClickListener(new RunButtonClickListener(this));

            subtitleButton.setOnClickListener(new SubtitleButtonClickListener(this));
            pairedButton.setOnClickListener(new PairedButtonClickListener(this));
            discoverButton.setOnClickListener(new DiscoverButtonClickListener(this));
            modeSpinner.setOnItemSelectedListener(new ModeSelectListener(this));
            }
            // This check sits after the closed else block; the early return above keeps it from
            // running with a null adapter.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); //on active l'appareil Bluetooth de l'utilisateur
                // Request code 1 is matched in onActivityResult, which replaces the status text
                // set on the next line with the user's actual answer.
                startActivityForResult(enableAdapter, 1);
                bluetoothStatusView.setText("Bluetooth enabled");
                Toast.makeText(getApplicationContext(), "Bluetooth turned on", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Bluetooth is already on", Toast.LENGTH_SHORT).show();
            }

    }

    public AdapterView.OnItemClickListener deviceClickListener = new DeviceClickListener(this);

    @Override
    public void onStart() {
        super.onStart();
        Log.v(logTag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(logTag, "onStop");
    }

    @Override
    public void onPause() {
        Log.v(logTag, "onPAUSE");
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v(logTag, "onresume");
        // Runs on every resume, while unregistering happens only in onDestroy.
        BluetoothLink.registerReceivers(bluetoothReceiver, this);
        // est-ce qu'on est en ecriture? on change le nom du bouton ecriture en fonction
        if(serviceBinder!=null){
            // The state is read from the service's own session, so after the activity is recreated
            // during a recording the button still shows stop.
            boolean write=((ReadTelemeterUWBData_service.LocalBinder) serviceBinder).getService().fileStorage.isActive();
            int id;
            if(write){
                id=R.string.btn_subtitle_stop_write;
            }
            else{
                id=R.string.btn_subtitle_write;
            }
            subtitleButton.setText(id);
            writing = write;
        }
        else{
            subtitleButton.setText(R.string.btn_subtitle_write);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy");
        // LocalBroadcastManager keeps its own list of receivers, apart from the context
        // registrations removed further down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver);
        // serviceIntent stays null, and the service unbound, without an adapter or permissions.
        if (serviceIntent != null) getApplicationContext().stopService(serviceIntent);
        BluetoothLink.unregisterReceivers(bluetoothReceiver, this);
        // arrêt du service lié : lecture, notification et écriture
        if (serviceBinder != null) {
            ReadTelemeterUWBData_service service = ((ReadTelemeterUWBData_service.LocalBinder) serviceBinder).getService();
            service.log("binder service: stop");
            // The sample timer is cancelled before the notifications are cleared, so no further
            // scheduled run follows the clean-up.
            ReadTelemeterUWBData_service.stopSampling(service);
            NotificationHelper notificationHelper = service.notificationHelper;
            notificationHelper.notificationManager.cancelAll();
            notificationHelper.builder.setDeleteIntent(notificationHelper.pendingIntent);
            service.fileStorage.stopSession();
        }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: BluetoothLink.unregisterReceivers above took Discover's too
        }
        super.onDestroy();
        // Unbinding is tied to serviceIntent because bindService ran only where serviceIntent was
        // set in initBluetooth.
        if (serviceIntent != null) unbindService(serviceConnection);
    }

    public final void showToast(final String text) {
        // Posting to the main looper lets any thread call this; the toast appears on a later turn
        // of the main thread.
        new Handler(Looper.getMainLooper()).post(new ActivityToastRunnable(this,text));
    }
    /**
     * Adds to the field without clearing it first and returns that field; onCreate calls it once.
     */
    private List<String> missingPermissions() {
        /* Check mandatory application permissions */
        for (String permission: requiredPermissions) {
            if (ContextCompat.checkSelfPermission(
                    this, permission)
                    != PackageManager.PERMISSION_GRANTED)
            { /* without permission we are doomed ...  */
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    public double getCalibratedDistance() {
        return calibratedDistance;
    }

    // Open Picture In Picture
    public void enterPip() {
        // Picture-in-picture needs API 26 (O) or later; on older systems, or while
        // BluetoothLink.connected is false, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(BluetoothLink.connected) {
                enterPictureInPictureMode(pipParams.pipBuilder.build());
            }
        }
    }

    /**
     * Called when the user leaves the activity, for example with the Home button, so a connected
     * telemeter's distance stays on screen in a small window.
     */
    @Override
    public void onUserLeaveHint() {
        enterPip();
    }

    // PIP
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Entering hides the action bar, every settings and status layout and the settings button,
        // and shrinks the text (signal 20 to 10, distance 90 to 50); leaving restores each one to
        // visible and to its full size.
        if (isInPictureInPictureMode) {
            actionBar.hide();
            signalQualityView.setTextSize(10);
            paramsLayout.setVisibility(View.GONE);
            batteryLayout.setVisibility(View.GONE);
            cityLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            sensInspectionLayout.setVisibility(View.GONE);
            diameterLayout.setVisibility(View.GONE);
            materialLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            distanceView.setTextSize(pipDistTextSize);
            // Receivers are registered again on entering, as onResume does.
            BluetoothLink.registerReceivers(bluetoothReceiver, this);

        } else {
            actionBar.show();
            signalQualityView.setTextSize(20);
            paramsLayout.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.VISIBLE);
            cityLayout.setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.VISIBLE);
            sensInspectionLayout.setVisibility(View.VISIBLE);
            diameterLayout.setVisibility(View.VISIBLE);
            materialLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            distanceView.setTextSize(normalDistTextSize);
        }
    }

    /**
     * Toggles subtitle recording. When not recording it creates a file, relabels the button to
     * stop, sets writing and tries picture-in-picture, then returns. When recording it stops the
     * session and falls through to the reset below. With no binder only the reset runs, so the
     * button and flag show not writing.
     */
    public static void onWriteClicked(MainActivity activity, View view) {
        if (activity.serviceBinder!=null) {
            if (!((ReadTelemeterUWBData_service.LocalBinder) activity.serviceBinder).isRecording()) {
                // pas en ecriture, on passe en ecriture
                ((ReadTelemeterUWBData_service.LocalBinder) activity.serviceBinder).createSrtFile();
                activity.subtitleButton.setText(R.string.btn_subtitle_stop_write);
                activity.writing = true;
                activity.enterPip();
                return;
            }
            // en ecriture, on passe pas ecriture
            ((ReadTelemeterUWBData_service.LocalBinder) activity.serviceBinder).getService().fileStorage.stopSession();
        }

        activity.subtitleButton.setText(R.string.btn_subtitle_write);
        activity.writing = false;
    }

    // affiche les périphériques pairés dans la liste
    public static void onPairedClicked(MainActivity activity, View view) {
        activity.devicesAdapter.clear();
        // Bonded devices are read before the enabled check, but the list is filled only while the
        // adapter is on.
        activity.pairedDevices = activity.bluetoothAdapter.getBondedDevices();
        if (activity.bluetoothAdapter.isEnabled()) {
            for (BluetoothDevice device : activity.pairedDevices) {
                // A device with no name shows as the text null, since string concatenation turns a
                // null name into that word.
                activity.devicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
        }
    }

    // lance ou arrête la recherche de périphériques
    public static void onDiscoverClicked(MainActivity activity, View view) {
        activity.devicesAdapter.clear();
        // A click during a search cancels it and leaves the list empty; the next click starts a
        // new one, so the button toggles.
        if (activity.bluetoothAdapter.isDiscovering()) {
            activity.bluetoothAdapter.cancelDiscovery();
        } else if (activity.bluetoothAdapter.isEnabled()) {
            activity.devicesAdapter.clear();
            activity.bluetoothAdapter.startDiscovery();
            // Found devices reach the same receiver object; this context registration is what the
            // unregisterReceiver call in onDestroy removes.
            activity.registerReceiver(activity.bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        } else {
            Toast.makeText(activity.getApplicationContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
        }
    }

    public static void clearDevices(MainActivity activity) {
        activity.devicesAdapter.clear();
    }

    public static ArrayAdapter<String> getDevicesAdapter(MainActivity activity) {
        return activity.devicesAdapter;
    }

    public static TextView getBluetoothStatusView(MainActivity activity) {
        return activity.bluetoothStatusView;
    }

    public static Button getRunServiceButton(MainActivity activity) {
        return activity.runServiceButton;
    }

    public static TextView getDistanceView(MainActivity activity) {
        return activity.distanceView;
    }

    public static double readCalibratedDistance(MainActivity activity) {
        return activity.calibratedDistance;
    }

    public static TextView getCalibrationDistView(MainActivity activity) {
        return activity.calibrationDistView;
    }

    public static TextView getRadioInfoView(MainActivity activity) {
        return activity.radioInfoView;
    }

    /**
     * Replaces the text of the signal quality view.
     */
    public static void echoText(MainActivity activity, String text) {
        activity.signalQualityView.setText(text);
    }

    public static void setDroneDetected(MainActivity activity, boolean droneDetected) {
        activity.droneDetected = droneDetected;
    }

    public static boolean isDroneDetected(MainActivity activity) {
        return activity.droneDetected;
    }

    public static boolean isWriting(MainActivity activity) {
        return activity.writing;
    }

    public static Button getSubtitleButton(MainActivity activity) {
        return activity.subtitleButton;
    }

    /**
     * Returns the activity's own map, so changes made by a caller show up here.
     */
    public static Map<Double, Integer> getVoltageMap(MainActivity activity) {
        return activity.voltageToPercent;
    }

    public static TextView getBatteryLevelView(MainActivity activity) {
        return activity.batteryLevelView;
    }

    public static BluetoothAdapter getBluetoothAdapter(MainActivity activity) {
        return activity.bluetoothAdapter;
    }

    public static DataSink getServiceBinder(MainActivity activity) {
        return activity.serviceBinder;
    }

    /**
     * The only setter for serviceBinder in this class; until it runs, onResume, onDestroy and
     * onWriteClicked act as if no service were bound.
     */
    public static void setServiceBinder(MainActivity activity, DataSink serviceBinder) {
        activity.serviceBinder = serviceBinder;
    }

    public static LinearLayout getParamsLayout(MainActivity activity) {
        return activity.paramsLayout;
    }

    public static void setCalibratedDistance(MainActivity activity, double calibratedDistance) {
        activity.calibratedDistance = calibratedDistance;
    }

    public static LinearLayout getCalibrationLayout(MainActivity activity) {
        return activity.calibrationLayout;
    }

    public static Intent getServiceIntent(MainActivity activity) {
        return activity.serviceIntent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12345) {
            for (int i = grantResults.length - 1; i >= 0; --i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.remove(permissions[i]);
                }
            }
        }
        if (missingPermissions.isEmpty()) {
            initBluetooth();
        } else {
            // we have no permission to do Bluetooth: we're only informing the user
            showToast("Missing permissions");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                bluetoothStatusView.setText("Enabled");
            } else {
                bluetoothStatusView.setText("Disabled");
            }
        }
    }

}
