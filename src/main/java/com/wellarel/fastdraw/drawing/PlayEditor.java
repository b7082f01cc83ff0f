/*
 * Builds the editor panel for one play: a PlayComponent in a scroll pane, with a toolbar above
 * holding one toggle button per edit mode, zoom buttons around a percent label, and the fast-add
 * and fast-motion controls, both tied to that same PlayComponent. Mode buttons and the component
 * stay in step both ways: a click sets the mode, and an EDIT_MODE property change selects the
 * matching button. Every zoom change made here goes through setZoom or zoomToFit, and both refresh
 * the label afterwards.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.Commons;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.sport.SportModule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Editor of the current play: the play's frames in a scrollable, zoomable PlayComponent, with the
 * edit-mode, zoom, fast-add and fast-motion controls above them.
 */
public class PlayEditor extends JPanel {
    /**
     * Percent added or taken by each zoom button, and also the lowest zoom setZoom accepts.
     */
    private static final int ZOOM_STEP = 10;

    /** Render options shared by the frame views of this editor */
    final RenderProperties renderProps = new RenderProperties();

    private final PlayComponent playComponent;
    private final JScrollPane scroller;
    private final FastMotionPanel fastMotionPanel;
    private final FastAddComponent fastAddComponent;
    private final JLabel zoomLabel = new JLabel();
    /**
     * Indexed by EditMode ordinal, so there is one slot for each mode.
     */
    private final JToggleButton[] modeButtons = new JToggleButton[PlayComponent.EditMode.values().length];

    public PlayEditor() {
        super(new BorderLayout());
        playComponent = new PlayComponent(this);
        fastMotionPanel = new FastMotionPanel(playComponent);
        // The registered FastAddSource instance is cast, so it must be a FastAddComponent; it is
        // then pointed at this editor's play component.
        fastAddComponent = (FastAddComponent) Commons.getInstance(FastAddSource.class);
        fastAddComponent.setPlayComponent(playComponent);

        scroller = new JScrollPane(playComponent);
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        scroller.getHorizontalScrollBar().setUnitIncrement(16);
        add(scroller, BorderLayout.CENTER);
        add(createToolBar(), BorderLayout.NORTH);
    }

    private JPanel createToolBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Labels are looked up by mode ordinal, so their order must follow the enum's declaration
        // order, and a mode with no label here would throw ArrayIndexOutOfBoundsException.
        String[] names = {"Fast Add", "Fast Motion", "General"};
        ButtonGroup group = new ButtonGroup();
        for (final PlayComponent.EditMode mode : PlayComponent.EditMode.values()) {
            JToggleButton b = new JToggleButton(names[mode.ordinal()]);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    playComponent.setMode(mode);
                    // Hands focus back to the frame being edited so key strokes do not stay on the
                    // button.
                    focusCurrentFrame();
                }
            });
            modeButtons[mode.ordinal()] = b;
            group.add(b);
        }
        // Buttons are placed in this fixed order, which differs from the label order above.
        bar.add(modeButtons[PlayComponent.EditMode.GENERAL.ordinal()]);
        bar.add(modeButtons[PlayComponent.EditMode.FAST_ADD.ordinal()]);
        bar.add(modeButtons[PlayComponent.EditMode.FAST_MOTION.ordinal()]);
        modeButtons[playComponent.getMode().ordinal()].setSelected(true);
        // Keeps the toolbar right when the mode is changed elsewhere; the ButtonGroup then clears
        // the other toggles.
        playComponent.addPropertyChangeListener(PlayComponent.EDIT_MODE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                modeButtons[((PlayComponent.EditMode) e.getNewValue()).ordinal()].setSelected(true);
            }
        });

        bar.add(new JLabel("   Zoom:"));
        bar.add(button("-", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setZoom(playComponent.getZoom() - ZOOM_STEP);
            }
        }));
        bar.add(zoomLabel);
        bar.add(button("+", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setZoom(playComponent.getZoom() + ZOOM_STEP);
            }
        }));
        bar.add(button("Fit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomToFit();
            }
        }));
        bar.add(fastAddComponent);
        bar.add(fastMotionPanel);
        // Only the toolbar's direct children are made unfocusable, so clicks on them leave
        // keyboard focus on the frames.
        for (java.awt.Component c : bar.getComponents()) {
            c.setFocusable(false);
        }
        // Shows the starting zoom before any button has been pressed.
        updateZoomLabel();
        return bar;
    }

    private static AbstractButton button(String text, ActionListener action) {
        JButton b = new JButton(text);
        b.addActionListener(action);
        return b;
    }

    private void focusCurrentFrame() {
        if (FrameEditor.getCurrent() != null) {
            FrameEditor.getCurrent().requestFocusInWindow();
        }
    }

    /** Shows the play's frames */
    public void setPlay(Play play) {
        playComponent.setCurrentPlay(play);
        // Makes the scroll pane lay out again for the new play's component size.
        scroller.validate();
    }

    /** Sets the zoom in percent (at least 10) */
    private void setZoom(int zoom) {
        // For example, at zoom 15 a press of "-" asks for 5, which is raised to 10.
        playComponent.setZoom(Math.max(ZOOM_STEP, zoom));
        updateZoomLabel();
    }

    /** Zooms so that one row of frames fills the visible width or height */
    public void zoomToFit() {
        Dimension view = scroller.getViewport().getExtentSize();
        // Each column gets an equal share of the viewport width by integer division, less 2
        // pixels; a width of 902 with 3 columns gives 298 by height minus 2.
        int columns = SportModule.getCurrent().getDefaultColumnCount();
        playComponent.zoomToFit(new Dimension(view.width / columns - 2, view.height - 2));
        updateZoomLabel();
    }

    private void updateZoomLabel() {
        zoomLabel.setText(playComponent.getZoom() + "%");
    }

    public PlayComponent getPlayComponent() {
        return playComponent;
    }

    public FrameEditor getFrameEditor(Frame frame) {
        // The cast requires the renderer the play component holds for this frame to be a
        // FrameEditor.
        return (FrameEditor) playComponent.getRendererFor(frame);
    }

    public FastMotionPanel getFastMotionPanel() {
        return fastMotionPanel;
    }

    public FastAddComponent getFastAddComponent() {
        return fastAddComponent;
    }
}
