package com.solvelio.vk.player.views.fragments;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult at once on the sending thread;
 * Android's send() posts it to the receiver's Handler (the main thread here). This shadow runs
 * Android's send(). Use with @Config(shadows = PostingResultReceiverShadow.class).
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiverShadow {
    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(Android.class, mReal).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface Android {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
