/*
 * Lets list rows tell section headers from ordinary entries.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionedhorizontalscroll;

public interface iCcxSubsectionItem {
    boolean isSection();
}
