package com.norvitra.rtcreator.gui;

import com.norvitra.common.GUIUtils;
import com.norvitra.rtcreator.gui.RingtoneType.Group;
import com.norvitra.rtcreator.gui.RingtoneType.Option;
import com.norvitra.rtcreator.gui.RingtoneType.ValueOption;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog which allows user to set the options of one output format.
 * Options of a group are shown as radio buttons under the title of their
 * group, the other options as check boxes; an option with a value has a
 * text field for it.
 */
public class FormatOptionsDialog extends JDialog {
	/** Conversion options, a copy of the options given to the dialog */
	ConversionOptions options;
	/** Ringtone type whose options are edited */
	RingtoneType type;
	/** Dialog result, {@link OptionsDialog#OK} or {@link OptionsDialog#CANCEL} */
	int result = OptionsDialog.CANCEL;
	/** Button of each option, in the order of the options */
	AbstractButton[] optionButtons;
	/** Text field of each option with a value, null for the others */
	JTextField[] valueFields;

	/**
	 * Constructs dialog editing the options of the output format with the given index.
	 * @param parent parent dialog
	 * @param options conversion options; they are changed only in the copy that
	 *                {@link #getOptions()} returns
	 * @param index index of the output format in the types of the options
	 * @throws HeadlessException if the GraphicsEnvironment.isHeadless method returns true
	 */
	public FormatOptionsDialog(OptionsDialog parent, ConversionOptions options, int index)
		throws HeadlessException {
		super(parent, true);
		this.options = (ConversionOptions)options.clone();
		type = this.options.getType(index);
		setTitle(MessageFormat.format(this.options.getString("TEXT_X_OPTIONS"),
			new String[] {type.getDisplayName()}));

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.setBackground(Converter.DARK_COLOR);

		int count = type.getOptionCount();
		optionButtons = new AbstractButton[count];
		valueFields = new JTextField[count];
		// one panel for each group, in the order the groups first appear,
		// and one for the options without a group
		List groups = new ArrayList();
		List groupPanels = new ArrayList();
		JPanel otherPanel = null;
		for (int i = 0; i < count; ++i) {
			Option option = type.getOption(i);
			Group group = option.getGroup();
			JPanel panel;
			if (group == null) {
				if (otherPanel == null) {
					otherPanel = createOptionsPanel(this.options.getString("TEXT_OPTIONS"));
				}
				panel = otherPanel;
				optionButtons[i] = new JCheckBox(option.getDescription());
			} else {
				int groupIndex = groups.indexOf(group);
				if (groupIndex == -1) {
					groups.add(group);
					groupPanels.add(createOptionsPanel(group.getTitle()));
					groupIndex = groups.size() - 1;
				}
				panel = (JPanel)groupPanels.get(groupIndex);
				optionButtons[i] = new JRadioButton(option.getDescription());
			}
			optionButtons[i].setBackground(Converter.BACKGROUND_COLOR);
			optionButtons[i].addActionListener(new OptionListener(i));
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			row.setBackground(Converter.BACKGROUND_COLOR);
			row.add(optionButtons[i]);
			if (option instanceof ValueOption) {
				valueFields[i] = new JTextField(((ValueOption)option).getOptionValue(), 5);
				row.add(valueFields[i]);
			}
			((JPanel)panel.getComponent(0)).add(row);
		}
		if (otherPanel != null) {
			groupPanels.add(otherPanel);
		}
		JPanel optionsPanel = new JPanel(new GridLayout(1, groupPanels.size()));
		optionsPanel.setBackground(Converter.BACKGROUND_COLOR);
		for (int i = 0; i < groupPanels.size(); ++i) {
			optionsPanel.add((JPanel)groupPanels.get(i));
		}
		cp.add(optionsPanel, BorderLayout.CENTER);
		updateButtons();

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setBackground(Converter.DARK_COLOR);
		JButton ok = new JButton(this.options.getString("TEXT_OK"),
			GUIUtils.loadImageIcon("options/ok.png"));
		ok.setBackground(Converter.DARK_COLOR);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < valueFields.length; ++i) {
					if (valueFields[i] != null) {
						((ValueOption)type.getOption(i)).setOptionValue(valueFields[i].getText());
					}
				}
				result = OptionsDialog.OK;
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
				result = OptionsDialog.CANCEL;
				dispose();
			}
		});
		cancel.setToolTipText(this.options.getString("TEXT_DISCARD_CHANGES"));
		panel.add(cancel);
		cp.add(panel, BorderLayout.SOUTH);

		pack();
		GUIUtils.centerWindow(this, parent);
	}

	/**
	 * Creates a titled panel whose first component holds the rows of options.
	 * @param title title of the panel
	 * @return the panel
	 */
	private JPanel createOptionsPanel(String title) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Converter.BACKGROUND_COLOR);
		panel.setBorder(new TitledBorder(new EtchedBorder(), title));
		JPanel rows = new JPanel(new GridLayout(0, 1));
		rows.setBackground(Converter.BACKGROUND_COLOR);
		panel.add(rows, BorderLayout.NORTH);
		return panel;
	}

	/**
	 * Shows in the buttons and text fields which options are used and enabled.
	 */
	private void updateButtons() {
		for (int i = 0; i < optionButtons.length; ++i) {
			Option option = type.getOption(i);
			optionButtons[i].setSelected(option.isUsed());
			optionButtons[i].setEnabled(option.isEnabled());
			if (valueFields[i] != null) {
				valueFields[i].setEnabled(option.isEnabled() && option.isUsed());
			}
		}
	}

	/**
	 * Returns dialog result.
	 * @return {@link OptionsDialog#OK} if OK button was pressed,
	 *         {@link OptionsDialog#CANCEL} otherwise
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Returns conversion options with the changed format options.
	 * @return conversion options
	 */
	public ConversionOptions getOptions() {
		return options;
	}

	/**
	 * ActionListener which turns an option on or off as its button says,
	 * then shows the options that the option's group and rules changed.
	 */
	private class OptionListener implements ActionListener {
		// Index of the option
		int index;

		public OptionListener(int index) {
			this.index = index;
		}

		public void actionPerformed(ActionEvent e) {
			if (optionButtons[index].isSelected()) {
				type.getOption(index).turnOn();
			} else {
				type.getOption(index).turnOff();
			}
			updateButtons();
		}
	}
}
