/*
 * Builds the Rules options tab. Subclasses supply the units-and-measure and additional-rules
 * sections, which are followed by a fast-skills area and a print template picker. The picker lists
 * the .html files in res/templates/print. On each selection it stores the chosen file name under
 * creature_print_tmpl and saves the preferences at once.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class Console_OptionsContent_Rules extends TabbedStackContent {

	protected static final String TXT_UNITS_ARE = "Units are ";
	public static final String TXT_DIAG_IS_1_5 = "Diagonal counts as 1.5";
	public static final String TXT_DIAG_IS_1 = "Diagonal counts as 1";

	protected static final String TXT_POWER_ATTACK = "Power Attack is";
	protected static final String TXT_DEATH_CONDITION = "Death condition is";

	/**
	 * Public labels for the two diagonal movement modes, in this order.
	 */
	public static final String[] DIAG_MODES = new String[] {
		TXT_DIAG_IS_1_5,
		TXT_DIAG_IS_1 };

	public static final String KEY = "creature_print_tmpl";
	public static final String TEMPLATE_PATH = "res/templates/print";
	private final AbstractApp app;
	private JComboBox templateCombo;

	public Console_OptionsContent_Rules(AbstractApp app) {
		this.app = app;
	}

	@Override
	public String getName() {
		return "Rules";
	}

	@Override
	public JComponent buildContent() {
		Box box = Box.createVerticalBox();

		box.add(Box.createVerticalStrut(4));

		box.add(buildContent_UnitsAndMeasure());

		box.add(Box.createVerticalStrut(4));

		box.add(buildContent_AdditionalRules());

		box.add(Box.createVerticalStrut(8));

		box.add(new FastSkillsArea(this.app));

		box.add(Box.createVerticalStrut(8));

		box.add(buildTemplateArea());

		box.setBorder(D20LF.Brdr.padded(0, 4, 0, 6));

		return PanelFactory.newHuggingPanelN(box);
	}

	private JComponent buildTemplateArea() {
		// Kept in a field because PrintTemplateChanger reads the selection from it.
		this.templateCombo = D20LF.Spcl.combo(listPrintTemplates().toArray());
		this.templateCombo.addActionListener(new PrintTemplateChanger());

		return D20LF.Pnl.labeled("Print Template ", this.templateCombo);
	}

	protected abstract JComponent buildContent_UnitsAndMeasure();

	protected abstract JComponent buildContent_AdditionalRules();

	private ArrayList<String> listPrintTemplates() {
		ArrayList<String> templates = new ArrayList<String>();

		File dir = new File(TEMPLATE_PATH);
		// A missing or non-directory path is only logged; dir.list then returns null and the
		// method returns an empty list.
		if ( !dir.exists() || !dir.isDirectory() )
			LoggingManager.severe(Console_OptionsContent_Rules.class, "Missing creature print template directory.");

		String[] files = dir.list();
		if ( files == null )
			return templates;
		// Only names ending in .html are kept, as bare file names in the order File.list returns
		// them, which is not guaranteed to be sorted.
		for ( String file : files )
			if ( file.endsWith(".html") )
				templates.add(file);

		return templates;
	}

	private class PrintTemplateChanger implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The bare file name is stored; TEMPLATE_PATH is not prepended here.
			String selected = Console_OptionsContent_Rules.this.templateCombo.getSelectedItem().toString();
			Console_OptionsContent_Rules.this.app.accessPreferences().assignObject(KEY, selected);
			Console_OptionsContent_Rules.this.app.savePreferences();

			LoggingManager.info(PrintTemplateChanger.class, "Changed creature print template to " + selected + ".");
		}
	}
}
