package com.wellarel.fastdraw.stencil;

/**
 * A line across the field (such as a first-down marker); the editor never puts one into a
 * multiple selection. The field's own yard lines are drawn by its Court, so no concrete kind is
 * made yet.
 */
public abstract class YardLineStencil
    extends Stencil
{
    /**
     * Subclasses still need their own serialVersionUID; this one covers only this class.
     */
    private static final long serialVersionUID = 1L;
}
