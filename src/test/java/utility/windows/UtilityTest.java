/*
 * Checks Utility's Windows helpers against fixed registry values and against the commands recorded
 * in the StubsLog file. It covers the media and Startup folder paths, the shortcut-creator batch
 * and its cmd call, localized day, date and time names, the root and user data folders, and how a
 * background image is scaled to the screen. The default locale is switched to German for the whole
 * class and restored afterwards, so expected strings such as "Montag" and "01.03.27" rely on that
 * setup running first.
 */
package utility.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ui.MainWindow;

class UtilityTest {

    private static final String SEP = File.separator;
    private static final String TMP = System.getProperty("java.io.tmpdir");
    /**
     * Keeps the JVM's locale so restoreDefaultLocale can put it back for the test classes that run
     * later.
     */
    private static Locale originalLocale;

    /**
     * Monday, 1 March 2027, 07:08:09.
     */
    private static Date monday() {
        // Calendar.getInstance starts from now, so the milliseconds field keeps its current value;
        // only the fields set here are fixed, which is enough for the day, date and minute checks.
        Calendar c = Calendar.getInstance();
        c.set(2027, Calendar.MARCH, 1, 7, 8, 9);
        return c.getTime();
    }

    @BeforeAll
    static void setDefaultLocale() {
        originalLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
    }

    @AfterAll
    static void restoreDefaultLocale() {
        Locale.setDefault(originalLocale);
    }

    @Test
    void commonDocumentsFolderPathIsTheRegistryValueWithTheMediaFolder() {
        // The value that stubs/registry.tsv holds.
        assertEquals("target/Public Documents" + SEP + "NeatAlarmClockMedia" + SEP,
                Utility.getCommonDocumentsFolderPath());
    }

    @Test
    void addStartUpShortcutHandsTheCreatorBatchToCmdInTheTempFolder() throws Exception {
        String path = Utility.createShortcutCreator();
        assertEquals(new File(TMP, "ShortcutCreator.bat").getPath(), path);
        String batch = Files.readString(Path.of(path));
        String jar = new File("target/classes").getAbsolutePath().substring(1).replace("/", "\\")
                + "\\ac.jar";
        assertTrue(batch.contains("shell folders\" /v Startup ^|find /i \"startup\""), batch);
        assertTrue(batch.contains("sLinkFile = \"%startfolder%\\Neat Alarm Clock.lnk\""), batch);
        assertTrue(batch.contains("oLink.TargetPath = \"" + jar + "\""), batch);
        assertTrue(batch.contains("oLink.Arguments = \"-m\""), batch);

        // Clearing the log first means the check below sees only the command that
        // addStartUpShortcut runs; that command appears asynchronously, so the test polls for it
        // before asserting it is the only line.
        StubsLog.clear();
        Utility.addStartUpShortcut();
        String call = "cmd.exe /c ShortcutCreator.bat dir=" + new File(TMP).getAbsolutePath()
                + " bat=present";
        StubsLog.await(() -> StubsLog.lines().contains(call));
        assertEquals(List.of(call), StubsLog.lines());
        Files.delete(Path.of(path));
    }

    @Test
    void startupShortcutIsFoundAndDeleted() throws Exception {
        // The Startup folder that stubs/registry.tsv holds, joined as the code joins it.
        File shortcut = new File("target/Startup\\Neat Alarm Clock.lnk");
        // The assertion fails at once if a file with this name is left over from an earlier run.
        assertTrue(shortcut.createNewFile());
        assertTrue(Utility.shortcutExists());
        assertTrue(Utility.deleteStartupShortcut());
        assertFalse(shortcut.exists());
        assertFalse(Utility.shortcutExists());
        // A second delete returns false once the file is gone, so the result reports whether a
        // file was actually removed.
        assertFalse(Utility.deleteStartupShortcut());
    }

    @Test
    void deleteShortcutCreatorRemovesTheBatchAndReportsWhenThereIsNone() throws Exception {
        File batch = new File(Utility.createShortcutCreator());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured with autoflush so the two status messages can be compared line by
        // line; the finally block restores the real stream even if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Utility.deleteShortcutCreator();
            Utility.deleteShortcutCreator();
        } finally {
            System.setOut(out);
        }
        assertFalse(batch.exists());
        assertEquals(List.of("ShortcutCreator.bat is deleted!", "Delete operation is failed."),
                printed.toString().lines().toList());
    }

    @Test
    void dayNamesFollowTheDefaultLocale() {
        assertEquals("Montag", Utility.getLocalizedDay(Calendar.MONDAY));
        assertEquals("Mo.", Utility.getLocalizedDayShort(Calendar.MONDAY));
        // 0 matches no Calendar day constant, and both lookups return null for it.
        assertNull(Utility.getLocalizedDay(0));
        assertNull(Utility.getLocalizedDayShort(0));
        assertEquals("Montag", Utility.getLocalizedDay(monday()));
        assertEquals("Mo.", Utility.getLocalizedDayShort(monday()));
    }

    @Test
    void dateFollowsTheDefaultLocaleAndTimeFollowsTimeLocale() {
        assertEquals("01.03.27", Utility.getLocalizedDate(monday(), DateFormat.SHORT));
        // Under the German default only hour and minute are checked, not the whole short time
        // pattern.
        assertTrue(Utility.getLocalizedTime(monday(), DateFormat.SHORT).contains("7:08"));
        // timeLocale is a static field shared by every caller, so it is put back in finally to
        // keep the other tests on their expected time format.
        Locale start = Utility.timeLocale;
        Utility.timeLocale = Locale.US;
        try {
            assertEquals("7:08 AM", Utility.getLocalizedTime(monday(), DateFormat.SHORT));
        } finally {
            Utility.timeLocale = start;
        }
    }

    @Test
    void rootFolderIsWhereTheClassesWereLoadedFrom() {
        assertEquals(new File("target/classes").getAbsolutePath() + "/", Utility.getRootFolder());
        // Getting the same String object on both calls shows the path is computed once and then
        // reused.
        assertSame(Utility.getRootFolder(), Utility.getRootFolder());
    }

    @Test
    void backgroundShrinksOnlyWhenBothSidesExceedTheScreen() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        int w = screen.width;
        int h = screen.height;
        Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
        // Removing the key first means the later check sees only the value this test writes.
        prefs.remove("background");

        // The scale fits the side that overflows less.
        ImageIcon tall = new ImageIcon(new BufferedImage(2 * w, 3 * h, BufferedImage.TYPE_INT_RGB));
        Utility.setBackground(tall);
        assertEquals(w, Utility.getBackground().getIconWidth());
        // For 2w by 3h the width overflows by 2 and the height by 3; scaling by 1/2 gives w by
        // 3h/2, so the height still exceeds the screen.
        assertEquals(3 * h / 2, Utility.getBackground().getIconHeight());
        // The stored preference is the toString of the icon that was passed in, not of the scaled
        // one.
        assertEquals(tall.toString(), prefs.get("background", null));

        Utility.setBackground(new ImageIcon(
                new BufferedImage(3 * w, 2 * h, BufferedImage.TYPE_INT_RGB)));
        // 3w by 2h scales by 1/2, the smaller overflow, giving 3w/2 by h.
        assertEquals(3 * w / 2, Utility.getBackground().getIconWidth());
        assertEquals(h, Utility.getBackground().getIconHeight());

        // 2w by h/2: only the width exceeds the screen, so the image keeps its size.
        Utility.setBackground(new ImageIcon(
                new BufferedImage(2 * w, h / 2, BufferedImage.TYPE_INT_RGB)));
        assertEquals(2 * w, Utility.getBackground().getIconWidth());
        assertEquals(h / 2, Utility.getBackground().getIconHeight());
    }

    @Test
    void userDataDirectoryIsMadeUnderUserHome() throws Exception {
        File folder = new File(System.getProperty("user.home"), "NeatAlarmClock");
        // The xml file is deleted first because Files.deleteIfExists fails on a non-empty
        // directory; getUserDataDirectory must then create the folder again.
        Files.deleteIfExists(folder.toPath().resolve("alarmwaker.xml"));
        Files.deleteIfExists(folder.toPath());
        // The returned path ends with the separator, so callers can append file names directly.
        assertEquals(folder.getPath() + SEP, Utility.getUserDataDirectory());
        assertTrue(folder.isDirectory());
    }
}
