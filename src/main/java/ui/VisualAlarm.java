package ui;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import alarm.Alarm;

/**
 * A panel that shows one alarm, with a check box that switches it on and off.
 */
public class VisualAlarm extends JPanel {

    private final Alarm alarm;
    private final JCheckBox enabledCheckBox;

    public VisualAlarm(Alarm alarm, boolean enabled) {
        this.alarm = alarm;
        enabledCheckBox = new JCheckBox("Enabled", enabled);
        add(enabledCheckBox);
    }

    /**
     * Returns whether the alarm is switched on.
     */
    public boolean getAlarmEnabled() {
        return enabledCheckBox.isSelected();
    }

    public Alarm getAlarm() {
        return alarm;
    }
}
