/*
 * Decides whether the device has a usable microphone by combining the system microphone feature
 * flag, a system property and a scan of attached USB devices, with the fuller checks only on
 * builds flagged is_TV_AOSP. listDevices feeds both displayDevices, which only logs, and
 * hasUsbMicrophone, which also logs each device while it searches. The Context passed to the
 * constructor is the only shared state. listDevices tolerates a null Context, but
 * checkHardwareMicrophone and checkMicrophone call it directly.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class MicrophoneDetect{

    private Context m_ctx;


    public MicrophoneDetect (Context ctx){
        m_ctx = ctx;
    }

    /**
     * Starts from an empty map so that a null Context yields zero devices instead of null, letting
     * callers iterate without a check.
     */
    public HashMap<String, UsbDevice> listDevices() {
        // list all usb devices
        HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
        if (m_ctx != null){
            UsbManager musbManager = (UsbManager) m_ctx.getSystemService(Context.USB_SERVICE);
            deviceList = musbManager.getDeviceList();
        }

        return deviceList;
    }

    /**
     * Logs one line per device with its class, subclass, protocol and every interface; it returns
     * nothing and changes no state.
     */
    void displayDevices() {
        HashMap<String, UsbDevice> deviceList = listDevices();

        UsbDevice device;
        int max;
        String strDevices = "device key = ", strKey;
        Log.i("displayDev", "let's start! Number of devices = " + deviceList.size());
        for (Iterator<String> iter = deviceList.keySet().iterator(); iter.hasNext(); ) {
            strKey = iter.next();
            device = deviceList.get(strKey);
            strDevices = "device key = " + strKey
                    + ", deviceName = " + device.getDeviceName()
                    + ", class = " + device.getDeviceClass()
                    + ", subclass = "+  device.getDeviceSubclass()
                    + ", protocol = " + device.getDeviceProtocol()
                    + ", i/f count = " + device.getInterfaceCount()
                    + "\n";
            max = device.getInterfaceCount();
            for (int i = 0; i < max; i++) {
                UsbInterface intf = device.getInterface(i);
                strDevices += "\t i/f name = " + intf.getName()
                                + ", " + intf.toString();
            }
            Log.i("displayDevice", strDevices);
        }
    }

    public boolean hasUsbMicrophone(){
        HashMap<String, UsbDevice> deviceList = listDevices();
        boolean blHasMic = false;
        UsbDevice device;
        // Every device is visited and logged even after a microphone is found, because the break
        // below only leaves the interface loop.
        for (String strKey : deviceList.keySet()) {
            device = deviceList.get(strKey);
            String strDevices = "device key = " + strKey
                    + ", deviceName = " + device.getDeviceName()
                    + ", class = " + device.getDeviceClass()
                    + ", subclass = "+  device.getDeviceSubclass()
                    + ", protocol = " + device.getDeviceProtocol()
                    + ", i/f count = " + device.getInterfaceCount()
                    + "\n";
            for (int i = 0; i < device.getInterfaceCount(); i++){
                UsbInterface intf = device.getInterface(i);
                strDevices += "\t i/f name = " + intf.getName()
                        + ", " + intf.toString();
                // audio class interface with the audio streaming subclass (2) whose data endpoint
                // (the first) sends to the host, so an output-only device is no microphone
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO &&
                        intf.getInterfaceSubclass() == 2 && intf.getEndpointCount() > 0 &&
                        intf.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_IN ) {
                    blHasMic = true;
                    break;
                }
            }
            Log.i("displayDevice", strDevices);
        }
        Log.i("MicDetect", "detect usb interfaces: " + blHasMic);
        return blHasMic;
    }
    public boolean checkHardwareMicrophone(){
        // Reports only the declared system feature, not whether any microphone is actually
        // attached or working.
        boolean ret = m_ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        Log.i("MicDetect", "check package manager: " + ret);
        return ret;
    }

    public boolean checkMicrophone(){
        // Traced cases: feature absent and property not 1 means the USB scan decides; property 1
        // shows the far-field dialog and returns true whatever the feature says; feature present
        // and property not 1 returns true without scanning.
        if (BuildSetting.is_TV_AOSP) {
            boolean pkgMgr = m_ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
            String valueStr = SystemProperties.read(SystemProperties.TPV_AOSP_BUILTIN_MIC);
            // Stays 0 when the property is missing or not numeric, since Integer.parseInt throws
            // NumberFormatException on null or bad text, and 0 counts as not 1 below.
            Integer value = 0;
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e){
                // the property is missing or not a number
                Log.i("MicDetect", "persist.sys.multiaudio.enable does not exist");
            }

            if (!pkgMgr && value != 1){
                return hasUsbMicrophone();
            } else if (value == 1){
                ErrorAlertDialog.showAlertFirstLaunchInternalFarFieldMic(m_ctx);
            }
            return true;
        } else {
            // Builds without the flag report a microphone without checking any hardware.
            return true;
        }

    }



}
