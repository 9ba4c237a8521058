/*
 * The two ways a page can be displayed, chosen through each page's pageType field.
 */
package cn.brivovia.gamemanager.system.page;

/**
 * How MainActivity shows a page: a normal page replaces the one below it in the container, a
 * dialog page is laid over it.
 */
public enum PageType {
    TYPE_NORMAL,
    TYPE_DIALOG
}
