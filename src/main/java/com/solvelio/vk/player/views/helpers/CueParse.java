/*
 * Parses a cue sheet line by line, keeping the current FILE, the latest TRACK and any performer
 * seen before the first track. Only FILE, TRACK, TITLE, PERFORMER and INDEX 01 lines are read. A
 * second pass then sets each duration, reading a file's length only for that file's last track.
 */
package com.solvelio.vk.player.views.helpers;

import android.media.MediaMetadataRetriever;

import com.solvelio.vk.player.model.OfflineAudioFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a cue sheet into one OfflineAudioFile per TRACK. Each track plays its FILE (beside the
 * sheet) from its INDEX 01 start; start and duration are in seconds.
 */
public class CueParse {

    private static final int FRAMES_PER_SECOND = 75;

    private List<OfflineAudioFile> mOfflineAudioFiles = new ArrayList<OfflineAudioFile>();

    /**
     * A track's duration runs to the next track's start in the same file; the last track of a
     * file runs to the file's end.
     */
    public void parseCueFile(File pCueFile) {
        mOfflineAudioFiles = new ArrayList<OfflineAudioFile>();
        String albumPerformer = null;
        File audioFile = null;
        OfflineAudioFile track = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(pCueFile));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("FILE ")) {
                    String name = value(line.substring(5));
                    // An unquoted name runs to its last space, which drops the type word, so FILE
                    // song.flac WAVE gives song.flac. A quoted name is kept whole, spaces
                    // included.
                    if (!line.substring(5).trim().startsWith("\"") && name.lastIndexOf(' ') > 0)
                        name = name.substring(0, name.lastIndexOf(' '));
                    // The audio file is resolved relative to the sheet's folder.
                    audioFile = new File(pCueFile.getParentFile(), name);
                } else if (line.startsWith("TRACK ") && audioFile != null) {
                    // TRACK lines before the first FILE are ignored. The number is the second
                    // token, so TRACK 03 AUDIO gives 3.
                    int number = Integer.parseInt(line.split("\\s+")[1]);
                    track = new OfflineAudioFile(audioFile.getAbsolutePath(), null, albumPerformer,
                            0, number, audioFile.getName());
                    mOfflineAudioFiles.add(track);
                } else if (line.startsWith("TITLE ") && track != null) {
                    // TITLE lines before the first TRACK, such as the album title, are not stored.
                    track.setTrackTitle(value(line.substring(6)));
                } else if (line.startsWith("PERFORMER ")) {
                    // A PERFORMER before the first TRACK becomes the album performer for each
                    // track created after it. Later ones set the current track's artist.
                    if (track == null)
                        albumPerformer = value(line.substring(10));
                    else
                        track.setTrackArtist(value(line.substring(10)));
                } else if (line.startsWith("INDEX 01 ") && track != null) {
                    // mm:ss:ff with 75 frames a second
                    String[] time = line.substring(9).trim().split(":");
                    // For example, 03:25:50 is (3*60+25)*75+50 = 15425 frames, and 15425/75 gives
                    // a start of 205 seconds, dropping the 50 frames.
                    int frames = (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]))
                            * FRAMES_PER_SECOND + Integer.parseInt(time[2]);
                    track.setStartPosition(frames / FRAMES_PER_SECOND);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < mOfflineAudioFiles.size(); i++) {
            OfflineAudioFile current = mOfflineAudioFiles.get(i);
            OfflineAudioFile next = i + 1 < mOfflineAudioFiles.size() ? mOfflineAudioFiles.get(i + 1) : null;
            int end;
            // Tracks in the same file end where the next one starts, so starts of 0 and 205 give
            // the first track 205 seconds.
            if (next != null && next.getmSongPath().equals(current.getmSongPath()))
                end = next.getStartPosition();
            else
                end = getFileDuration(current.getmSongPath());
            // The duration is clamped at zero. An unreadable file (length 0) or a start past the
            // file's end gives 0 rather than a negative duration.
            current.setmDuration(Math.max(0, end - current.getStartPosition()));
        }
    }

    public List<OfflineAudioFile> getOfflineAudioFiles() {
        return mOfflineAudioFiles;
    }

    /**
     * The text between quotes, or the whole rest of the line when it is not quoted.
     */
    private static String value(String pRest) {
        pRest = pRest.trim();
        if (pRest.startsWith("\"")) {
            int end = pRest.indexOf('"', 1);
            return end > 0 ? pRest.substring(1, end) : pRest.substring(1);
        }
        return pRest;
    }

    /**
     * Length of the audio file in seconds, 0 when it cannot be read.
     */
    private static int getFileDuration(String pPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String duration = null;
        try {
            retriever.setDataSource(pPath);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The metadata length is in milliseconds and is truncated, so "245678" gives 245.
        return duration != null ? Integer.parseInt(duration) / 1000 : 0;
    }
}
