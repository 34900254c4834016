package alarm;

import java.util.Date;

/**
 * One alarm: when it was last set to ring, and whether it asks to wake the computer for it.
 */
public class Alarm {

    private final boolean wakeUpComputer;
    private final Date lastSetWakeUpDate;

    public Alarm(boolean wakeUpComputer, Date lastSetWakeUpDate) {
        this.wakeUpComputer = wakeUpComputer;
        this.lastSetWakeUpDate = lastSetWakeUpDate;
    }

    /**
     * Returns whether this alarm asks to wake the computer from sleep.
     */
    public boolean wakeUpComputer() {
        return wakeUpComputer;
    }

    /**
     * Returns the date that this alarm was last set to ring at.
     */
    public Date getLastSetWakeUpDate() {
        return lastSetWakeUpDate;
    }
}
