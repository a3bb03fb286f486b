/*
 * Dialog that shows a localized HTML notice beside a logo image, with an OK button that disposes
 * it. The short constructor supplies the localized caption and makes the dialog modal. Clicked
 * links are opened through the Windows shell, and the listener is installed only when os.name
 * contains "windows", so on other systems links do nothing.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.Localizer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

@SuppressWarnings("serial")
public class EvaluationDialog  extends JDialog {

	public EvaluationDialog(Frame owner, Localizer loc) throws HeadlessException {
		// Delegates with the localized evaluation caption and modal set to true.
		this(owner, loc.getString("TEXT_EVALUATION_VERSION"), true, loc);
	}

	public EvaluationDialog(Frame owner, String caption, boolean modal, final Localizer loc) throws HeadlessException {
		super(owner, caption, modal);
		String caption2 = loc.getString("TEXT_EVALUATION_POPUP");
		Container cont = this.getContentPane();
		cont.setBackground(Converter.BACKGROUND_COLOR);
		JPanel textArea = new JPanel(new BorderLayout());
		textArea.setBorder(new EtchedBorder());
		textArea.setBackground(Converter.BACKGROUND_COLOR);
		// The localized text is rendered as HTML, so it may carry markup and links.
		JEditorPane html = new JEditorPane("text/html", caption2);
		html.setBackground(Converter.BACKGROUND_COLOR);
		// Lowercasing makes the substring test below case-insensitive.
		String operatingSystem = System.getProperty("os.name").toLowerCase();
		//links are opened with the system's "start" command, so only on windows
		if (operatingSystem.indexOf("windows") != -1) {
			html.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent evt) {
					// Only clicks act; the ENTERED and EXITED hover events are ignored.
					if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						URL url = evt.getURL();
						try {
							// The start command hands the URL to the shell's default handler. The
							// process is not waited on, and a launch IOException is swallowed,
							// leaving the dialog unchanged.
							Runtime.getRuntime()
									.exec(
											new String[] {
													"cmd.exe",
													"/C",
													"start"
															, url.toString() });
						} catch (IOException e) {
						}
					}
				}
			});
		}
		// JEditorPane delivers hyperlink events only when it is not editable, so this is needed
		// for the listener above to fire.
		html.setEditable(false);
		textArea.add(html, BorderLayout.CENTER);
		JPanel p3 = new JPanel(new FlowLayout());
		p3.setBackground(Converter.BACKGROUND_COLOR);
		// The borderless button only displays the logo and has no action listener.
		JButton logo = new JButton(GUIUtils.loadImageIcon("logo/about_logo.jpg"));
		logo.setBorder(BorderFactory.createEmptyBorder());
		p3.add(logo);
		textArea.add(p3, BorderLayout.WEST);
		// Buttons panel
		JButton ok = new JButton(loc.getString("TEXT_OK"), GUIUtils.loadImageIcon("options/ok.png"));
		ok.setBackground(Converter.BACKGROUND_COLOR);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				EvaluationDialog.this.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.setBackground(Converter.BACKGROUND_COLOR);
		buttons.setForeground(Converter.MENU_COLOR);
		buttons.add(ok);

		textArea.add(buttons, BorderLayout.SOUTH);

		cont.add(textArea);
		// pack before centering so the window is placed at its final size.
		pack();
		GUIUtils.centerWindow(this, owner);
	}
	
}
