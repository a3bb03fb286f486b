/*
 * Shows a non-modal dialog that acts as both the progress and error inspector of a conversion run.
 * It counts converted ringtones, failed items (parsing errors) and warnings (per-format conversion
 * errors), and refreshes the labels and the progress bar on each callback. The run stops when
 * converted plus failed reaches the total or when the user presses Terminate. Once stopped,
 * terminated reports true to the strategy loop, the command button turns into an OK button that
 * closes the dialog, and the list of failed files can be opened if any failed.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.Localizer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ConversionProgressDialog extends JDialog 
    implements ConversionStrategy.ProgressInspector, ConversionStrategy.ErrorInspector 
{
    /**
     * The expected number of ringtones; it sets the progress bar maximum and the point at which
     * stopWhenDone stops the run.
     */
    private int total;
    private int converted = 0;
    private int errors = 0;
    private int warnings = 0;
    /**
     * Cleared by stop; the command button reads it to decide between stopping the run and closing
     * the dialog.
     */
    private boolean running = true;

    JProgressBar progressBar;
    JButton commandButton;
    JButton failedButton;
    JLabel convertedLabel;
    JLabel errorsLabel;
    JLabel warningsLabel;
    
    /**
     * Holds the File of each item that failed to parse, in the order reported; ErrorListDialog
     * shows it.
     */
    List errorRingtones = new ArrayList();
    private Localizer loc;
    
    public ConversionProgressDialog(Frame parent, int total, Localizer loc) 
        throws HeadlessException 
    {
        // The final false makes the dialog non-modal, so the conversion can keep reporting
        // progress while the dialog is shown.
        super(parent, loc.getString("TEXT_RUNNING_CONVERSION"), false);
        
        this.total = total;
        this.loc = loc;
        
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.setBackground(Converter.BACKGROUND_COLOR);
        
        progressBar = new JProgressBar(0, total);
        progressBar.setBorder(new TitledBorder(new EtchedBorder(), loc.getString("TEXT_PROGRESS")));
        progressBar.setBackground(Converter.BACKGROUND_COLOR);
        content.add(progressBar, BorderLayout.NORTH);
        
        // Four rows of label and value: total, converted, failed and warnings.
        JPanel summary = new JPanel(new GridLayout(4,2));
        summary.setBorder(new EtchedBorder());
        summary.setBackground(Converter.BACKGROUND_COLOR);
        
        summary.add(new JLabel(loc.getString("TEXT_RINGTONES_TOTAL") + ": "));
        summary.add(new JLabel(String.valueOf(total)));
        
        summary.add(new JLabel(loc.getString("TEXT_RINGTONES_CONVERTED") + ": "));
        summary.add(convertedLabel = new JLabel(String.valueOf(converted)));

        summary.add(new JLabel(loc.getString("TEXT_RINGTONES_FAILED") + ": "));
        summary.add(errorsLabel = new JLabel(String.valueOf(errors)));
        
        summary.add(new JLabel(loc.getString("TEXT_CONVERSION_WARNINGS") + ": "));
        summary.add(warningsLabel = new JLabel(String.valueOf(warnings)));
        
        content.add(summary, BorderLayout.CENTER);

        commandButton = new JButton(loc.getString("TEXT_TERMINATE"), GUIUtils.loadImageIcon("options/cancel.png"));
        commandButton.setBackground(Converter.BACKGROUND_COLOR);
        commandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The first press stops the run and turns this into the OK button; a press after
                // that closes the dialog.
                if (running) {
                    stop();
                } else {
                    dispose();
                }
            }
        });
        
        failedButton = new JButton(loc.getString("TEXT_FAILED") + "...", GUIUtils.loadImageIcon("options/browse.png"));
        failedButton.setBackground(Converter.BACKGROUND_COLOR);
        // Enabled only by stop, and only if at least one item failed.
        failedButton.setEnabled(false);
        failedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new ErrorListDialog(ConversionProgressDialog.this, errorRingtones, loc).setVisible(true);
            }
        });        
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Converter.BACKGROUND_COLOR);
        buttonPanel.add(commandButton);
        buttonPanel.add(failedButton);
        
        content.add(buttonPanel, BorderLayout.SOUTH);
        
        pack();
        GUIUtils.centerWindow(this, parent);
    }


    /**
     * Ignored: progress is counted per ringtone in ringtoneProcessed, and per failed item in
     * parsingErrorOccured.
     */
    public void itemProcessed() {}
    
    /**
     * Called once per convertRingtone call, even when some of its formats failed, so a ringtone
     * with warnings still counts as converted.
     */
    public void ringtoneProcessed() {
        converted++;
        updateProgressBar();
        convertedLabel.setText(String.valueOf(converted));
        convertedLabel.revalidate();
        stopWhenDone();
    }
    
    public void ringtoneCreated() {}
    
    /**
     * ConversionStrategy polls this before each item and before each format, so stopping takes
     * effect at the next such check.
     */
    public boolean terminated() {
        return !running;
    }

    public void preparationErrorOccured(Exception e) {}
    
    /**
     * A failure while writing one format counts only as a warning; the ringtone itself still
     * completes.
     */
    public void conversionErrorOccured(Exception e) {
        warnings++;
        warningsLabel.setText(String.valueOf(warnings));
        warningsLabel.revalidate();
    }

    /**
     * A failed item moves the progress bar forward like a converted one, so the bar can still
     * reach total.
     */
    public void parsingErrorOccured(Exception e, File errorRingtone) {
        errors++;
        errorRingtones.add(errorRingtone);
        updateProgressBar();
        errorsLabel.setText(String.valueOf(errors));
        errorsLabel.revalidate();
        stopWhenDone();
    }

    public void finalizationErrorOccured(Exception e) {}


    /**
     * For example, with total 5, 3 converted and 2 failed, 3 + 2 >= 5 stops the run; >= also
     * covers counts that go past total.
     */
    private void stopWhenDone() {
        if (converted + errors >= total) {
            stop();
        }
    }


    private void stop() {
        running = false;
        commandButton.setText(loc.getString("TEXT_OK"));      
        commandButton.setIcon(GUIUtils.loadImageIcon("options/ok.png"));
        if (errors > 0) {
            failedButton.setEnabled(true);
        }
    }

    
    /**
     * The bar shows finished work, converted plus failed, within the range 0 to total.
     */
    private void updateProgressBar() {
        progressBar.setValue(converted + errors);
        progressBar.revalidate();
    }
}
