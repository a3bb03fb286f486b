/*
 * A JPanel that fills itself with a fixed background colour and draws an optional image centred
 * over it. Calling setImage changes the image, and the next repaint picks it up.
 */
package com.norvitra.rtcreator.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

public class BackgroundImagePanel extends JPanel {
    private Image image = null;
    /**
     * White unless the three-argument constructor supplies a colour.
     */
    private Color backgroundColor = Color.WHITE;

    public BackgroundImagePanel() {
    }

    public BackgroundImagePanel(Image image) {
        super();
        this.image = image;
    }

    public BackgroundImagePanel(LayoutManager layout) {
        super(layout);
    }

    public BackgroundImagePanel(LayoutManager layout, Image image) {
        super(layout);
        this.image = image;
    }

    public BackgroundImagePanel(LayoutManager layout, Image image, Color background) {
        super(layout);
        this.image = image;
        this.backgroundColor = background;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    protected void paintComponent(Graphics graphics) {
        // Reapplied on every paint so super.paintComponent fills with this colour. Any
        // setBackground call from outside is overwritten at the next repaint.
        setBackground(backgroundColor);
        super.paintComponent(graphics);
        if (image == null) {
            return;
        }

        Rectangle bounds = new Rectangle(getWidth(), getHeight());
        // This observer returns false, so it asks for no further image updates. If the image has
        // not finished loading, its size comes back as -1 and it may not appear.
        ImageObserver imageObserver = new ImageObserver() {
            public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
                return false;
            }
        };
        int imageHeight = image.getHeight(imageObserver);
        int imageWidth = image.getWidth(imageObserver);

        // draw centered image
        
        graphics.drawImage(
                image,
                (int) bounds.getCenterX() - imageWidth / 2,
                (int) bounds.getCenterY() - imageHeight / 2,
                imageObserver
        );
    }
}
