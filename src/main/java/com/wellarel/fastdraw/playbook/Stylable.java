package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.print.PrintStyle;

/**
 * A part of a playbook that may carry its own print style.
 */
public interface Stylable
{
	/**
	 * Returns the part's own style, or null to use the style of the enclosing part.
	 */
	PrintStyle getStyle();
}
