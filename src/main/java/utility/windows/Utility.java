/*
 * Collects static helpers for a Windows alarm clock: finding folders (the shared documents folder
 * through a reg query child process, the startup folder, the folder holding the running code, a
 * per-user data folder), making and removing a startup shortcut, naming weekdays, formatting dates
 * and times, and scaling a background image. Several lookups keep their first non-null result in
 * static fields, so later changes to the registry, locale or code location are not seen. The
 * shortcut is made in steps: createShortcutCreator writes a batch file into the temporary folder,
 * addStartUpShortcut runs it a second later, and deleteShortcutCreator removes that file.
 */
package utility.windows;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

import ui.AlarmDialog;
import ui.MainWindow;

/**
 * A number of static utility methods for this package
 * 
 */
public class Utility {

    // These constants are used to detect the current common folder
    // to do so, perform a REG QUERY for the value named "$Name"
    // under the key "$Key" and look for $Token to know when to split.
    private static final String REGQUERY_UTIL = "reg query ";
    /**
     * Marks where the value data starts on the matching reg query output line, which reads name,
     * type, then data.
     */
    private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String REGDWORD_TOKEN = "REG_DWORD";
    private static final String COMMON_FOLDER_CMD =
            /* REG_QUERY */ REGQUERY_UTIL +
            /*  $Key     */ "\"HKLM\\Software\\Microsoft\\Windows"
            + "\\CurrentVersion\\Explorer\\Shell Folders\" /v "
            /* $Name */ + "\"Common Documents\"";

    /**
     * Drains a child process's output on its own thread, so the child does not stall on a full
     * pipe while the caller waits in waitFor; each byte read becomes one char of the same value,
     * and a read error ends the loop quietly with what was read so far.
     */
    static class StreamReader extends Thread {

        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            } catch (IOException e) {
            }
        }

        String getResult() {
            return sw.toString();
        }
    }
    /**
     * Set only on success; an error text is never stored here, so a failed lookup is tried again
     * on the next call.
     */
    private static String commonDoc = null;

    /**
     * Returns a String that contains the absolute path to the
     * NeatAlarmClockMedia folder inside the documents folder that is
     * common to all users on this Windows compputer. On failure the
     * text of the exception is returned instead.
     */
    public static String getCommonDocumentsFolderPath() {

        if (commonDoc != null) {
            return commonDoc;
        }
        Process process;
        try {
            process = Runtime.getRuntime().exec(
                    COMMON_FOLDER_CMD);
            // The reader starts before waitFor, and the join below ensures every byte it took in
            // is in the result before parsing.
            StreamReader reader = new StreamReader(process.getInputStream());
            reader.start();
            process.waitFor();
            reader.join();
            String result = reader.getResult();
            // A line ending "REG_SZ    D:\Shared" gives "REG_SZ    D:\Shared", then replace and
            // trim leave "D:\Shared". With no REG_SZ in the output, indexOf gives -1 and substring
            // throws StringIndexOutOfBoundsException, which the catch below does not cover.
            result = result.substring(result.indexOf(REGSTR_TOKEN));
            result = result.replace(REGSTR_TOKEN, "");
            result = result.trim();
            commonDoc = result + File.separator
                    + "NeatAlarmClockMedia" + File.separator;
            return commonDoc;
        } catch (IOException | InterruptedException e) {
            return e.toString();
        }
    }
    public static final String appName = "Neat Alarm Clock";
    private static String startupFolder;
    /**
     * Used by getLocalizedTime only; the other day and date helpers use Locale.getDefault().
     */
    public static Locale timeLocale = Locale.getDefault();

    /**
     * Prints the outcome; delete returns false, printing the failure line, when the batch is
     * absent, e.g. before createShortcutCreator has run.
     */
    public static void deleteShortcutCreator() {
        try {
            // The batch that createShortcutCreator wrote into the temporary folder.
            File file = new File(System.getProperty("java.io.tmpdir"), "ShortcutCreator.bat");

            if (file.delete()) {
                System.out.println(file.getName() + " is deleted!");
            } else {
                System.out.println("Delete operation is failed.");
            }

        } catch (Exception e) {
        }
    }

    /**
     * Keeps VBSUtils' answer after the first call; a null answer is not kept, so it is asked for
     * again.
     */
    private static String getStartupFolder() {
        if (startupFolder != null) {
            return startupFolder;
        }
        startupFolder = VBSUtils.getSpecialFolder(VBSUtils.SF_STARTUP);
        return startupFolder;
    }

    /**
     * Uses the same appName.lnk name the batch gives the shortcut; returns false if it was absent
     * or could not be removed.
     */
    public static boolean deleteStartupShortcut() {
        File f = new File(getStartupFolder() + "\\" + appName + ".lnk");
        return f.delete();
    }

    /**
     * The run is scheduled even if writing the batch failed. It starts one second later on the
     * timer's thread, so this returns at once; the process is not waited on.
     */
    public static void addStartUpShortcut() {
        try {
            createShortcutCreator();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
        Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                // One run only: the timer's thread ends once this run is over.
                t.cancel();
                try {
                    ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c",
                            "ShortcutCreator.bat");
                    pb.directory(new File(System.getProperty("java.io.tmpdir")));
                    pb.start();
                } catch (IOException ioe) {
                    System.err.println(ioe);
                }
            }
        }, 1000);
    }

    /**
     * Creates a batch file in the temporary folder that creates the
     * startup shortcut, and returns its path
     */
    public static String createShortcutCreator()
            throws FileNotFoundException {
        // Drops the leading slash of the URI path and switches to backslashes: /C:/apps/clock/
        // becomes C:\apps\clock\ac.jar, the shortcut target.
        String jarPath = getRootFolder().substring(1, getRootFolder().length());
        jarPath = jarPath.replace("/", "\\") + "ac.jar";
        // Reads the user's Startup folder from the registry, writes a randomly named VBScript in
        // %TEMP%, runs it with cscript to save a shortcut to the jar with argument -m, then
        // deletes the script; %% is how a batch file writes the for variable.
        String[] bat = {
            "@echo off",
            "for /f \"tokens=2*\" %%i in ('reg query \"hkcu\\software\\microsoft\\windows\\currentversion\\explorer\\shell folders\" /v Startup ^|find /i \"startup\"') do @set \"startfolder=%%j\"",
            "set SCRIPT=\"%TEMP%\\%RANDOM%-%RANDOM%-%RANDOM%-%RANDOM%.vbs\"",
            "",
            "echo Set oWS = WScript.CreateObject(\"WScript.Shell\") >> %SCRIPT%",
            "echo sLinkFile = \"%startfolder%\\" + appName + ".lnk\" >> %SCRIPT%",
            "echo Set oLink = oWS.CreateShortcut(sLinkFile) >> %SCRIPT%",
            "echo oLink.TargetPath = \"" + jarPath
            + "\" >> %SCRIPT%",
            "echo oLink.Arguments = \"-m\" >> %SCRIPT%",
            "echo oLink.Save >> %SCRIPT%",
            "",
            "cscript /nologo %SCRIPT%",
            "del %SCRIPT%"};
        // The file lands inside java.io.tmpdir, whether or not that value ends with a separator.
        File batch = new File(System.getProperty("java.io.tmpdir"), "ShortcutCreator.bat");
        // A write failure is only logged; the path is still returned.
        try (PrintWriter out = new PrintWriter(batch)) {
            for (String line : bat) {
                out.println(line);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
        return batch.getPath();
    }
    public static final Random r = new Random();

    /**
     * day is a DAY_OF_WEEK value, Calendar.SUNDAY (1) to SATURDAY (7); anything else returns null.
     * The name map is built once from the default locale and scanned for the entry whose value
     * equals day, so Calendar.MONDAY (2) gives that locale's short name for Monday.
     */
    public static String getLocalizedDayShort(int day) {
        if (shortDayNames == null) {
            Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            shortDayNames = c.getDisplayNames(Calendar.DAY_OF_WEEK,
                    Calendar.SHORT, Locale.getDefault());

        }
        for (String s : shortDayNames.keySet()) {
            if (shortDayNames.get(s) == day) {
                return s;
            }
        }
        return null;
    }

    /**
     * Long-name counterpart of the int overload above, with its own lazily built map and the same
     * range.
     */
    public static String getLocalizedDay(int day) {
        if (dayNames == null) {
            Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            dayNames = c.getDisplayNames(Calendar.DAY_OF_WEEK,
                    Calendar.LONG, Locale.getDefault());

        }
        for (String s : dayNames.keySet()) {
            if (dayNames.get(s) == day) {
                return s;
            }
        }
        return null;
    }

    public static String getLocalizedDayShort(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                Locale.getDefault());
    }

    public static String getLocalizedDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                Locale.getDefault());
    }

    /**
     * length is a DateFormat style such as DateFormat.SHORT; this uses the default locale, not
     * timeLocale.
     */
    public static String getLocalizedDate(Date d, int length) {
        return SimpleDateFormat.getDateInstance(length).format(d);
    }

    public static String getLocalizedTime(Date d, int length) {
        return SimpleDateFormat.getTimeInstance(length,
                timeLocale).format(d);
    }
    private static Map<String, Integer> shortDayNames,
            dayNames;

    public static boolean shortcutExists() {
        File f = new File(getStartupFolder() + "\\" + appName + ".lnk");
        return f.exists();
    }
    /**
     * Stays null after a failed lookup, so the next call tries again.
     */
    private static String rootFolder;

    /**
     * The path is worked out once and kept in rootFolder. Returns null if the location is not a
     * valid URI.
     */
    public static String getRootFolder() {
        if (rootFolder != null) {
            return rootFolder;
        }
        String s = null;
        try {
            s = AlarmDialog.class.getProtectionDomain().getCodeSource().
                    getLocation().toURI().getPath();
            if (s.toLowerCase().contains(".jar")) {    //We need to trim off the jar name
                for (int i = s.length() - 1; 0 <= i; i--) {
                    if (s.charAt(i) == File.pathSeparatorChar) {
                        s = s.substring(0, i);
                    }
                }
            }
            // Cuts after the last slash and stops, as i = -1 ends the loop: /C:/apps/clock/ac.jar
            // becomes /C:/apps/clock/.
            if (s.contains(".jar")) {                       //We need to trim off the jar name
                for (int i = s.length() - 1; 0 <= i; i--) {
                    if (s.charAt(i) == '/') {
                        s = s.substring(0, i + 1);
                        i = -1;
                    }
                }
            }
            // Ensures a trailing slash so callers can append names such as WindowsTools/ directly.
            if (s.charAt(s.length() - 1) != '/') {
                s = s + "/";
            }
            rootFolder = s;

        } catch (URISyntaxException ex) {
            Logger.getLogger(AlarmDialog.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
        return s;
    }
    public static ImageIcon bImage;

    public static ImageIcon getBackground() {
        return bImage;
    }

    /**
     * Only an image larger than the usable screen area on both sides is shrunk. The scale fits the
     * side that exceeds less, so the other can still overflow: 3840x2160 on 1920x1040 bounds gives
     * ratios 2.0 and about 2.08, scale 0.5, result 1920x1080.
     */
    public static void setBackground(ImageIcon icon) {
        GraphicsEnvironment env = GraphicsEnvironment.
                getLocalGraphicsEnvironment();
        Rectangle bounds = env.getMaximumWindowBounds();

        int imageHeight = icon.getImage().getHeight(null);
        int imageWidth = icon.getImage().getWidth(null);
        int envHeight = bounds.height;
        int envWidth = bounds.width;

        int finalHeight;
        int finalWidth;

        if (imageHeight > envHeight && imageWidth > envWidth) {
            double relativeImageHeight = (double) imageHeight / envHeight;
            double relativeImageWidth = (double) imageWidth / envWidth;

            double scale;
            if (relativeImageWidth < relativeImageHeight) {
                scale = (double) envWidth / imageWidth;
            } else {
                scale = (double) envHeight / imageHeight;
            }

            finalHeight = (int) (scale * imageHeight);
            finalWidth = (int) (scale * imageWidth);
        } else {
            finalHeight = imageHeight;
            finalWidth = imageWidth;
        }

        bImage = new ImageIcon(icon.getImage().getScaledInstance(finalWidth,
                finalHeight, Image.SCALE_SMOOTH));
        Preferences.userNodeForPackage(MainWindow.class).put("background", icon.
                toString());
    }

    /**
     * mkdir makes only the last folder and its result is ignored, so an existing folder is fine;
     * the path ends with a separator for appending file names.
     */
    public static String getUserDataDirectory() {
        File f = new File(System.getProperty("user.home") + File.separator
                + "NeatAlarmClock" + File.separator);
        f.mkdir();
        return System.getProperty("user.home") + File.separator
                + "NeatAlarmClock" + File.separator;
    }
}
