package utility.portable;

/**
 * Tells which operating system the program runs on, from the os.name system property.
 */
public class EnvironmentDetector {

    public static boolean isWindowsVista() {
        return System.getProperty("os.name").equals("Windows Vista");
    }

    public static boolean isWindows7() {
        return System.getProperty("os.name").equals("Windows 7");
    }

    /**
     * True on Windows 8 and on Windows 8.1.
     */
    public static boolean isWindows8() {
        return System.getProperty("os.name").startsWith("Windows 8");
    }
}
