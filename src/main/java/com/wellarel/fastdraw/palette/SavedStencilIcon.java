/*
 * Represents one saved stencil as a palette entry: a small rendered preview next to its name, with
 * a right-click menu to remove it, rename it or remove its whole group. The constructor shifts the
 * template so its bounding box starts at the origin and records that box and a preview scale. Both
 * the painted icon and createStencil rely on that box. Remove and rename write to the
 * saved-stencil data node through its "hide" and "name" keys and update the on-screen containers,
 * and removals publish a StencilRemoved event.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.bushe.swing.event.EventBus;

public class SavedStencilIcon
    extends StencilIcon
{
    public static final int HEIGHT = 40;
    public static final int WIDTH = 30;

    Rectangle2D bounds;
    double scale;



    /**
     * Data-tree entry for this saved stencil; its parent is treated as the group's entry when the
     * group is hidden.
     */
    DataTree node;


    public SavedStencilIcon(Stencil template, String name, DataTree node) {
        super(name, null, LEFT, null, arial.deriveFont(Font.BOLD, 10.0f));
        setIconTextGap(5);
        this.stencilTemplate = template;
        this.node = node;
        

        renderPropsPalette.isPaletteIcon = true;

        bounds = template.getBoundingRectangle(Court.Orientation.Vertical);
        // put the stencil top-left at [0,0]
        template.move(-bounds.getMinX(), -bounds.getMinY(), null);
        // Read again after the move so the box starts at 0,0 and later centering uses the shifted
        // position; the template passed in is itself moved.
        bounds = template.getBoundingRectangle(Court.Orientation.Vertical);
        // Fits the stencil into 70 percent of the 30x40 icon using the tighter axis: a 100x50
        // stencil gives min(40/50, 30/100) = 0.3, times 0.7 = 0.21.
        scale = 0.7 * Math.min(HEIGHT / bounds.getHeight(), WIDTH / bounds.getWidth());

        setIcon(new Icon() {
            public int getIconHeight() {
                return HEIGHT;
            }

            public int getIconWidth() {
                return WIDTH;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                // The scale and translate below change the shared Graphics, so its transform is
                // saved here and put back at the end.
                AffineTransform t = ((Graphics2D) g).getTransform();
                // The centering offset is in stencil units after scaling: for the 100x50 example,
                // (30/0.21 - 100)/2 ≈ 21.4 and (40/0.21 - 50)/2 ≈ 70.2, which centers the preview
                // in the icon.
                Rendering.push(g, Rendering.normalRenderingHints);
                ((Graphics2D) g).scale(scale, scale);
                ((Graphics2D) g).translate(
                    (WIDTH / scale - bounds.getWidth()) / 2.0,
                    (HEIGHT / scale - bounds.getHeight()) / 2.0
                );
                stencilTemplate.render((Graphics2D) g, renderPropsPalette);
                Rendering.pop(g);
                ((Graphics2D) g).setTransform(t);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Popup triggers arrive on press on some platforms and on release on others, so
                // both events are checked.
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Each drop gets its own copy of the template, moved so its bounding-box center lands on (x,
     * y): with a 100x50 box, dropping at (300, 200) moves the copy by (250, 175).
     */
    public Stencil createStencil(double x, double y) {
        Stencil s = stencilTemplate.copy();
        s.move(x - bounds.getCenterX(), y - bounds.getCenterY(), null);
        return s;
    }

    public boolean startInEditMode() {
        return false;
    }

    public void showPopup(int x, int y) {
        JPopupMenu menu = new JPopupMenu();

        menu.add(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent ae){

                if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(FastDrawGUI.getUI().getFrame(),"Delete Saved Stencil?", "FastDraw", JOptionPane.YES_NO_OPTION)){
                    // The entry is only flagged hidden, not deleted from the tree; when this was
                    // the group's last icon, the group node is flagged too and its container is
                    // taken off the palette.
                    node.put("hide",true);
                    StencilIconContainer parent = (StencilIconContainer) getParent();
                    
                    parent.remove(SavedStencilIcon.this);
                    if(parent.getComponentCount() == 0 ){
                        node.getParent().put("hide", true);
                        
                        parent.getParent().remove(parent);
                    }
                    
                    EventBus.publish(new SavedStencilManager.StencilRemoved());
                    FastDrawGUI.getUI().getFrame().repaint();
                }

            }
            
        });

        menu.add(new AbstractAction("Rename...") {
            public void actionPerformed(ActionEvent ae) {
                String name = (String) JOptionPane.showInputDialog(FastDrawGUI.getUI().getFrame(),
                    "Rename Saved Stencil:",
                    "FastDraw",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    getText());
                // Cancel or a blank entry leaves the name unchanged; otherwise the trimmed text
                // goes to both the data node and the label.
                if (name != null && name.trim().length() > 0) {
                    name = name.trim();
                    node.put("name",name);
                    setText(name);
                    repaint();
                }
            }
        });

        menu.addSeparator();

        menu.add(new AbstractAction("Remove Entire Group") {
            public void actionPerformed(ActionEvent ae){

                 if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(FastDrawGUI.getUI().getFrame(),"Are you sure you want to remove the entire group?  All saved stencils " +
                 "in this group will be removed.", "FastDraw", JOptionPane.YES_NO_OPTION)){
                    // Flags this entry and its group node hidden and removes the group's
                    // container; the other icons' own nodes are left as they are and leave the
                    // screen with their container.
                    node.put("hide",true);
                    StencilIconContainer parent = (StencilIconContainer) getParent();

                    parent.remove(SavedStencilIcon.this);

                    node.getParent().put("hide", true);

                    parent.getParent().remove(parent);
                      
                    EventBus.publish(new SavedStencilManager.StencilRemoved());
                    FastDrawGUI.getUI().getFrame().repaint();
                }
                    
           }
            
        });

        menu.show(this, x, y);
    }

}
