package com.norvitra.rtcreator.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel filled with bands of the given colors, the first at the top and
 * the last at the bottom.
 */
public class PatternPanel extends JPanel {
    private Color[] colors;

    public PatternPanel(Color[] colors) {
        this.colors = colors;
    }

    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < colors.length; i++) {
            int top = i * height / colors.length;
            int bottom = (i + 1) * height / colors.length;
            graphics.setColor(colors[i]);
            graphics.fillRect(0, top, width, bottom - top);
        }
    }
}
