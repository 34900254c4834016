package ui;

import javax.swing.JTextArea;

/**
 * A text area that messages are added to, one line each.
 */
public class TextOutput extends JTextArea {

    public void addText(String text) {
        append(text + "\n");
    }
}
