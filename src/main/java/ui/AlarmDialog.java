package ui;

import javax.swing.JDialog;

/**
 * The dialog that shows a ringing alarm. The install folder is found from where this class was
 * loaded.
 */
public class AlarmDialog extends JDialog {
}
