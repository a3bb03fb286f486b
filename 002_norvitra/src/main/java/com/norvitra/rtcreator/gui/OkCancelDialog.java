package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.IOUtils;
import com.norvitra.common.Localizer;
import com.norvitra.common.Version;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Dialog with a question about new versions of the application and OK and
 * Cancel buttons.
 * <p>
 * Without a version from the server it asks whether the application may look
 * for new versions: OK turns the check on and looks for a new version at once,
 * Cancel turns the check off. With the version found on the server it tells
 * that a new version is available: OK opens its download page.
 * </p>
 */
public class OkCancelDialog extends JDialog {
    private Frame owner;
    private Localizer loc;
    private ConversionOptions options;

    /**
     * @param owner          parent window
     * @param title          title of the dialog
     * @param textKey        key of the question in the strings bundle; it is formatted
     *                       with the version on the server ({0}) and this version ({1})
     * @param modal          modality
     * @param loc            strings of the application
     * @param options        options holding the flags of the update check
     * @param versionOnServer latest version found on the server, or "" to ask whether
     *                       the application may look for new versions
     * @param thisVersion    version of the application, or ""
     */
    public OkCancelDialog(Frame owner, String title, String textKey, boolean modal, Localizer loc,
            ConversionOptions options, final String versionOnServer, final String thisVersion)
            throws HeadlessException {
        super(owner, title, modal);
        this.owner = owner;
        this.loc = loc;
        this.options = options;

        Container container = getContentPane();
        container.setBackground(Converter.BACKGROUND_COLOR);

        JPanel rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(new EtchedBorder());
        rootPanel.setBackground(Converter.BACKGROUND_COLOR);

        String text = MessageFormat.format(loc.getString(textKey), new String[]{versionOnServer, thisVersion});
        JLabel textLabel = new JLabel("<html><body style='width: 300px'>" + text + "</body></html>");
        textLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rootPanel.add(textLabel, BorderLayout.CENTER);

        JButton okButton = new JButton(loc.getString("TEXT_OK"), GUIUtils.loadImageIcon("options/ok.png"));
        okButton.setBackground(Converter.BACKGROUND_COLOR);
        JButton cancelButton = new JButton(loc.getString("TEXT_CANCEL"), GUIUtils.loadImageIcon("options/cancel.png"));
        cancelButton.setBackground(Converter.BACKGROUND_COLOR);

        if (versionOnServer.equals("")) {
            // the question whether to look for new versions
            okButton.addActionListener(new CheckUpdateActionListener(options, true));
            cancelButton.addActionListener(new CheckUpdateActionListener(options, false));
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    answered();
                    checkUpdate();
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    answered();
                }
            });
        } else {
            // a new version is available
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                    openDownloadPage(Converter.LATEST_VERSION_DOWNLOAD_URL
                            + Converter.UPGRADE_FROM_VERSION_PARAMETER + thisVersion);
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
        }

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.setBackground(Converter.BACKGROUND_COLOR);
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        rootPanel.add(buttonsPanel, BorderLayout.SOUTH);

        container.add(rootPanel);
        pack();
        GUIUtils.centerWindow(this, owner);
    }

    /**
     * The user has answered whether to look for new versions: the question
     * is not asked again at start.
     */
    private void answered() {
        options.setApplicationStartsFirstTimeFlag(false);
        dispose();
    }

    /**
     * Reads the latest version from the server and shows whether it is newer
     * than this version.
     */
    private void checkUpdate() {
        String versionOnServer;
        try {
            URLConnection urlConnection = new URL(Converter.LATEST_VERSION_FILE_URL).openConnection();
            urlConnection.connect();
            versionOnServer = new String(IOUtils.getStreamContents(urlConnection.getInputStream())).trim();
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(owner, loc.getString("TEXT_CHECK_UPDATE_FAILED"),
                    loc.getString("TEXT_ERROR"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        options.setLastVersionOnServer(versionOnServer);
        options.setLastDateRequestToServer(new Date());
        String thisVersion = Version.getVersion("rtcreator") + "." + Version.getBuild("rtcreator");
        if (Version.getIntegerRepresentation(versionOnServer) > Version.getIntegerRepresentation(thisVersion)) {
            (new OkCancelDialog(owner, loc.getString("TEXT_UPGRADE_NEW_VERSION_DIALOG_TITLE"),
                    "TEXT_UPGRADE_NEW_VERSION", true, loc, options, versionOnServer, thisVersion)).setVisible(true);
        } else {
            JOptionPane.showMessageDialog(owner,
                    MessageFormat.format(loc.getString("TEXT_NO_NEW_VERSION"), new String[]{thisVersion}),
                    loc.getString("TEXT_CHECK_NEW_VERSION_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens the page in the web browser, or shows its address when no browser
     * can be opened.
     */
    private void openDownloadPage(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner,
                    MessageFormat.format(loc.getString("TEXT_DOWNLOAD_FROM"), new String[]{url}),
                    loc.getString("TEXT_UPGRADE_NEW_VERSION_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
