/*
 * Stand-in for the installer runtime's Util class (not available here): only what
 * com.util.bean.Platform calls. Opens a URL with the desktop's browser.
 */
package com.install4j.api;

import java.awt.Desktop;
import java.net.URL;

public class Util {

    public static void showUrl(URL url) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
