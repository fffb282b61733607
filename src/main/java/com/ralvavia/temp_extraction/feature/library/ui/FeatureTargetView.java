/*
 * Gathers the targets of a feature behavior in progress, either creatures declared one by one on
 * the map or every creature under map templates placed from a limited pool. runSelection registers
 * this view for declare-target events and installs a map instrument. In template mode runTemplate
 * hands the instrument a fresh clone of the combo's template, and recognizeTemplatePlaced charges
 * the pool, rebuilds the target list from all placed templates and prepares the next clone. commit
 * writes the placed templates back to the behavior, removes the ones it held before, unregisters
 * and dismisses the instrument. In template mode the view content must be built before
 * runSelection, since runTemplate reads the combo and labels that buildContent_Initial creates.
 */
package com.ralvavia.temp_extraction.feature.library.ui;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.MapTemplateDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureMapTemplateCalculator;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.decision.DecisionLAF;
import com.calsatro.d20.common.decision.DemandCreatureAction;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetCell;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.TemplateMode_Abstract;
import com.calsatro.d20.common.map.template.TemplateMode_Box;
import com.calsatro.d20.common.map.template.TemplateMode_Burst;
import com.calsatro.d20.common.map.template.TemplateMode_Cone;
import com.calsatro.d20.common.map.template.TemplateMode_Line;
import com.calsatro.d20.common.target.DeclareTargetListener;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class FeatureTargetView extends D20AbstractMVC implements DeclareTargetListener {
    private final AbstractApp _app;

    /**
     * A set, so a creature declared or covered twice appears once; in template mode it is rebuilt
     * from the placed templates after every placement.
     */
    private Set<AbstractCreatureInPlay> _targets;

    /**
     * Keyed by template id, so placing the same clone again replaces its entry rather than adding
     * one.
     */
    private Map<String, MapTemplate> templatesPlaced;
    /**
     * Deep copy of the usage's template holder, so decrementing remaining counts leaves the
     * original holder, which supplies the totals, unchanged.
     */
    private MapTemplateDataHolder templatesPool;
    /**
     * Combo entry whose clone is currently offered for placement; the pool count charged on
     * placement is this one's.
     */
    private MapTemplate currentOrigin;
    /**
     * Ids of clones this view created; placements with other ids are ignored, and it stays null
     * outside template mode.
     */
    private Set<String> currentIdPool;
    private JLabel labelCurrentCount, labelTotalCount;

    private JComponent _contentTargets;
    private JComboBox<Object> templatesCombo;

    private MapInstrument_Default _instrument;

    private TemplateMode_Abstract mode;

    private FeatureBehaviorInProgress _inProgress;
    /**
     * Templates the behavior held before this selection, deleted from the map on commit.
     */
    private List<MapTemplate> previous;

    /**
     * Targets are copied into a set; template state is set up only for template usages.
     */
    public FeatureTargetView(AbstractApp app, FeatureBehaviorInProgress inProgress,
                             List<AbstractCreatureInPlay> targets) {
        this._app = app;
        this._inProgress = inProgress;
        this._targets = new HashSet<>(targets);
        initMpTemplate();
    }

    private void initMpTemplate() {
        if (_inProgress.getBehavior().getFeatureUsage().isTemplate()) {
            initTemplateData();
        }
    }

    /**
     * Resets placed templates, known ids and remaining counts to a fresh copy of the usage's pool,
     * so counts restart at their totals.
     */
    private void initTemplateData() {
        previous = new ArrayList<>(_inProgress.getTemplates());
        currentIdPool = new HashSet<>();
        templatesPlaced = new HashMap<>();
        templatesPool = (MapTemplateDataHolder) ObjectLibrary.deepCloneUsingSerialization(_inProgress.getBehavior().getFeatureUsage().getTemplateDataHolder());
    }

    public void assignInstrument(MapInstrument_Default instrument) {
        _app.accessMapConsoleView().assignInstrument(instrument);
    }

    /**
     * In template mode the template state is reset again before the instrument is installed and
     * the first clone is offered.
     */
    public void runSelection() {
        this._app.accessBroadcaster_DeclareTarget().addListener(this);
        if (this._inProgress.getBehavior().getFeatureUsage().isTemplate()) {
            initMpTemplate();
            initMapTemplateInstrument();
            runTemplate();
        } else {
            this._instrument = new MapInstrument_TargetCell(_app.accessMapView());
            this._app.accessMapConsoleView().assignInstrument(this._instrument);
        }
    }

    /**
     * Silent placing is switched on for the template instrument before it is assigned to the map
     * console.
     */
    private void initMapTemplateInstrument() {
        _instrument = new MapInstrument_Template(_app, _app.getTemplateCommands());
        ((MapInstrument_Template) _instrument).setSilentPlacing(true);

        this._app.accessMapConsoleView().assignInstrument(_instrument);
    }

    @Override
    public void recognizeDeclareTarget(Target_Abstract target) {
        // Declared targets are used only outside template mode, where they are cast to creature
        // targets.
        if (!this._inProgress.getBehavior().getFeatureUsage().isTemplate()) {
            Target_CreatureInPlay _target = (Target_CreatureInPlay) target;
            AbstractCreatureInPlay ctr = _target.accessTarget();

            // A creature already in the set gets no second row.
            if (!this._targets.contains(ctr)) {
                this._targets.add(ctr);
                this._contentTargets.add(new TargetContent(ctr));
                JComponent view = getView();
                view.validate();
                view.repaint();
            }
        }
    }

    @Override
    public void recognizeTemplatePlaced(MapTemplate template) {
        // Placements of templates this view did not clone are ignored, as are all placements
        // outside template mode.
        if (currentIdPool == null || !currentIdPool.contains(template.getId())) return;

        // Only the first placement of an id is charged: with 2 left, placing clone A gives 1,
        // moving A again keeps 1, placing clone B gives 0.
        if (!templatesPlaced.containsKey(template.getId()))
            templatesPool.decreaseCountFor(currentOrigin);

        // Targets are recomputed from every placed template, so rows removed by hand return on the
        // next placement.
        clearTargets();
        templatesPlaced.put(template.getId(), template);
        for (MapTemplate existing : templatesPlaced.values()) {
            List<AbstractCreatureInPlay> justTargetted = FeatureMapTemplateCalculator.findTargetedCreaturesUnderTemplate(existing, _app);
            _targets.addAll(justTargetted);
        }
        fillTargetsPanel(_targets);
        // Offers the next clone, if the pool still has any of the selected template.
        runTemplate();

        JComponent view = this.getView();
        view.validate();
        view.repaint();
    }

    /**
     * Appends rows without clearing; callers clear the panel first when rebuilding.
     */
    private void fillTargetsPanel(Collection<AbstractCreatureInPlay> targets) {
        for (AbstractCreatureInPlay creatureInPlay : targets)
            this._contentTargets.add(new TargetContent(creatureInPlay));
    }

    @Override
    protected JComponent buildContent_Initial() {
        // One column with as many rows as there are targets.
        this._contentTargets = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        this._contentTargets.setBorder(D20LF.Brdr.padded(4));

        fillTargetsPanel(_targets);

        JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(this._contentTargets), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(D20LF.Brdr.outlineAlpha());
        sPane.setCursor(new Cursor(Cursor.HAND_CURSOR));

        JPanel area = LAF.Area.Background.one();
        area.add(sPane, BorderLayout.CENTER);

        // The pool combo and counters are shown only for template usages.
        if (_inProgress.getBehavior().getFeatureUsage().isTemplate())
            area.add(buildMapTemplateCombo(), BorderLayout.SOUTH);

        return area;
    }

    protected JComponent buildMapTemplateCombo() {
        // Cancel removes every placed template from the map, clears targets, replaces the
        // instrument and restores the pool to full counts before offering a new clone.
        JButton cancel = LAF.Button.cancel(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (MapTemplate placed : templatesPlaced.values())
                    ((MapInstrument_Template) _instrument).accessCommands().deleteTemplate(placed);

                clearTargets();
                dismissInstrument();
                initTemplateData();
                updateCurrentLabel();
                initMapTemplateInstrument();
                runTemplate();
            }
        });
        labelCurrentCount = D20LF.L.labelCommon("");
        labelTotalCount = D20LF.L.labelCommon("");
        templatesCombo = D20LF.Spcl.combo(templatesPool.getAllTemplates().toArray());
        // The first combo entry is the initial origin.
        currentOrigin = (MapTemplate) templatesCombo.getSelectedItem();
        // Each combo change offers a fresh clone with a new id; ids of clones never placed stay in
        // the id set.
        templatesCombo.addActionListener(e -> runTemplate());
        updateCurrentLabel();

        PanelFactory.fixWidth(templatesCombo, 200);

        JPanel line = LAF.Area.clear();
        FlowLayout irritatinglyAuthoritarian = new FlowLayout();
        irritatinglyAuthoritarian.setAlignment(FlowLayout.LEFT);
        line.setLayout(irritatinglyAuthoritarian);
        line.add(labelCurrentCount);
        line.add(labelTotalCount);
        line.add(templatesCombo);
        line.add(cancel);

        return line;
    }

    /**
     * Shows remaining and total counts for the selection, e.g. total 3 with one placed gives "2"
     * and "/ 3"; with 0 remaining no new clone is offered.
     */
    private void runTemplate() {
        currentOrigin = (MapTemplate) templatesCombo.getSelectedItem();
        int count = templatesPool.findCountFor(currentOrigin);
        labelCurrentCount.setText(String.valueOf(count));
        labelTotalCount.setText("/ " + _inProgress.getBehavior().getFeatureUsage().getTemplateDataHolder().findCountFor(currentOrigin));

        if (count > 0) {
            // The clone is deep so that scaling in assignTemplateMode does not touch the combo's
            // template and does not compound across clones.
            MapTemplate toPlace = (MapTemplate) ObjectLibrary.deepCloneUsingSerialization(currentOrigin);
            String id = UUID.randomUUID().toString();
            toPlace.setId(id);

            currentIdPool.add(toPlace.getId());

            assignTemplateMode(toPlace);
        }
    }

    /**
     * Refreshes only the remaining count, not the total.
     */
    private int updateCurrentLabel() {
        int count = templatesPool.findCountFor((MapTemplate) templatesCombo.getSelectedItem());
        labelCurrentCount.setText(String.valueOf(count));
        return count;
    }


    /**
     * Unregisters and dismisses the instrument without touching placed templates or the behavior.
     */
    public void cleanup() {
        this._app.accessBroadcaster_DeclareTarget().removeListener(this);

        this._app.accessMapConsoleView().dismissCurrentInstrument(_instrument);
    }

    /**
     * Callers get a copy, so changing it does not alter this view's targets.
     */
    public List<AbstractCreatureInPlay> accessTargets() {
        return new ArrayList<>(this._targets);
    }

    /**
     * Clears both the target set and its rows, then relayouts the view.
     */
    public void clearTargets() {
        this._targets.clear();
        this._contentTargets.removeAll();
        JComponent view = getView();
        view.validate();
        view.repaint();
    }

    public boolean isEmpty() {
        return this._targets.isEmpty();
    }

    /**
     * In template mode the placed templates replace the behavior's list and the earlier ones are
     * deleted from the map through the template instrument.
     */
    public void commit() {
        if (this._inProgress.getBehavior().getFeatureUsage().isTemplate()) {
            _inProgress.setTemplates(new ArrayList<>(templatesPlaced.values()));
            for (MapTemplate template : previous)
                ((MapInstrument_Template) _instrument).accessCommands().deleteTemplate(template);

            previous.clear();
        }

        this._app.accessBroadcaster_DeclareTarget().removeListener(this);

        dismissInstrument();
    }

    private void dismissInstrument() {
        this._app.accessMapConsoleView().dismissCurrentInstrument(_instrument);
    }

    /**
     * One row per target: a clickable status icon, the creature's name and a button that drops the
     * target.
     */
    private class TargetContent extends JPanel {

        private final AbstractCreatureInPlay _target;

        private TargetContent(AbstractCreatureInPlay target) {
            this._target = target;

            CreatureStatusView statusView = new CreatureStatusView(_app, _target, false);
            statusView.setPreferredSize(new Dimension(32, 32));
            // The click action and icon tooltip are attached only when there is a creature.
            if (this._target != null) {
                new ButtonMimicAdapter(statusView, new DemandCreatureAction(_app, this._target));
                if (_app.showTooltips())
                    statusView.setToolTipText(this._target.declareTooltip(_app));
            }

            JLabel labelCtrName = D20LF.L.labelCommon(this._target.getName(), SwingConstants.LEFT, 20);
            PanelFactory.fixWidth(labelCtrName, 10);
            if (_app.showTooltips())
                labelCtrName.setToolTipText(this._target.declareTooltip(_app));

            this.setBackground(DecisionLAF.C.SUBTLE_BOX);
            this.setBorder(D20LF.Brdr.padded(2));
            this.setLayout(new BorderLayout(4, 0));
            this.add(statusView, BorderLayout.WEST);
            this.add(labelCtrName, BorderLayout.CENTER);
            this.add(LAF.Button.miniXInWrapper(new RemoveTargetAction()), BorderLayout.EAST);
        }

        /**
         * Drops this row's creature from the set and the row from the panel; in template mode the
         * next placement recomputes targets and can bring it back.
         */
        private class RemoveTargetAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent ae) {
                _targets.remove(_target);
                _contentTargets.remove(TargetContent.this);

                JComponent view = getView();
                view.validate();
                view.repaint();
            }
        }
    }

    /**
     * Box and square templates are scaled by the map grid scale, e.g. width 2 at scale 50 becomes
     * 100; burst, line and cone templates are used as they are, and any other mode leaves the
     * previous mode in place.
     */
    private void assignTemplateMode(MapTemplate template) {
        int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
        if (MapTemplate.Modes.BURST == template.getMode()) {
            mode = new TemplateMode_Burst((MapInstrument_Template) _instrument, template);
        } else if (MapTemplate.Modes.SQUARE == template.getMode() || MapTemplate.Modes.BOX == template.getMode()) {
            template.setWidth(template.getWidth() * scale);
            template.setVector(template.getVector().x * scale, template.getVector().y * scale);
            mode = new TemplateMode_Box((MapInstrument_Template) _instrument, template);
        } else if (MapTemplate.Modes.LINE == template.getMode()) {
            mode = new TemplateMode_Line((MapInstrument_Template) _instrument, template);
        } else if (MapTemplate.Modes.CONE == template.getMode()) {
            mode = new TemplateMode_Cone((MapInstrument_Template) _instrument, template);
        }

        ((MapInstrument_Template) _instrument).assignMode(mode);

    }
}
