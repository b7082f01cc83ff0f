/*
 * Starts the play-drawing program and builds its main window. main() has initialize() bind the
 * sport and fast-add source and set up the licence, then starts the background updater. On the
 * event thread it shows the splash, opens or creates the sport's project and builds the window,
 * which a one-shot timer reveals once the splash is disposed. The static ui field holds the window
 * last built, for the static accessors. The current Project is saved when a play is chosen or
 * added, on Save, on every autosave tick and on exit; Project.save() writes only when the
 * serialized bytes changed.
 */
package com.wellarel.fastdraw;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.updater.AppConfig;
import com.wellarel.commons.updater.BackgroundUpdater;
import com.wellarel.commons.updater.Updater;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.FastAddComponent;
import com.wellarel.fastdraw.drawing.FastAddSource;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayEditor;
import com.wellarel.fastdraw.palette.FastDrawStencilPalette;
import com.wellarel.fastdraw.print.PlaybookMenu;
import com.wellarel.fastdraw.trade.Message;
import com.wellarel.fastdraw.trade.SendTradeToFastPlan;
import com.wellarel.fastdraw.util.SplashScreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.bushe.swing.event.EventBus;

/**
 * The FastDraw application: main() starts the program from its working folder, and the single
 * instance is the main window with the play library and the play editor.
 */
public class FastDrawGUI {
    /**
     * The timer starts only after the window is built, so the splash stays up for the build time
     * plus 2.5 s.
     */
    private static final int SPLASH_MILLIS = 2500;
    /**
     * Autosave period: every 5 s the project is serialized, but nothing is written to disk when
     * the bytes are unchanged.
     */
    private static final int AUTOSAVE_MILLIS = 5000;

    /**
     * Set by the constructor; the static accessors return null until a window has been built.
     */
    private static FastDrawGUI ui = null;

    private final JFrame frame;
    private final JMenu fileMenu = new JMenu("File");
    private final PlayEditor playEditor;
    private final DefaultListModel<Play> libraryModel = new DefaultListModel<Play>();
    private final JList<Play> playLibrary = new JList<Play>(libraryModel);
    /**
     * Not final because setProject replaces it; listeners read it through
     * FastDrawGUI.this.project, so they see the project currently set.
     */
    private Project project;

    public static void main(String[] args) {
        // Runs before any Swing work, so injection and the licence are set up before the splash or
        // window is created.
        final Sport sport = initialize(new AppConfig(Updater.APP_CONFIG_XML));
        new BackgroundUpdater(sport.toString(), false).initiate();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final SplashScreen splash = new SplashScreen();
                splash.setVisible(true);
                // The project file is read here on the event thread, after the splash has been
                // made visible.
                final FastDrawGUI gui = new FastDrawGUI(openProject(sport));
                Timer timer = new Timer(SPLASH_MILLIS, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        splash.dispose();
                        gui.show();
                    }
                });
                // One-shot: without this the timer would fire every 2.5 s and call show() again,
                // reselecting the first play each time.
                timer.setRepeats(false);
                timer.start();
            }
        });
    }

    /**
     * Sets up the services for the sport named in the configuration: dependency injection
     * (sport, licence, fast add) and the licence server.
     */
    static Sport initialize(AppConfig config) {
        // The configured sport name, defaulting to basketball's text; sportNamed() also falls back
        // to basketball for a name it does not know.
        final Sport sport = sportNamed(config.getSport(Sport.BASKETBALL.toString()));
        Commons.initialize(new AbstractModule() {
            protected void configure() {
                bind(Sport.class).toInstance(sport);
                // One shared FastAddComponent serves every request for a FastAddSource.
                bind(FastAddSource.class).to(FastAddComponent.class).in(Scopes.SINGLETON);
            }
        });
        try {
            // null lets the LICENSE_SERVER_URL property or the default server apply
            LicenseManager.getInstance().initialize(config.getLicenseServer(null), Product.FASTDRAW, "");
        } catch (GeneralSecurityException e) {
            // A licence setup failure is only logged; startup goes on and the sport is still
            // returned.
            new UnhandledExceptionHandler().uncaughtException(e);
        }
        return sport;
    }

    private static Sport sportNamed(String name) {
        for (Sport s : Sport.values()) {
            // A name matches either the display text or the constant name, ignoring case, so
            // "basketball" finds BASKETBALL by its constant name; Sport.ZERO is never chosen.
            if ((s != Sport.ZERO) && (s.toString().equalsIgnoreCase(name) || s.name().equalsIgnoreCase(name))) {
                return s;
            }
        }
        System.err.println("Unknown sport '" + name + "', using " + Sport.BASKETBALL);
        return Sport.BASKETBALL;
    }

    /** Opens the sport's project file in the working folder, or starts a new project */
    static Project openProject(Sport sport) {
        // A relative path, so the file is looked up in the working folder and named after the
        // sport's text plus ".fdproject".
        File file = new File(sport.toString() + ".fdproject");
        if (file.exists()) {
            try {
                return Project.open(file);
            } catch (IOException e) {
                // An unreadable file is logged and a new empty project is bound to the same file,
                // which that project's first save overwrites.
                new UnhandledExceptionHandler().uncaughtException(e);
            }
        }
        return new Project(sport, file);
    }

    FastDrawGUI(Project project) {
        // Assigned first, so during construction currentPlayEditor() still returns null until the
        // editor below is created.
        ui = this;
        frame = new JFrame(Commons.getAppName() + " - " + project.getSport().getDescription());
        playEditor = new PlayEditor();

        playLibrary.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        playLibrary.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // Hands the play's name instead of the Play to the default renderer, so each row
                // shows the name as text.
                return super.getListCellRendererComponent(list, ((Play) value).getName(), index, selected, focus);
            }
        });
        playLibrary.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips events fired while a selection is still being dragged and the null of a
                // cleared selection; the project is saved before the editor switches to the chosen
                // play.
                if (!e.getValueIsAdjusting() && (playLibrary.getSelectedValue() != null)) {
                    FastDrawGUI.this.project.save();
                    playEditor.setPlay(playLibrary.getSelectedValue());
                }
            }
        });

        Action newPlay = new AbstractAction("New Play") {
            public void actionPerformed(ActionEvent e) {
                addPlay();
            }
        };
        newPlay.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
        Action save = new AbstractAction("Save") {
            public void actionPerformed(ActionEvent e) {
                FastDrawGUI.this.project.save();
            }
        };
        save.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
        Action exit = new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        Action sendTrade = new AbstractAction("FastTrade to FastPlan...") {
            public void actionPerformed(ActionEvent e) {
                // The chosen plays: the library's selection, or else the play being edited
                List<Play> plays = playLibrary.getSelectedValuesList();
                // With nothing selected and no play in the editor, plays stays the empty list and
                // the Message is built from it.
                if (plays.isEmpty() && (playEditor.getPlayComponent().getCurrentPlay() != null)) {
                    plays = Collections.singletonList(playEditor.getPlayComponent().getCurrentPlay());
                }
                new SendTradeToFastPlan(frame, new Message(plays));
            }
        };
        fileMenu.add(newPlay);
        fileMenu.add(save);
        fileMenu.add(sendTrade);
        // PlaybookMenu adds its entries here, after the send entry and before the separator above
        // Exit.
        PlaybookMenu.addTo(fileMenu);
        fileMenu.addSeparator();
        fileMenu.add(exit);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        frame.setJMenuBar(menuBar);

        JButton newPlayButton = new JButton(newPlay);
        // Not focusable, so clicking it leaves keyboard focus where it was.
        newPlayButton.setFocusable(false);
        JPanel library = new JPanel(new BorderLayout());
        library.add(new JScrollPane(playLibrary), BorderLayout.CENTER);
        library.add(newPlayButton, BorderLayout.SOUTH);
        JTitledPanel libraryPanel = new JTitledPanel("Plays", library);
        // The preferred widths decide where the split pane first places its divider: 180 px for
        // the library.
        libraryPanel.setPreferredSize(new Dimension(180, 400));

        JScrollPane paletteScroll = new JScrollPane(new FastDrawStencilPalette(),
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JTitledPanel palettePanel = new JTitledPanel("Stencils", paletteScroll);
        palettePanel.setPreferredSize(new Dimension(200, 400));
        JPanel editorArea = new JPanel(new BorderLayout());
        editorArea.add(palettePanel, BorderLayout.WEST);
        editorArea.add(playEditor, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, libraryPanel, editorArea);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.setSize(1280, 860);
        frame.setLocationRelativeTo(null);
        // Closing the window does nothing by itself; the listener routes it through exit(), so the
        // project is saved first.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Called once the list and its model exist, since it fills libraryModel and may add a
        // first play.
        setProject(project);

        // edits are saved as they are made (save() writes only a changed project)
        new Timer(AUTOSAVE_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FastDrawGUI.this.project.save();
            }
        }).start();
    }

    /** Makes the project current, lists its plays and announces it on topic "ProjectChanged" */
    private void setProject(Project project) {
        this.project = project;
        Project.setCurrent(project);
        // An empty project gets "Play 1", so the list always has an index 0 for show() to select.
        if (project.getPlays().isEmpty()) {
            project.getPlays().add(createPlay("Play 1"));
        }
        libraryModel.clear();
        for (Play p : project.getPlays()) {
            libraryModel.addElement(p);
        }
        // Subscribers receive the Project itself as the event object.
        EventBus.publish("ProjectChanged", project);
    }

    /** Shows the window with the first play chosen */
    void show() {
        frame.setVisible(true);
        // Selecting index 0 fires the library listener, which saves and loads that play into the
        // editor before zoomToFit() runs.
        playLibrary.setSelectedIndex(0);
        playEditor.zoomToFit();
    }

    private Play createPlay(String name) {
        // Each play gets a fresh Court built for the project's sport.
        return new Play(name, Court.forSport(project.getSport()));
    }

    /** Adds a new play to the project and chooses it */
    void addPlay() {
        // Named from the play count, so with three plays the new one is "Play 4".
        Play play = createPlay("Play " + (project.getPlays().size() + 1));
        project.getPlays().add(play);
        libraryModel.addElement(play);
        // The selection listener saves again when the play is selected next; that second save
        // writes nothing, because the bytes have not changed.
        project.save();
        playLibrary.setSelectedValue(play, true);
    }

    private void exit() {
        // A failed save is only logged, so the program still closes and exits with status 0.
        project.save();
        frame.dispose();
        System.exit(0);
    }

    public static FastDrawGUI getUI() {
        return ui;
    }

    public JFrame getFrame() {
        return frame;
    }

    public static PlayEditor currentPlayEditor() {
        return (ui == null) ? null : ui.playEditor;
    }

    public static JComponent currentPlayLibrary() {
        return (ui == null) ? null : ui.playLibrary;
    }
}
