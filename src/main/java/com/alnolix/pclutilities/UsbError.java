/*
 * Holds the latest USB error and notifies registered listeners each time one is set. setInfo logs
 * the event, stores it and fires it as the new value of an error property. EventListener reposts
 * each notification to the main thread, where it is split into type, device and message. Until the
 * first setInfo, getInfo returns USB_NO_ERROR with no device or message.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UsbError {

    private static final String TAG = "PCLUTIL_2.21.01-UsbError";

    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    private Event mEvent = new Event(Type.USB_NO_ERROR, null, null);

    public enum Type {
        USB_NO_ERROR,

        USB_HAS_NOT_PERMISSION,
        USB_CAN_NOT_READ,
        USB_NO_RESPONSE,
        USB_RESPONSE_TOO_LONG
    }

    /**
     * Stores the type with a nested pair of device and message. The getters unpack it, and Pair
     * equality compares all three values.
     */
    public static class Event extends Pair<Type, Pair<UsbDevice, String>> {

        public Event(final Type type, final UsbDevice device, final String message) {
            super(type, new Pair<>(device, message));
        }

        public Type getType() {
            return first;
        }

        public UsbDevice getDevice() {
            return second.first;
        }

        public String getMessage() {
            return second.second;
        }
    }

    public static abstract class EventListener implements PropertyChangeListener {

        /**
         * Bound to the main looper at construction, so a listener can be created on any thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Final, so subclasses override onUsbErrorEvent instead. The callback runs later, after
         * setInfo has returned.
         */
        @Override
        public final void propertyChange(final PropertyChangeEvent evt) {
            // To be sure to be in the UI Thread.

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The cast holds because setInfo fires only Event values.
                    onUsbErrorEvent((Event) evt.getNewValue());
                }
            });
        }

        protected void onUsbErrorEvent(final Event event) {
            onUsbErrorEvent(event.getType(), event.getDevice(), event.getMessage());
        }

        protected void onUsbErrorEvent(final Type type, final UsbDevice device,
                final String message) {
            // Empty Overridable method.
        }
    }

    void addEventListener(EventListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    void removeEventListener(EventListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    @SuppressWarnings("SameParameterValue")
    void setInfo(final Type type, final UsbDevice device, final String message) {
        Event event = new Event(type, device, message);
        Log.w(TAG, event.toString());
        setInfo(event);
    }

    /**
     * Stores the event before firing, so a listener that calls getInfo sees this event.
     */
    void setInfo(final Event event) {
        mEvent = event;
        // PropertyChangeSupport does not fire when the old and new values are equal and non-null,
        // and Pair compares contents: with no old value, a repeated error notifies as well.
        mPropertyChangeSupport.firePropertyChange("error", null, event);
    }

    public Event getInfo() {
        return mEvent;
    }
}
