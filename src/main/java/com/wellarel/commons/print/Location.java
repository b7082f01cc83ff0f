package com.wellarel.commons.print;

import com.wellarel.commons.print.template.Primitive;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the outline of a printed document (for example playbook, chapter, section, play):
 * the page it starts on, the primitive that shows it, and its children. A location joins its
 * parent's children when it is first put on a page (so a box dropped before it is placed leaves
 * none behind). findChild compares with equals, so subclasses that
 * stand for the same thing in another layout (the same play, say) override equals and hashCode.
 */
public abstract class Location {
  private final Location parent;

  private final List<Location> children = new ArrayList<Location>();

  private Page page;

  private Primitive primitive;

  protected Location(final Page page, final Location parent) {
    this.parent = parent;
    // The parent is set first because setPage reads it to join the parent's children.
    setPage(page);
  }

  public Location getParent() {
    return parent;
  }

  public List<? extends Location> getChildren() {
    // This is the live list, not a copy.
    return children;
  }

  /** The last child, or null when there is none. */
  public Location getLastChild() {
    return children.isEmpty() ? null : children.get(children.size() - 1);
  }

  public void removeChild(final Location child) {
    // Removes the first child equal to the argument; nothing happens when none is.
    children.remove(child);
  }

  /** The child equal to the given location, or null. */
  public Location findChild(final Location location) {
    for (final Location child : children) {
      if (child.equals(location)) return child;
    }
    return null;
  }

  public Page getPage() {
    return page;
  }

  /** Sets the page; a page without a location of its own takes this one. */
  public void setPage(final Page page) {
    // Joins the parent only when going from no page to a page, so setting another page later does
    // not add it twice. A root location joins nothing.
    if (this.page == null && page != null && parent != null) parent.children.add(this);
    this.page = page;
    // The first location placed on a page becomes that page's location; later ones leave it as it
    // is.
    if (page != null && page.getLocation() == null) page.setLocation(this);
  }

  public Primitive getPrimitive() {
    return primitive;
  }

  public void setPrimitive(final Primitive primitive) {
    this.primitive = primitive;
  }
}
