/*
 * Writes the boolean fixed at construction into the shared ConversionOptions on every action, so
 * repeated events set the same value rather than toggling it.
 */
package com.norvitra.rtcreator.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets the check-for-updates flag of the conversion options when triggered.
 */
class CheckUpdateActionListener implements ActionListener {
    private ConversionOptions conversionOptions;
    private boolean answer;

    public CheckUpdateActionListener(ConversionOptions conversionOptions, boolean answer) {
        this.conversionOptions = conversionOptions;
        this.answer = answer;
    }

    public void actionPerformed(ActionEvent event) {
        conversionOptions.setCheckUpdateFlag(answer);
    }
}
