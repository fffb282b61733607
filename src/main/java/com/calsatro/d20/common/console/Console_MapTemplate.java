/*
 * Builds a console where the user picks a template shape and size (burst, line, cone, box, square
 * burst or square blast), a color and an opacity, then hands a new MapTemplate to a
 * MapInstrument_Template in the matching mode so it can be placed on the map. It also lists the
 * map's existing templates, with a delete button on those the commands object marks as actionable.
 * buildContent_Initial builds the controls and the list; activate refreshes the list, installs the
 * instrument and rebuilds the unit labels; deactivate dismisses the instrument. The color and
 * alpha fields are read by every create action, so each new template takes the current choice.
 */
package com.calsatro.d20.common.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.common.map.template.TemplateMode_Box;
import com.calsatro.d20.common.map.template.TemplateMode_Burst;
import com.calsatro.d20.common.map.template.TemplateMode_Cone;
import com.calsatro.d20.common.map.template.TemplateMode_Line;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.lf.mainmenu.MainMenu;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class Console_MapTemplate extends Console_Abstract_Game {
	private final AbstractApp app;

	private JComboBox burstCombo;

	private JComboBox squareBurstCombo;
	private JComboBox squareBlastCombo;

	private JComboBox boxWidthCombo;

	private JComboBox boxHeightCombo;

	private JComboBox lineCombo;

	private JComboBox coneCombo;

	/**
	 * Percentages offered in the opacity combo; ChangeAlphaAction converts the chosen one to the
	 * 0–255 scale kept in alpha.
	 */
	private final Integer[] alphaValues = {
			Integer.valueOf(25), Integer.valueOf(50), Integer.valueOf(75),
			Integer.valueOf(100) };

	private Color color;

	/**
	 * Opacity passed to assignColor and withAlpha; ChangeAlphaAction stores it on a 0–255 scale.
	 */
	private int alpha;

	private D20TintPanel colorPanel;

	private JComponent controlsPanel;

	private JComponent templatesBox;

	private final MapInstrument_Template instrument;

	private final MapTemplateCommands commands;

	public Console_MapTemplate(AbstractApp app, MapTemplateCommands commands) {
		this.app = app;
		this.alpha = 100;
		this.color = Color.RED;
		this.commands = commands;

		// The same instrument is installed by activate, dismissed by deactivate and given a new
		// mode by each create action.
		this.instrument = new MapInstrument_Template(app, this);
	}

	/**
	 * When the app has a main menu, finds this console under "Game Tools" and rebuilds its list
	 * from the current map; the result is true whether or not a menu exists.
	 */
	public static boolean updateIfActiveConsole(AbstractApp app) {
		MainMenu menu = app.accessMenu();
		if (null != menu)
			menu.accessTools("Game Tools")
					.accessConsole(Console_MapTemplate.class)
					.updateTemplates(app.accessMapView().accessMap());
		return true;
	}

	public MapTemplateCommands accessCommands() {
		return this.commands;
	}

	@Override
	protected JComponent buildContent_Initial() {
		// templatesBox must be assigned before the updateTemplates call below, because
		// updateTemplates returns early while it is null.
		this.templatesBox = Box.createVerticalBox();
		this.templatesBox.setBorder(D20LF.Brdr.padded(2));
		JScrollPane pane = LAF.Area.sPane(
				PanelFactory.newHuggingPanelN(this.templatesBox), 20, 31);
		pane.setBorder(BorderFactory.createLoweredBevelBorder());

		JPanel panel = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		panel.add(buildControls(), "North");
		panel.add(pane, "Center");
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		updateTemplates(this.app.accessMapView().accessMap());

		return panel;
	}

	/**
	 * Each row is a label, one or two combos and an OK button bound to a create action. The burst,
	 * line, cone and box combos start empty and are filled by refreshUnits. That call must come
	 * after controlsPanel is assigned, since refreshUnits revalidates it, and before the
	 * setSelectedIndex calls, which need filled models.
	 */
	private JComponent buildControls() {
		this.burstCombo = D20LF.Spcl.combo();

		this.controlsPanel = Box.createVerticalBox();
		this.controlsPanel.add(
				D20LF.Pnl.stackRight(
						createLabel("Burst"),
						new JComponent[] {
								this.burstCombo,
								LAF.Button.ok(new CreateBurstAction()) }, 2));

		this.controlsPanel.add(Box.createVerticalStrut(4));

		this.lineCombo = D20LF.Spcl.combo();
		this.controlsPanel.add(
				D20LF.Pnl.stackRight(
						createLabel("Line"),
						new JComponent[] {
								this.lineCombo,
								LAF.Button.ok(new CreateLineAction()) }, 2));

		this.controlsPanel.add(Box.createVerticalStrut(4));

		this.coneCombo = D20LF.Spcl.combo();
		this.controlsPanel.add(
				D20LF.Pnl.stackRight(
						createLabel("Cone"),
						new JComponent[] {
								this.coneCombo,
								LAF.Button.ok(new CreateConeAction()) }, 2));

		this.controlsPanel.add(Box.createVerticalStrut(4));

		this.boxWidthCombo = D20LF.Spcl.combo();
		this.boxHeightCombo = D20LF.Spcl.combo();
		this.controlsPanel.add(D20LF.Pnl.stackRight(createLabel("Box"),
				new JComponent[] { this.boxWidthCombo, this.boxHeightCombo,
						LAF.Button.ok(new CreateBoxAction()) }, 2));

		this.controlsPanel.add(Box.createVerticalStrut(4));

		// Square burst sizes run from 1 to 10; their labels show the side computed by sideLength.
		SquareBurstValue[] bursts = new SquareBurstValue[10];
		for (int i = 0; i < bursts.length; i++) {
			bursts[i] = new SquareBurstValue(i + 1);
		}
		this.squareBurstCombo = D20LF.Spcl.combo(bursts);
		this.controlsPanel.add(D20LF.Pnl.stackRight(
				createLabel("Square Burst"),
				new JComponent[] {
						this.squareBurstCombo,
						LAF.Button.ok(new CreateSquareBurstAction()) }, 2));

		this.controlsPanel.add(Box.createVerticalStrut(4));

		// Square blast sizes run from 3 to 9, with i + 3 for i from 0 to 6.
		SquareBlastValue[] blasts = new SquareBlastValue[7];
		for (int i = 0; i < blasts.length; i++) {
			blasts[i] = new SquareBlastValue(i + 3);
		}
		this.squareBlastCombo = D20LF.Spcl.combo(blasts);
		this.controlsPanel.add(D20LF.Pnl.stackRight(
				createLabel("Square Blast"),
				new JComponent[] {
						this.squareBlastCombo,
						LAF.Button.ok(new CreateSquareBlastAction()) }, 2));

		PanelFactory.fixWidth(this.burstCombo, 50);
		PanelFactory.matchSize(new JComponent[] { this.burstCombo,
				this.coneCombo, this.boxWidthCombo, this.boxHeightCombo,
				this.lineCombo });

		PanelFactory.fixWidth(this.squareBurstCombo, 150);
		PanelFactory.matchSize(new JComponent[] { this.squareBurstCombo,
				this.squareBlastCombo });

		refreshUnits();

		// Default selections by index: burst index 3 picks 4 from {1, 2, 3, 4, 6, 8, 10, 16}; line
		// and cone index 3 pick 4 from 1..30; box index 2 picks 3 from 1..20.
		this.burstCombo.setSelectedIndex(3);
		this.lineCombo.setSelectedIndex(3);
		this.coneCombo.setSelectedIndex(3);
		this.boxWidthCombo.setSelectedIndex(2);
		this.boxHeightCombo.setSelectedIndex(2);

		this.controlsPanel.add(Box.createVerticalStrut(8));
		this.controlsPanel.add(buildContent_ColorChooser());

		this.controlsPanel.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

		PanelFactory.fixWidth(this.controlsPanel, 164);

		return this.controlsPanel;
	}

	protected JComponent buildContent_ColorChooser() {
		this.colorPanel = new D20TintPanel();
		// The tooltip is set only when the app has tooltips turned on.
		if (this.app.showTooltips())
			this.colorPanel
					.setToolTipText("Click here to change the color of the new template");
		applyColor();
		this.colorPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// Wires ChangeColorAction to the tint panel, so the color swatch serves as the button that
		// opens the chooser.
		new ButtonMimicAdapter(this.colorPanel, new ChangeColorAction());

		// The alpha combo is not kept in a field; its listener reads the value back from the event
		// source.
		JComboBox alphaCombo = D20LF.Spcl.combo(this.alphaValues);
		alphaCombo.addActionListener(new ChangeAlphaAction());

		JPanel container = PanelFactory.newClearPanel(new BorderLayout(4, 0));
		container.add(createLabel("Color "), "West");
		container.add(this.colorPanel, "Center");
		container.add(alphaCombo, "East");

		return container;
	}

	private JLabel createLabel(String name) {
		return D20LF.L.labelCommon(name, 2, 14);
	}

	/**
	 * The unit combos hold only ValueWithUnit items once refreshUnits has run, so the cast matches
	 * what setUnits puts in them.
	 */
	private ValueWithUnit selectedUnit(JComboBox combo) {
		return (ValueWithUnit) combo.getSelectedItem();
	}

	private void applyColor() {
		this.colorPanel.assignColor(this.color, this.alpha);
	}

	public String getName() {
		return "Map Template";
	}

	/**
	 * Rebuilds the list from scratch, one TemplateView per template, with a 2-pixel strut between
	 * rows but none after the last. A null model leaves the list empty. Calls made before the
	 * content is built do nothing.
	 */
	public void updateTemplates(GenericMapModel model) {
		if (null == this.templatesBox)
			return;
		this.templatesBox.removeAll();

		if (model != null) {
			Iterator iter = model.getTemplates().iterator();
			while (iter.hasNext()) {
				MapTemplate template = (MapTemplate) iter.next();
				this.templatesBox.add(new TemplateView(template));

				if (iter.hasNext()) {
					this.templatesBox.add(Box.createVerticalStrut(2));
				}
			}
		}

		// Validates and repaints only when the view exists, so that rows added or removed here are
		// laid out and shown.
		if (isViewValid()) {
			JComponent view = getView();
			view.validate();
			view.repaint();
		}
	}

	/**
	 * Refreshes the list, installs the instrument, then rebuilds the unit combos so their labels
	 * follow the current formatUnits output, keeping each combo's selection by label.
	 */
	public void activate() {
		updateTemplates(this.app.accessMapView().accessMap());

		this.app.accessMapConsoleView()
				.assignInstrument(this.instrument);

		refreshUnits();
	}

	private void refreshUnits() {
		// Burst choices use this fixed list; line and cone offer 1 to 30, and box width and height
		// offer 1 to 20.
		int[] burstUnits = { 1, 2, 3, 4, 6, 8, 10, 16 };
		setUnits(this.burstCombo, createUnits(burstUnits));

		ValueWithUnit[] units = createUnits(30);
		setUnits(this.lineCombo, units);
		setUnits(this.coneCombo, units);

		units = createUnits(20);
		setUnits(this.boxWidthCombo, units);
		setUnits(this.boxHeightCombo, units);

		this.controlsPanel.validate();
		this.controlsPanel.repaint();
	}

	/**
	 * Keeps the selection across the model swap. The new model holds new objects, and reselection
	 * works because ValueWithUnit compares by label. If the old label is absent, the new model's
	 * first item stays selected.
	 */
	private void setUnits(JComboBox combo, ValueWithUnit[] units) {
		Object selectedUnit = combo.getSelectedItem();

		combo.setModel(new DefaultComboBoxModel(units));

		if (null != selectedUnit) {
			combo.setSelectedItem(selectedUnit);
		}

		combo.invalidate();
	}

	/**
	 * Builds the values 1 to amount with their formatted labels; for example, 20 gives 1..20 for
	 * the box combos.
	 */
	private ValueWithUnit[] createUnits(int amount) {
		ValueWithUnit[] units = new ValueWithUnit[amount];
		for (int i = 0; i < units.length; i++) {
			int number = i + 1;
			units[i] = new ValueWithUnit(number,
					this.app.formatUnits(number));
		}

		return units;
	}

	private ValueWithUnit[] createUnits(int[] units) {
		ValueWithUnit[] values = new ValueWithUnit[units.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = new ValueWithUnit(units[i], this.app
					.formatUnits(units[i]));
		}

		return values;
	}

	public void deactivate() {
		this.app.accessMapConsoleView().dismissCurrentInstrument(this.instrument);
	}

	public void reap() {
	}

	private class ChangeAlphaAction extends AbstractAction {
		private ChangeAlphaAction() {
		}

		public void actionPerformed(ActionEvent e) {
			JComboBox combo = (JComboBox) e.getSource();
			int alphaPercent = ((Integer) combo.getSelectedItem()).intValue();
			// Converts a percentage to 0–255: 25 gives 25 * 255 / 100.0 = 63.75, cast to 63; 100
			// gives 255.
			Console_MapTemplate.this.alpha = ((int) (alphaPercent * 255 / 100.0F));
			Console_MapTemplate.this.applyColor();
		}
	}

	private class ChangeColorAction extends AbstractAction {
		private ChangeColorAction() {
		}

		/**
		 * The dialog is modal, so showDialog blocks. The color is taken only when OK is pressed.
		 */
		public void actionPerformed(ActionEvent e) {
			Color chosen = JColorChooser.showDialog(
					Console_MapTemplate.this.getView(),
					"Choose Template Color", Console_MapTemplate.this.color);
			if (null != chosen)
				Console_MapTemplate.this.color = chosen;

			// Runs even when the dialog is cancelled; the swatch is then repainted with the
			// unchanged color.
			Console_MapTemplate.this.applyColor();
		}
	}

	/**
	 * Pairs a number of units with its formatted label; combos show the label through toString.
	 * equals and hashCode use only the label, which is what lets setUnits reselect an item after
	 * its model is replaced.
	 */
	private class ValueWithUnit {
		private final int value;

		private final String label;

		private ValueWithUnit(int value, String label) {
			this.value = value;
			this.label = label;
		}

		public String toString() {
			return this.label;
		}

		public boolean equals(Object other) {
			return this.label.equals(((ValueWithUnit) other).label);
		}

		public int hashCode() {
			return this.label.hashCode();
		}
	}

	private class CreateConeAction extends AbstractAction {
		private static final String NAME = "Cone";

		private CreateConeAction() {
			super("Cone");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.ValueWithUnit value = Console_MapTemplate.this
					.selectedUnit(Console_MapTemplate.this.coneCombo);
			// A cone's vector carries its length in x, with y left at 0; line and burst store
			// their single value the same way.
			template.setVector(new Point(value.value, 0));
			template.setMode(MapTemplate.Modes.CONE);
			template.setName(value.label + " " + "Cone");

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Cone(
							Console_MapTemplate.this.instrument, template));
		}
	}

	private class CreateLineAction extends AbstractAction {
		private static final String NAME = "Line";

		private CreateLineAction() {
			super("Line");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.ValueWithUnit value = Console_MapTemplate.this
					.selectedUnit(Console_MapTemplate.this.lineCombo);
			template.setVector(new Point(value.value, 0));
			template.setMode(MapTemplate.Modes.LINE);
			template.setName(value.label + " " + "Line");

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Line(
							Console_MapTemplate.this.instrument, template));
		}
	}

	private class CreateBoxAction extends AbstractAction {
		private static final String NAME = "Box";

		private CreateBoxAction() {
			super("Box");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.ValueWithUnit width = Console_MapTemplate.this
					.selectedUnit(Console_MapTemplate.this.boxWidthCombo);
			Console_MapTemplate.ValueWithUnit height = Console_MapTemplate.this
					.selectedUnit(Console_MapTemplate.this.boxHeightCombo);
			// A box's vector holds width in x and height in y, and its name joins the two labels
			// with "x".
			template.setVector(new Point(width.value, height.value));
			template.setMode(MapTemplate.Modes.BOX);
			template.setName(width.label + "x" + height.label + " "
					+ "Box");

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Box(
							Console_MapTemplate.this.instrument, template));
		}
	}

	/**
	 * Size of a square blast; its side equals the size, and the label shows the size followed by
	 * the formatted side twice.
	 */
	private class SquareBlastValue {
		private final int size;

		private SquareBlastValue(int size) {
			this.size = size;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("Blast ");
			String sizeString = Console_MapTemplate.this.app
					.formatUnits(this.size);
			builder.append(this.size).append(" (").append(sizeString)
					.append('x').append(sizeString).append(')');

			return builder.toString();
		}
	}

	private class CreateSquareBlastAction extends AbstractAction {
		private static final String NAME = "Square Blast";

		private CreateSquareBlastAction() {
			super("Square Blast");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.SquareBlastValue value = (Console_MapTemplate.SquareBlastValue) Console_MapTemplate.this.squareBlastCombo
					.getSelectedItem();
			int side = value.size;

			// The blast side is taken directly, so size 3 becomes a 3 by 3 box template.
			template.setVector(new Point(side, side));
			template.setMode(MapTemplate.Modes.BOX);
			template.setName("Square Blast " + value.size);

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Box(
							Console_MapTemplate.this.instrument, template));
		}
	}

	private class SquareBurstValue {
		private final int size;

		private SquareBurstValue(int size) {
			this.size = size;
		}

		/**
		 * Side of the square burst: size 1 gives 2 * 1 + 1 = 3 and size 10 gives 21.
		 */
		private int sideLength() {
			return 2 * this.size + 1;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("Burst ");
			String sizeString = Console_MapTemplate.this.app
					.formatUnits(sideLength());
			builder.append(this.size).append(" (").append(sizeString)
					.append('x').append(sizeString).append(')');

			return builder.toString();
		}
	}

	private class CreateSquareBurstAction extends AbstractAction {
		private static final String NAME = "Square Burst";

		private CreateSquareBurstAction() {
			super("Square Burst");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.SquareBurstValue value = (Console_MapTemplate.SquareBurstValue) Console_MapTemplate.this.squareBurstCombo
					.getSelectedItem();
			// Unlike a blast, the side here comes from sideLength, so the burst of size 2 is
			// placed as a 5 by 5 box.
			int side = value.sideLength();

			template.setVector(new Point(side, side));
			template.setMode(MapTemplate.Modes.BOX);
			template.setName("Square Burst " + value.size);

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Box(
							Console_MapTemplate.this.instrument, template));
		}
	}

	private class CreateBurstAction extends AbstractAction {
		private static final String NAME = "Burst";

		private CreateBurstAction() {
			super("Burst");
		}

		public void actionPerformed(ActionEvent e) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(Console_MapTemplate.this.color,
					Console_MapTemplate.this.alpha));
			Console_MapTemplate.ValueWithUnit value = Console_MapTemplate.this
					.selectedUnit(Console_MapTemplate.this.burstCombo);
			template.setVector(new Point(value.value, 0));
			template.setMode(MapTemplate.Modes.BURST);
			template.setName(value.label + " " + "Burst");

			Console_MapTemplate.this.instrument
					.assignMode(new TemplateMode_Burst(
							Console_MapTemplate.this.instrument, template));
		}
	}

	/**
	 * One row of the template list: a 16-pixel color swatch, the template's name and, only for
	 * templates the commands report as actionable, a cancel button that deletes it.
	 */
	private class TemplateView extends JComponent {
		private final MapTemplate template;

		private TemplateView(MapTemplate template) {
			this.template = template;

			setLayout(new BorderLayout(4, 0));
			D20TintPanel tint = new D20TintPanel(template.getColor());
			PanelFactory.fixWidth(tint, 16);
			add(tint, "West");
			add(Console_MapTemplate.this.createLabel(this.template.getName()),
					"Center");

			if (Console_MapTemplate.this.commands.isActionable(this.template)) {
				add(LAF.Button.cancel(new DeleteAction()), "East");
			}
		}

		private class DeleteAction extends AbstractAction {
			private DeleteAction() {
			}

			public void actionPerformed(ActionEvent e) {
				Console_MapTemplate.this.accessCommands().deleteTemplate(
						TemplateView.this.template);
				// The list is rebuilt right after the delete so the removed row disappears.
				Console_MapTemplate.this
						.updateTemplates(Console_MapTemplate.this.app
								.accessMapView().accessMap());
			}
		}
	}
}
