/*
 * Stand-in for the host platform's ShowType: how a shown form is placed.
 */
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, ReplaceHomePage, MainNewTabPage
}
