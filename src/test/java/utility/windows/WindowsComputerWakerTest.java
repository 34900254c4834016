/*
 * Checks how WindowsComputerWaker picks the next wake date from the alarm list and which commands
 * it runs, read back from the StubsLog file or the main window's text output. The list is handed
 * to the waker once in init and refilled by show before each case, so every test works through
 * that single shared list. update, dispose and setWakeWin7 finish their work after returning, so
 * each test polls the log or the text output before asserting.
 */
package utility.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import alarm.Alarm;
import ui.MainWindow;
import ui.VisualAlarm;
import ui.VisualAlarmList;

class WindowsComputerWakerTest {

    private static final long HOUR = 3600000;
    private static final String WAKER = "AlarmClockWaker.exe ";
    /**
     * The one list shared with the waker; replacing its contents changes what the waker sees
     * without calling init again.
     */
    private static final VisualAlarmList alarms = new VisualAlarmList();

    @BeforeAll
    static void init() {
        WindowsComputerWaker.init(alarms, new JLabel());
    }

    /**
     * Puts these alarms in the list that the waker was given.
     */
    private static void show(VisualAlarm... list) {
        // Clears the previous test's alarms first, since the list is shared.
        alarms.removeAll();
        for (VisualAlarm alarm : list) {
            alarms.add(alarm);
        }
    }

    private static VisualAlarm alarm(boolean enabled, boolean wakes, Date date) {
        // The flags are passed in a different order: Alarm takes the wake flag, VisualAlarm takes
        // the enabled flag.
        return new VisualAlarm(new Alarm(wakes, date), enabled);
    }

    private static Date in(long milliseconds) {
        return new Date(System.currentTimeMillis() + milliseconds);
    }

    private static long count(String prefix) {
        return StubsLog.lines().stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    void nextDateIsTheEarliestFutureDateOfEnabledWakingAlarms() {
        Date next = in(HOUR);
        // Only enabled, waking alarms in the future count: one an hour ago, one in two hours, next
        // in one hour, a disabled one and a non-waking one in a minute; the earliest that
        // qualifies is next.
        show(alarm(true, true, in(-HOUR)), alarm(true, true, in(2 * HOUR)),
                alarm(true, true, next), alarm(false, true, in(60000)),
                alarm(true, false, in(60000)));
        assertEquals(next, WindowsComputerWaker.findNextDate());
        long milliseconds = WindowsComputerWaker.findMillisecondsToNextDate();
        // Time spent since next was built pulls the count slightly below one hour, hence the
        // five-second margin.
        assertTrue(milliseconds > HOUR - 5000 && milliseconds <= HOUR, "" + milliseconds);

        show(alarm(false, true, in(60000)), alarm(true, false, in(60000)));
        assertNull(WindowsComputerWaker.findNextDate());
        // -1 is returned when no alarm qualifies.
        assertEquals(-1, WindowsComputerWaker.findMillisecondsToNextDate());
    }

    @Test
    void updateSetsTheWakeTimerToTheNextAlarm() throws Exception {
        show(alarm(true, true, in(HOUR)));
        StubsLog.clear();
        WindowsComputerWaker.update();
        // update makes two waker calls, 0 first and then the delay in milliseconds until the next
        // alarm.
        StubsLog.await(() -> count(WAKER) == 2);
        List<String> lines = StubsLog.lines();
        assertEquals(2, lines.size(), "" + lines);
        assertEquals(WAKER + "0", lines.get(0));
        long delay = Long.parseLong(lines.get(1).substring(WAKER.length()));
        assertTrue(delay > HOUR - 5000 && delay <= HOUR, "" + delay);

        String os = System.getProperty("os.name");
        // With os.name set to Windows 7, update also makes six powercfg -set calls; the real value
        // is restored in finally so other tests see the actual system.
        System.setProperty("os.name", "Windows 7");
        try {
            StubsLog.clear();
            WindowsComputerWaker.update();
            StubsLog.await(() -> count(WAKER) == 2 && count("powercfg ") == 6);
        } finally {
            System.setProperty("os.name", os);
        }
        assertEquals(6, count("powercfg -set"), "" + StubsLog.lines());
        assertEquals(2, count(WAKER));

        StubsLog.clear();
        // dispose makes one waker call, with 0.
        WindowsComputerWaker.dispose();
        StubsLog.await(() -> count(WAKER) == 1);
        assertEquals(List.of(WAKER + "0"), StubsLog.lines());
    }

    @Test
    void setWakeWin7WritesTheTaskAndShowsTheCommand() throws Exception {
        Calendar c = Calendar.getInstance();
        // Using next year keeps the alarm in the future whatever today is.
        int year = c.get(Calendar.YEAR) + 1;
        c.set(year, Calendar.MARCH, 5, 7, 8, 9);
        show(alarm(true, true, c.getTime()));
        File xml = new File(Utility.getUserDataDirectory() + "alarmwaker.xml");
        Files.deleteIfExists(xml.toPath());
        MainWindow.textOutput.setText("");

        WindowsComputerWaker.setWakeWin7();
        StubsLog.await(() -> !MainWindow.textOutput.getText().isEmpty());
        assertTrue(MainWindow.textOutput.getText().endsWith("\\system32\\schtasks /create /tn"
                + " alarmwaker /xml \"" + xml.getPath() + "\" /f\n"), MainWindow.textOutput.getText());
        // The task file is read as UTF-16, the encoding its XML header names.
        String task = Files.readString(xml.toPath(), StandardCharsets.UTF_16);
        assertTrue(task.startsWith("<?xml version=\"1.0\" encoding=\"UTF-16\"?>"), task);
        // StartBoundary holds the alarm time from the calendar above, with one digit after the
        // seconds.
        assertTrue(task.contains("<StartBoundary>" + year + "-03-05T07:08:09.0</StartBoundary>"),
                task);
        assertTrue(task.contains("<WakeToRun>true</WakeToRun>"), task);

        // With no alarm that wakes the computer, no task is set and the run ends cleanly.
        show(alarm(true, false, c.getTime()));
        Files.delete(xml.toPath());
        MainWindow.textOutput.setText("");
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads would not fail the test, so a default handler collects
        // them and the list must be empty after the one-second wait.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.add(ex));
        try {
            WindowsComputerWaker.setWakeWin7();
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught);
        assertFalse(xml.exists());
        assertEquals("", MainWindow.textOutput.getText());
    }
}
