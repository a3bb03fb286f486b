/*
 * Builds a modal About dialog whose HTML body lists the application version, the ringtone version
 * and one line per loaded plugin. The text is assembled first from Version, Ringtone and
 * PluginManager data. It is then merged into a localized pattern and shown in a read-only
 * JEditorPane beside a logo. The parts sit on a bordered panel coloured with Converter's colour
 * constants. The OK button disposes the dialog, and the window is packed and centred on its
 * parent.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.Localizer;
import com.norvitra.common.Version;
import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.plugins.TransformerPlugin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * About dialog showing version information of the application and its loaded plugins.
 */
public class AboutDialog extends JDialog {

    public AboutDialog(Frame parent, Localizer resource) throws HeadlessException {
        // The title comes from the localized TEXT_ABOUT_X pattern with the product name as its
        // only argument, and the dialog is always modal.
        this(parent, MessageFormat.format(resource.getString("TEXT_ABOUT_X"), new String[]{"Ringtone Creator"}),
                true, resource);
    }

    public AboutDialog(Frame parent, String title, boolean modal, Localizer resource) throws HeadlessException {
        super(parent, title, modal);

        TransformerPlugin synthesizer = (TransformerPlugin)PluginManager.getPlugin("WavetableSynthesiser");
        // build composite string about all loaded plugins

        Plugin[] plugins = PluginManager.getLoadedPlugins();
        // Each plugin adds a "<br>description version.build" line. A missing version shows "?.?"
        // and a missing build shows "???", so the list never prints "null".
        String synthesizers = "";
        for (int i = 0; i < plugins.length; i++) {
            Plugin plugin = plugins[i];
            String version = plugin.getVersion();
            String build = plugin.getBuild();
            if (version==null) version = "?.?";
            if (build==null) build = "???";
            synthesizers += new StringBuffer().
                    append("<br>").append(plugin.getDescription()).
                    append(" ").append(version).append(".").append(build).append("").
                    toString();
        }
        String info = MessageFormat.format(resource.getString("TEXT_PLEASE_VISIT"),
                new String[]{
                    new StringBuffer().
                    append("<html>").append("<center>").
                    append("<p>").
                    append("<b>").
                    append("Ringtone Creator ").
                    append(Version.getVersion("rtcreator")). append(".").append(Version.getBuild("rtcreator")).
                    append(" ").append(Ringtone.getVersion()).
                    append("</b>").append("</p>").
                    append(synthesizers).
                    append("<p>").append("&copy; &nbsp;Example Corp., 1999-").append(Calendar.getInstance().get(Calendar.YEAR)).append("<p>").
                    toString(),
                    " <a href=\"http://www.product-site.example/\">www.product-site.example</a> <br>",
                    " <br><a href=\"mailto:support@vendor.example\">support@vendor.example</a></p><br></center></html>"
                }
        );

        // customize layout
        
        Container container = getContentPane();
        container.setBackground(Converter.BACKGROUND_COLOR);

        JPanel rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(new EtchedBorder());
        rootPanel.setBackground(Converter.BACKGROUND_COLOR);

        // JEditorPane renders the HTML string directly. It is made read-only below so the user
        // cannot edit the text.
        final JEditorPane editorPane = new JEditorPane("text/html", info);
        editorPane.setBackground(Converter.BACKGROUND_COLOR);
        // Links are only made clickable on Windows. On other systems the listener is not added, so
        // clicking a link does nothing.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            editorPane.addHyperlinkListener( new HyperlinkListener() {
                public void hyperlinkUpdate( HyperlinkEvent evt ) {
                    if ( evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                        URL url = evt.getURL();
                        try {
                            // On an ACTIVATED event the URL is handed to cmd.exe's start command,
                            // which opens it with the system's default handler. A failure to
                            // launch is silently ignored.
                            Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", "start", url.toString()});
                        } catch (IOException ex) {
                        }
                    }
                }
            });
        }
        editorPane.setEditable(false);
        rootPanel.add(editorPane, BorderLayout.CENTER);

        JPanel logoPanel = new JPanel(new FlowLayout());
        logoPanel.setBackground(Converter.BACKGROUND_COLOR);
        JButton logoButton = new JButton(GUIUtils.loadImageIcon("logo/about_logo.jpg"));
        logoButton.setBorder(BorderFactory.createEmptyBorder());
        logoPanel.add(logoButton);
        rootPanel.add(logoPanel, BorderLayout.WEST);

        final JButton okButton = new JButton(resource.getString("TEXT_OK"),
                GUIUtils.loadImageIcon("options/ok.png"));
        okButton.setBackground(Converter.BACKGROUND_COLOR);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // dispose releases the dialog instead of just hiding it, so a new AboutDialog must
                // be built to show it again.
                dispose();
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.setBackground(Converter.BACKGROUND_COLOR);
        buttonsPanel.setForeground(Converter.MENU_COLOR);
        buttonsPanel.add(okButton);
        rootPanel.add(buttonsPanel, BorderLayout.SOUTH);

        container.add(rootPanel);
        // pack must come before centerWindow so the dialog already has its final size when it is
        // positioned.
        pack();
        GUIUtils.centerWindow(this, parent);
    }
}
