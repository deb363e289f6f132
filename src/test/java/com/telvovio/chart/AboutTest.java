package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.Test;

class AboutTest {

    @Test
    void mainOpensTheDialogWithItsThreeTabs() throws Exception {
        Thread start = new Thread(() -> About.main(new String[0]));
        start.setDaemon(true);
        start.start();
        About about = null;
        for (int i = 0; i < 100 && about == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof About && w.isShowing()) {
                    about = (About) w;
                }
            }
        }
        assertNotNull(about, "About.main shows no dialog");
        JTabbedPane tabs = (JTabbedPane) about.getContentPane().getComponent(0);
        assertEquals(3, tabs.getTabCount());
        assertEquals("About", tabs.getTitleAt(0));
        assertEquals("Version", tabs.getTitleAt(1));
        assertEquals("Properties", tabs.getTitleAt(2));
        about.dispose();
    }
}
