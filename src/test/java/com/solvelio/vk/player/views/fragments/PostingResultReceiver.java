package com.solvelio.vk.player.views.fragments;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Robolectric's ResultReceiver shadow replies on the sending thread; Android posts to the receiver's Handler. */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(int code, Bundle data) {
        Reflector.reflector(Android.class, mReal).send(code, data);
    }

    @ForType(ResultReceiver.class)
    interface Android {
        @Direct
        void send(int code, Bundle data);
    }
}
