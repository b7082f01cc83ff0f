package com.wellarel.commons.print.template;

import java.io.File;

/**
 * Finds the files of templates (fonts, images): first in the template's own folder, then in the
 * global folder shared by all templates.
 */
public class TemplateManager {
  private final File globalFolder;

  public TemplateManager(final File globalFolder) {
    this.globalFolder = globalFolder;
  }

  public File getGlobalFolder() {
    return globalFolder;
  }

  /**
   * The file with the name in the folder or the global folder; null when neither has it.
   */
  public File getFile(final String fileName, final File folder) {
    if (fileName == null) return null;
    // The template's own folder comes first, so its file shadows one of the same name in the
    // global folder.
    if (folder != null) {
      final File file = new File(folder, fileName);
      // isFile rejects directories as well as missing files. A null folder is skipped.
      if (file.isFile()) return file;
    }
    if (globalFolder != null) {
      final File file = new File(globalFolder, fileName);
      if (file.isFile()) return file;
    }
    return null;
  }
}
