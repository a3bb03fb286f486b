/*
 * Builds and runs the application's main Swing window, which holds a menu bar, a tool bar and a
 * table listing the items of one conversion project. The constructor registers loaded plugins with
 * the project's localizer and loads the configuration. It then wires menu items, tool-bar buttons
 * and a popup menu to shared action listeners that act on the single Project; most listeners do
 * nothing while a conversion runs. Each visible label registers a locale-change listener, so its
 * text is re-read from the localizer when the locale switches. Encoder and decoder names and paths
 * move between Config and JVM system properties in loadConfig and saveConfig, and the config is
 * saved before the program exits. Before returning, the constructor may show an evaluation notice
 * and, once CHECK_UPDATE_PERIOD has passed since the last request, fetch the newest version string
 * from a server and offer an upgrade.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.IOUtils;
import com.norvitra.common.Localizer;
import com.norvitra.common.Version;
import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Main window of "Ringtone Creator" application.
 */
public class Converter extends JFrame {
    
    /**
     * The one project shared by every listener, the table model and the cell renderer. Its options
     * also supply the Localizer used for every text. It is created by this initializer before the
     * constructor body runs, so loadConfig can already hand it options through project.setOptions.
     */
    Project project = new Project();

    /**
     * Content pane of the window.
     */
    Container cp;

    /**
     * JTable-control displaying list of items in conversion project.
     */
    JTable itemTable;

    /**
     * Panel that contains {@link #itemTable}.
     */
    JPanel itemPanel;

    /**
     * Will contain last accessed directory.
     */
    File previousDirectiry = null;

    /**
     * Configuration of the "Ringtone Creator".
     */
    Config config;

    /**
     * The background color used in the whole GUI
     * of the application.
     */
    public static final Color BACKGROUND_COLOR = new Color(220, 233, 250);

    /**
     * Another color used in the GUI of the application.
     */
    public static final Color DARK_COLOR = new Color(185, 202, 224);

    /**
     * Another color used in the GUI of the application.
     */
    public static final Color MENU_COLOR = new Color(179, 195, 229);

    /**
     * URL to text file containing latest version string.
     */
    public static final String LATEST_VERSION_FILE_URL = "http://www.audio-app.example/version/latest";

    /**
     * URL to the latest version.
     */
    public static final String LATEST_VERSION_DOWNLOAD_URL = "http://www.audio-app.example/download/";

    /**
     * Contact address.
     */
    public static final String MAIL_TO = "mailto:support@audio-app.example";

    /**
     * Query parameter carrying the version being upgraded from.
     */
    public static final String UPGRADE_FROM_VERSION_PARAMETER = "?upgrade-from-version=";

    /**
     * Period between checks whether new version is available.
     */
    public static final long CHECK_UPDATE_PERIOD = 24 * 60 * 60 * 1000;

    /**
     * Logger for current class.
     */
    private static Logger logger =
            Logger.getLogger("com.norvitra.rtcreator.gui.Converter");

    /**
     * Constructs window with default title.
     *
     * @throws HeadlessException if the GraphicsEnvironment.isHeadless()
     *                           method returns true.
     * See Also:
     *           java.awt.GraphicsEnvironment.isHeadless()
     */
    public Converter() throws HeadlessException {
        // Delegates to the titled constructor, so both constructors build the same window.
        this("Ringtone Creator");
    }

    /**
     * Constructs window with specified title.
     *
     * @param  title title of the created window
     * @throws HeadlessException if the GraphicsEnvironment.isHeadless()
     *                           method returns true.
     * See Also:
     *           java.awt.GraphicsEnvironment.isHeadless()
     */
    public Converter(String title) throws HeadlessException {
        super( title );

        logger.fine("Entering GUI converter");

        // Order matters here. Plugins are initialized and the config is loaded before the
        // localizer is read on the next lines, because loadConfig replaces the project's options
        // with the configured ones and the localizer is taken from those options.
        RingtoneConstants.initializePlugins();
        loadConfig(null);

        logger.fine("Config loaded");

        // Captured as final by every anonymous listener below, so all of them use this same
        // Localizer instance even after options are replaced later.
        final Localizer loc = project.getOptions().getLocalizer();

        // Each loaded plugin is registered for future locale changes and is also told the current
        // locale at once, with null as the old locale, so it starts in step without waiting for
        // the first change.
        Plugin[] plugins = PluginManager.getLoadedPlugins();
        for (int i = 0; i < plugins.length; i++) {
            loc.addLocaleChangeListener(plugins[i]);
            plugins[i].localeChanged(null, loc.getCurrentLocale());
        }

        setIconImage( GUIUtils.loadImageIcon( "logo/logo_icon.png" ).getImage() );
        setBackground( BACKGROUND_COLOR );
        // Every later component is added to this content pane through one BorderLayout panel
        // placed in its center.
        cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.setBackground( BACKGROUND_COLOR );

        JPanel panel;
        panel = new JPanel( new BorderLayout() );
        panel.setBackground( BACKGROUND_COLOR );

        // Menu items & their listeners....

        // "File" group of menu
        JMenuItem fileAddItem = new JMenuItem( loc.getString( "TEXT_ADD_TO_PROJECT" ) + "...",
                GUIUtils.loadImageIcon( "menu/add.png" ) );

        // The Insert key with no modifier triggers this item, as well as the tool-bar and popup
        // entries that share its listener.
        fileAddItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ) );
        // On a locale change the label is re-read with the same key and suffix. The same pattern
        // repeats for every menu, menu item, tool-bar tooltip and border title below.
        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileAddItem.setText(loc.getString( "TEXT_ADD_TO_PROJECT" ) + "...");
            }
        });
        fileAddItem.setMnemonic( KeyEvent.VK_A );

        // This add listener is shared by the menu item, the tool-bar button and the popup menu. It
        // ignores the request while a conversion runs. The chooser opens in the configured current
        // directory and allows several files and directories at once. On approval the chooser's
        // directory is stored in previousDirectiry and written to the config, so the next chooser
        // that reads the config opens there.
        ActionListener fileAddListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                if ( !project.isConversionRunning() ) {
                    final JFileChooser chooser = new JFileChooser( config.getCurrentDirectory() );
                    chooser.setFileFilter( new RingtoneFilter() );
                    chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                    chooser.setMultiSelectionEnabled( true );
                    chooser.setDialogTitle(loc.getString( "TEXT_SELECT_FILES_AND_DIRECTORIES" ) );

                    if ( chooser.showOpenDialog( cp ) == JFileChooser.APPROVE_OPTION ) {
                        previousDirectiry = chooser.getCurrentDirectory();
                        config.setCurrentDirectory( chooser.getCurrentDirectory().getPath() );

                        final File files[] = chooser.getSelectedFiles();

                        // The files are added on a new thread, so the event thread is free as soon
                        // as the thread starts. The table is revalidated after each added file so
                        // rows appear one by one. The first row is selected only if nothing was
                        // selected, which keeps an existing selection.
                        new Thread() {
                            public void run() {
                                for (int i = 0; i < files.length; i++) {
                                    project.addItem(files[i]);
                                    itemTable.revalidate();
                                }
                                if ( itemTable.getSelectedRowCount() == 0 ) {
                                    itemTable.getSelectionModel().setSelectionInterval( 0, 0 );
                                }
                            }
                        }.start();
                        // This revalidation runs on the event thread right after the worker
                        // starts, independent of the ones the worker issues.
                        itemTable.revalidate();
                    }
                }
            }
        };
        fileAddItem.addActionListener( fileAddListener );
        fileAddItem.setBackground( MENU_COLOR );

        JMenuItem fileRemoveItem = new JMenuItem( loc.getString( "TEXT_REMOVE_FROM_PROJECT" ),
                GUIUtils.loadImageIcon( "menu/remove.png" ) );

        fileRemoveItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );
        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileRemoveItem.setText(loc.getString( "TEXT_REMOVE_FROM_PROJECT" ));
            }
        });
        fileRemoveItem.setMnemonic( KeyEvent.VK_R );

        // This remove listener is shared by the menu item, the tool-bar button and the popup menu.
        // It deletes every selected row in one call. If nothing is selected it shows a warning
        // instead, and it does nothing at all while a conversion runs.
        ActionListener fileRemoveListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                if ( !project.isConversionRunning() ) {
                    int selected[] = itemTable.getSelectedRows();
                    if ( selected.length > 0 ) {
                        project.deleteItems( selected );
                        itemTable.getSelectionModel().clearSelection();
                        // This selects the row that followed the last removed row; every removed
                        // row sits at or before that last index, so it shifts up by the count
                        // removed. Example: removing rows {2,3,4} gives 4-3+1 = 2, the former row
                        // 5. Removing {1,5} gives 5-2+1 = 4, the former row 6.
                        int index = selected[selected.length-1]-selected.length+1;
                        // When the removed rows were at the end, the index is clamped to the new
                        // last row. Example: with 10 rows, removing {8,9} gives 8, but only 8 rows
                        // remain, so it becomes 7. If every row was removed, the clamp yields -1.
                        if ( index > itemTable.getRowCount()-1 ) index = itemTable.getRowCount()-1;
                        itemTable.getSelectionModel().setSelectionInterval( index, index );
                        itemTable.revalidate();
                        // updateUI makes the panel reinstall its look-and-feel delegate after the
                        // table shrank.
                        itemPanel.updateUI();
                    } else {
                        JOptionPane.showMessageDialog( cp, loc.getString("TEXT_NO_ITEMS_SELECTED" ),
                                loc.getString("TEXT_NOTHING_TO_REMOVE" ), JOptionPane.WARNING_MESSAGE );
                    }
                }

            }
        };
        fileRemoveItem.addActionListener( fileRemoveListener );
        fileRemoveItem.setBackground( MENU_COLOR );

        JMenuItem fileLoadList = new JMenuItem( loc.getString( "TEXT_LOAD_LIST_PROJECT" ) + "...",
                GUIUtils.loadImageIcon( "menu/add.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileLoadList.setText(loc.getString( "TEXT_LOAD_LIST_PROJECT" ) + "...");
            }
        });
        // Replaces the project's contents with the file list stored in one chosen project-list
        // file. The chooser accepts a single file filtered by ProjectList's filter, and it
        // remembers the chosen directory the same way the add listener does.
        fileLoadList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                if ( !project.isConversionRunning() ) {
                    final JFileChooser chooser = new JFileChooser( config.getCurrentDirectory() );
                    chooser.setFileFilter( ProjectList.getProjectFilter() );
                    chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                    chooser.setMultiSelectionEnabled( false );
                    chooser.setDialogTitle(loc.getString( "TEXT_SELECT_FILES_AND_DIRECTORIES" ) );

                    if (chooser.showOpenDialog(cp) == JFileChooser.APPROVE_OPTION) {
                        previousDirectiry = chooser.getCurrentDirectory();
                        config.setCurrentDirectory( chooser.getCurrentDirectory().getPath() );

                        final File selectFile = chooser.getSelectedFile();
                        new Thread() {
                            public void run() {
                                // Reading the list runs off the event thread. A null result is
                                // taken as an unreadable file: a message is shown and the project
                                // is left unchanged.
                                final File files[] = ProjectList.loadList(selectFile.getPath());
                                if (files == null) {
                                    JOptionPane.showMessageDialog(null, loc.getString( "TEXT_LIST_PROJECT_BAD_FILE" ));
                                    return;
                                }
                                // the table reads the items on the event thread
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // The existing items are cleared directly through the
                                        // project's item collection before the loaded files are
                                        // added, so loading replaces the project rather than
                                        // appending to it.
                                        project.items.clear();

                                        for (int i = 0; i < files.length; i++) {
                                            project.addItem(files[i]);
                                            itemTable.revalidate();
                                        }
                                        // Unlike the add listener, this always selects the first
                                        // row after a load, whatever was selected before.
                                        itemTable.getSelectionModel().setSelectionInterval(0, 0);
                                        itemTable.revalidate();
                                    }
                                });
                            }
                        }.start();
                    }
                }
            }
        });
        fileLoadList.setBackground( MENU_COLOR );

        JMenuItem fileSaveList = new JMenuItem( loc.getString( "TEXT_SAVE_LIST_PROJECT" ) + "...",
                GUIUtils.loadImageIcon( "menu/add.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileSaveList.setText(loc.getString( "TEXT_SAVE_LIST_PROJECT" ) + "...");
            }
        });
        // Writes the paths of all project items to a chosen project-list file. An empty project is
        // refused with a message before the running-conversion check and before any dialog opens.
        fileSaveList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                if (project.getItemCount() <= 0) {
                    JOptionPane.showMessageDialog(null, loc.getString( "TEXT_LIST_PROJECT_EMPTY" ));
                    return;
                }
                if ( !project.isConversionRunning() ) {
                    final JFileChooser chooser = new JFileChooser( config.getCurrentDirectory() );
                    chooser.setFileFilter( ProjectList.getProjectFilter() );
                    chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                    chooser.setMultiSelectionEnabled( false );
                    chooser.setDialogTitle(loc.getString( "TEXT_SELECT_FILES_AND_DIRECTORIES" ) );

                    if (chooser.showSaveDialog(cp) == JFileChooser.APPROVE_OPTION) {
                        previousDirectiry = chooser.getCurrentDirectory();
                        config.setCurrentDirectory( chooser.getCurrentDirectory().getPath() );

                        final File selectFile = chooser.getSelectedFile();
                        new Thread() {
                            public void run() {
                                // Each item's path is copied into a new File built from its path
                                // string, giving one File per project row, in row order, for
                                // ProjectList.saveList.
                                File files[] = new File[project.getItemCount()];
                                for (int i = 0; i < project.getItemCount(); i++) {
                                    files[i] = new File(project.getItem(i).getPath().getPath());
                                }
                                ProjectList.saveList(files, selectFile.getPath());
                                if (itemTable.getSelectedRowCount() == 0) {
                                    itemTable.getSelectionModel().setSelectionInterval(0, 0);
                                }
                            }
                        }.start();
                    }
                }
            }
        });
        fileSaveList.setBackground( MENU_COLOR );

        JMenuItem fileExitItem = new JMenuItem( loc.getString( "TEXT_EXIT" ),
                GUIUtils.loadImageIcon( "menu/exit.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileExitItem.setText(loc.getString( "TEXT_EXIT" ));
            }
        });
        fileExitItem.setMnemonic( KeyEvent.VK_X );
        // The Exit item does nothing while a conversion runs. Otherwise it saves the config with a
        // null file argument, as the window-close handler does. A failed save is logged and
        // reported in a dialog, but the program still disposes the window and exits.
        fileExitItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                if ( project.isConversionRunning() ) {
                    return;
                }
                try {
                    saveConfig(null);
                } catch (IOException e) {
                    logger.warning("Error saving config file on exit");
                    JOptionPane.showMessageDialog( cp, e.getMessage(),
                            loc.getString("TEXT_ERROR"), JOptionPane.ERROR_MESSAGE);
                }
                dispose();
                System.exit(0);
            }
        });
        fileExitItem.setBackground( MENU_COLOR );

        // The File menu lists add, remove, load list and save list, then a separator and Exit.
        JMenu fileMenu = new JMenu( loc.getString( "TEXT_FILE" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileMenu.setText(loc.getString( "TEXT_FILE" ));
            }
        });
        fileMenu.setMnemonic( KeyEvent.VK_F );
        fileMenu.add( fileAddItem );
        fileMenu.add( fileRemoveItem );
        fileMenu.add( fileLoadList );
        fileMenu.add( fileSaveList );
        fileMenu.add( new JSeparator() );
        fileMenu.add( fileExitItem );
        fileMenu.setBackground( BACKGROUND_COLOR );

        // "Edit" group of menu
        JMenuItem editSelectAllItem = new JMenuItem( loc.getString( "TEXT_SELECT_ALL" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                editSelectAllItem.setText(loc.getString( "TEXT_SELECT_ALL" ));
            }
        });
        editSelectAllItem.setMnemonic( KeyEvent.VK_S );

        // This select-all listener is shared by the menu item and the popup menu.
        ActionListener editSelectAllListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                itemTable.selectAll();
            }
        };
        editSelectAllItem.addActionListener( editSelectAllListener );
        editSelectAllItem.setBackground( MENU_COLOR );

        JMenuItem editClearSelectionItem = new JMenuItem( loc.getString( "TEXT_CLEAR_SELECTION" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                editClearSelectionItem.setText(loc.getString( "TEXT_CLEAR_SELECTION" ));
            }
        });
        editClearSelectionItem.setMnemonic( KeyEvent.VK_C );

        // This clear-selection listener is shared by the menu item and the popup menu; it empties
        // the selection and leaves the project untouched.
        ActionListener editClearSelectionListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                itemTable.getSelectionModel().clearSelection();
            }
        };
        editClearSelectionItem.addActionListener( editClearSelectionListener );
        editClearSelectionItem.setBackground( MENU_COLOR );

        JMenu editMenu = new JMenu( loc.getString( "TEXT_EDIT" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                editMenu.setText(loc.getString( "TEXT_EDIT" ));
            }
        });
        editMenu.setMnemonic( KeyEvent.VK_E );
        editMenu.add( editSelectAllItem );
        editMenu.add( editClearSelectionItem );
        editMenu.setBackground( BACKGROUND_COLOR );

        // "Convert" group of menu
        JMenuItem convertRunItem = new JMenuItem( loc.getString( "TEXT_PERFORM_CONVERSION" ),
                GUIUtils.loadImageIcon( "menu/convert.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                convertRunItem.setText(loc.getString( "TEXT_PERFORM_CONVERSION" ));
            }
        });
        convertRunItem.setMnemonic( KeyEvent.VK_P );

        // This run listener is shared by the menu item and the tool-bar button. An empty project
        // is reported with a warning. Otherwise conversion starts only if none is already running,
        // and project.convert receives this frame.
        ActionListener convertRunListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                if ( project.isEmpty() ) {
                    JOptionPane.showMessageDialog( cp, loc.getString("TEXT_PROJECT_IS_EMPTY_ADD_FILES" ),
                            loc.getString("TEXT_PROJECT_IS_EMPTY" ), JOptionPane.WARNING_MESSAGE );
                } else if ( !project.isConversionRunning() ) {
                    project.convert(Converter.this);
                }
            }
        };
        convertRunItem.addActionListener( convertRunListener );
        convertRunItem.setBackground( MENU_COLOR );

        JMenuItem convertOptionsItem = new JMenuItem( loc.getString( "TEXT_OPTIONS" ) + "...",
                GUIUtils.loadImageIcon( "menu/options.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                convertOptionsItem.setText(loc.getString( "TEXT_OPTIONS" ) + "...");
            }
        });
        convertOptionsItem.setMnemonic( KeyEvent.VK_O );

        // This options listener is shared by the menu item and the tool-bar button. The dialog
        // opens on the project's current options. Only when getResult returns 1 are the dialog's
        // options copied into the project; any other result leaves the project's options as they
        // were.
        ActionListener convertOptionsListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                if (!project.isConversionRunning()) {
                    OptionsDialog dialog = new OptionsDialog(Converter.this, project.getOptions());
                    dialog.setVisible(true);
                    if (dialog.getResult() == 1) {
                        project.setOptions(dialog.getOptions());
                    }
                }
            }
        };
        convertOptionsItem.addActionListener( convertOptionsListener );
        convertOptionsItem.setBackground( MENU_COLOR );

        JMenuItem loadOptionsItem = new JMenuItem( loc.getString( "TEXT_LOAD_OPTIONS" ) + "..." );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                loadOptionsItem.setText(loc.getString( "TEXT_LOAD_OPTIONS" ) + "...");
            }
        });
        loadOptionsItem.setMnemonic( KeyEvent.VK_L );
        // Loads a whole configuration from a chosen options file through loadConfig. That call
        // re-publishes the codec system properties and replaces the project's options. The chooser
        // starts in the canonical form of the working directory instead of the remembered
        // directory.
        loadOptionsItem.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent ae ) {
                if ( !project.isConversionRunning() ) {
                    JFileChooser chooser = null;
                    try {
                        chooser = new JFileChooser( new File( (new File( "." )).getCanonicalPath() ) );
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                    // A new JFileChooser holds only the accept-all filter among its choosable
                    // filters, so removing index 0 leaves the options-file filter as the only
                    // choice.
                    chooser.removeChoosableFileFilter( chooser.getChoosableFileFilters()[0] );
                    chooser.setFileFilter( new RingtoneCreatorOptionsFilesFilter() );
                    chooser.setMultiSelectionEnabled( false );
                    chooser.setDialogTitle( loc.getString( "TEXT_SELECT_OPTIONS_FILE" ) );

                    if ( chooser.showOpenDialog( cp ) == JFileChooser.APPROVE_OPTION ) {
                        File selectedFile = chooser.getSelectedFile();
                        loadConfig(selectedFile.getPath());
                    }
                }
            }
        });
        loadOptionsItem.setBackground( MENU_COLOR );

        JMenuItem saveOptionsItem = new JMenuItem( loc.getString( "TEXT_SAVE_OPTIONS" ) + "..." );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                saveOptionsItem.setText(loc.getString( "TEXT_SAVE_OPTIONS" ) + "...");
            }
        });
        saveOptionsItem.setMnemonic( KeyEvent.VK_V );
        // Saves the current configuration to a chosen file. The chooser starts in the working
        // directory and offers the options-file filter.
        saveOptionsItem.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent ae ) {
                if ( !project.isConversionRunning() ) {
                    JFileChooser chooser = null;
                    try {
                        chooser = new JFileChooser( new File( (new File( "." )).getCanonicalPath()) );
                    } catch (IOException e) {
                    }
                    chooser.setFileFilter( new RingtoneCreatorOptionsFilesFilter() );

                    if ( chooser.showSaveDialog( cp ) == JFileChooser.APPROVE_OPTION ) {
                        File selectedFile = chooser.getSelectedFile();
                        String addition = "";
                        // The ".rco" extension is appended only when the chosen name lacks it.
                        // Example: "mytones" is saved as "mytones.rco", while "mytones.rco" is
                        // kept as is.
                        if ( !IOUtils.getFileExtension( selectedFile.getName() ).equals( "rco" ) ) {
                            addition += ".rco";
                        }
                        try {
                            // saveConfig first pulls the codec system properties and the project
                            // options into the config, so the file written holds the current
                            // state.
                            saveConfig(selectedFile.getPath() + addition);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        saveOptionsItem.setBackground( MENU_COLOR );

        JMenu convertMenu = new JMenu( loc.getString( "TEXT_CONVERT" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                convertMenu.setText(loc.getString( "TEXT_CONVERT" ));
            }
        });
        // The Convert menu holds run, then a separator, then the options editor and the load and
        // save items for options files.
        convertMenu.setMnemonic( KeyEvent.VK_C );
        convertMenu.add( convertRunItem );
        convertMenu.add( new JSeparator() );
        convertMenu.add( convertOptionsItem );
        convertMenu.add( loadOptionsItem );
        convertMenu.add( saveOptionsItem );
        convertMenu.setBackground( BACKGROUND_COLOR );

        // "Help" group of menu
        JMenuItem helpAboutItem = new JMenuItem( loc.getString( "TEXT_ABOUT" ) + "...",
                GUIUtils.loadImageIcon( "menu/about.png" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                helpAboutItem.setText(loc.getString( "TEXT_ABOUT" ) + "...");
            }
        });
        helpAboutItem.setMnemonic( KeyEvent.VK_A );

        ActionListener helpAboutListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                (new AboutDialog( Converter.this, loc )).setVisible( true );
            }
        };
        helpAboutItem.addActionListener( helpAboutListener );
        helpAboutItem.setBackground( MENU_COLOR );

        JMenuItem checkUpdateItem = new JMenuItem( loc.getString( "TEXT_CHECK_UPDATE" ) + "..." );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                checkUpdateItem.setText(loc.getString( "TEXT_CHECK_UPDATE" ) + "...");
            }
        });
        // Opens the same check-for-updates dialog that is shown on a first start. It passes the
        // message key rather than a localized string, the project's options, and empty strings for
        // both version arguments.
        checkUpdateItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {

                (new OkCancelDialog( Converter.this, loc.getString( "TEXT_CHECK_NEW_VERSION_DIALOG_TITLE" ),
                        "TEXT_CHECK_NEW_VERSION", true, loc, project.getOptions(), "", "" )).setVisible( true );
            }
        });
        checkUpdateItem.setBackground( MENU_COLOR );

        JMenu helpMenu = new JMenu( loc.getString( "TEXT_HELP" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                helpMenu.setText(loc.getString( "TEXT_HELP" ));
            }
        });
        helpMenu.setMnemonic( KeyEvent.VK_H );
        helpMenu.add( helpAboutItem );
        helpMenu.add( checkUpdateItem );
        helpMenu.setBackground( BACKGROUND_COLOR );

        // Place groups of menu to menu-bar
        JMenuBar menuBar = new JMenuBar();
        // The four menus appear in this order on the bar: File, Edit, Convert, Help.
        menuBar.add( fileMenu );
        menuBar.add( editMenu );
        menuBar.add( convertMenu );
        menuBar.add( helpMenu );
        menuBar.setBackground( BACKGROUND_COLOR );
        menuBar.setForeground( Color.RED );
        setJMenuBar( menuBar );

        // Tool-bar and its controls: buttons and pattern panel
        Insets insIcon = new Insets( 0, 0, 0, 0 );

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        toolBar.setLayout( new BorderLayout() );
        toolBar.setBackground( BACKGROUND_COLOR );
        toolBar.setBorder(BorderFactory.createLineBorder( DARK_COLOR ));
        toolBar.setMargin( insIcon );

        // A left-aligned FlowLayout with zero gaps packs the buttons tightly on the west side of
        // the tool bar.
        JPanel buttonsPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        buttonsPanel.setBackground( BACKGROUND_COLOR );

        // Each tool-bar button reuses the listener of the matching menu item, so the two paths
        // behave identically. Only the tooltip is localized, because the button shows an image and
        // no text.
        JButton fileAddButton = new JButton( GUIUtils.loadImageIcon( "toolbar/add.jpg" ) );
        fileAddButton.setPressedIcon( GUIUtils.loadImageIcon( "toolbar/add2.jpg" ) );
        fileAddButton.addActionListener( fileAddListener );
        fileAddButton.setToolTipText(loc.getString( "TEXT_ADD_FILES" ));

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileAddButton.setToolTipText(loc.getString( "TEXT_ADD_FILES" ));
            }
        });
        fileAddButton.setMargin( insIcon );
        fileAddButton.setBorder( BorderFactory.createEmptyBorder() );
        buttonsPanel.add( fileAddButton );

        JButton fileRemoveButton = new JButton( GUIUtils.loadImageIcon( "toolbar/remove.jpg" ) );
        fileRemoveButton.setPressedIcon( GUIUtils.loadImageIcon( "toolbar/remove2.jpg" ) );
        fileRemoveButton.addActionListener( fileRemoveListener );
        fileRemoveButton.setToolTipText(loc.getString( "TEXT_REMOVE_FILES" ));

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                fileRemoveButton.setToolTipText(loc.getString( "TEXT_REMOVE_FILES" ));
            }
        });
        fileRemoveButton.setMargin( insIcon );
        fileRemoveButton.setBorder( BorderFactory.createEmptyBorder() );
        buttonsPanel.add( fileRemoveButton );

        JButton convertRunButton = new JButton( GUIUtils.loadImageIcon( "toolbar/convert.jpg" ) );
        convertRunButton.setPressedIcon( GUIUtils.loadImageIcon( "toolbar/convert2.jpg" ) );
        convertRunButton.addActionListener( convertRunListener );
        convertRunButton.setToolTipText(loc.getString( "TEXT_START_CONVERSION" ));

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                convertRunButton.setToolTipText(loc.getString( "TEXT_START_CONVERSION" ));
            }
        });
        convertRunButton.setMargin( insIcon );
        convertRunButton.setBorder( BorderFactory.createEmptyBorder() );
        buttonsPanel.add( convertRunButton );

        JButton convertOptionsButton = new JButton( GUIUtils.loadImageIcon( "toolbar/options.jpg" ) );
        convertOptionsButton.setPressedIcon( GUIUtils.loadImageIcon( "toolbar/options2.jpg" ) );
        convertOptionsButton.addActionListener( convertOptionsListener );
        convertOptionsButton.setToolTipText(loc.getString( "TEXT_OPTIONS" ));

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                convertOptionsButton.setToolTipText(loc.getString( "TEXT_OPTIONS" ));
            }
        });
        convertOptionsButton.setMargin( insIcon );
        convertOptionsButton.setBorder( BorderFactory.createEmptyBorder() );
        buttonsPanel.add( convertOptionsButton );

        JButton helpAboutButton = new JButton( GUIUtils.loadImageIcon( "toolbar/about.jpg" ) );
        helpAboutButton.setPressedIcon( GUIUtils.loadImageIcon( "toolbar/about2.jpg" ) );
        helpAboutButton.addActionListener( helpAboutListener );
        helpAboutButton.setToolTipText(loc.getString( "TEXT_ABOUT_THE_PROGRAM" ));

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                helpAboutButton.setToolTipText(loc.getString( "TEXT_ABOUT_THE_PROGRAM" ));
            }
        });
        helpAboutButton.setMargin( insIcon );
        helpAboutButton.setBorder( BorderFactory.createEmptyBorder() );
        buttonsPanel.add( helpAboutButton );

        toolBar.add( buttonsPanel, BorderLayout.WEST );

        // Constructing pattern panel with the following
        // filling pattern...
        Color colors[] = {
                new Color( 123, 164, 213 ),
                new Color( 136, 173, 218 ),
                new Color( 152, 184, 224 ),
                new Color( 170, 197, 231 ),
                new Color( 188, 211, 237 ),
                new Color( 204, 222, 244 ),
                new Color( 216, 230, 249 ),
                new Color( 220, 233, 250 ),
                new Color( 220, 233, 250 )
        };

        // The nine colors run from a darker blue up to BACKGROUND_COLOR, and the last two entries
        // equal BACKGROUND_COLOR. The panel fills the middle of the tool bar between the buttons
        // and the logo.
        PatternPanel patternPanel = new PatternPanel( colors );
        patternPanel.setBorder( BorderFactory.createEmptyBorder() );
        patternPanel.setBackground( BACKGROUND_COLOR );
        toolBar.add( patternPanel, BorderLayout.CENTER );

        // The logo button sits at the east end of the tool bar and has no action listener.
        JButton logoButton = new JButton( GUIUtils.loadImageIcon( "toolbar/logo.jpg" ) );
        logoButton.setBorder( BorderFactory.createEmptyBorder() );
        logoButton.setMargin( insIcon );
        toolBar.add( logoButton, BorderLayout.EAST );

        panel.add( toolBar, BorderLayout.NORTH );

        // Finally, center panel - table with list of items
        Image iCenterImage = (new ImageIcon(ClassLoader.getSystemResource( "resources/images/use.png" ))).getImage();
        // The image is loaded through the system class loader from the "resources/images" path.
        // The panel draws it behind the project table, using BACKGROUND_COLOR as its fill color.
        itemPanel = new BackgroundImagePanel( new BorderLayout(), iCenterImage, BACKGROUND_COLOR );

        // The model reads the project live on every call, so revalidating the table is enough to
        // show added or removed items.
        itemTable = new JTable( new ItemTableModel() );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                // Column headers come from the localizer only when the table asks the model for
                // them. Installing a new model on a locale change makes the table rebuild its
                // columns, so the headers pick up the new language.
                itemTable.setModel(new ItemTableModel());
            }
        });

        JScrollPane scrollPane = new JScrollPane(itemTable);
        // The scroll pane and its viewport are made non-opaque so the background image of
        // itemPanel shows through around and behind the rows.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // Every column of the model reports String.class, so this wrapper replaces rendering for
        // all cells. The table's previous default renderer is kept inside it and still does the
        // base rendering.
        ItemTableCellRenderer oldRenderer = new ItemTableCellRenderer(
                itemTable.getDefaultRenderer( String.class ) );
        itemTable.setDefaultRenderer( String.class, oldRenderer );
        itemTable.getTableHeader().setBackground(MENU_COLOR);

        // A right or middle click selects the row under the pointer only if it is not already
        // selected, so a multi-row selection survives the click. The popup is rebuilt on each
        // click from the current localizer, so it needs no locale listener. Its entries reuse the
        // menu listeners.
        itemTable.addMouseListener( new MouseAdapter() {
            public void mousePressed( MouseEvent me ) {
                if ( me.getButton() == MouseEvent.BUTTON3 || me.getButton() == MouseEvent.BUTTON2 ) {
                    int index = itemTable.rowAtPoint( me.getPoint() );
                    if ( !itemTable.isRowSelected( index ) ) {
                        itemTable.getSelectionModel().setSelectionInterval( index, index);
                    }

                    JPopupMenu pm = new JPopupMenu();
                    JMenuItem tempItem = new JMenuItem( loc.getString( "TEXT_ADD_TO_PROJECT" )  + "..." );
                    tempItem.addActionListener( fileAddListener );
                    pm.add( tempItem );

                    tempItem = new JMenuItem( loc.getString( "TEXT_REMOVE_FROM_PROJECT" ) );
                    tempItem.addActionListener( fileRemoveListener );
                    pm.add( tempItem );

                    tempItem = new JMenuItem( loc.getString( "TEXT_SELECT_ALL" ) );
                    tempItem.addActionListener( editSelectAllListener );
                    pm.add( tempItem );

                    tempItem = new JMenuItem( loc.getString( "TEXT_CLEAR_SELECTION" ) );
                    tempItem.addActionListener( editClearSelectionListener );
                    pm.add( tempItem );

                    pm.show( itemTable, me.getX(), me.getY() );
                }
            }
        });

        // The border title is registered for locale changes like the other labels, since the
        // border is created once and kept.
        TitledBorder itemsTableBorder = new TitledBorder( new LineBorder( DARK_COLOR ), loc.getString( "TEXT_PROJECT_ITEMS" ) );

        loc.addLocaleChangeListener(new Localizer.LocaleChangeListener() {
            public void localeChanged(Locale oldLocale, Locale newLocale) {
                itemsTableBorder.setTitle(loc.getString( "TEXT_PROJECT_ITEMS" ));
            }
        });
        scrollPane.setBorder( itemsTableBorder );
        itemPanel.add(scrollPane);

        panel.add( itemPanel, BorderLayout.CENTER );

        cp.add(panel, BorderLayout.CENTER);

        // pack sizes the frame from getPreferredSize, which this class overrides to a fixed 700 by
        // 520, so the size does not depend on the contents.
        pack();

        // Centering comes after pack because it needs the frame's final size.
        GUIUtils.centerWindow( this, null );

        // Closing the window saves the config with a null file argument, reports a failure in a
        // dialog, and then exits the JVM whether or not the save succeeded.
        addWindowListener(new WindowAdapter() {
            public void windowClosing( WindowEvent winevent ) {
                    try {
                        saveConfig(null);
                    } catch (IOException e) {
                        logger.warning("Error saving config file on main window close");
                        JOptionPane.showMessageDialog( cp, e.getMessage(),
                                loc.getString("TEXT_ERROR"), JOptionPane.ERROR_MESSAGE);
                    }
                dispose();
                System.exit( 0 );
            }
        });

        // The evaluation notice appears only when the version string contains "EVALUATION".
        if (Ringtone.getVersion().indexOf("EVALUATION") != -1) {
            (new EvaluationDialog( this, loc )).setVisible( true );
        }

        String thisVersionOnServer;
        // Update checks at startup follow three cases. On a first start the check-for-updates
        // dialog is shown. Otherwise, once more than CHECK_UPDATE_PERIOD milliseconds, one day,
        // have passed since the stored last request, the server is asked only if the check-update
        // flag is set. If less time has passed, nothing happens.
        if (config.getOptions().isApplicationStartsFirstTimeFlag()) {
            (new OkCancelDialog( Converter.this, loc.getString( "TEXT_CHECK_NEW_VERSION_DIALOG_TITLE" ),
                    "TEXT_CHECK_NEW_VERSION", true, loc, config.getOptions(), "", "" )).setVisible( true );
        } else if (System.currentTimeMillis() - config.getOptions().getLastDateRequestToServer().getTime() > CHECK_UPDATE_PERIOD) {
            if (config.getOptions().isCheckUpdateFlag()) {
                String lastVersionOnServer = config.getOptions().getLastVersionOnServer();
                try {
                    // The server's reply is read whole and trimmed to get its version string. HTTP
                    // connections are then disconnected, while other connection types are left as
                    // they are.
                    URL url = new URL(LATEST_VERSION_FILE_URL);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    thisVersionOnServer = new String(IOUtils.getStreamContents(urlConnection.getInputStream())).trim();
                    if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection)urlConnection).disconnect();
                    }
                    // The fetched version and the current time are stored only after a successful
                    // read, so a failed request leaves the last-request date unchanged and the
                    // check is tried again on the next start.
                    config.getOptions().setLastVersionOnServer(thisVersionOnServer);
                    Calendar cal = Calendar.getInstance();
                    config.getOptions().setLastDateRequestToServer(new Date(cal.getTimeInMillis()));
                    // A version is offered only when it differs from the one stored by the
                    // previous check, and only when its integer form exceeds that of the local
                    // "version.build" string. Example: if the server still reports the version
                    // seen last time, no dialog appears, even when it is newer than the installed
                    // one.
                    if (!lastVersionOnServer.equals(thisVersionOnServer)) {
                        String pVersion = Version.getVersion( "rtcreator" ) + "." + Version.getBuild( "rtcreator" );
                        if (Version.getIntegerRepresentation(thisVersionOnServer) > Version.getIntegerRepresentation(pVersion)) {
                            (new OkCancelDialog( Converter.this, loc.getString( "TEXT_UPGRADE_NEW_VERSION_DIALOG_TITLE" ),
                                    "TEXT_UPGRADE_NEW_VERSION", true, loc, config.getOptions(), thisVersionOnServer, pVersion)).setVisible( true );
                        }
                    }
                } catch (MalformedURLException e) {
                    // ignored
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * This fixed size is what pack applies to the frame, whatever the components' own preferred
     * sizes are.
     */
    public Dimension getPreferredSize() {
        return new Dimension(700, 520);
    }

    /**
     * Gets the Config from Config.getConfig and loads it from the given file; the startup call
     * passes null. For each of the formats mp3, amr, amrwb, qcp and aac it publishes an encoder
     * name and path under "rtc.converter.<format>" and a decoder name and path under
     * "rtc.parser.<format>", twenty system properties in all. It then hands the config's options
     * to the project.
     */
    private void loadConfig(String file) {
        config = Config.getConfig();
        config.load(file);

        // System.setProperty rejects null values, so each configured name and path must be
        // non-null when this runs.
        System.setProperty("rtc.converter.mp3.name", config.getMp3EncoderName());
        System.setProperty("rtc.converter.mp3.path", config.getMp3EncoderPath());

        System.setProperty("rtc.parser.mp3.name", config.getMp3DecoderName());
        System.setProperty("rtc.parser.mp3.path", config.getMp3DecoderPath());

        System.setProperty("rtc.converter.amr.name", config.getAmrEncoderName());
        System.setProperty("rtc.converter.amr.path", config.getAmrEncoderPath());

        System.setProperty("rtc.parser.amr.name", config.getAmrDecoderName());
        System.setProperty("rtc.parser.amr.path", config.getAmrDecoderPath());

        System.setProperty("rtc.converter.amrwb.name", config.getAmrWbEncoderName());
        System.setProperty("rtc.converter.amrwb.path", config.getAmrWbEncoderPath());

        System.setProperty("rtc.parser.amrwb.name", config.getAmrWbDecoderName());
        System.setProperty("rtc.parser.amrwb.path", config.getAmrWbDecoderPath());

        System.setProperty("rtc.converter.qcp.name", config.getQcpEncoderName());
        System.setProperty("rtc.converter.qcp.path", config.getQcpEncoderPath());

        System.setProperty("rtc.parser.qcp.name", config.getQcpDecoderName());
        System.setProperty("rtc.parser.qcp.path", config.getQcpDecoderPath());

        System.setProperty("rtc.converter.aac.name", config.getAacEncoderName());
        System.setProperty("rtc.converter.aac.path", config.getAacEncoderPath());

        System.setProperty("rtc.parser.aac.name", config.getAacDecoderName());
        System.setProperty("rtc.parser.aac.path", config.getAacDecoderPath());

        // The project takes the loaded options last, which is why the constructor reads the
        // localizer from the project only after this method has run.
        project.setOptions(config.getOptions());
    }

    /**
     * Mirrors loadConfig in reverse. It reads the same twenty system properties back into the
     * config, so any later change made to those properties is what gets persisted. It then copies
     * the project's options and saves to the given file. Callers catch the IOException it
     * declares.
     */
    private void saveConfig(String file) throws IOException {
        config.setMp3EncoderName(System.getProperty("rtc.converter.mp3.name"));
        config.setMp3EncoderPath(System.getProperty("rtc.converter.mp3.path"));

        config.setMp3DecoderName(System.getProperty("rtc.parser.mp3.name"));
        config.setMp3DecoderPath(System.getProperty("rtc.parser.mp3.path"));

        config.setAmrEncoderName(System.getProperty("rtc.converter.amr.name"));
        config.setAmrEncoderPath(System.getProperty("rtc.converter.amr.path"));

        config.setAmrDecoderName(System.getProperty("rtc.parser.amr.name"));
        config.setAmrDecoderPath(System.getProperty("rtc.parser.amr.path"));

        config.setAmrWbEncoderName(System.getProperty("rtc.converter.amrwb.name"));
        config.setAmrWbEncoderPath(System.getProperty("rtc.converter.amrwb.path"));

        config.setAmrWbDecoderName(System.getProperty("rtc.parser.amrwb.name"));
        config.setAmrWbDecoderPath(System.getProperty("rtc.parser.amrwb.path"));

        config.setQcpEncoderName(System.getProperty("rtc.converter.qcp.name"));
        config.setQcpEncoderPath(System.getProperty("rtc.converter.qcp.path"));

        config.setQcpDecoderName(System.getProperty("rtc.parser.qcp.name"));
        config.setQcpDecoderPath(System.getProperty("rtc.parser.qcp.path"));

        config.setAacEncoderName(System.getProperty("rtc.converter.aac.name"));
        config.setAacEncoderPath(System.getProperty("rtc.converter.aac.path"));

        config.setAacDecoderName(System.getProperty("rtc.parser.aac.name"));
        config.setAacDecoderPath(System.getProperty("rtc.parser.aac.path"));


        // The project's options are copied in just before saving, so edits accepted in the options
        // dialog are written out.
        config.setOptions(project.getOptions());
        config.save(file);
    }

    /**
     * The constructor opens its startup dialogs (evaluation, update check) before this setVisible
     * call shows the main window.
     */
    public static void main( String args[] ) {
        new Converter().setVisible( true );
    }

    /**
     * A table model that holds no data of its own. Each call reads the shared project, so its row
     * count and cells always match the project's current items.
     */
    public class ItemTableModel extends AbstractTableModel {
        public int getRowCount() {
            return project.getItemCount();
        }

        public int getColumnCount() {
            return 6;
        }

        /**
         * Columns 0 to 5 map to the item's type, display name, title, display size, display
         * duration and channel count. Any other column index yields an empty string.
         */
        public Object getValueAt( int row, int column ) {
            ConversionItem tempItem = project.getItem( row );
            switch (column) {
                case 0:
                    return tempItem.getType();
                case 1:
                    return tempItem.getDisplayName();
                case 2:
                    return tempItem.getTitle();
                case 3:
                    return tempItem.getDisplaySize();
                case 4:
                    return tempItem.getDisplayDuration();
                case 5:
                    return tempItem.getDisplayChannels();
            }
            return "";
        }

        public String getColumnName(int column) {
            // The localizer is looked up from the project's options on every call, so headers
            // follow both locale switches and replaced options.
            Localizer loc = project.getOptions().getLocalizer();
            String result = "";
            switch (column) {
                case 0:
                    result = loc.getString( "TEXT_TYPE" );
                    break;
                case 1:
                    result = loc.getString( "TEXT_NAME" );
                    break;
                case 2:
                    result = loc.getString( "TEXT_TITLE" );
                    break;
                case 3:
                    result = loc.getString( "TEXT_SIZE" );
                    break;
                case 4:
                    result = loc.getString( "TEXT_DURATION" );
                    break;
                case 5:
                    result = loc.getString( "TEXT_CHANNELS" );
                    break;
            }
            return result;
        }

        /**
         * Only the Title column, index 2, can be edited, and only for rows whose item is a
         * FileItem.
         */
        public boolean isCellEditable(int row, int column) {
            ConversionItem currentItem = project.getItem( row );
            return (column == 2 && currentItem instanceof FileItem);
        }

        /**
         * Every column reports String, which routes all cells through the renderer registered for
         * String.class in the constructor.
         */
        public Class getColumnClass(int i) {
            return String.class;
        }

        /**
         * AbstractTableModel's own setValueAt does nothing, so the edit is stored only through the
         * item's setTitle. The cast expects the editor to deliver a String.
         */
        public void setValueAt(Object object, int row, int column) {
            super.setValueAt( object, row, column );
            if (column == 2) {
                project.getItem(row).setTitle( (String) object );
            }
        }
    }

    /**
     * Colors each cell's text by the format of the row's item and shows directory rows in bold.
     * The actual rendering is done by the wrapped default renderer.
     */
    private class ItemTableCellRenderer implements TableCellRenderer {
        TableCellRenderer oldRenderer;
        /**
         * Maps a format string to its text color; it is filled once in the constructor and only
         * read afterwards.
         */
        Map formatColors = new HashMap();

        public ItemTableCellRenderer(TableCellRenderer oldRenderer) {
            this.oldRenderer = oldRenderer;

            // Input formats are laid out on a grid of winNum = ceil(sqrt(n)) columns and rows =
            // ceil(n / winNum) rows. Green steps with the column and blue with the row, so both
            // stay below 200 and red is always 0. Example: with n = 7, winNum = 3 and rows = 3, so
            // format 4 gets green (4 % 3) * 66 = 66 and blue (4 / 3) * 66 = 66.
            RingtoneType [] rtArray = RingtoneTypes.getInputTypes();
            int winNum = (int) Math.ceil(Math.sqrt(rtArray.length));
            int rows = ((rtArray.length-1)/ winNum + 1);
            int count = 0;
            for (int i = 0; i < rtArray.length; i++) {
                formatColors.put(rtArray[i].getFormat(),
                        new Color(0, (i % winNum) * (200/ winNum),
                                ((count/ winNum) * (200/ rows))));
                count++;
            }

            // These two keys are added after the input formats, so they win if any input type
            // reports the same format string.
            formatColors.put( "UNKNOWN", Color.RED );
            formatColors.put( "DIR", Color.BLUE );
        }

        /**
         * The wrapped renderer draws the cell first. The format color and the bold font for "DIR"
         * rows are applied only when the cell is neither selected nor focused, which keeps the
         * normal selection colors. A format with no entry in the map gets a null foreground.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            Component returnComponent = oldRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            if (!isSelected && !hasFocus) {
                returnComponent.setForeground( (Color) formatColors.get( project.getItem( row ).getFormat() ) );
                if (project.getItem( row ).getFormat().equals( "DIR" )) {
                    returnComponent.setFont( returnComponent.getFont().deriveFont( Font.BOLD ) );
                }
            }
            return returnComponent;
        }
    }

    /**
     * Accepts directories, so the user can browse into them, and files whose extension is "rco" in
     * any letter case.
     */
    public class RingtoneCreatorOptionsFilesFilter extends FileFilter {
        public boolean accept(File f) {
            if (f.isDirectory()) return true;
            if (IOUtils.getFileExtension(f).toLowerCase().equals("rco")) return true;
            return false;
        }

        public String getDescription() {
            return "Ringtone Creator options files";
        }
    }
}
