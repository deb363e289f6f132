package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image offered to the clipboard, as the Copy item of {@link JFrameChart3D} does.
 */
public class ClipboardImage implements Transferable {
    private static final int check = Messages.check(1);

    private final Image image;

    /**
     * Wraps an image for the clipboard.
     *
     * @param image the image to offer
     */
    public ClipboardImage(Image image) {
        this.image = image;
    }

    /** Returns the only flavor offered, {@link DataFlavor#imageFlavor}. */
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    /** Returns true for {@link DataFlavor#imageFlavor} only. */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    /** Returns the image for {@link DataFlavor#imageFlavor}. */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
