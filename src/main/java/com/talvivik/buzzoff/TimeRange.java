package com.talvivik.buzzoff;

public class TimeRange {
    int startMinute = -1; // minutes since midnight
    int endMinute = -1;   // minutes since midnight

    TimeRange(int st, int end){
        startMinute = st;
        endMinute = end;
    }

    boolean isDisabled(){
        // A range is disabled only when both ends are negative, which is the default of -1.
        return startMinute < 0 && endMinute < 0;
    }

    // compares both ends modulo the 1440 minutes of a day
    boolean isSameTime(TimeRange tr){
        // Example: an end of 1500 matches an end of 60.
        return (tr.startMinute % 1440) == (startMinute % 1440)
                && (tr.endMinute % 1440) == (endMinute % 1440);
    }

}
