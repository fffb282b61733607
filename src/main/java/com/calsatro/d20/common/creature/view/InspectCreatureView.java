/*
 * Builds a non-modal panel that shows one creature, working on a deep clone of the given model
 * rather than the model itself. Construction lays out a left column (status picture over the
 * ability scores) and a right tab pane. Every section is registered in a list, so that refreshing
 * and printing can loop over all of them together. refresh copies another model's template into
 * the working copy and reloads every section. Dialog positions are remembered per creature UIN in
 * a static map: they are saved when the window closes and restored when the dialog is next built.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.AbilityRollListener;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.lf.ActionLinkButton;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.print.PrintHandler;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The class is passed as `this` to the saves, abilities, attacks, skills and spells sections as
 * their roll and spell listener. None of those listener methods are defined in this class, so
 * concrete subclasses supply them.
 */
public abstract class InspectCreatureView extends D20OKReadyPanel implements
		AttackRollListener, SkillRollListener,
		SpellBeingCastListener, SavingThrowRollListener, AbilityRollListener {
	protected AbstractApp _app;

	/**
	 * The original is read here only for its UIN, the key for saved window positions. All sections
	 * bind to the working copy.
	 */
	protected GenericCreatureModel _creatureOriginal, _creatureWorkingCopy;

	protected ImageProvider _imageProvider;

	protected CreatureStatusView _contentCreatureStatus;

	protected Content_Name _contentName;
	protected Content_ModuleName _contentModuleName;
	protected Content_Size _contentSize;
	protected Content_Type _contentType;
	protected Content_Team _contentTeam;
	protected Content_Alignment _contentAlign;
	protected Content_Speed _contentSpeed;
	protected Content_XP _contentXP;
	protected Content_SpaceAndReach _contentSpaceAndReach;

	protected Content_HP _contentHP;
	protected Content_HitDice _contentHitDice;
	protected Content_Abilities _contentAbilities;
	protected Content_AC _contentAC;
	protected Content_OverrideBAB _contentOverrideBAB;
	protected Content_Saves _contentSaves;
	protected Content_MaxDexBonus _contentMaxDexBonus;

	protected Content_InitOverride _contentInitOverride;

	protected Content_Classes _contentClasses;
	protected Content_DamageReduction _contentDR;
	protected Content_ElementalResistance _contentER;
	protected Content_Attacks _contentAttacks;
	protected Content_Feats _contentFeats;
	protected Content_Skills _contentSkills;
	protected Content_Items _contentItems;
	protected Content_Spells _contentSpells;
	protected Content_SpecialAbilities _contentSpecialAbilities;
	protected Content_Description _contentDescription;
	protected Content_Notes _contentNotes;
	protected Content_FastHealing _contentFastHealing;

	/**
	 * Registration order is the order in which refresh and the print commit visit sections. With
	 * the default build that order is abilities, then the tab sections from attacks to notes, then
	 * the General tab's sections.
	 */
	private final ArrayList<AbstractCreatureContent> _registeredContent;

	private JTabbedPane _tabs;

	/**
	 * This map is static, so it is shared by every instance for the life of the JVM. Entries are
	 * only added or overwritten, never removed.
	 */
	private static Map<Long, Point> _windowLocations = new HashMap<>();

	public InspectCreatureView(AbstractApp app,
			GenericCreatureModel creatureModel) {
		this(app, creatureModel, true);
	}

	/**
	 * Passing false skips the layout so a subclass can build its own. When true, buildContent runs
	 * inside this constructor, so any overriding builder method runs before the subclass's own
	 * field initializers.
	 */
	protected InspectCreatureView(AbstractApp app,
			GenericCreatureModel creatureModel, boolean includeContent) {
		_app = app;
		_creatureOriginal = creatureModel;
		// Cloning through serialization gives a copy that shares no mutable state with the
		// caller's model.
		_creatureWorkingCopy = (GenericCreatureModel) ObjectLibrary
				.deepCloneUsingSerialization(_creatureOriginal);
		// The clone's template is handed the creature-class binder so it can restore the
		// references that serialization did not carry across.
		_creatureWorkingCopy.getTemplate().restoreTransientReferences(
				app.accessBinder_CreatureClass());

		_imageProvider = app.accessImageProvider();

		setModal(false);

		// This must exist before buildContent is called below, because every builder registers
		// into it.
		_registeredContent = new ArrayList<>();

		setLayout(new BorderLayout());
		if (includeContent)
			add(buildContent(), BorderLayout.CENTER);
	}

	protected Iterator<AbstractCreatureContent> accessRegisteredContent() {
		return _registeredContent.iterator();
	}

	protected void registerContent(AbstractCreatureContent content) {
		_registeredContent.add(content);
	}

	/**
	 * The right column is built after the left one so its height can be pinned to the left
	 * column's preferred height.
	 */
	protected JComponent buildContent() {
		JPanel topPane = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		topPane.add(buildContent_Pic(), BorderLayout.NORTH);
		topPane.add(buildContent_Abilities(), BorderLayout.SOUTH);

		JComponent right = buildContent_Tabs();

		PanelFactory.fixHeight(right, topPane.getPreferredSize().height);

		// This must follow buildContent_Tabs, since _contentName is only assigned inside
		// buildContent_Primary, which that method calls.
		setInitialFocusComponent(_contentName);

		JComponent content = LAF.Area.Background.two();

		content.setLayout(new BorderLayout(8, 0));
		content.setBorder(D20LF.Brdr.padded(8));

		content.add(topPane, BorderLayout.WEST);
		content.add(right, BorderLayout.CENTER);

		return content;
	}

	protected JComponent buildContent_Pic() {
		_contentCreatureStatus = new CreatureStatusView(_app,
				_creatureWorkingCopy, false);

		_contentCreatureStatus.setPreferredSize(new Dimension(128, 128));

		JPanel pane = PanelFactory.newClearPanel();
		pane.add(_contentCreatureStatus, BorderLayout.CENTER);
		return pane;
	}

	private void addSpacer(Box targetBox) {
		targetBox.add(Box.createHorizontalStrut(6));
	}

	/**
	 * The result is passed unchanged as the last flag to every section constructor. Subclasses
	 * override it to change how all sections are built at once.
	 */
	protected boolean isTemplateEditable() {
		return false;
	}

	protected JComponent buildContent_Primary() {
		// Every section on the General tab reads the same flag, so they all switch together.
		boolean viewOnly = isTemplateEditable();

		CreatureTemplate template = _creatureWorkingCopy.getTemplate();
		registerContent(_contentName = new Content_Name(template, viewOnly));
		registerContent(_contentModuleName = new Content_ModuleName(template,
				viewOnly));

		registerContent(_contentTeam = new Content_Team(template, viewOnly));
		registerContent(_contentAlign = new Content_Alignment(template,
				viewOnly));

		Box moduleBorder = Box.createHorizontalBox();
		addSpacer(moduleBorder);
		moduleBorder.add(_contentModuleName);

		addSpacer(moduleBorder);
		moduleBorder.add(_contentTeam);

		addSpacer(moduleBorder);
		moduleBorder.add(_contentAlign);

		// North Ribbon
		JComponent ribbon = PanelFactory.newClearPanel();
		ribbon.add(_contentName, BorderLayout.CENTER);
		ribbon.add(moduleBorder, BorderLayout.EAST);

		registerContent(_contentSize = new Content_Size(template, viewOnly));

		registerContent(_contentSpaceAndReach = new Content_SpaceAndReach(
				template, viewOnly));

		registerContent(_contentSpeed = new Content_Speed(_app, template,
				viewOnly));

		registerContent(_contentHitDice = new Content_HitDice(template,
				viewOnly));

		registerContent(_contentType = new Content_Type(template, viewOnly));
		registerContent(_contentXP = new Content_XP(template, viewOnly));

		// Big stats row
		Box bigRow = Box.createHorizontalBox();

		bigRow.add(_contentSize);
		addSpacer(bigRow);

		bigRow.add(_contentSpaceAndReach);
		addSpacer(bigRow);

		bigRow.add(_contentSpeed);
		addSpacer(bigRow);

		bigRow.add(_contentHitDice);
		addSpacer(bigRow);

		bigRow.add(_contentType);
		addSpacer(bigRow);

		bigRow.add(_contentXP);

		registerContent(_contentHP = new Content_HP(template, viewOnly));
		registerContent(_contentSaves = new Content_Saves(_app, template, this,
				viewOnly));

		registerContent(_contentMaxDexBonus = new Content_MaxDexBonus(template,
				viewOnly));

		Box middleRow = Box.createHorizontalBox();
		middleRow.add(_contentHP);
		middleRow.add(Box.createHorizontalStrut(10));
		middleRow.add(_contentSaves);
		middleRow.add(Box.createHorizontalStrut(10));
		middleRow.add(_contentMaxDexBonus);

		registerContent(_contentAC = new Content_AC(_app, template, viewOnly));

		registerContent(_contentOverrideBAB = new Content_OverrideBAB(_app,
				template, viewOnly));

		// Round 1 (NORTH of Main Pane)
		Box round1 = Box.createVerticalBox();
		round1.add(ribbon);
		round1.add(Box.createVerticalStrut(4));
		round1.add(PanelFactory.newHuggingPanelW(bigRow));
		round1.add(Box.createVerticalStrut(8));
		round1.add(PanelFactory.newHuggingPanelW(middleRow));
		round1.add(Box.createVerticalStrut(10));
		round1.add(_contentAC);

		registerContent(_contentClasses = new Content_Classes(
				_app.accessBinder_CreatureClass(), template, viewOnly));

		registerContent(_contentDR = new Content_DamageReduction(_app, template,
				viewOnly));

		registerContent(_contentER = new Content_ElementalResistance(_app,
				template, viewOnly));

		registerContent(_contentFastHealing = new Content_FastHealing(template,
				viewOnly));

		registerContent(_contentInitOverride = new Content_InitOverride(
				template, viewOnly));

		// Round 2 (CENTER of Main Pane)
		JComponent right = Box.createVerticalBox();
		right.add(_contentDR);
		right.add(_contentER);

		Box otherPanel = Box.createHorizontalBox();
		otherPanel.add(_contentOverrideBAB);
		otherPanel.add(Box.createHorizontalStrut(4));
		otherPanel.add(_contentInitOverride);

		right.add(PanelFactory.newHuggingPanelW(otherPanel));
		right.add(_contentFastHealing);

		// Put the DR and ER labels in sync
		PanelFactory.matchSize(new JComponent[] { _contentDR.accessLabel(),
				_contentER.accessLabel() });

		JComponent round2 = PanelFactory.newClearPanel();
		round2.add(_contentClasses, BorderLayout.WEST);
		round2.add(
				PanelFactory.newHuggingPanelN(right),
				BorderLayout.CENTER);

		// Main Pane
		JComponent mainPane = PanelFactory.newClearPanel();
		mainPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		mainPane.add(round1, BorderLayout.NORTH);
		mainPane.add(round2, BorderLayout.CENTER);

		// The General tab has a fixed width of 520 pixels, independent of the other tabs.
		PanelFactory.fixWidth(mainPane, 520);

		return mainPane;
	}

	protected JComponent buildContent_Abilities() {
		registerContent(_contentAbilities = new Content_Abilities(_app,
				_creatureWorkingCopy.getTemplate(), this,
				isTemplateEditable()));

		JPanel leftPane = PanelFactory.newClearPanel();
		leftPane.add(_contentAbilities, BorderLayout.CENTER);
		// This column has the same 128-pixel width as the status picture's preferred size, so the
		// left column lines up.
		PanelFactory.fixWidth(leftPane, 128);

		return leftPane;
	}

	/**
	 * This hook supplies the UIN handed to the special-abilities section. By default it is the
	 * working copy's UIN.
	 */
	protected long accessUINForUsingSpecialAbilities() {
		return _creatureWorkingCopy.getUIN();
	}

	protected JComponent buildContent_Tabs() {
		CreatureTemplate template = _creatureWorkingCopy.getTemplate();

		boolean viewOnly = isTemplateEditable();
		registerContent(_contentAttacks = new Content_Attacks(_app,
				_creatureWorkingCopy, this, viewOnly));
		registerContent(_contentFeats = new Content_Feats(_app, template,
				viewOnly));
		registerContent(_contentSkills = new Content_Skills(_app, template,
				this, viewOnly));
		// Items are created through an overridable factory, so a subclass can supply a different
		// items section.
		registerContent(_contentItems = buildContent_Items(viewOnly));
		registerContent(_contentSpells = new Content_Spells(_app, template,
				this, viewOnly));
		registerContent(_contentSpecialAbilities = new Content_SpecialAbilities(
				_app, template, accessUINForUsingSpecialAbilities(), viewOnly));
		registerContent(_contentDescription = new Content_Description(template,
				viewOnly));
		registerContent(_contentNotes = new Content_Notes(_app, template,
				viewOnly));

		// Right Tabs
		_tabs = D20LF.Spcl.tabs();
		_tabs.setTabPlacement(SwingConstants.BOTTOM);

		// The General tab's sections are created here, so they are registered after all the other
		// tab sections.
		_tabs.addTab("General", buildContent_Primary());
		_tabs.addTab("Attack", _contentAttacks);
		_tabs.addTab("Feat", _contentFeats);
		_tabs.addTab("Skill", _contentSkills);
		_tabs.addTab("Item", _contentItems);
		_tabs.addTab("Spell", _contentSpells);
		_tabs.addTab("Ability", _contentSpecialAbilities);
		_tabs.addTab("Description", _contentDescription);
		_tabs.addTab("Notes", _contentNotes);

		return _tabs;
	}

	/**
	 * This needs buildContent to have run first. Otherwise _tabs is still null.
	 */
	protected void selectTab(JComponent target) {
		_tabs.setSelectedComponent(target);
	}

	protected Content_Items buildContent_Items(boolean viewOnly) {
		return new Content_Items(_imageProvider,
				_creatureWorkingCopy.getTemplate(), viewOnly);
	}

	@Override
	public String getTitle() {
		return "View Game Creature";
	}

	/**
	 * The status view is pointed at the given model directly, while the sections see its data only
	 * through the working copy's template via mimic.
	 */
	public void refresh(GenericCreatureModel model) {
		_contentCreatureStatus.assignCreature(model);
		_creatureWorkingCopy.getTemplate().mimic(model.getTemplate(), _app.accessBinder_CreatureClass());

		// Listeners are suppressed on all sections before any of them refreshes. Without this, a
		// section firing during refresh would notify others that still hold stale values.
		for (AbstractCreatureContent content : this._registeredContent) {
			content.setListenerSuppression(true);
		}

		for (AbstractCreatureContent content : this._registeredContent) {
			content.refresh();
		}

		// Listeners are switched back on only after every section has finished refreshing.
		for (AbstractCreatureContent content : this._registeredContent) {
			content.setListenerSuppression(false);
		}
	}

	@Override
	protected Component buildConsoleContent() {
		JComponent pnl = PanelFactory.newClearPanel();
		// The print link sits to the right of the superclass's console controls.
		pnl.add(super.buildConsoleContent(), BorderLayout.CENTER);
		pnl.add(new ActionLinkButton(new PrintCreatureAction()),
				BorderLayout.EAST);

		return pnl;
	}

	private class PrintCreatureAction extends AbstractAction {
		public PrintCreatureAction() {
			super("Print");
			// The "ShortDescription" key is the one Swing's Action uses for tooltips.
			putValue(
					"ShortDescription",
					"Print this Creature to an HTML opened in your default browser according to the selected template.");
		}

		public void actionPerformed(ActionEvent event) {
			_app.triggerHint("print_creature", InspectCreatureView.this);

			// Get Template
			CreatureTemplate template = _creatureWorkingCopy.getTemplate();

			// Commit before printing
			Iterator<AbstractCreatureContent> it = accessRegisteredContent();
			while (it.hasNext()) {
				it.next().commit(template);
			}

			PrintHandler.print(InspectCreatureView.this, _app, template);
		}
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent e) {
		// The ancestor is null if the panel was never placed in a window. In that case no position
		// is stored.
		Window window = SwingUtilities.getWindowAncestor(InspectCreatureView.this);
		if (null != window) {
			// Saving under the UIN means a later view of the same creature opens where this one
			// closed, even from a new instance.
			_windowLocations.put(_creatureOriginal.getUIN(), window.getLocation());
		}
	}

	@Override
	protected JDialog buildDialogHelper(Component parent) {
		JDialog dialog = super.buildDialogHelper(parent);

		// If no position is stored for this UIN, the dialog keeps whatever placement the
		// superclass gave it.
		Point locationLast = _windowLocations.get(_creatureOriginal.getUIN());
		if (null != locationLast) {
			dialog.setLocation(locationLast);
		}

		return dialog;
	}
}
