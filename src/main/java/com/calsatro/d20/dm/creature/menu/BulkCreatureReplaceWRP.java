/*
 * Lets the user drop a Creature template from the Library onto the panel and overwrite the stats
 * of the given Creatures with it. Dropping a template, by way of Xfer, calls setTemplate. That
 * method rebuilds the template row and turns the OK button on, so OK stays disabled until a
 * template is present. The target rows in targetArea are the working list: a row's delete button
 * removes that Creature from the operation. On OK, collectTargets reads back the rows that remain,
 * and each one's template mimics the chosen one.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TitledArea;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.common.target.CreatureDestinationView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

/**
 * A panel to display to allow the user to mass-update different Creatures with another Creature type.<BR>
 * The old Creatures will be overwritten.
 */
final class BulkCreatureReplaceWRP extends D20OKCancelReadyPanel {
	private final DM dm;
	/**
	 * Null until a drop succeeds, and set back to null when the template row is deleted.
	 */
	private CreatureTemplate template;
	private final JComponent templateArea;
	/**
	 * Holds one CreatureView per target, and nothing else, since collectTargets casts every child
	 * to CreatureView.
	 */
	private final JComponent targetArea;

	BulkCreatureReplaceWRP(final DM dm, final AbstractCreatureInPlay[] targets) {
		this.dm = dm;

		HTMLTooltip instructions = new HTMLTooltip();
		instructions.append("Drag a Creature from").br().append("the Library here.");
		instructions.br().br().append("Its stats will be copied").br().append("to the replaced Creatures.");
		instructions.br().br().append("Please be mindful.");
		final JLabel hint = LAF.Label.dialog(instructions.toString());
		// The instructions label takes drops too, so dropping on the hint works the same as
		// dropping on the template area.
		hint.setTransferHandler(new Xfer());

		this.templateArea = LAF.Area.clear();
		templateArea.setTransferHandler(new Xfer());
		setTemplate(null);

		// Sorting a copied list leaves the caller's array in its original order.
		List<AbstractCreatureInPlay> sorted = new ArrayList<AbstractCreatureInPlay>(targets.length);
		for (AbstractCreatureInPlay ctr : targets)
			sorted.add(ctr);
		Collections.sort(sorted, new CreatureDestinationView.TeamThenNameComparator());

		// Zero rows means a single column that grows by one row per target, with a 2 pixel
		// vertical gap.
		this.targetArea = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		for (AbstractCreatureInPlay ctr : sorted)
			targetArea.add(new TargetCreatureView(ctr));

		final JScrollPane targetScroller = LAF.Area.sPane(LAF.Area.Hugging.top(targetArea), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		setLayout(new BorderLayout());
		add(new D20TitledArea("Template Creature", templateArea), BorderLayout.NORTH);
		add(new D20TitledArea("Target Creatures", targetScroller), BorderLayout.CENTER);

		setPreferredSize(new Dimension(300, 400));
		this.template = null;
		setModal(false);
		setResizable(true);
		setEnabled_OK(false);
	}


	/**
	 * Swaps the template row for a deletable view of the given template, or for the non-deletable
	 * placeholder on null. validate and repaint are needed after removeAll/add, or the new row
	 * would not be laid out.
	 */
	private void setTemplate(CreatureTemplate template) {
		this.template = template;
		setEnabled_OK(null != template);

		templateArea.removeAll();
		CreatureView ctrView = null != template ? new TemplateCreatureView(template, true) : new TemplateCreatureView();
		templateArea.add(ctrView);
		templateArea.validate();
		templateArea.repaint();
	}

	/**
	 * The result follows the on-screen order, so Creatures removed through their delete button are
	 * left out.
	 */
	private List<AbstractCreatureInPlay> collectTargets() {
		List<AbstractCreatureInPlay> sink = new ArrayList<AbstractCreatureInPlay>(targetArea.getComponentCount());
		for (int xx = 0; xx < targetArea.getComponentCount(); xx++) {
			CreatureView ctrView = (CreatureView) targetArea.getComponent(xx);
			sink.add(ctrView._ctr);
		}
		return sink;
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// The count is of the rows that remain, so 5 targets with one row deleted reports 4.
		if (!D20LF.Dlg.showConfirmation(this, "You are about to overwrite " + targetArea.getComponentCount() + " Target Creatures with the Template Creature. This cannot be undone.\n\nAre you sure?"))
			haltOKRecognition();

		CreatureClassBinder classBinder = dm.accessBinder_CreatureClass();
		List<AbstractCreatureInPlay> targets = collectTargets();
		for (AbstractCreatureInPlay target : targets) {
			// Each target's own template object is changed in place, so the Creature in play keeps
			// its identity and takes on the copied stats.
			CreatureTemplate shell = target.getTemplate();
			shell.mimic(template, classBinder);
		}

		// A single notification is sent after all targets are updated, not one per Creature.
		dm.accessGameNative().notifyPopulationChanged();
		dm.accessMapView().clearFloat();
	}

	private class TargetCreatureView extends CreatureView {

		TargetCreatureView(final AbstractCreatureInPlay ctr) {
			super(ctr, true);
		}

		@Override
		protected void doDelete() {
			// Deleting a row only removes it from this panel; the Creature itself is untouched
			// until OK.
			targetArea.remove(this);
			BulkCreatureReplaceWRP.this.validate();
			BulkCreatureReplaceWRP.this.repaint();
		}
	}

	private class TemplateCreatureView extends CreatureView {

		TemplateCreatureView() {
			// A placeholder template whose name carries the drag instruction; being non-deletable,
			// it shows no delete button and gets the drag tooltip.
			this(new CreatureTemplate("<Drag Template from Library>", (short) 0, (byte) 0), false);
		}

		TemplateCreatureView(final CreatureTemplate template, final boolean deletable) {
			// The template is wrapped in a new CreatureInPlay only so the shared CreatureView can
			// render it.
			super(new CreatureInPlay(template), deletable);
		}

		@Override
		protected void doDelete() {
			setTemplate(null);
		}
	}

	/**
	 * One row shows a 32x32 icon on the left and the name in the middle. When deletable, it adds a
	 * mini X button on the right that calls doDelete and the creature's own tooltip; otherwise it
	 * shows the drag hint.
	 */
	private abstract class CreatureView extends JComponent {
		protected final AbstractCreatureInPlay _ctr;

		CreatureView(final AbstractCreatureInPlay ctr, boolean deletable) {
			this._ctr = ctr;

			setLayout(new BorderLayout(2, 0));

			CreatureTemplate template = _ctr.getTemplate();
			ImageIcon icon = ScaledIconByCreatureImageIDCellRenderer.buildIcon(template, new Dimension(32, 32), dm.accessImageProvider(), this);
			JLabel nameLabel = deletable ? LAF.Label.left(template.getName()) : LAF.Label.common(template.getName());
			JLabel imageLabel = new JLabel(icon);

			add(imageLabel, BorderLayout.WEST);
			add(nameLabel, BorderLayout.CENTER);

			if (deletable) {
				add(LAF.Button.miniX(new AbstractAction("Delete") {
					public void actionPerformed(ActionEvent e) {
						CreatureView.this.doDelete();
					}
				}), BorderLayout.EAST);

				setToolTipText(ctr.declareTooltip(dm));
			} else {
				setToolTipText("Drag a Creature from the Creature Library to use as the Template");
			}

			PanelFactory.fixWidth(this, 50);
		}

		protected abstract void doDelete();
	}

	/**
	 * Accepts any drag that offers CreatureTemplateTransferable.FLAVOR among its flavors.
	 */
	private class Xfer extends TransferHandler {

		@Override
		public boolean canImport(final TransferSupport support) {
			for (DataFlavor flavor : support.getDataFlavors())
				if (CreatureTemplateTransferable.FLAVOR.equals(flavor))
					return true;
			return false;
		}

		@Override
		public boolean importData(final TransferSupport support) {
			// The check is repeated because importData can be reached without a prior canImport
			// call, such as on paste.
			if (!canImport(support))
				return false;

			final Transferable t = support.getTransferable();
			try {
				if (t.isDataFlavorSupported(CreatureTemplateTransferable.FLAVOR)) {
					CreatureTemplate template = (CreatureTemplate) t.getTransferData(CreatureTemplateTransferable.FLAVOR);
					setTemplate(template);
				}
			} catch (Exception xfer) {
				D20Sound.beep();
				D20LF.Dlg.showError(BulkCreatureReplaceWRP.this, "If this problem persists please contact support");
				LoggingManager.warn(Xfer.class, "Failed to import: " + t, xfer);
			}
			return false;
		}
	}

	@Override
	public String getTitle() {
		return "Bulk Replace";
	}
}
