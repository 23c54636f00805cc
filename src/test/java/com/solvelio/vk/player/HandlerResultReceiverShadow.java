package com.solvelio.vk.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ResultReceiver shadow calls onReceiveResult on the sending (worker) thread; this
 * one runs Android's own send(), which posts to the receiver's Handler as the device does.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {
    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(Real.class, mReal).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface Real {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
