package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.ProgramSettings;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Fast-motion control of a play editor: switches fast motion on or off and knows the frame
 * editors' fast-motion handler that was last put to work.
 */
public class FastMotionPanel extends JPanel {
    private static final String ENABLED_KEY = "fastMotion.enabled";

    /**
     * Package-visible so the handler reads the box directly. Its initial state comes from the
     * stored preference, on by default.
     */
    final JCheckBox enabled = new JCheckBox("Fast Motion on", ProgramSettings.getPreferences().getBoolean(ENABLED_KEY, true));
    private FastMotionHandler handler = null;

    public FastMotionPanel(final PlayComponent playComponent) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        enabled.setFocusable(false);
        enabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProgramSettings.getPreferences().putBoolean(ENABLED_KEY, enabled.isSelected());
                // switching fast motion off leaves the mode
                if (!enabled.isSelected() && (playComponent.getMode() == PlayComponent.EditMode.FAST_MOTION)) {
                    playComponent.setMode(PlayComponent.EditMode.GENERAL);
                }
            }
        });
        add(enabled);
    }

    /** The handler last put to work (the first one made, until a frame enters fast motion) */
    public FastMotionHandler getHandler() {
        return handler;
    }

    /**
     * Called by handlers when they are made or put to work.
     */
    void setHandler(FastMotionHandler handler) {
        this.handler = handler;
    }
}
