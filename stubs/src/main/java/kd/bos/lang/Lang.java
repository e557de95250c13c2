/*
 * Stand-in for the host platform's Lang: the languages a user may work in.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
