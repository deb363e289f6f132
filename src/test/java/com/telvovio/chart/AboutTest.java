/*
 * Checks that About.main, run on a thread of its own, shows an About dialog with the tabs About,
 * Version and Properties, and that closing the dialog as a user would lets main return. shownAbout
 * starts that thread and polls the open windows until a showing About appears, so both tests share
 * one way to find the dialog.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.Test;

class AboutTest {

    @Test
    void mainOpensTheDialogWithItsThreeTabs() throws Exception {
        Thread start = new Thread(() -> About.main(new String[0]));
        About about = shownAbout(start);
        // The tabbed pane is expected as the first and only direct child of the dialog's content
        // pane.
        JTabbedPane tabs = (JTabbedPane) about.getContentPane().getComponent(0);
        assertEquals(3, tabs.getTabCount());
        assertEquals("About", tabs.getTitleAt(0));
        assertEquals("Version", tabs.getTitleAt(1));
        assertEquals("Properties", tabs.getTitleAt(2));
        about.dispose();
    }

    /**
     * The daemon flag keeps a main that never returns from holding the test JVM open. Polling
     * every 100 ms for at most 100 rounds gives the dialog about ten seconds to appear before the
     * assertion fails.
     */
    static About shownAbout(Thread start) throws InterruptedException {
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
        return about;
    }

    @Test
    void mainLeavesNoWindowOnceItsDialogCloses() throws Exception {
        Thread start = new Thread(() -> About.main(new String[0]));
        About about = shownAbout(start);
        // closed as the user closes it, by an event on the event queue
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(about, WindowEvent.WINDOW_CLOSING));
        // Waits at most five seconds, so a main that keeps running fails the next assertion
        // instead of hanging the test.
        start.join(5000);
        assertFalse(start.isAlive());
        // with no displayable window left the AWT thread, and so the program, can end
        assertFalse(about.getOwner().isDisplayable());
    }
}
