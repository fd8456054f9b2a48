/*
 * Holds one mute window: a type code plus start and end times in epoch milliseconds, all fixed at
 * construction, and a label and count that can be set later. isActive compares the current time
 * with the window and counts both ends as inside. equals compares only the type and the two times,
 * so two states that differ only in label or count are equal. NONE is a shared instance that
 * callers compare against to mean no entry.
 */
package com.talvivik.buzzoff;

public final class MuteState {
    private String label = "";

    private final int type;
    private final long startTime;
    private final long endTime;

    private int count = 0;

    public final static MuteState NONE = new MuteState(0, -5, -5);

    public MuteState(int type, long startTime, long endTime) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public final int getType() {
        return type;
    }

    public final void setCount(int count) { this.count = count; }

    public final void setLabel(String label) { this.label= label; }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Checks if the current time is within the mute window
     */
    public boolean isActive() {
        long now = System.currentTimeMillis();
        return now >= startTime && now <= endTime;
    }


    // Will compare 'type', startTime, and endTime
    @Override
    public final boolean equals(Object o) {
        MuteState m = (MuteState) o;
        return !(m.getType() != type || startTime != m.getStartTime() ||
                endTime != m.getEndTime());
    }

    public final String getLabel() { return label; }

    public String describe() {
        return "[" + type + ", " + MuteController.formatTimestamp(startTime) + "-"  + MuteController.formatTimestamp(endTime) + ", '" + label + "' ]";
    }
}
