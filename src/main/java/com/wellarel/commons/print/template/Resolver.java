package com.wellarel.commons.print.template;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.text.HtmlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives template text its values. ${name} in a text is replaced by the value put under that name;
 * ${tree.key.key} walks the data tree put under "tree", and names found nowhere else are
 * looked up in the root data tree. A value put under a dotted name ("play.name") wins over the
 * tree path. Values are inserted as escaped text, except HTML documents, whose body is inserted.
 */
public class Resolver {
  /**
   * A name runs up to the first closing brace and may not be empty.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

  private final DataTree root;

  private final Map<String, Object> values = new HashMap<String, Object>();

  public Resolver(final DataTree root) {
    // A null tree is replaced by an empty one, so root lookups give no value instead of failing.
    this.root = root == null ? new DataTree() : root;
  }

  /** Sets a value; null removes it. */
  public void put(final String name, final Object value) {
    if (value == null) values.remove(name);
    else values.put(name, value);
  }

  /**
   * The data tree under the name, made when there is none.
   */
  public DataTree getDataTree(final String name) {
    final Object value = values.get(name);
    // A value under the name that is not a data tree is replaced by a new, empty tree.
    if (value instanceof DataTree) return (DataTree) value;
    final DataTree tree = new DataTree();
    values.put(name, tree);
    return tree;
  }

  private Object getValue(final String name) {
    // Order: the exact name, then the first segment as a put name with the rest as a tree path,
    // then the root tree. A put value that is not a tree gives no value for a path below it.
    if (values.containsKey(name)) return values.get(name);
    final int dot = name.indexOf('.');
    if (dot > 0 && values.containsKey(name.substring(0, dot))) return lookup(values.get(name.substring(0, dot)), name.substring(dot + 1));
    return lookup(root, name);
  }

  private static Object lookup(final Object node, final String path) {
    if (!(node instanceof DataTree)) return null;
    final DataTree tree = (DataTree) node;
    // The remaining path is first tried as a single key, so a key with dots in it wins over nested
    // keys.
    if (tree.get(path) != null) return tree.get(path);
    final int dot = path.indexOf('.');
    return dot < 0 ? null : lookup(tree.get(path.substring(0, dot)), path.substring(dot + 1));
  }

  /**
   * The text with every ${name} replaced by its value (empty when there is none).
   */
  public String resolve(final String text) {
    if (text == null) return "";
    final Matcher m = VARIABLE.matcher(text);
    final StringBuffer result = new StringBuffer();
    while (m.find()) {
      final Object value = getValue(m.group(1).trim());
      // quoteReplacement keeps $ and \ in values literal instead of reading them as group
      // references.
      m.appendReplacement(result, Matcher.quoteReplacement(toHtml(value)));
    }
    m.appendTail(result);
    return result.toString();
  }

  private static String toHtml(final Object value) {
    // A missing value or a whole data tree resolves to nothing.
    if (value == null || value instanceof DataTree) return "";
    final String s = value.toString();
    // The check is case-insensitive and ignores leading whitespace.
    if (s.trim().regionMatches(true, 0, "<html", 0, 5)) return HtmlUtils.getBody(s);
    // & is escaped first, so the entities added after it are not escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
  }
}
