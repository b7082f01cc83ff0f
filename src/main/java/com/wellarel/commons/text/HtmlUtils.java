package com.wellarel.commons.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the simple HTML of labels and descriptions.
 */
public class HtmlUtils {
  /**
   * Group 1 is the body content; the closing tag is optional, so an unclosed body takes the rest.
   */
  private static final Pattern BODY = Pattern.compile("(?is).*?<body[^>]*>(.*?)(</body>.*)?");

  /**
   * True when the HTML shows something: text other than white space, or an image.
   */
  public static boolean hasContent(final String html) {
    if (html == null) return false;
    // An image counts as content even when there is no text.
    if (html.matches("(?is).*<img\\b.*")) return true;
    // Head, style and comments go before the tags, so their text is not counted; non-breaking
    // spaces become spaces so trim removes them.
    final String text = html.replaceAll("(?is)<head\\b.*?</head>|<style\\b.*?</style>|<!--.*?-->", "")
        .replaceAll("(?s)<[^>]*>", "")
        .replaceAll("(?i)&nbsp;|&#160;|&#xa0;", " ");
    return text.trim().length() > 0;
  }

  /** The content of the body of an HTML document; other HTML without its html and head tags. */
  public static String getBody(final String html) {
    final Matcher m = BODY.matcher(html);
    // Without a body tag, only the head and the html tags are stripped.
    return m.matches() ? m.group(1) : html.replaceAll("(?is)<head>.*?</head>|</?html[^>]*>", "");
  }
}
