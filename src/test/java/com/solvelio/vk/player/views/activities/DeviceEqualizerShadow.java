package com.solvelio.vk.player.views.activities;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * The device's equalizer: Robolectric's has five bands and no level range (0..0); a device has a
 * range such as -1500..1500 mB, and some have six bands.
 */
@Implements(Equalizer.class)
public class DeviceEqualizerShadow extends ShadowEqualizer {
    static short sBands = 5;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_NUM_BANDS))))
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(sBands)));
        if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE))))
            return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                    AudioEffect.shortToByteArray((short) 1500))));
        return super.getDefaultParameter(parameter);
    }

    /** A device refuses a level for a band that it does not have. */
    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        if (psize == 8 && AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_BAND_LEVEL
                && AudioEffect.byteArrayToInt(param, 4) >= sBands)
            return AudioEffect.ERROR_BAD_VALUE;
        return super.native_setParameter(psize, param, vsize, value);
    }
}
