package com.wellarel.fastdraw;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.palette.SavedStencilManager;
import com.wellarel.fastdraw.position.Positions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The open FastDraw project: the sport, its plays and the project data tree. It is kept in a
 * project file (Java serialization) that save() writes and open() reads back.
 */
public class Project implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The project the window shows; setProject() sets it.
     */
    private static Project current = null;

    private final Sport sport;
    /**
     * Fixed when the project is created and kept through save and open.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final DataTree datatree = new DataTree();
    private final ArrayList<Play> plays = new ArrayList<Play>();

    /** The sport's player positions; rebuilt for the sport when a project is opened */
    public transient Positions positions;

    /**
     * Not stored; the constructor or open() sets it.
     */
    private transient File file;

    /** What save() last wrote */
    private transient byte[] saved = null;

    /**
     * Not stored; built on first use.
     */
    private transient SavedStencilManager savedStencilManager;

    /** A new, empty project of the sport, kept in the given file */
    public Project(Sport sport, File file) {
        this.sport = sport;
        this.file = file;
        this.positions = Positions.forSport(sport);
    }

    public static Project getCurrent() {
        return current;
    }

    public static void setCurrent(Project project) {
        current = project;
    }

    /** Reads a project saved by save() */
    public static Project open(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Transient fields come back null, so file and positions are set again here.
            Project project = (Project) in.readObject();
            project.file = file;
            project.positions = Positions.forSport(project.sport);
            return project;
        } catch (ClassNotFoundException e) {
            // A stream holding an unknown class is reported as an IOException.
            throw new IOException("Not a project file: " + file, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the project to its file when it differs from what was last written; a failure is
     * reported and the old file is kept.
     */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Serialized into memory first, so the result can be compared with the last write.
            out.writeObject(this);
            out.close();
            byte[] data = bytes.toByteArray();
            // Saved is null after open(), so the first save always writes.
            if (Arrays.equals(data, saved)) {
                return;
            }
            // The temporary file sits in the target's folder, so the move is a rename there, and a
            // failed write leaves the old file as it was.
            File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
            Files.write(temp.toPath(), data);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Recorded only after the move succeeds, so a failed save is tried again on the next
            // call.
            saved = data;
        } catch (IOException e) {
            new UnhandledExceptionHandler().uncaughtException(e);
        }
    }

    public Sport getSport() {
        return sport;
    }

    public DataTree getDatatree() {
        return datatree;
    }

    public String getUUID() {
        return uuid;
    }

    public List<Play> getPlays() {
        // The live list; callers add to it directly.
        return plays;
    }

    /** The stencils saved in this project; they are kept in its data tree */
    public SavedStencilManager getSavedStencilManager() {
        if (savedStencilManager == null) {
            // Reads and writes the project's own data tree, so saved stencils are stored with the
            // project.
            savedStencilManager = new SavedStencilManager(datatree);
        }
        return savedStencilManager;
    }
}
