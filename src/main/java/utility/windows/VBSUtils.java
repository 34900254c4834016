package utility.windows;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up Windows folders through VBScripts run with cscript.
 */
public class VBSUtils {

    /**
     * The WScript.Shell name of the user's Startup folder.
     */
    public static final String SF_STARTUP = "Startup";

    /**
     * Returns the path of the special folder that WScript.Shell knows by the given name, or null
     * when the script could not be written or run.
     */
    public static String getSpecialFolder(String folder) {
        File script = null;
        try {
            script = File.createTempFile("specialfolder", ".vbs");
            try (PrintWriter out = new PrintWriter(script)) {
                out.println("Set oWS = WScript.CreateObject(\"WScript.Shell\")");
                out.println("WScript.Echo oWS.SpecialFolders(\"" + folder + "\")");
            }
            Process process = new ProcessBuilder("cscript", "//NoLogo",
                    script.getAbsolutePath()).start();
            Utility.StreamReader reader = new Utility.StreamReader(process.getInputStream());
            reader.start();
            int exitCode = process.waitFor();
            reader.join();
            return exitCode == 0 ? reader.getResult().trim() : null;
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(VBSUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            if (script != null) {
                script.delete();
            }
        }
    }
}
