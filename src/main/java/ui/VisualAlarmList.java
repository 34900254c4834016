package ui;

import javax.swing.JPanel;

/**
 * A panel that holds one VisualAlarm component for each alarm.
 */
public class VisualAlarmList extends JPanel {
}
