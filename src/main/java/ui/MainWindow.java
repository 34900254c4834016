package ui;

import javax.swing.JFrame;

/**
 * The program's main window. Its package's preference node holds the user's settings.
 */
public class MainWindow extends JFrame {

    /**
     * The text output that other parts of the program add their messages to.
     */
    public static final TextOutput textOutput = new TextOutput();
}
