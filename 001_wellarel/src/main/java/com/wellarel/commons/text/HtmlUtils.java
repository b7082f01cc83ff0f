package com.wellarel.commons.text;

/**
 * Helpers for the simple HTML of labels and descriptions.
 */
public class HtmlUtils {
  /**
   * True when the HTML shows something: text other than white space, or an image.
   */
  public static boolean hasContent(final String html) {
    if (html == null) return false;
    if (html.matches("(?is).*<img\\b.*")) return true;
    final String text = html.replaceAll("(?is)<head\\b.*?</head>|<style\\b.*?</style>|<!--.*?-->", "")
        .replaceAll("(?s)<[^>]*>", "")
        .replaceAll("(?i)&nbsp;|&#160;|&#xa0;", " ");
    return text.trim().length() > 0;
  }
}
