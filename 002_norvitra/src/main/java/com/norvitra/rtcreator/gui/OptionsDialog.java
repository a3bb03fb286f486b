package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.codecs.AACConverter;
import com.norvitra.rtcreator.codecs.AACParser;
import com.norvitra.rtcreator.codecs.AMRConverter;
import com.norvitra.rtcreator.codecs.AMRParser;
import com.norvitra.rtcreator.codecs.AMRWBConverter;
import com.norvitra.rtcreator.codecs.AMRWBParser;
import com.norvitra.rtcreator.codecs.MP3Converter;
import com.norvitra.rtcreator.codecs.MP3Parser;
import com.norvitra.rtcreator.codecs.QCPConverter;
import com.norvitra.rtcreator.codecs.QCPParser;
import com.norvitra.rtcreator.plugins.ConversionStrategyPlugin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Dialog which allows user to set conversion options.
 */
public class OptionsDialog extends JDialog {
	/** Result which returns if OK button is pressed */
	public static final int OK = 1;
	/** Result which returns if Cancel button is pressed */
	public static final int CANCEL = 0;
	
	/** Conversion options */
	ConversionOptions options;
	/** Dialog result */
	int result;
	/** Content panel */
	Container cp;
	/** Text field showing default output path */
	JTextField pathText;
	/** Text field showing name of zip archive */
	JTextField archiveNameText;
	/** Browse button allowing to change default output path */
	JButton browsePathButton;
	/** Vibratones check box */
	JCheckBox cbVibratones;
	/** Volume check box */
	JCheckBox cbVolume;
	/** Volume text field */
	JTextField volumeTextField;
	/** Currently choosed localization */
	Locale currentLocale;
	/** "None" option */
	private final String NONE = "------";
	/** Codec system property values as they were before this dialog changed them */
	private Map savedCodecProperties = new HashMap();
	
	/**
	 * Constructs dialog with specified parent component and conversion options.
	 * @param parent parent component
	 * @param options conversion options
	 * @throws HeadlessException if the GraphicsEnvironment.isHeadless method returns true
	 */
	public OptionsDialog(Frame parent, ConversionOptions options) throws HeadlessException {
		// Delegates with the localized title and modal set to true, so setVisible blocks the
		// caller until OK or Cancel disposes the dialog.
		this(parent, options.getString("TEXT_OPTIONS"), true, options);
	}
	
	/**
	 * Constructs dialog with specified parent component, title, modality and conversion options.
	 * @param parent parent component
	 * @param title dialog's title
	 * @param modal modality
	 * @param options conversion options
	 * @throws HeadlessException if the GraphicsEnvironment.isHeadless method returns true
	 */
	public OptionsDialog(Frame parent, String title, boolean modal, ConversionOptions options) 
		throws HeadlessException {
		super(parent, title, modal);
		// Every edit goes to this clone and the passed object keeps its values, so a caller that
		// wants the changes must take them from getOptions. The result field starts at 0, which
		// equals CANCEL, so the dialog reports CANCEL unless OK is pressed.
		this.options = (ConversionOptions)options.clone();
		// currentLocale holds the language picked in the combo box and reaches the localizer only
		// when OK is pressed.
		currentLocale = this.options.getLocalizer().getCurrentLocale();
		
		cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.setBackground(Converter.DARK_COLOR);
		// UIManager.put changes a look-and-feel default shared by the whole application, so every
		// tabbed pane created after this point, not only these tabs, paints its selected tab in
		// the background colour.
		UIManager.put("TabbedPane.selected", Converter.BACKGROUND_COLOR);		
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBackground(Converter.DARK_COLOR);		

		final RingtoneType[] types = this.options.getTypes();
		final int COLUMN_COUNT = 3;
		// ROW_COUNT is the ceiling of types.length / COLUMN_COUNT: 7 types give (7-1)/3+1 = 3
		// rows, 6 types give 5/3+1 = 2. With no types, -1/3 truncates to 0 and the grid still gets
		// 1 row.
		final int ROW_COUNT = (types.length - 1) / COLUMN_COUNT + 1;
		final JPanel checkPanel = new JPanel(new GridLayout(ROW_COUNT, COLUMN_COUNT));
		checkPanel.setBackground(Converter.BACKGROUND_COLOR);
		// Both arrays are filled in the order cells are placed in the grid (index i), while each
		// check box's model and listener are bound to the type index j; a formatButton slot stays
		// null when its type has no options.
		final JCheckBox[] formatBox = new JCheckBox[types.length];
		final JButton[] formatButton = new JButton[types.length];
		// GridLayout fills row by row, but j walks the types column by column: it jumps by
		// ROW_COUNT and, once past the end, wraps to the start of the next row. For 7 types and 3
		// rows j takes 0, 3, 6, then 9 wraps to 1, then 4, then 7 wraps to 2 after a filler cell,
		// then 5, so the columns show types {0,1,2}, {3,4,5} and {6}.
		for (int i = 0, j = -ROW_COUNT; i < types.length; ++i) {
			j += ROW_COUNT;			
			if (j >= types.length) {
				// A filler panel is added when the wrap happens in the middle of a grid row,
				// leaving the rest of that row blank so the next type starts the following row;
				// with 7 types the wrap at i=5 fills the third cell of the second row.
				if (i%COLUMN_COUNT != 0) {
					JPanel panel = new JPanel();
					panel.setBackground(Converter.BACKGROUND_COLOR);
					checkPanel.add(panel);
				}
				// The overshoot keeps the row just finished, so j%ROW_COUNT is that row and +1
				// moves to the next row of the first column; for example j=9 with 3 rows becomes
				// 9%3+1 = 1.
				j = (j%ROW_COUNT) + 1;				
			}
			(formatBox[i] = new JCheckBox(types[j].getDisplayName(), 
				this.options.isOutputFormatUsed(j))).addActionListener(
				new FormatCheckListener(j));
			(formatBox[i]).setModel(new FormatCheckBoxModel(j));
			(formatBox[i]).setBackground(Converter.BACKGROUND_COLOR);
			// The check box built just above takes its selected state from FormatCheckBoxModel,
			// which asks the options each time, so the flag given to its constructor only matters
			// until setModel. The FormatCheckListener added before setModel stays registered,
			// because action listeners belong to the button, not the model.
			JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
			checkBoxPanel.setBackground(Converter.BACKGROUND_COLOR);		
			checkBoxPanel.add(formatBox[i]);
			// Only types that expose at least one option get the small edit button; the others
			// leave their formatButton slot null, which every refresh loop below checks before
			// calling updateUI.
			if (types[j].getOptionCount() > 0) {
				// At this point the check box has exactly one action listener, the
				// FormatCheckListener added above, so index 0 is that listener; linking the button
				// lets the listener repaint it whenever the format is toggled.
				formatButton[i] = new FormatOptionsButton(j);
				((FormatCheckListener)formatBox[i].getActionListeners()[0]).
					setButton(formatButton[i]);
				formatButton[i].setMargin(new Insets(0, 0, 0, 0));
				formatButton[i].setBorder(
					BorderFactory.createLineBorder(Converter.DARK_COLOR));
				// FormatButtonModel reports the button enabled only while its format is both used
				// and enabled, so the button greys out as soon as its check box is cleared.
				formatButton[i].setModel(new FormatButtonModel(j));
				formatButton[i].setBackground(Converter.BACKGROUND_COLOR);
				formatButton[i].setToolTipText(
					this.options.getString("TEXT_EDIT_FORMAT_OPTIONS"));
				checkBoxPanel.add(formatButton[i]);
			}
			checkPanel.add(checkBoxPanel);			
		}
		JPanel outputFormatsAttaches = new JPanel(new FlowLayout(FlowLayout.CENTER));
		outputFormatsAttaches.setBackground(Converter.BACKGROUND_COLOR);
		
		JButton outputFormatsSelectAll = new JButton(
			this.options.getString("TEXT_SELECT_ALL"), 
			GUIUtils.loadImageIcon("options/select.png"));
		outputFormatsSelectAll.setBackground(Converter.BACKGROUND_COLOR);
		// Select All copies the format flags and the vibration flag before changing anything, so
		// that a cancelled vibration prompt can restore the exact earlier selection.
		outputFormatsSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean[] oldOutputFormats = new boolean[OptionsDialog.this.options.getOutputFormats().length];
				System.arraycopy(OptionsDialog.this.options.getOutputFormats(), 0, oldOutputFormats, 0, 
					OptionsDialog.this.options.getOutputFormats().length);
				boolean oldVibratones = OptionsDialog.this.options.isVibratones();
				// Marks every format used, then calls updateUI on each box and button so their
				// options-backed models are read again and the new state is painted.
				for (int i = 0; i < OptionsDialog.this.options.getTypes().length; ++i) {
					OptionsDialog.this.options.setOutputFormatUsed(i, true);
					formatBox[i].updateUI();
					if (formatButton[i] != null) formatButton[i].updateUI();
				}
				// getFormatsWithoutVibration returns an empty string when no selected format
				// conflicts, so the prompt appears only when vibration is on and at least one
				// conflicting format is now selected.
				String warningMessage = OptionsDialog.this.getFormatsWithoutVibration();
				if (OptionsDialog.this.options.isVibratones() && 
					warningMessage.length() != 0) {
					// createConfirmMessageDialog applies Yes (drop the conflicting formats, keep
					// vibration) and No (vibration off, keep all formats) by itself; only Cancel
					// or closing returns CLOSED_OPTION, and then this handler puts back the saved
					// formats and vibration flag and resyncs the vibration check box.
					if (OptionsDialog.this.createConfirmMessageDialog(warningMessage  + 
						"Do you want to exclude shown formats?\n", "Select choice", 
						formatBox) == JOptionPane.CLOSED_OPTION) {
						OptionsDialog.this.options.setOutputFormats(oldOutputFormats);
						OptionsDialog.this.options.setVibratones(oldVibratones);
						OptionsDialog.this.cbVibratones.setSelected(oldVibratones);
						OptionsDialog.this.cbVibratones.updateUI();
					}
					// Repaints the whole grid after the prompt, since a Yes answer may have
					// cleared several formats at once.
					checkPanel.updateUI();
				}
			}
		});
		outputFormatsSelectAll.setToolTipText(this.options.getString(
			"TEXT_SELECT_ALL_OUTPUT_FORMATS"));
		outputFormatsAttaches.add(outputFormatsSelectAll);
		
		JButton outputFormatsClearAll = new JButton(
			this.options.getString("TEXT_CLEAR_ALL"), 
			GUIUtils.loadImageIcon("options/clear.png"));
		outputFormatsClearAll.setBackground(Converter.BACKGROUND_COLOR);
		outputFormatsClearAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clear All turns every format off and needs no vibration prompt, since an empty
				// selection cannot conflict with vibration.
				for (int i = 0; i < OptionsDialog.this.options.getTypes().length; ++i) {
					OptionsDialog.this.options.setOutputFormatUsed(i, false);
					formatBox[i].updateUI();
					if (formatButton[i] != null) formatButton[i].updateUI();
				}
			}
		});
		outputFormatsClearAll.setToolTipText(this.options.getString(
			"TEXT_DESELECT_ALL_OUTPUT_FORMATS"));
		outputFormatsAttaches.add(outputFormatsClearAll);

		// The note-based and PCM shortcut buttons are offered only when
		// Environment.getConverterOutput() is not 1.
		if (Environment.getConverterOutput() != 1) {
			JButton outputFormatsSelectNoteBased = new JButton(
				this.options.getString("TEXT_NOTE_BASED_RINGTONES"), 
				GUIUtils.loadImageIcon("options/note.png"));
			outputFormatsSelectNoteBased.setBackground(Converter.BACKGROUND_COLOR);
			// Same snapshot-and-restore pattern as Select All, but the selection becomes exactly
			// the types whose isNoteBased() is true, replacing whatever was chosen before.
			outputFormatsSelectNoteBased.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean[] oldOutputFormats = new boolean[OptionsDialog.this.options.getOutputFormats().length];
					System.arraycopy(OptionsDialog.this.options.getOutputFormats(), 0, oldOutputFormats, 0, 
						OptionsDialog.this.options.getOutputFormats().length);
					boolean oldVibratones = OptionsDialog.this.options.isVibratones();
					RingtoneType[] types = OptionsDialog.this.options.getTypes();
					for (int i = 0; i < types.length; ++i) {
						OptionsDialog.this.options.setOutputFormatUsed(i, types[i].isNoteBased());
						formatBox[i].updateUI();
						if (formatButton[i] != null) formatButton[i].updateUI();
					}
					// With vibration on, the shared Yes/No/Cancel prompt decides between dropping
					// formats without vibration, turning vibration off, or restoring the saved
					// state.
					if (OptionsDialog.this.options.isVibratones()) {
						if (OptionsDialog.this.createConfirmMessageDialog(
							OptionsDialog.this.getFormatsWithoutVibration() + 
							"Do you want to exclude these formats?\n", 		
							"Select choice", formatBox) == JOptionPane.CLOSED_OPTION) {
							OptionsDialog.this.options.setOutputFormats(oldOutputFormats);
							OptionsDialog.this.options.setVibratones(oldVibratones);
							OptionsDialog.this.cbVibratones.setSelected(oldVibratones);
							OptionsDialog.this.cbVibratones.updateUI();
						}
						checkPanel.updateUI();
					}
				}
			});
			outputFormatsSelectNoteBased.setToolTipText(this.options.getString(
				"TEXT_SELECT_NOTE_BASED_RINGTONES"));
			outputFormatsAttaches.add(outputFormatsSelectNoteBased);
	
			JButton outputFormatsSelectWaveBased = new JButton(
				this.options.getString("TEXT_PCM_RINGTONES"), 
				GUIUtils.loadImageIcon("options/pcm.png"));
			outputFormatsSelectWaveBased.setBackground(Converter.BACKGROUND_COLOR);
			// Identical to the note-based handler except that the selection becomes the types
			// whose isWaveBased() is true.
			outputFormatsSelectWaveBased.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean[] oldOutputFormats = new boolean[OptionsDialog.this.options.getOutputFormats().length];
					System.arraycopy(OptionsDialog.this.options.getOutputFormats(), 0, oldOutputFormats, 0, 
						OptionsDialog.this.options.getOutputFormats().length);
					boolean oldVibratones = OptionsDialog.this.options.isVibratones();
					RingtoneType[] types = OptionsDialog.this.options.getTypes();
					for (int i = 0; i < types.length; ++i) {
						OptionsDialog.this.options.setOutputFormatUsed(i, types[i].isWaveBased());
						formatBox[i].updateUI();
						if (formatButton[i] != null) formatButton[i].updateUI();
					}
					if (OptionsDialog.this.options.isVibratones()) {
						if (OptionsDialog.this.createConfirmMessageDialog(
							OptionsDialog.this.getFormatsWithoutVibration() + 
							"Do you want to exclude these formats?\n", 
							"Select choice", formatBox) == JOptionPane.CLOSED_OPTION) {
							OptionsDialog.this.options.setOutputFormats(oldOutputFormats);
							OptionsDialog.this.options.setVibratones(oldVibratones);
							OptionsDialog.this.cbVibratones.setSelected(oldVibratones);
							OptionsDialog.this.cbVibratones.updateUI();
						}
						checkPanel.updateUI();
					}					
				}
			});
			outputFormatsSelectWaveBased.setToolTipText(this.options.getString(
				"TEXT_PCM_FORMATS"));
			outputFormatsAttaches.add(outputFormatsSelectWaveBased);
			
		}
		
		JPanel outputFormatsPanel = new JPanel(new BorderLayout());
		outputFormatsPanel.setBackground(Converter.BACKGROUND_COLOR);		
		outputFormatsPanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_OUTPUT_FORMATS")));
		outputFormatsPanel.add(checkPanel, BorderLayout.CENTER);
		outputFormatsPanel.add(outputFormatsAttaches, BorderLayout.SOUTH);				
		// Tabs are added in a fixed order (formats, project, limitations, codecs, interface, then
		// plugins), and setToolTipTextAt below addresses them by those positions, so inserting a
		// tab means shifting those indices.
		tabs.add(this.options.getString("TEXT_OUTPUT_FORMATS"), outputFormatsPanel);
				
		JPanel projectPanel = new JPanel(new GridLayout(4, 1));
		projectPanel.setBackground(Converter.BACKGROUND_COLOR);		
		JPanel outputPathPanel = new JPanel(new GridLayout(2, 1));
		outputPathPanel.setBackground(Converter.BACKGROUND_COLOR);		
		outputPathPanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_OUTPUT_PATH")));		
		JPanel outputPanel = new JPanel(new GridLayout(1, 3));
		outputPanel.setBackground(Converter.BACKGROUND_COLOR);		
		final JCheckBox cbSameFolder = new JCheckBox(
			this.options.getString("TEXT_SAME_FOLDER"),
			this.options.isTargetSameFolder());
		// When checked, the output path is set aside by disabling both the path field and its
		// browse button; unchecking enables them again. The option itself follows the check box
		// state.
		cbSameFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JCheckBox)e.getSource()).isSelected()) {
					browsePathButton.setEnabled(false);
					pathText.setEnabled(false);
					OptionsDialog.this.options.setTargetSameFolder(true);
				} else {
					browsePathButton.setEnabled(true);
					pathText.setEnabled(true);
					OptionsDialog.this.options.setTargetSameFolder(false);
				}
			}
		});
		final JCheckBox cbSortByFormats = new JCheckBox(
			this.options.getString("TEXT_SORT_BY_FORMATS"),
			this.options.isSortByFormats());
		// Sorting by formats is kept only for target 1, the value rbOutputFolder sets; for any
		// other target the box is cleared, disabled and the option forced off, and the target
		// radio handlers below keep this rule whenever the target changes.
		if (this.options.getTarget() != 1) {
			cbSortByFormats.setSelected(false);
			cbSortByFormats.setEnabled(false);
			this.options.setSortByFormats(false);
		} else
			cbSortByFormats.setEnabled(true);
		cbSortByFormats.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JCheckBox)e.getSource()).isSelected()) {
					OptionsDialog.this.options.setSortByFormats(true);
				} else {
					OptionsDialog.this.options.setSortByFormats(false);
				}
			}
		});		
		cbSameFolder.setBackground(Converter.BACKGROUND_COLOR);		
		cbSortByFormats.setBackground(Converter.BACKGROUND_COLOR);		
		outputPanel.add(cbSameFolder);
		outputPanel.add(cbSortByFormats);
		JPanel emptyPanel = new JPanel();
		emptyPanel.setBackground(Converter.BACKGROUND_COLOR);
		outputPanel.add(emptyPanel);
		outputPanel.add(emptyPanel);
		outputPathPanel.add(outputPanel);
		
		JPanel pathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pathPanel.setBackground(Converter.BACKGROUND_COLOR);
		// The path field is read-only, so the output path changes only through the directory
		// chooser opened by the browse button.
		pathText = new JTextField(this.options.getOutputPath(), 40);
		pathText.setEditable(false);
		pathText.setBackground(Converter.BACKGROUND_COLOR);		
		browsePathButton = new JButton(this.options.getString("TEXT_BROWSE") + "...", 
			GUIUtils.loadImageIcon("options/browse.png"));
		browsePathButton.setBackground(Converter.BACKGROUND_COLOR);		
		browsePathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the current output path, removes the all-files filter and
				// accepts directories only; on approval the path is written to the options and
				// then shown in the field.
				JFileChooser chooser = new JFileChooser(OptionsDialog.this.
					options.getOutputPath());
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setDialogTitle(
					OptionsDialog.this.options.getString("TEXT_CHOOSE_OUTPUT_DIRECTORY"));
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setFileFilter(new FileFilter() {
					public boolean accept(File f) {
						return f.isDirectory();
					}
					public String getDescription() {
						return OptionsDialog.this.options.getString("TEXT_DIRECTORIES");
					}
				});
				if (chooser.showOpenDialog(cp) == JFileChooser.APPROVE_OPTION) {
					OptionsDialog.this.options.setOutputPath(chooser.
						getSelectedFile().getPath());
					pathText.setText(OptionsDialog.this.options.getOutputPath());
				}
			}
		});
		pathText.setToolTipText(this.options.getString(
			"TEXT_OUTPUT_STORAGE_DIRECTORY"));
		browsePathButton.setToolTipText(this.options.getString(
			"TEXT_CHOOSE_OUTPUT_DIRECTORY"));
		pathPanel.add(pathText);
		pathPanel.add(browsePathButton);
		outputPathPanel.add(pathPanel);		
		projectPanel.add(outputPathPanel);
		
		JPanel nonUntitledPanel = new JPanel(new BorderLayout());
		nonUntitledPanel.setBackground(Converter.BACKGROUND_COLOR);		
		nonUntitledPanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_RINGTONE_TITLE")));		
		JCheckBox cbNonUntitled = new JCheckBox(
			this.options.getString("TEXT_FILE_NAME_INSTEAD_OF_UNTITLED"),
			this.options.isNonUntitled());
		// Stores the check box state directly, so the option always matches what the box shows.
		cbNonUntitled.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JCheckBox)e.getSource()).isSelected()) {
					OptionsDialog.this.options.setNonUntitled(true);
				} else {
					OptionsDialog.this.options.setNonUntitled(false);
				}
			}
		});		
		cbNonUntitled.setBackground(Converter.BACKGROUND_COLOR);
		nonUntitledPanel.add(cbNonUntitled, BorderLayout.CENTER);
		projectPanel.add(nonUntitledPanel);
				
		JPanel targetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		targetPanel.setBackground(Converter.BACKGROUND_COLOR);		
		targetPanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_PROJECT_TARGET")));		
		ButtonGroup targetGroup = new ButtonGroup();
		// Target values are 0 for a zip archive, 1 for an output folder, and each
		// ConversionStrategyPlugin's own getStrategyId for its strategy; the archive name field is
		// editable only for 0.
		final JRadioButton rbZipArchive = new JRadioButton(this.options.
			getString("TEXT_ZIP_ARCHIVE"));
		rbZipArchive.setBackground(Converter.BACKGROUND_COLOR);
		rbZipArchive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setTarget(0);
				OptionsDialog.this.archiveNameText.setEditable(true);
				OptionsDialog.this.archiveNameText.setEnabled(true);
				cbSortByFormats.setSelected(false);
				cbSortByFormats.setEnabled(false);
				OptionsDialog.this.options.setSortByFormats(false);
			}
		});
		final JRadioButton rbOutputFolder = new JRadioButton(this.options.
			getString("TEXT_OUTPUT_FOLDER"));
		rbOutputFolder.setBackground(Converter.BACKGROUND_COLOR);
		rbOutputFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setTarget(1);
				OptionsDialog.this.archiveNameText.setEditable(false);
				OptionsDialog.this.archiveNameText.setEnabled(false);
				cbSortByFormats.setEnabled(true);
			}
		});
		// Each radio button is preselected by comparing its target value with options.getTarget(),
		// and the ButtonGroup keeps the choice exclusive once the user clicks.
		rbZipArchive.setSelected(this.options.getTarget() == 0);
		rbOutputFolder.setSelected(this.options.getTarget() == 1);
		targetGroup.add(rbZipArchive);
		targetGroup.add(rbOutputFolder);
		targetPanel.add(rbZipArchive);
		targetPanel.add(rbOutputFolder);
		// The same plugin array is reused further down to build the plugins tab.
		Plugin[] plugins = PluginManager.getLoadedPlugins();
		for (int i = 0; i < plugins.length; ++i)
			if (plugins[i] instanceof ConversionStrategyPlugin) {
				final ConversionStrategyPlugin csPlugin = (ConversionStrategyPlugin)plugins[i];				
				JRadioButton rbTarget = new JRadioButton(csPlugin.getStrategyName());
				rbTarget.setBackground(Converter.BACKGROUND_COLOR);				
				rbTarget.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						OptionsDialog.this.options.setTarget(csPlugin.getStrategyId());
						OptionsDialog.this.archiveNameText.setEditable(false);
						OptionsDialog.this.archiveNameText.setEnabled(false);
						cbSortByFormats.setSelected(false);
						cbSortByFormats.setEnabled(false);					
						OptionsDialog.this.options.setSortByFormats(false);
					}
				});				
				rbTarget.setSelected(this.options.getTarget() == csPlugin.getStrategyId());				
				targetGroup.add(rbTarget);
				targetPanel.add(rbTarget);
			}		
		projectPanel.add(targetPanel);
		
		JPanel archiveNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		archiveNamePanel.setBackground(Converter.BACKGROUND_COLOR);
		archiveNamePanel.add(new JLabel(this.options.getString("TEXT_ARCHIVE_FILE_NAME") + ": "));
		// The radio listeners above reach archiveNameText through the field, and it is assigned
		// here, before the dialog can be shown or clicked.
		archiveNameText = new JTextField(this.options.getArchiveName(), 20);
		// Enabled and editable only when the target is 0, matching what the radio handlers do on
		// later changes.
		archiveNameText.setEnabled(this.options.getTarget() == 0);
		archiveNameText.setEditable(this.options.getTarget() == 0);
		archiveNamePanel.add(archiveNameText);
		projectPanel.add(archiveNamePanel);
		
		tabs.add(this.options.getString("TEXT_PROJECT_TARGET"), projectPanel);
		
		JPanel conversionLimitationsPanel = new JPanel(new BorderLayout());		 
		JPanel sizeTimeChannelTrackPanel = new JPanel(new GridLayout(2, 2));
		sizeTimeChannelTrackPanel.setBackground(Converter.BACKGROUND_COLOR);
		JPanel sizeLimitationPanel = new JPanel(new GridLayout(3, 1));
		sizeLimitationPanel.setBackground(Converter.BACKGROUND_COLOR);
		sizeLimitationPanel.setBorder(new TitledBorder(new EtchedBorder(), 
				this.options.getString("TEXT_SIZE_LIMITATION")));
		final JTextField sizeText = new JTextField(7);
		sizeText.setText(String.valueOf(this.options.getSizeLimit()));
		sizeText.setEnabled(this.options.isSizeLimited());
		final JCheckBox cbSizeLimit = new JCheckBox(
				this.options.getString("TEXT_SIZE_LIMIT"),
				this.options.isSizeLimited());
		cbSizeLimit.setBackground(Converter.BACKGROUND_COLOR);
		// Flips the stored flag rather than reading the check box, which works because both start
		// from isSizeLimited(); the size field's enabled state follows the flag.
		cbSizeLimit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setSizeLimited(!OptionsDialog.this.
					options.isSizeLimited());
				sizeText.setEnabled(OptionsDialog.this.options.isSizeLimited());
			}
		});		
		sizeLimitationPanel.add(cbSizeLimit);
		JPanel maximumSizePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		maximumSizePanel.setBackground(Converter.BACKGROUND_COLOR);		
		maximumSizePanel.add(new JLabel(this.options.getString("TEXT_MAX_SIZE") + ": "));
		maximumSizePanel.add(sizeText);
		// MessageFormat puts an empty string in place of argument {0}, so only the rest of the
		// localized unit text is shown after the field; the same pattern labels the other number
		// fields below.
		maximumSizePanel.add(new JLabel(MessageFormat.format(this.options.
			getString("TEXT_X_BYTES"), 
			new String[] {""})));
		sizeLimitationPanel.add(maximumSizePanel);
		sizeLimitationPanel.add(new JLabel());
		sizeTimeChannelTrackPanel.add(sizeLimitationPanel);
		
		JPanel timeLimitationPanel = new JPanel(new GridLayout(3, 1));
		timeLimitationPanel.setBackground(Converter.BACKGROUND_COLOR);
		timeLimitationPanel.setBorder(new TitledBorder(new EtchedBorder(), 
				this.options.getString("TEXT_TIME_LIMITATION")));		
		final JTextField leftTimeText = new JTextField(7);
		leftTimeText.setText(String.valueOf(this.options.getTimeLimitLeft()));
		leftTimeText.setEnabled(this.options.isTimeLimited());
		final JTextField rightTimeText = new JTextField(7);
		rightTimeText.setText(String.valueOf(this.options.getTimeLimitRight()));
		rightTimeText.setEnabled(this.options.isTimeLimited());
		JCheckBox cbTimeLimit = new JCheckBox(
				this.options.getString("TEXT_TIME_LIMIT"),
				this.options.isTimeLimited());
		cbTimeLimit.setBackground(Converter.BACKGROUND_COLOR);		
		// The fade spinner runs from 0 to options.getFadeTimeLimit() in steps of 100 from the
		// current fade time; SpinnerNumberModel throws IllegalArgumentException if that starting
		// value lies outside the range.
		final JSpinner fadeTimeSpinner = new JSpinner(new SpinnerNumberModel(
		this.options.getFadeTime(), 0, this.options.getFadeTimeLimit(), 100));
		fadeTimeSpinner.setEnabled(this.options.isTimeLimited());
		// One check box governs start, end and fade together; like the size box it toggles the
		// stored flag instead of reading its own state.
		cbTimeLimit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setTimeLimited(!OptionsDialog.this.
					options.isTimeLimited());
				leftTimeText.setEnabled(OptionsDialog.this.options.isTimeLimited());
				rightTimeText.setEnabled(OptionsDialog.this.options.isTimeLimited());
				fadeTimeSpinner.setEnabled(OptionsDialog.this.options.isTimeLimited());
			}
		});		
		timeLimitationPanel.add(cbTimeLimit);
		// GridLayout(3, 1) with six children becomes 3 rows of 2, because columns are derived from
		// the count when rows is non-zero; in the order added the cells read: check box | blank,
		// fade | start, blank | end.
		emptyPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		emptyPanel.setBackground(Converter.BACKGROUND_COLOR);		
		timeLimitationPanel.add(emptyPanel);		
		JPanel fadePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fadePanel.setBackground(Converter.BACKGROUND_COLOR);		
		fadePanel.add(new JLabel(this.options.getString("TEXT_FADE_TIME") + ": "));		
		fadePanel.add(fadeTimeSpinner);
		fadePanel.add(new JLabel(MessageFormat.format(this.options.
			getString("TEXT_X_MS"), 
			new String[] {""})));
		timeLimitationPanel.add(fadePanel);
		JPanel leftTimePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		leftTimePanel.setBackground(Converter.BACKGROUND_COLOR);		
		leftTimePanel.add(new JLabel(this.options.getString("TEXT_START") + ": "));
		leftTimePanel.add(leftTimeText);
		leftTimePanel.add(new JLabel(MessageFormat.format(this.options.getString("TEXT_X_MS"), 
			new String[] {""})));		
		timeLimitationPanel.add(leftTimePanel);
		emptyPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		emptyPanel.setBackground(Converter.BACKGROUND_COLOR);		
		timeLimitationPanel.add(emptyPanel);
		JPanel rightTimePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightTimePanel.setBackground(Converter.BACKGROUND_COLOR);		
		rightTimePanel.add(new JLabel(this.options.getString("TEXT_END") + ": "));
		rightTimePanel.add(rightTimeText);
		rightTimePanel.add(new JLabel(MessageFormat.format(this.options.getString("TEXT_X_MS"), 
			new String[] {""})));
		timeLimitationPanel.add(rightTimePanel);
		sizeTimeChannelTrackPanel.add(timeLimitationPanel);		

		JPanel channelLimitationPanel = new JPanel(new GridLayout(3, 1));
		channelLimitationPanel.setBackground(Converter.BACKGROUND_COLOR);
		channelLimitationPanel.setBorder(new TitledBorder(new EtchedBorder(), 
				this.options.getString("TEXT_CHANNEL_LIMITATION")));		
		// The channel spinner accepts 1 to 999 in steps of 1; its constructor throws
		// IllegalArgumentException if getChannelLimit() is outside that range.
		final JSpinner channelCountSpinner = new JSpinner(new SpinnerNumberModel(
			this.options.getChannelLimit(), 1, 999, 1));
		channelCountSpinner.setEnabled(this.options.isChannelLimited());		
		final JCheckBox cbMakePercussionsMono = new JCheckBox(
			this.options.getString("TEXT_MAKE_PERCUSSIONS_MONO"),
			this.options.isPercussionsMono());
		cbMakePercussionsMono.setBackground(Converter.BACKGROUND_COLOR);
		cbMakePercussionsMono.setEnabled(this.options.isChannelLimited());		
		JCheckBox cbChannelLimit = new JCheckBox(
				this.options.getString("TEXT_CHANNEL_LIMIT"),
				this.options.isChannelLimited());
		cbChannelLimit.setBackground(Converter.BACKGROUND_COLOR);
		cbChannelLimit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setChannelLimited(!OptionsDialog.this.
					options.isChannelLimited());
				channelCountSpinner.setEnabled(OptionsDialog.this.options.isChannelLimited());
				// The editor is switched along with the spinner so that its text field follows the
				// check box too.
				channelCountSpinner.getEditor().setEnabled(OptionsDialog.this.options.isChannelLimited());
				cbMakePercussionsMono.setEnabled(OptionsDialog.this.options.isChannelLimited());
			}
		});		
		channelLimitationPanel.add(cbChannelLimit);
		JPanel channelCountPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		channelCountPanel.setBackground(Converter.BACKGROUND_COLOR);		
		channelCountPanel.add(new JLabel(this.options.getString("TEXT_NOT_MORE_THAN")));
		channelCountPanel.add(channelCountSpinner);
		channelCountPanel.add(new JLabel(MessageFormat.format(
			this.options.getString("TEXT_X_CHANNELS"),
			new String[] {""})));
		channelLimitationPanel.add(channelCountPanel);
		JPanel percussionsMonoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		percussionsMonoPanel.setBackground(Converter.BACKGROUND_COLOR);
		// Toggles the flag on each click; the box is enabled only while channel limiting is on.
		cbMakePercussionsMono.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setPercussionsMono(
					!OptionsDialog.this.options.isPercussionsMono());
			}
		});		
		percussionsMonoPanel.add(cbMakePercussionsMono);
		channelLimitationPanel.add(percussionsMonoPanel);
		sizeTimeChannelTrackPanel.add(channelLimitationPanel);

		JPanel trackLimitationPanel = new JPanel(new GridLayout(3, 1));
		trackLimitationPanel.setBackground(Converter.BACKGROUND_COLOR);
		trackLimitationPanel.setBorder(new TitledBorder(new EtchedBorder(), 
				this.options.getString("TEXT_TRACK_LIMITATION")));		
		// The track spinner accepts 1 to 16 and the percussion instrument spinner 0 to 128; both
		// start from the stored limits and follow the track-limit check box.
		final JSpinner trackCountSpinner = new JSpinner(new SpinnerNumberModel(
			this.options.getTrackLimit(), 1, 16, 1));
		trackCountSpinner.setEnabled(this.options.isTrackLimited());
		final JSpinner percussionCountSpinner = new JSpinner(new SpinnerNumberModel(
			this.options.getPercussionInstrumentsLimit(), 0, 128, 1));
		percussionCountSpinner.setEnabled(this.options.isTrackLimited());		
		JCheckBox cbTrackLimit = new JCheckBox(
				this.options.getString("TEXT_TRACK_LIMIT"),
				this.options.isTrackLimited());
		cbTrackLimit.setBackground(Converter.BACKGROUND_COLOR);
		cbTrackLimit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setTrackLimited(!OptionsDialog.this.
					options.isTrackLimited());
				trackCountSpinner.setEnabled(OptionsDialog.this.options.isTrackLimited());
				trackCountSpinner.getEditor().setEnabled(OptionsDialog.this.options.isTrackLimited());
				percussionCountSpinner.setEnabled(OptionsDialog.this.options.isTrackLimited());
				percussionCountSpinner.getEditor().setEnabled(OptionsDialog.this.options.isTrackLimited());
			}
		});		
		trackLimitationPanel.add(cbTrackLimit);
		JPanel trackCountPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		trackCountPanel.setBackground(Converter.BACKGROUND_COLOR);		
		trackCountPanel.add(new JLabel(this.options.getString("TEXT_NOT_MORE_THAN")));
		trackCountPanel.add(trackCountSpinner);
		trackCountPanel.add(new JLabel(MessageFormat.format(
			this.options.getString("TEXT_X_TRACKS"),
			new String[] {""})));
		trackLimitationPanel.add(trackCountPanel);
		JPanel percussionCountPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		percussionCountPanel.setBackground(Converter.BACKGROUND_COLOR);		
		percussionCountPanel.add(new JLabel(this.options.getString("TEXT_NOT_MORE_THAN")));
		percussionCountPanel.add(percussionCountSpinner);
		percussionCountPanel.add(new JLabel(MessageFormat.format(
			this.options.getString("TEXT_X_PERCUSSION_INSTRUMENTS"),
			new String[] {""})));
		trackLimitationPanel.add(percussionCountPanel);
		sizeTimeChannelTrackPanel.add(trackLimitationPanel);
		conversionLimitationsPanel.add(sizeTimeChannelTrackPanel, BorderLayout.CENTER);
		
		JPanel trimRingtonePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		trimRingtonePanel.setBackground(Converter.BACKGROUND_COLOR);		
		trimRingtonePanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_TRIM_RINGTONE")));		
		JCheckBox cbTrim = new JCheckBox(
			this.options.getString("TEXT_REMOVE_SILENCE"),
			this.options.isTrimmed());
		cbTrim.setBackground(Converter.BACKGROUND_COLOR);
		// Toggles the trimmed flag on each click; the box starts from isTrimmed(), so the two stay
		// matched.
		cbTrim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OptionsDialog.this.options.setTrimmed(!OptionsDialog.this.
					options.isTrimmed());
			}
		});		
		trimRingtonePanel.add(cbTrim);

		JPanel vibratonesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		vibratonesPanel.setBackground(Converter.BACKGROUND_COLOR);		
		vibratonesPanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_VIBRATONES")));		
		cbVibratones = new JCheckBox(
			this.options.getString("TEXT_MAKE_VIBRATION_RINGTONES"),
			this.options.isVibratones());
		cbVibratones.setBackground(Converter.BACKGROUND_COLOR);
		// Turning vibration on with conflicting formats selected runs the shared prompt: Yes drops
		// those formats and sets vibration, No leaves it off, and Cancel or closing unchecks the
		// box again. Without a conflict vibration is simply enabled, and turning it off needs no
		// prompt.
		cbVibratones.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (OptionsDialog.this.cbVibratones.isSelected()) {
					if (OptionsDialog.this.getFormatsWithoutVibration().length() != 0) {
						if (OptionsDialog.this.createConfirmMessageDialog( 
							OptionsDialog.this.getFormatsWithoutVibration() + 
							"Do you want to exclude these formats?\n", 
							"Select choice", formatBox) == JOptionPane.CLOSED_OPTION) {
							OptionsDialog.this.cbVibratones.setSelected(false);
							OptionsDialog.this.cbVibratones.updateUI();
						}
					} else
						OptionsDialog.this.options.setVibratones(true);
				} else {
					OptionsDialog.this.options.setVibratones(false);
				}
			}
		});		
		vibratonesPanel.add(cbVibratones);
		
		JPanel ringtoneVolumePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ringtoneVolumePanel.setBackground(Converter.BACKGROUND_COLOR);		
		ringtoneVolumePanel.setBorder(new TitledBorder(new EtchedBorder(), 
			this.options.getString("TEXT_RINGTONE_VOLUME")));		
		cbVolume = new JCheckBox(
			this.options.getString("TEXT_CHANGE_RINGTONE_VOLUME"),
			this.options.isVolumeChanged());
		// The volume text is stored as typed, and only on OK through setVolumeString; the check
		// box just sets the changed flag and the field's enabled state.
		volumeTextField = new JTextField(this.options.getVolumeString(), 4);
		volumeTextField.setEnabled(cbVolume.isSelected());
		cbVolume.setBackground(Converter.BACKGROUND_COLOR);
		cbVolume.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (OptionsDialog.this.cbVolume.isSelected()) {
					OptionsDialog.this.options.setVolumeChanged(true);
					volumeTextField.setEnabled(true);
				} else {
					OptionsDialog.this.options.setVolumeChanged(false);
					volumeTextField.setEnabled(false);
				}
			}
		});				
		ringtoneVolumePanel.add(cbVolume);
		ringtoneVolumePanel.add(volumeTextField);
		JPanel bottomPanel = new JPanel(new GridLayout(1, 2));
		JPanel bottomRightPanel = new JPanel(new BorderLayout());
		bottomRightPanel.setBackground(Converter.BACKGROUND_COLOR);
		bottomRightPanel.add(vibratonesPanel, BorderLayout.WEST);		
		bottomRightPanel.add(ringtoneVolumePanel, BorderLayout.CENTER);		
		bottomPanel.add(trimRingtonePanel);		
		bottomPanel.add(bottomRightPanel);
		// Options that arrive with vibration on and conflicting formats already selected are
		// resolved here, during construction and before the dialog is shown; the Yes and No
		// outcomes are applied by createConfirmMessageDialog itself.
		if (this.options.isVibratones() && getFormatsWithoutVibration().length() != 0) {
			if (this.createConfirmMessageDialog(
				this.getFormatsWithoutVibration() + 
				"Do you want to exclude these formats?\n",
				"Select choice", formatBox) == JOptionPane.CLOSED_OPTION) {
				cbVibratones.setSelected(false);
				cbVibratones.updateUI();
			}
		}
		conversionLimitationsPanel.add(bottomPanel, BorderLayout.SOUTH);		
		tabs.add(this.options.getString("TEXT_RINGTONE_LIMITATION"), 
			conversionLimitationsPanel);
		
		// One sub-tab per codec family, each with a decoder panel fed by the Parser class and an
		// encoder panel fed by the Converter class; the two keys passed are the system properties
		// holding the codec name and its path.
		JTabbedPane codecsPanel = new JTabbedPane();
		codecsPanel.setBackground(Converter.BACKGROUND_COLOR);
		JPanel mp3Field = new JPanel(new GridLayout(2, 1));
		mp3Field.setBackground(Converter.BACKGROUND_COLOR);
		createCodecPanel(mp3Field, "MP3", 
				this.options.getString("TEXT_DECODER"), MP3Parser.getSupportedCodecs(),
				"rtc.parser.mp3.name",
				"rtc.parser.mp3.path");
		createCodecPanel(mp3Field, "MP3", 
				this.options.getString("TEXT_ENCODER"), MP3Converter.getSupportedCodecs(),
				"rtc.converter.mp3.name",
				"rtc.converter.mp3.path");		
		codecsPanel.add("MP3", mp3Field);
		JPanel amrNbField = new JPanel(new GridLayout(2, 1));
		amrNbField.setBackground(Converter.BACKGROUND_COLOR);
		createCodecPanel(amrNbField, "AMR NB",
				this.options.getString("TEXT_DECODER"), AMRParser.getSupportedCodecs(),
				"rtc.parser.amr.name",
				"rtc.parser.amr.path");
		createCodecPanel(amrNbField, "AMR NB",
				this.options.getString("TEXT_ENCODER"), AMRConverter.getSupportedCodecs(),
				"rtc.converter.amr.name",
				"rtc.converter.amr.path");
		codecsPanel.add("AMR NB", amrNbField);
		JPanel amrWbField = new JPanel(new GridLayout(2, 1));
		amrWbField.setBackground(Converter.BACKGROUND_COLOR);
		createCodecPanel(amrWbField, "AMR WB", 
				this.options.getString("TEXT_DECODER"), AMRWBParser.getSupportedCodecs(),
				"rtc.parser.amrwb.name",
				"rtc.parser.amrwb.path");
		createCodecPanel(amrWbField, "AMR WB", 
				this.options.getString("TEXT_ENCODER"), AMRWBConverter.getSupportedCodecs(),
				"rtc.converter.amrwb.name",
				"rtc.converter.amrwb.path");
		codecsPanel.add("AMR WB", amrWbField);
		JPanel qcpField = new JPanel(new GridLayout(2, 1));
		qcpField.setBackground(Converter.BACKGROUND_COLOR);
		createCodecPanel(qcpField, "QCP", 
				this.options.getString("TEXT_DECODER"), QCPParser.getSupportedCodecs(),
				"rtc.parser.qcp.name",
				"rtc.parser.qcp.path");
		createCodecPanel(qcpField, "QCP", 
				this.options.getString("TEXT_ENCODER"), QCPConverter.getSupportedCodecs(),
				"rtc.converter.qcp.name",				
				"rtc.converter.qcp.path");		
		codecsPanel.add("QCP", qcpField);
		JPanel aacField = new JPanel(new GridLayout(2, 1));
		aacField.setBackground(Converter.BACKGROUND_COLOR);
		createCodecPanel(aacField, "AAC", 
			this.options.getString("TEXT_DECODER"), AACParser.getSupportedCodecs(),
			"rtc.parser.aac.name",
			"rtc.parser.aac.path");
		createCodecPanel(aacField, "AAC",
			this.options.getString("TEXT_ENCODER"), AACConverter.getSupportedCodecs(),
			"rtc.converter.aac.name",				
			"rtc.converter.aac.path");		
		codecsPanel.add("AAC", aacField);
		tabs.add(this.options.getString("TEXT_EXTERNAL_CODECS"), codecsPanel);
				
		JPanel interfacePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		interfacePanel.setBackground(Converter.BACKGROUND_COLOR);						
		interfacePanel.add(new JLabel(this.options.getString("TEXT_INTERFACE_LANGUAGE") + ":"));		
		// The combo lists getAvailableLanguages() and preselects the current locale by its English
		// display name; if no entry equals that name, JComboBox leaves the selection unchanged.
		final JComboBox languages = new JComboBox(this.options.getLocalizer().
			getAvailableLanguages());
		languages.setSelectedItem(currentLocale.getDisplayLanguage(new Locale("en")));
		languages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Maps the selected index into getAvailableLocales(), so that array is relied on
				// to follow the same order as getAvailableLanguages(); the choice waits in
				// currentLocale until OK.
				currentLocale = 
					(OptionsDialog.this.options.getLocalizer().getAvailableLocales())
						[languages.getSelectedIndex()];
			}
		});
		languages.setBackground(Converter.BACKGROUND_COLOR);
		interfacePanel.add(languages);
		tabs.add(this.options.getString("TEXT_INTERFACE"), interfacePanel);

		// Indices 0 to 4 match the order in which the five fixed tabs were added above.
		tabs.setToolTipTextAt(0,
			this.options.getString("TEXT_CHOOSE_OUTPUT_FORMATS"));
		tabs.setToolTipTextAt(1,
			this.options.getString("TEXT_CONFIGURE_LOCATION"));
		tabs.setToolTipTextAt(2,
			this.options.getString("TEXT_SET_CONVERSION_LIMITATIONS"));
		tabs.setToolTipTextAt(3,
			this.options.getString("TEXT_CONFIGURE_EXTERNAL_CODEC_PARAMETERS"));
		tabs.setToolTipTextAt(4,
			this.options.getString("TEXT_CONFIGURE_USER_INTERFACE"));
		
		JPanel pluginsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pluginsPanel.setBorder(new TitledBorder(new EtchedBorder(), this.options.getString("TEXT_PLUGINS_CONFIGURATION")));
		pluginsPanel.setBackground(Converter.BACKGROUND_COLOR);
		
		// One row per plugin with a label and a configure button, spaced 5 pixels apart; with no
		// plugins the rows argument is 0, which GridLayout treats as any number of rows, and the
		// tab is not added anyway.
		JPanel allPluginsPanel = new JPanel(new GridLayout(plugins.length, 2, 5, 5));
		allPluginsPanel.setBackground(Converter.BACKGROUND_COLOR);
		for (int i = 0; i < plugins.length; ++i) {
			final Plugin plugin = plugins[i];
			// A missing version or build is shown as "?.?" or "???" in the label.
			String version = plugin.getVersion(); String build = plugin.getBuild();
			if (version == null) version = "?.?";
			if (build == null) build = "???";
			allPluginsPanel.add(new JLabel(plugin.getDescription() + " " + version + "." + build));
			JButton pluginButton = new JButton(this.options.getString("TEXT_CONFIGURE") + "...",
									GUIUtils.loadImageIcon("menu/options.png"));
			pluginButton.setBackground(Converter.BACKGROUND_COLOR);
			// The configure button is disabled when the plugin reports no parameter names;
			// otherwise a click calls plugin.configure().
			if (plugin.getParameterNames() == null || plugin.getParameterNames().length == 0)
				pluginButton.setEnabled(false);
			allPluginsPanel.add(pluginButton);
			pluginButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					plugin.configure();
				}
			});				
		}
		pluginsPanel.add(allPluginsPanel);
		// The plugins tab exists only when at least one plugin is loaded, which is why its tooltip
		// at index 5 is set here rather than with the others.
		if (plugins.length > 0) {
			tabs.add(this.options.getString("TEXT_PLUGINS"), pluginsPanel);
			tabs.setToolTipTextAt(5, this.options.getString("TEXT_CONFIGURE_PLUGINS"));
		}
		cp.add(tabs, BorderLayout.CENTER);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setBackground(Converter.DARK_COLOR);
		JButton ok = new JButton(this.options.getString("TEXT_OK"),
			GUIUtils.loadImageIcon("options/ok.png"));
		ok.setBackground(Converter.DARK_COLOR);		
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK checks in a fixed order and stops at the first failure, showing an error and
				// leaving the dialog open: archive name non-empty, size a positive integer, start
				// and end non-negative with start not after end, channel and track counts at least
				// 1, percussion count at least 0. Each check runs whether or not its limit is
				// enabled.
				if (archiveNameText.getText().equals("")) {
					JOptionPane.showMessageDialog(cp, 
						OptionsDialog.this.options.getString("TEXT_SPECIFY_ARCHIVE_NAME"),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					// Non-numeric size text makes parseInt throw NumberFormatException, which the
					// catch handles like a value of zero or less.
					if (Integer.parseInt(sizeText.getText()) <= 0) throw new NumberFormatException();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(cp, 
						OptionsDialog.this.options.getString("TEXT_SIZE_LIMIT_NOT_POSITIVE"),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					// These tests throw NumberFormatException with a localized message so one
					// catch can display it; for non-numeric text the message is the one parseInt
					// supplies. For example start 5000 and end 3000 fails the third test.
					if (Integer.parseInt(leftTimeText.getText()) < 0)
						throw new NumberFormatException(
							OptionsDialog.this.options.getString("TEXT_TIME_LIMIT_NEGATIVE"));
					if (Integer.parseInt(rightTimeText.getText()) < 0)
						throw new NumberFormatException(
							OptionsDialog.this.options.getString("TEXT_TIME_LIMIT_NEGATIVE"));
					if (Integer.parseInt(leftTimeText.getText()) > 
						Integer.parseInt(rightTimeText.getText()))
						throw new NumberFormatException(
							OptionsDialog.this.options.getString("TEXT_START_TIME_LESS_THAN_END_TIME"));
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(cp, ex.getMessage(),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					if (((SpinnerNumberModel)channelCountSpinner.getModel()).
						getNumber().intValue() <= 0) throw new NumberFormatException();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(cp, 
						OptionsDialog.this.options.getString("TEXT_CHANNEL_COUNT_NOT_POSITIVE"),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					if (((SpinnerNumberModel)trackCountSpinner.getModel()).
						getNumber().intValue() <= 0) throw new NumberFormatException();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(cp, 
						OptionsDialog.this.options.getString("TEXT_TRACK_COUNT_NOT_POSITIVE"),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					if (((SpinnerNumberModel)percussionCountSpinner.getModel()).
						getNumber().intValue() < 0) throw new NumberFormatException();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(cp,
						OptionsDialog.this.options.getString("TEXT_INSTRUMENTS_COUNT_NOT_POSITIVE"),
						OptionsDialog.this.options.getString("TEXT_WRONG_OPTIONS"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}				
				// Only after every check passes are the texts parsed again and stored; limit
				// values are written only when their limit is enabled, so a disabled limit keeps
				// its earlier stored number.
				OptionsDialog.this.options.setArchiveName(archiveNameText.getText());
				OptionsDialog.this.options.setVolumeString(volumeTextField.getText());
				if (OptionsDialog.this.options.isSizeLimited())
					OptionsDialog.this.options.setSizeLimit(Integer.parseInt(sizeText.getText()));
				if (OptionsDialog.this.options.isTimeLimited()) {
					OptionsDialog.this.options.setTimeLimitLeft(Integer.parseInt(leftTimeText.getText()));
					OptionsDialog.this.options.setTimeLimitRight(Integer.parseInt(rightTimeText.getText()));
					OptionsDialog.this.options.setFadeTime(((SpinnerNumberModel)fadeTimeSpinner.getModel()).
						getNumber().intValue());					
				}
				if (OptionsDialog.this.options.isChannelLimited()) {
					OptionsDialog.this.options.setChannelLimit(((SpinnerNumberModel)channelCountSpinner.getModel()).
						getNumber().intValue());
				}
				if (OptionsDialog.this.options.isTrackLimited()) {
					OptionsDialog.this.options.setTrackLimit(((SpinnerNumberModel)trackCountSpinner.getModel()).
						getNumber().intValue());
					OptionsDialog.this.options.setPercussionInstrumentsLimit(((SpinnerNumberModel)percussionCountSpinner.getModel()).
						getNumber().intValue());
				}
				// The chosen language reaches the localizer here; codec system properties changed
				// on the codec tab stay as set, because only Cancel restores them.
				OptionsDialog.this.options.getLocalizer().setCurrentLocale(currentLocale);
				setResult(OptionsDialog.OK);
				// Disposing ends the modal wait, so the code that called setVisible continues and
				// can read getResult and getOptions.
				dispose();
			}
		});
		ok.setToolTipText(this.options.getString("TEXT_SAVE_CHANGES"));
		panel.add(ok);
		JButton cancel = new JButton(this.options.getString("TEXT_CANCEL"),
			GUIUtils.loadImageIcon("options/cancel.png"));
		cancel.setBackground(Converter.DARK_COLOR);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Codec properties are the only edits made outside the cloned options, so they are
				// rolled back here before CANCEL is reported; everything else is left behind in
				// the clone.
				restoreCodecProperties();
				setResult(OptionsDialog.CANCEL);
				dispose();
			}
		});
		cancel.setToolTipText(this.options.getString("TEXT_DISCARD_CHANGES"));
		panel.add(cancel);
		cp.add(panel, BorderLayout.SOUTH);
		
		pack();
		// Sizes the dialog to its content and then positions it relative to the parent frame.
		GUIUtils.centerWindow(this, parent);
	}
	
	/**
	 * Creates and adds specified codec panel to parent component.
	 * @param parent parent component
	 * @param title codec's title
	 * @param name operations with codec
	 * @param codecs list of codecs
	 * @param codecKey system property key of codec's name
	 * @param pathKey system property key of codec's path
	 */
	private void createCodecPanel(JComponent parent, String title,
			String name, String[] codecs, final String codecKey, final String pathKey) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Converter.BACKGROUND_COLOR);		
		// The border title joins the codec family and the operation label, and the same label
		// precedes the combo box.
		panel.setBorder(new TitledBorder(new EtchedBorder(), title + " " + name));
		JPanel portionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		portionPanel.setBackground(Converter.BACKGROUND_COLOR);		
		portionPanel.add(new JLabel(name + ": "));
		final JComboBox codecSelection = new JComboBox();
		codecSelection.setBackground(Converter.BACKGROUND_COLOR);
		// NONE sits at index 0, so codec i lands at index i+1; if the current property matches no
		// codec, or is unset, NONE stays selected.
		codecSelection.addItem(NONE);
		for (int i = 0; i < codecs.length; ++i) {
			codecSelection.addItem(codecs[i]);
			if (codecs[i].equals(System.getProperty(codecKey)))
				codecSelection.setSelectedIndex(i+1);
		}
		// JComboBox fires DESELECTED for the old item and then SELECTED for the new one, and both
		// run this code, so the property ends up holding the new choice. The first change of a key
		// records its original value, possibly null, for Cancel; choosing NONE stores an empty
		// string rather than removing the property.
		codecSelection.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				saveCodecProperty(codecKey);
				if (e.getItem().equals(NONE))
					System.setProperty(codecKey, "");
				else
					System.setProperty(codecKey, e.getItem().toString());
			}
		});
		codecSelection.setToolTipText(
			options.getString("TEXT_CHOOSE_SUPPORTED_EXTERNAL_CODEC"));
		portionPanel.add(codecSelection);
		panel.add(portionPanel, BorderLayout.NORTH);
		portionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		portionPanel.setBackground(Converter.BACKGROUND_COLOR);
		portionPanel.add(new JLabel(options.getString("TEXT_PATH") + ": "));
		final JTextField codecPath = new JTextField(40);
		codecPath.setBackground(Converter.BACKGROUND_COLOR);		
		// Read-only: the path changes only through the browse button next to it.
		codecPath.setEditable(false);
		if (System.getProperty(pathKey) != null) {
			codecPath.setText(System.getProperty(pathKey));
		}
		codecPath.setToolTipText(
			options.getString("TEXT_PATH_TO_EXTERNAL_CODEC"));		
		portionPanel.add(codecPath);
		JButton browseCodecPath = new JButton("...");
		browseCodecPath.setBackground(Converter.BACKGROUND_COLOR);
		browseCodecPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Starts the chooser in the folder of the current codec path when one is set; on
				// approval the field and the system property change at once, after the original
				// value has been saved.
				if (System.getProperty(pathKey) != null)
					chooser.setCurrentDirectory(new File(
						System.getProperty(pathKey)).getParentFile());
				if (chooser.showOpenDialog(cp) == JFileChooser.APPROVE_OPTION) {
					String path = chooser.getSelectedFile().getPath();
					codecPath.setText(path);
					saveCodecProperty(pathKey);
					System.setProperty(pathKey, path);
				}
			}
		});
		browseCodecPath.setToolTipText(options.getString("TEXT_PATH_TO_EXTERNAL_CODEC"));
		portionPanel.add(browseCodecPath);
		panel.add(portionPanel, BorderLayout.CENTER);
		parent.add(panel);
	}
	/**
	 * Remembers the current value of a codec system property once.
	 * @param key system property key
	 */
	private void saveCodecProperty(String key) {
		// Only the first call per key records a value, so after several edits the map still holds
		// the value from before the dialog touched it; an unset property is recorded as null, and
		// containsKey still sees the key afterwards.
		if (!savedCodecProperties.containsKey(key))
			savedCodecProperties.put(key, System.getProperty(key));
	}
	/**
	 * Restores codec system properties to their remembered values.
	 */
	private void restoreCodecProperties() {
		// A null entry means the property was unset before, so clearProperty removes it, since
		// System.setProperty rejects a null value with NullPointerException.
		for (Iterator it = savedCodecProperties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			if (entry.getValue() == null)
				System.clearProperty((String)entry.getKey());
			else
				System.setProperty((String)entry.getKey(), (String)entry.getValue());
		}
	}
	/**
	 * Returns dialog result.
	 * @return dialog result
	 */
	public int getResult() {
		// 0 (CANCEL) unless the OK handler has set OK after all checks passed.
		return result;
	}
	/**
	 * Sets dialog result.
	 * @param result dialog result
	 */
	public void setResult(int result) {
		this.result = result;
	}	
	/**
	 * Returns conversion options.
	 * @return conversion options
	 */
	public ConversionOptions getOptions() {
		// Returns the dialog's own clone, which may since have been replaced by the object a
		// FormatOptionsDialog returned.
		return options;
	}
	/**
	 * Creates special dialog which asks user to exclude formats without vibration support.
	 * @param message text message
	 * @param title dialog title
	 * @param formatBox check boxes
	 * @return -1 if the dialog was cancelled or closed, 0 otherwise
	 */
	public int createConfirmMessageDialog(String message, String title, 
											final JCheckBox[] formatBox) {
		// Returns YES_OPTION (0) after a Yes or No answer and CLOSED_OPTION (-1) after Cancel or
		// closing, so callers only need to test for -1 to roll back.
		int result = JOptionPane.showConfirmDialog(this, message, title, 
			JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Yes keeps vibration: every selected format other than IMELODY, IMELODY 10 and MIDI SP is
		// turned off, its box in the same index is cleared and repainted, and vibration is
		// switched on.
		if (result == JOptionPane.YES_OPTION) {
			for (int i = 0; i < options.getTypes().length; ++i) {
				RingtoneType type = options.getTypes()[i];
				if (!type.getFormat().equals("IMELODY") &&
					!type.getFormat().equals("IMELODY 10") &&
					!type.getFormat().equals("MIDI SP")) {
					if (options.getOutputFormats()[i]) {
						options.setOutputFormatUsed(i, false);
						formatBox[i].setSelected(false);
					}
					formatBox[i].updateUI();;
				}
			}
			options.setVibratones(true);
			cbVibratones.setSelected(true);
			cbVibratones.updateUI();			
		} else if (result == JOptionPane.NO_OPTION) {
			options.setVibratones(false);
			cbVibratones.setSelected(false);
			cbVibratones.updateUI();
		} else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
			return JOptionPane.CLOSED_OPTION;			
		}
		return JOptionPane.YES_OPTION;		
	}
	/**
	 * Returns formats which don't support vibration
	 * @return formats which don't support vibration
	 */
	public String getFormatsWithoutVibration() {
		// The header line is 46 characters including its newline, and it stays in the returned
		// text whenever at least one format is listed.
		StringBuffer buffer = new StringBuffer("Output formats below don't support vibration:\n");		
		int row = 1;
		int formats = 0;
		for (int i = 0; i < options.getTypes().length; ++i) {
			RingtoneType type = options.getTypes()[i];
			// IMELODY, IMELODY 10 and MIDI SP are the formats treated as supporting vibration;
			// every other selected format is listed.
			if (!type.getFormat().equals("IMELODY") &&
				!type.getFormat().equals("IMELODY 10") &&
				!type.getFormat().equals("MIDI SP")) {
				if (options.getOutputFormats()[i]) {
					if (formats != 0) buffer.append (", ");
					// Starts a new line when the buffer's byte length plus the next name would
					// pass (row + 1) × 55. For example, a buffer of 107 bytes and an 8-character
					// name give 115 > 110 on row 1, so a newline is added and the limit for row 2
					// becomes 165.
					if (buffer.toString().getBytes().length + 
						type.getDisplayName().length() > 
						(row + 1)*55) {
						row++;
						buffer.append("\n");
					}
					buffer.append(type.getDisplayName());
					++formats;
				}
			}
		}
		buffer.append("\n");
		// An empty string means no conflict, which callers test with length() before prompting.
		if (formats != 0)
			return buffer.toString();
		else
			return "";		
	}
	/**
	 * Button which shows dialog allowing to change specified output format options 
	 */
	private class FormatOptionsButton extends JButton {
		// Index of output format
		int index;
		/**
		 * Constructs button corresponding to specified output format
		 * @param index index of output format
		 */
		public FormatOptionsButton(int index) {
			super("...", GUIUtils.loadImageIcon("menu/options.png"));
			this.index = index;
			// Opens FormatOptionsDialog on the current options for this format; a result of 1
			// swaps in the options it returns. The models and listeners read
			// OptionsDialog.this.options on every use, so they pick up the new object immediately.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FormatOptionsDialog formatOptionsDialog = new FormatOptionsDialog(
							OptionsDialog.this, OptionsDialog.this.options, 
							FormatOptionsButton.this.index);
					formatOptionsDialog.setVisible(true);
					if (formatOptionsDialog.getResult() == 1)
						OptionsDialog.this.options = formatOptionsDialog.getOptions();
				}
			});
		}
	}
	/**
	 * Model for output format button which returns false (disabled) in case if
	 * output format isn't used (check box is deselected) or cannot be used.
	 */
	private class FormatButtonModel extends DefaultButtonModel {
		// Index of output format
		int index;
		/**
		 * Constructs model corresponding to specified output format
		 * @param index index of output format
		 */		
		public FormatButtonModel(int index) {
			this.index = index;
		}
		public boolean isEnabled() {
			// Enabled state is computed from the options on each call, ignoring the ENABLED bit,
			// so the button follows its format's check box without being told.
			return options.isOutputFormatUsed(index) &&
					 options.getType(index).isEnabled();
		}
		public void setEnabled(boolean b) {
			// Writes stateMask directly because DefaultButtonModel.setEnabled returns early when
			// isEnabled() already equals the argument, and the overridden isEnabled would decide
			// that test; disabling also clears PRESSED and ARMED, as the base class does.
			if (b) stateMask |= ENABLED;
			else
				stateMask &= ~(ENABLED | PRESSED | ARMED);
			fireStateChanged();
		}
	}
	/**
	 * Model for output format check box which returns false (disabled) in case if
	 * output format cannot be used.
	 */
	private class FormatCheckBoxModel extends DefaultButtonModel {
		// Index of output format
		int index;
		 /**
		 * Constructs model corresponding to specified output format
		 * @param index index of output format
		 */
		public FormatCheckBoxModel(int index) {
			this.index =  index;
		}
		public boolean isSelected() {
			// A type that is not enabled reads as unselected even if the options mark it used.
			return isEnabled() && options.isOutputFormatUsed(index);
		}
		public boolean isEnabled() {
			return options.getType(index).isEnabled();
		}
		public void setEnabled(boolean b) {
			// Same direct stateMask update as FormatButtonModel, for the same reason: the
			// overridden isEnabled would make the base class's early return depend on the type,
			// not the mask.
			if (b) stateMask |= ENABLED;
			else
				stateMask &= ~(ENABLED | PRESSED | ARMED);
			fireStateChanged();
		}
	}
	/**
	 * ActionListener which toggles usage of output format and refreshes the associated format button
	 */
	private class FormatCheckListener implements ActionListener {
		// Index of output format
		int formatIndex;
		// Output format button
		JButton button = null;
		 /**
		 * Constructs listener corresponding to specified output format
		 * @param index index of output format
		 */
		public FormatCheckListener(int index) {
			formatIndex = index;
		}
		public void actionPerformed(ActionEvent event) {
			// The new state is the inverse of the stored option rather than the check box state,
			// since the model's isSelected is computed from the options.
			boolean selected = !options.isOutputFormatUsed(formatIndex);
			// The action command defaults to the check box text, the type's display name. Turning
			// on any format other than the three named here while vibration is on asks first: Yes
			// switches vibration off and keeps the format, while No, Cancel or closing leave the
			// format off.
			if (selected && options.isVibratones() &&
				!event.getActionCommand().equals("iMelody 1.0") &&
				!event.getActionCommand().equals("iMelody 1.2") &&
				!event.getActionCommand().equals("SP-MIDI")) {			
				int result = JOptionPane.showConfirmDialog(OptionsDialog.this,
					  event.getActionCommand() + 
					  " format doesn't support vibration" + "\n" + 
					  "Do you want to turn 'Make vibration' option off?",	
					  "Select choice", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);				
				if (result == JOptionPane.YES_OPTION) {
					options.setVibratones(false);
					cbVibratones.setSelected(false);
					cbVibratones.updateUI();
				} else if (result == JOptionPane.NO_OPTION || 
					result == JOptionPane.CANCEL_OPTION ||
					result == JOptionPane.CLOSED_OPTION) {
					selected = false;
				}
			}
			// Stores the result and then repaints the linked options button, whose enabled state
			// depends on this flag.
			options.setOutputFormatUsed(formatIndex, selected);
			updateButton();
		}
		/**
		 * Sets format button which is associated with corresponding output format.
		 * @param button format button
		 */
		public void setButton(JButton button) {
			this.button = button;
		}
		public void updateButton() {
			// button is null for types without options, so nothing is repainted for them.
			if (button != null) button.updateUI();
		}
	}
}
