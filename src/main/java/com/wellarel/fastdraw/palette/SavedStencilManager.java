package com.wellarel.fastdraw.palette;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bushe.swing.event.EventBus;

/**
 * The stencils a user saved in a project, in named groups. They live in the project's data tree:
 * one node per group ("name", "hide") holding one node per stencil ("name", "hide", "stencil").
 * Removing only sets "hide", so nodes are never deleted.
 */
public class SavedStencilManager
{
    /**
     * Key of the saved stencil tree inside the project data.
     */
    private static final String KEY = "savedStencils";

    /** Published when a stencil has been saved */
    public static class StencilAdded
    {
        public final String group;
        public final String name;
        public final Stencil stencil;
        public final DataTree data;

        public StencilAdded(String group, String name, Stencil stencil, DataTree data) {
            this.group = group;
            this.name = name;
            this.stencil = stencil;
            this.data = data;
        }
    }

    /** Published after a saved stencil or group has been hidden */
    public static class StencilRemoved
    {
    }

    private final DataTree root;

    /** Keeps the saved stencils under KEY in the given project data tree */
    public SavedStencilManager(DataTree projectData) {
        // The tree is created on first use, so root is never null.
        DataTree t = projectData.getDataTree(KEY);
        if (t == null) {
            t = new DataTree();
            projectData.put(KEY, t);
        }
        root = t;
    }

    /** Names of the groups not removed, in the order they were made */
    public Vector<String> getGroupNames() {
        Vector<String> names = new Vector<String>();
        for (DataTree g : children(root)) {
            names.add(g.getString("name"));
        }
        return names;
    }

    /** Adds an empty group, unless one of that name is already there */
    public void addGroup(String name) {
        // Matching is exact. Hidden groups are not found, so reusing the name of a removed group
        // makes a new group node.
        if (getGroup(name) == null) {
            DataTree g = new DataTree();
            g.put("name", name);
            root.put(newKey(root, "group"), g);
        }
    }

    /** Saves the stencil under the name in the group (made if need be) and announces it */
    public void add(String group, String name, Stencil stencil) throws IOException {
        addGroup(group);
        DataTree node = new DataTree();
        node.put("name", name);
        // The same stencil instance is stored and sent in the event.
        node.put("stencil", stencil);
        DataTree g = getGroup(group);
        g.put(newKey(g, "stencil"), node);
        EventBus.publish(new StencilAdded(group, name, stencil, node));
    }

    /**
     * Puts an icon for every saved stencil not removed into the palette, each in the container of
     * its group. Saved icons already there (from another project or an earlier load) are taken out
     * first, with any container that is left empty.
     */
    public void restoreSavedStencilsToPalette(StencilPalette palette) throws IOException {
        for (Component c : palette.getComponents()) {
            if (c instanceof StencilIconContainer) {
                StencilIconContainer sic = (StencilIconContainer) c;
                // The loop walks the array taken before any removal, so removing icons inside it
                // skips none.
                for (Component icon : sic.getComponents()) {
                    if (icon instanceof SavedStencilIcon) {
                        sic.remove(icon);
                    }
                }
                // A container that still holds other icons stays.
                if (sic.getComponentCount() == 0) {
                    palette.remove(sic);
                }
            }
        }
        for (DataTree g : children(root)) {
            String group = g.getString("name");
            for (DataTree node : children(g)) {
                // Containers are made per stencil, so a group with no visible stencils gets none.
                StencilIconContainer c = palette.getStencilIconContainer(group);
                if (c == null) {
                    c = new StencilIconContainer(group, new LeftSideLayout(0, 2, true));
                    palette.add(c);
                }
                c.add(new SavedStencilIcon((Stencil) node.get("stencil"), node.getString("name"), node));
            }
        }
        palette.revalidate();
        palette.repaint();
    }

    private DataTree getGroup(String name) {
        for (DataTree g : children(root)) {
            if (name.equals(g.getString("name"))) {
                return g;
            }
        }
        return null;
    }

    /** The child nodes of the tree that are not hidden */
    private static List<DataTree> children(DataTree t) {
        List<DataTree> list = new ArrayList<DataTree>();
        for (String key : t.keySet()) {
            Object o = t.get(key);
            // A missing "hide" counts as shown; values that are not trees, such as "name", are
            // skipped.
            if (o instanceof DataTree && !((DataTree) o).getBoolean("hide", false)) {
                list.add((DataTree) o);
            }
        }
        return list;
    }

    private static String newKey(DataTree t, String prefix) {
        // Starts at the key count and steps past taken keys; as keys are never deleted, each key
        // is new. A group with keys "name" and "stencil1" gives "stencil2".
        int n = t.keySet().size();
        while (t.get(prefix + n) != null) {
            n++;
        }
        return prefix + n;
    }
}
