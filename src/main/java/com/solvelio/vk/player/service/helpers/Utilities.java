package com.solvelio.vk.player.service.helpers;

public class Utilities {
    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration){
        // Example: 30000 of 120000 gives 25. A total of 0 gives NaN, which intValue turns into 0.
        Double percentage;

        double currentSeconds = currentDuration;
        double totalSeconds = totalDuration;

        // calculating percentage
        percentage =(currentSeconds/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @param progress
     * @param totalDuration
     * */
    public static int progressToTimer(int progress, int totalDuration) {
        Double currentDuration;

        // calculating current position
        currentDuration = (double) totalDuration * progress / 100.0;

        return currentDuration.intValue();
    }
}
