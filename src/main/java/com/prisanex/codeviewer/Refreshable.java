/*
 * For fragments whose content can be reloaded when asked.
 */
package com.prisanex.codeviewer;

interface Refreshable {
    void refresh();

    boolean isRefreshable();
}
