/*
 * Stand-in for the host platform's mobile form plugin base.
 */
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
