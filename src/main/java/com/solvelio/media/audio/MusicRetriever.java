/*
 * Contract with one call, prepare, that readies the music source.
 */
package com.solvelio.media.audio;

public interface MusicRetriever {

    public void prepare();

}
