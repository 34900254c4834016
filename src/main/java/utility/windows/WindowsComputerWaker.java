/*
 * Passes a helper program the time until the earliest enabled alarm that asks to wake the
 * computer. init stores the alarm list and starts a timer that checks, every 500 ms, a volatile
 * flag set by update; when set, it runs powercfg commands on Windows Vista, 7 and 8, clears the
 * flag, runs the helper with 0 and waits, then runs it again with the milliseconds from
 * findMillisecondsToNextDate. setWakeWin7 instead registers a scheduled task through schtasks from
 * an XML file in the user data folder. init must run before findNextDate, which reads the stored
 * list.
 */
package utility.windows;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

import ui.MainWindow;
import ui.VisualAlarm;
import ui.VisualAlarmList;

import utility.portable.EnvironmentDetector;

/**
 * A class responsible for setting Windows to wake from sleep and
 * hibernation on the next enabled alarm set to make such a request
 *
 */
public class WindowsComputerWaker {

    /**
     * Shared by every findNextDate call and cleared at its start, so it holds only the latest
     * scan.
     */
    private static final List<Date> wakeUpDates = new ArrayList<>();
    public static final String exeName = "AlarmClockWaker.exe";
    private static VisualAlarmList val;
    private static JLabel confirmationJLabel;
    private static Timer theTimer;
    /**
     * volatile because update() writes it from the caller's thread while the timer thread reads
     * and clears it.
     */
    private static volatile boolean update;

    /**
     * Runs the helper with argument 0, as the timer does before passing a new time; the process is
     * not waited on.
     */
    public static void dispose() {
        try {
            new ProcessBuilder(Utility.getRootFolder()
                    + "WindowsTools/" + exeName, "0").start();
        } catch (IOException ex) {
            Logger.getLogger(WindowsComputerWaker.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * The timer repeats every 500 ms after a 500 ms delay; calling init again starts another timer
     * and replaces the stored list and label.
     */
    public static void init(final VisualAlarmList v,
            final JLabel c) {
        val = v;
        confirmationJLabel = c;
        theTimer = new Timer();
        theTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Several update() calls between ticks lead to one pass.
                if (!update) {
                    return;
                }
                try {
                    // The powercfg commands are started without waiting or reading their output;
                    // other Windows versions skip them.
                    if (EnvironmentDetector.isWindowsVista()
                            || EnvironmentDetector.isWindows7()
                            || EnvironmentDetector.isWindows8()) {
                        //Enable wake timers for all profiles.
                        Runtime.getRuntime().exec("powercfg -setacvalueindex "
                                + "381b4222-f694-41f0-9685-ff5bb260df2e "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");
                        Runtime.getRuntime().exec("powercfg -setacvalueindex "
                                + "8c5e7fda-e8bf-4a96-9a85-a6e23a8c635c "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");
                        Runtime.getRuntime().exec("powercfg -setacvalueindex "
                                + "a1841308-3541-4fab-bc81-f71556f20b4a "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");

                        Runtime.getRuntime().exec("powercfg -setdcvalueindex "
                                + "381b4222-f694-41f0-9685-ff5bb260df2e "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");
                        Runtime.getRuntime().exec("powercfg -setdcvalueindex "
                                + "8c5e7fda-e8bf-4a96-9a85-a6e23a8c635c "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");
                        Runtime.getRuntime().exec("powercfg -setdcvalueindex "
                                + "a1841308-3541-4fab-bc81-f71556f20b4a "
                                + "238c9fa8-0aad-41ed-83f4-97be242c8f20 "
                                + "bd3b718a-0680-4d9d-8ab2-e1d2b4ac806d 1");
                    }
                } catch (IOException ex) {
                    Logger.getLogger(WindowsComputerWaker.class.getName()).
                            log(Level.SEVERE,
                                    null, ex);
                }
                // Cleared before the helper runs, so an update() arriving during this pass brings
                // another pass on a later tick.
                update = false;
                try {
                    Process p = new ProcessBuilder(Utility.getRootFolder()
                            + "WindowsTools/" + exeName, "0").start();
                    // The 0 run must end, plus a 200 ms pause, before the run with the new time
                    // starts.
                    try {
                        p.waitFor();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(WindowsComputerWaker.class.getName()).
                                log(Level.SEVERE,
                                        null, ex);
                    }
                    Thread.sleep(200);
                    // Gives -1 when no enabled alarm asks to wake the computer, and that is passed
                    // on as the text -1.
                    long d = findMillisecondsToNextDate();
                    new ProcessBuilder(Utility.getRootFolder()
                            + "WindowsTools/"
                            + exeName, "" + d).start();
                } catch (IOException ex) {
                    Logger.getLogger(WindowsComputerWaker.class.getName()).log(
                            Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(WindowsComputerWaker.class.getName()).log(
                            Level.SEVERE, null, ex);
                }

            }
        }, 500, 500);
    }

    /**
     * Runs once, at once, on a new timer thread, so the caller is not held up by file writing and
     * schtasks.
     */
    public static void setWakeWin7() {
        // Find date and time to setup a task...
        // Create a XML file for it with the task data in the user's
        // NeatAlarmClock folder.
        // Install the task with the command-line...
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // One run only: the timer's thread ends once this run is over.
                timer.cancel();
                try {
                    Date d = findNextDate();
                    // No enabled alarm asks to wake the computer, so there is no task to set.
                    if (d == null) {
                        return;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // Each field is padded to two digits: Calendar.MONTH 2 plus 1 becomes 03,
                    // minute 5 becomes 05, 12 stays 12.
                    String month = (c.get(Calendar.MONTH) + 1 + "").length() == 1
                            ? "0" + (c.get(Calendar.MONTH) + 1)
                            : "" + (c.get(Calendar.MONTH) + 1);
                    String day = (c.get(Calendar.DAY_OF_MONTH) + "").length() == 1
                            ? "0" + c.get(Calendar.DAY_OF_MONTH)
                            : "" + c.get(Calendar.DAY_OF_MONTH);
                    String hour = (c.get(Calendar.HOUR_OF_DAY) + "").length() == 1
                            ? "0" + c.get(Calendar.HOUR_OF_DAY)
                            : "" + c.get(Calendar.HOUR_OF_DAY);
                    String minute = (c.get(Calendar.MINUTE) + "").length() == 1
                            ? "0" + c.get(Calendar.MINUTE)
                            : "" + c.get(Calendar.MINUTE);
                    String second = (c.get(Calendar.SECOND) + "").length() == 1
                            ? "0" + c.get(Calendar.SECOND)
                            : "" + c.get(Calendar.SECOND);
                    String startBoundary = "<StartBoundary>" +
                            c.get(Calendar.YEAR) + "-"
                            + month + "-" + day + "T"
                            + hour + ":" + minute + ":" + second
                            + ".0</StartBoundary>";
                    String schtask = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>"
                            + "<Task version=\"1.2\" xmlns=\"http://schemas.microsoft.com/windows/2004/02/mit/task\">"
                            + "  <RegistrationInfo>"
                            + "      </RegistrationInfo>"
                            + "  <Triggers>"
                            + "    <TimeTrigger>"
                            + startBoundary
                            + "      <Enabled>true</Enabled>"
                            + "    </TimeTrigger>"
                            + "  </Triggers>"
                            + "  <Principals>"
                            + "    " // user account
                            + "  </Principals>"
                            + "  <Settings>"
                            + "   "
                            + "    <WakeToRun>true</WakeToRun>"
                            + "    "
                            + "  </Settings>"
                            + "  <Actions Context=\"Author\">"
                            + "    <Exec>"
                            + "      <Command>myprogram.exe</Command>" //program name
                            + "    </Exec>"
                            + "  </Actions>"
                            + "</Task>";
                    String filename = Utility.getUserDataDirectory()
                            + "alarmwaker.xml";
                    // UTF-16 matches the encoding declared in the XML header.
                    PrintWriter out = new PrintWriter(filename, StandardCharsets.UTF_16);
                    out.write(schtask);
                    out.close();
                    String schtasksFileName = System.getenv("WINDIR")
                            + "\\system32\\schtasks";
                    // /f skips confirmation; the old alarmwaker task is deleted before a new one
                    // is made under the same name.
                    String callStop = schtasksFileName
                            + " "
                            + "/delete /tn alarmwaker /f";
                    String callStart = schtasksFileName + " "
                            + "/create /tn alarmwaker /xml"
                            + " \"" + filename + "\" /f";
                    MainWindow.textOutput.addText(callStart);
                    // Neither command is waited on; the 500 ms pause gives the delete time before
                    // the create starts.
                    Runtime.getRuntime().exec(callStop);
                    Thread.sleep(500);
                    Runtime.getRuntime().exec(callStart);
                } catch (UnknownHostException ex) {
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(WindowsComputerWaker.class.getName()).log(
                            Level.SEVERE, null, ex);
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(WindowsComputerWaker.class.getName()).
                            log(Level.SEVERE,
                                    null, ex);
                }
            }
        }, 0);
    }

    public static void update() {
        update = true;
    }

    /**
     * Scans the list's child components, taking the last set wake-up date of each VisualAlarm that
     * is enabled and asks to wake the computer; returns null if there is none.
     */
    public static Date findNextDate() {
        wakeUpDates.clear();
        for (Component c : val.getComponents()) {
            if (c instanceof VisualAlarm) {
                VisualAlarm va = (VisualAlarm) c;
                if (va.getAlarmEnabled()) {
                    if (va.getAlarm().wakeUpComputer()) {
                        wakeUpDates.add(va.getAlarm().getLastSetWakeUpDate());
                    }
                }
            }
        }
        if (wakeUpDates.isEmpty()) {
            return null;
        }
        // Any collected date before this and after now replaces it, so past dates are never
        // chosen.
        Date earliest = new Date(8301034833169298175L);
        Date now = new Date();
        for (Date d : wakeUpDates) {
            if (d.before(earliest) && d.after(now)) {
                earliest = d;
            }
        }
        return earliest;
    }

    /**
     * Gives -1 with no next date, else the gap from now: a next date at 10:00:00.000 with now
     * 09:59:30.000 gives 30000.
     */
    public static long findMillisecondsToNextDate() {
        Date earliest = findNextDate();
        if (earliest == null) {
            return -1;
        }
        return earliest.getTime() - new Date().getTime();
    }
}
