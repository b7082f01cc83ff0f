/*
 * Adds four File menu actions that each build a fresh playbook from the current project and hand
 * it to a FastDrawPrinter: a preview in a modal dialog, or output as PDF, images or paper.
 * createPlaybook puts every play into one section of one chapter and sets a style only on the
 * playbook itself.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.PrintPreviewEditor;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.PlaybookSection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenu;

/**
 * The File menu commands that print the current project's plays as a playbook: print preview,
 * PDF, images and paper.
 */
public class PlaybookMenu
{
	public static void addTo(JMenu menu)
	{
		menu.addSeparator();
		menu.add(new AbstractAction("Print Preview...")
		{
			public void actionPerformed(ActionEvent e)
			{
				JDialog dialog = new JDialog(FastDrawGUI.getUI().getFrame(), "Print Preview", true);
				// The second FastDrawPrinter argument is true only for the preview.
				dialog.getContentPane().add(new PrintPreviewEditor(new FastDrawPrinter(createPlaybook(), true)));
				dialog.setSize(760, 900);
				dialog.setLocationRelativeTo(FastDrawGUI.getUI().getFrame());
				// The dialog is modal, so this call returns only after the preview is closed.
				dialog.setVisible(true);
			}
		});
		menu.add(new AbstractAction("Save as PDF...")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each command builds a new playbook, so it prints the project's plays as they are
				// at the moment of the click.
				new FastDrawPrinter(createPlaybook(), false).printToPdf();
			}
		});
		menu.add(new AbstractAction("Save as Images...")
		{
			public void actionPerformed(ActionEvent e)
			{
				new FastDrawPrinter(createPlaybook(), false).printToImages();
			}
		});
		menu.add(new AbstractAction("Print...")
		{
			public void actionPerformed(ActionEvent e)
			{
				new FastDrawPrinter(createPlaybook(), false).printToPaper();
			}
		});
	}

	/**
	 * The current project's plays in the project's print style: one chapter of one section.
	 */
	static Playbook createPlaybook()
	{
		Project project = Project.getCurrent();
		Playbook playbook = new Playbook(Commons.getAppName() + " Playbook", PrintStyle.getDefaultStyle(project));
		PlaybookChapter chapter = new PlaybookChapter(project.getSport().getDescription() + " Plays", null);
		// Chapter and section take a null style, so they use the playbook's style.
		PlaybookSection section = new PlaybookSection(null);
		section.addAll(project.getPlays());
		chapter.add(section);
		playbook.add(chapter);
		return playbook;
	}
}
