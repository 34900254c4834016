/*
 * Builds two alarms that both ask to wake the computer, one switched on two hours ahead and one
 * switched off one hour ahead. It hands them to WindowsComputerWaker and sets the wake timer. It
 * then prints the next wake date and the Windows folder, shortcut and day-name lookups, and
 * disposes the waker before exiting.
 */
import java.util.Date;

import javax.swing.JLabel;

import alarm.Alarm;
import ui.VisualAlarm;
import ui.VisualAlarmList;
import utility.windows.Utility;
import utility.windows.WindowsComputerWaker;

/**
 * Does the caller's part: hands the waker a list of alarms, asks it to set the wake timer, and
 * prints what the Windows layer answers.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        long now = System.currentTimeMillis();
        VisualAlarmList alarms = new VisualAlarmList();
        // Only this alarm is enabled, so findNextDate reports now plus two hours even though the
        // disabled alarm is earlier.
        alarms.add(new VisualAlarm(new Alarm(true, new Date(now + 2 * 3600000)), true));
        alarms.add(new VisualAlarm(new Alarm(true, new Date(now + 3600000)), false));
        WindowsComputerWaker.init(alarms, new JLabel());
        WindowsComputerWaker.update();
        // update's commands show up after it returns, as the waker test polls for them, so this
        // pause lets them run before the results are printed.
        Thread.sleep(1500);
        System.out.println("Next wake-up: " + WindowsComputerWaker.findNextDate()
                + ", in " + WindowsComputerWaker.findMillisecondsToNextDate() + " ms");
        System.out.println("Common documents media folder: "
                + Utility.getCommonDocumentsFolderPath());
        System.out.println("User data folder: " + Utility.getUserDataDirectory());
        System.out.println("Startup shortcut exists: " + Utility.shortcutExists());
        System.out.println("Today is " + Utility.getLocalizedDay(new Date()));
        WindowsComputerWaker.dispose();
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
