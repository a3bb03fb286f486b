/*
 * Modal dialog listing the paths of ringtones that failed. Each entry of the supplied list is cast
 * to File, both when the read-only text area is filled and again when a report is saved. Save asks
 * for a target file and writes one path per line. A failure to open that file is logged and shown
 * in an error box. OK disposes the dialog.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.Localizer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ErrorListDialog extends JDialog {

	/**
	 * Any element that is not a File throws ClassCastException in the constructor or in the save
	 * handler.
	 */
	List errorRingtones;
	/**
	 * Kept as a field so the file chooser and the error box opened from the save handler are
	 * parented to this dialog.
	 */
	Container cp;
	Localizer loc;
	
	private static Logger logger = Logger.getLogger("com.norvitra.rtcreator.gui.ErrorListDialog");	

	public ErrorListDialog(Dialog owner, List errorRingtones, final Localizer loc) throws HeadlessException {
		// The true argument makes the dialog modal, blocking the owner until it is disposed.
		super(owner, loc.getString("TEXT_FAILED_RINGTONES"), true);
		this.errorRingtones = errorRingtones;
		this.loc = loc;

		cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.setBackground(Converter.BACKGROUND_COLOR);

		JTextArea jta = new JTextArea(20, 40);
		jta.setBackground(Converter.BACKGROUND_COLOR);
		jta.setEditable(false);
		// The text area is filled once here, but save reads the list again when clicked. Later
		// changes to the list therefore reach the report but not the screen.
		for (int i = 0; i < errorRingtones.size(); i++) {
			File rt = (File)errorRingtones.get(i);
			jta.append(rt.getPath() + "\n\r");
		}
		JScrollPane sp = new JScrollPane(jta);
		sp.setBackground(Converter.BACKGROUND_COLOR);
		sp.setBorder(new TitledBorder(new EtchedBorder(), loc.getString("TEXT_FAILED_RINGTONES")));
		cp.add(sp, BorderLayout.CENTER);
		
		JButton ok = new JButton(loc.getString("TEXT_OK"), GUIUtils.loadImageIcon("options/ok.png"));
		ok.setBackground(Converter.BACKGROUND_COLOR);
		ok.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				ErrorListDialog.this.dispose();
			}

		});

		JButton save = new JButton(loc.getString("TEXT_SAVE") + "...", GUIUtils.loadImageIcon("options/browse.png"));
		save.setBackground(Converter.BACKGROUND_COLOR);
		save.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				JFileChooser fd = new JFileChooser();
				fd.setDialogTitle(loc.getString("TEXT_SAVING_REPORT"));
				// Cancelling or closing the chooser writes nothing.
				if (fd.showSaveDialog(cp) == JFileChooser.APPROVE_OPTION) {
					File f = fd.getSelectedFile();
					try {
						// FileWriter replaces an existing file without asking and uses the
						// platform default encoding.
						PrintWriter out = new PrintWriter(new FileWriter(f));
						List lst = ErrorListDialog.this.errorRingtones;
						for (int i = 0; i < lst.size(); i++) {
							out.println(((File)lst.get(i)).getPath());
						}
						// close flushes the output. PrintWriter reports write errors through
						// checkError rather than by throwing, so the catch below sees only
						// failures to open the file.
						out.close();
					} catch (IOException e) {
						logger.warning("Can't save error report " + e.getMessage());
						JOptionPane.showMessageDialog(cp, loc.getString("TEXT_CANT_SAVE_REPORT"), loc.getString("TEXT_ERROR"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}

		});
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setBackground(Converter.BACKGROUND_COLOR);
		panel.add(ok);
		panel.add(save);
		cp.add(panel, BorderLayout.SOUTH);

		// pack sizes the window from the 20-row by 40-column text area and the buttons before
		// centering, so centering uses the final size.
		pack();
		GUIUtils.centerWindow(this, owner);
	}

}
