package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

/*
    Waits in a background thread for the image to load and then
    repaints the component.
*/
public class ImageTracker implements Runnable {
private static final int check = Messages.check(1);

  private Image image;
  private Component component;
  private MediaTracker tracker;

  public ImageTracker(Image image, Component component)
  { if (image == null || component == null) return;
    this.image = image;
    this.component = component;
    tracker = new MediaTracker(component);
    tracker.addImage(image, 0);
    new Thread(this).start();
  }

  public void run()
  { try { tracker.waitForID(0);
      component.repaint(100);
    } catch (InterruptedException e) {}
  }
}
